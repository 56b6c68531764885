package app.dictionary

import app.ads2.AppAdsManager
import app.notes.Note
import bookmark.Folder
import bookmark.ThreadItem

/**
 * position defaults to -1 for rows built without one (header, spacer, empty, loading,
 * placeholder), so -1 never marks a real list position.
 */
sealed class HistoryCommands(val position: Int = -1){
    class BookmarkRow(position: Int, val bookmark: ThreadItem) : HistoryCommands(position)
    class BookmarkItemRow(position: Int, val bookmarkItem: Folder) : HistoryCommands(position)
    class BookmarkCommand(position: Int, val item: DictItem): HistoryCommands(position)
    class HistoryRow(position: Int, val historyItem: PageRef) : HistoryCommands(position)
    class NoteRow(position: Int, val noteItem: Note) : HistoryCommands(position)
    /**
     * No position argument, so this row's position is always -1; the same holds for SpacerRow,
     * EmptyRow, LoadingRow and PlaceholderRow.
     */
    class HeaderRow : HistoryCommands()

    class FooterRow(position: Int) : HistoryCommands(position)
    class DividerRow(position: Int) : HistoryCommands(position)
    class SpacerRow : HistoryCommands()
    class ProgressRow(position: Int) : HistoryCommands(position)
    class ErrorRow(position: Int) : HistoryCommands(position)
    class RetryRow(position: Int) : HistoryCommands(position)
    class EmptyRow : HistoryCommands()
    class CountRow(position: Int, val count: Int) : HistoryCommands(position)
    class RangeRow(position: Int, val start: Int, val end: Int) : HistoryCommands(position)
    class OffsetRow(position: Int, val offset: Int) : HistoryCommands(position)
    class IndexRow(position: Int, val index: Int) : HistoryCommands(position)
    class SizeRow(position: Int, val size: Int) : HistoryCommands(position)
    class NoteHeaderRow(position: Int, val noteItem: Note) : HistoryCommands(position)
    class ItemHeaderRow(position: Int, val item: DictItem) : HistoryCommands(position)
    class ResultRow(position: Int, val processResult: AppAdsManager.Result) : HistoryCommands(position)
    class LoadingRow : HistoryCommands()
    class ItemFooterRow(position: Int, val item: DictItem) : HistoryCommands(position)
    class CategoryRow(position: Int, val categoryItem: CategoryInfo) : HistoryCommands(position)
    class BookmarkHeaderRow(position: Int, val bookmark: ThreadItem) : HistoryCommands(position)
    class ItemDetailRow(position: Int, val item: DictItem) : HistoryCommands(position)
    class NoteDetailRow(position: Int, val noteItem: Note) : HistoryCommands(position)
    class PlaceholderRow : HistoryCommands()
}
