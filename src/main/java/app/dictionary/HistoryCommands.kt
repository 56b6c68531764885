package app.dictionary

import app.ads2.AppAdsManager
import app.notes.Note
import bookmark.Folder
import bookmark.ThreadItem

/**
 * A command one page sends through BaseScreen.onAttachedTo to every page; each page's
 * BaseMenuFragment.dispatchEvent routes it to one hook. pageId is the sender's page id, so the
 * sender skips its own command; it defaults to -1 (no page), which every page receives.
 */
sealed class HistoryCommands(val pageId: Int = -1) {
    /** A favorite was added (onFavoriteAdded). */
    class BookmarkCommand(pageId: Int, val payload: DictItem) : HistoryCommands(pageId)
    /** A favorite was removed, by item id (onFavoriteRemoved). */
    class RemoveFavorite(pageId: Int, val payload: Int) : HistoryCommands(pageId)
    /** A search was recorded in the history (onHistoryRecorded). */
    class RecordStats(pageId: Int, val payload: PageRef) : HistoryCommands(pageId)
    /** A bookmark folder was created (onBookmarkAdded). */
    class AddBookmarkCommand(pageId: Int, val payload: ThreadItem) : HistoryCommands(pageId)
    /** An item left the bookmark folder start (onBookmarkItemRemoved(folder id, item id)). */
    class RemoveBookmarkItemCommand(pageId: Int, val folderId: Int, val itemId: Int) : HistoryCommands(pageId)
    /** A note was added (onAddNote). */
    class AddNote(pageId: Int, val payload: Note) : HistoryCommands(pageId)
    /** A note was changed (onUpdateNote). */
    class UpdateNote(pageId: Int, val payload: Note) : HistoryCommands(pageId)
    /** A note was deleted (onDeleteNote). */
    class DeleteNote(pageId: Int, val payload: Note) : HistoryCommands(pageId)
    /** An item was updated by the user (onUpdateItem). */
    class UpdateItem(pageId: Int, val payload: DictItem) : HistoryCommands(pageId)
    /** An item was edited by the user (onEditItem). */
    class EditItem(pageId: Int, val payload: DictItem) : HistoryCommands(pageId)
    /** An edited item was restored to its original (onRestoreItem). */
    class RestoreItem(pageId: Int, val payload: DictItem) : HistoryCommands(pageId)
    /** An item was deleted, by item id (onDeleteItem). */
    class DeleteItem(pageId: Int, val payload: Int) : HistoryCommands(pageId)
    class ResetCommand(pageId: Int = -1) : HistoryCommands(pageId)
    class HistoryClearedCommand(pageId: Int = -1) : HistoryCommands(pageId)
    /** An item was added to a bookmark folder (onBookmarkItemAdded). */
    class AddBookmarkItemCommand(pageId: Int, val payload: Folder) : HistoryCommands(pageId)
    class PageSelectedCommand(pageId: Int, val payload: Int) : HistoryCommands(pageId)
    class ModeChangedCommand(pageId: Int, val payload: Int) : HistoryCommands(pageId)
    /** A bookmark folder was changed (onBookmarkUpdated). */
    class UpdateBookmarkCommand(pageId: Int, val payload: ThreadItem) : HistoryCommands(pageId)
    class RefreshRequestedCommand(pageId: Int = -1) : HistoryCommands(pageId)
    /** An item of the search list was clicked (onSearchItemClicked); sent without a page, so the search page gets it too. */
    class ClickCommand(pageId: Int = -1) : HistoryCommands(pageId)
    /** All notes were deleted (onNotesCleared). */
    class ClearCommand(pageId: Int = -1) : HistoryCommands(pageId)
    /** All favorites were removed (onFavoritesCleared). */
    class ClearFavorites(pageId: Int = -1) : HistoryCommands(pageId)
    class ListEmptyCommand(pageId: Int = -1) : HistoryCommands(pageId)
    class FilterAppliedCommand(pageId: Int, val payload: AppAdsManager.Result) : HistoryCommands(pageId)
    class LoadStartedCommand(pageId: Int = -1) : HistoryCommands(pageId)
    /** A category is to be opened on the search page (onCategoryOpened). */
    class CategoryChangedCommand(pageId: Int, val payload: CategoryInfo) : HistoryCommands(pageId)
    /** The sender became the start page; the others uncheck their menu item. */
    class DefaultPageChangedCommand(pageId: Int) : HistoryCommands(pageId)
    class SortChangedCommand(pageId: Int = -1) : HistoryCommands(pageId)
}
