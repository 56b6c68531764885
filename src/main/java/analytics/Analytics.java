/*
 * Names usage events as a pair of plain strings, a screen from AnalyticsScreen and an action from
 * Action, and hands each pair to Logger.log as one formatted line. The two nested classes only
 * hold constants that callers pass to log. Nothing is stored between calls, so calls may come in
 * any order. Both holders are abstract and have no instance members, so they are used through
 * their static fields only.
 */
package analytics;

import android.content.Context;

import logging.Logger;

/**
 * Usage events: a screen and an action. No analytics service is reached from this build; each
 * event goes to the debug log.
 */
public abstract class Analytics {

    /**
     * Formats screen into the first placeholder and action into the second, so log(SETTINGS, OPEN,
     * ctx) yields analytics: settings / open. Any string is accepted, not only the constants
     * below. The call keeps no state, so repeating the same event produces a separate line each
     * time.
     */
    public static void log(String screen, String action, Context context) {
        Logger.log("analytics: %s / %s", screen, action);
    }

    /**
     * Screen values are lower-case strings equal to the constant's name. Several of them, such as
     * BOOKMARK_MANAGER, QUIZ, TRAINING and TTS_PLAYER, have exactly the same value as an Action
     * constant, so a log line tells them apart only by which side of the slash they sit on.
     */
    public static abstract class AnalyticsScreen {
        /**
         * These are compile-time String constants, so classes that use them get the value inlined
         * when they are compiled. Changing a value means rebuilding every user, and it only
         * changes the text of events logged after that.
         */
        public static final String BOOKMARK = "bookmark";
        public static final String BOOKMARK_MANAGER = "bookmark_manager";
        public static final String EDIT = "edit";
        public static final String EDIT_MANAGER = "edit_manager";
        public static final String ERROR = "error";
        public static final String FAVORITE = "favorite";
        public static final String HISTORY_MANAGER = "history_manager";
        public static final String HOME = "home";
        public static final String MAIN = "main";
        public static final String NOTE_MANAGER = "note_manager";
        public static final String PAGE_APPS = "page_apps";
        public static final String PAGE_DESCRIPTION = "page_description";
        public static final String PAGE_HISTORY = "page_history";
        public static final String PAGE_NOTE = "page_note";
        public static final String PAGE_REMINDER = "page_reminder";
        public static final String QUIZ = "quiz";
        public static final String RATE_THIS_APP = "rate_this_app";
        public static final String SEARCH_SETTINGS = "search_settings";
        public static final String SETTINGS = "settings";
        public static final String TAB_VISIBILITY = "tab_visibility";
        public static final String TOOLBAR_MANAGER = "toolbar_manager";
        public static final String TRAINING = "training";
        public static final String TTS_PLAYER = "tts_player";
        public static final String WORD_GENERATOR = "word_generator";
        /**
         * These two are named in lower case, unlike the rest, but their values follow the same
         * pattern. Renaming them touches every caller but leaves the logged text unchanged.
         */
        public static final String page_favorite = "page_favorite";
        public static final String page_search = "page_search";
    }

    /**
     * Action values are all distinct within this class. Pairs like ADD and ADDED or OPEN and
     * OPENED are separate strings, so picking one or the other changes what the log line reads.
     */
    public static abstract class Action {
        public static final String ADD = "add";
        public static final String ADDED = "added";
        public static final String ADD_ITEM = "add_item";
        public static final String ADD_ITEMS = "add_items";
        public static final String ADD_NEW_WORD = "add_new_word";
        public static final String BACKUP_FAIL = "backup_fail";
        public static final String BACKUP_SUCCESS = "backup_success";
        public static final String BOOKMARK_MANAGER = "bookmark_manager";
        public static final String CANCEL = "cancel";
        public static final String CHANGED = "changed";
        public static final String COPY = "copy";
        public static final String COPYING_MANAGER = "copying_manager";
        public static final String DELETE = "delete";
        public static final String DELETED = "deleted";
        public static final String EDITED = "edited";
        public static final String EXPORT_DLG = "export_dlg";
        public static final String EXTERNAL_SEARCH = "external_search";
        public static final String FAVORITE = "favorite";
        public static final String FAV_DELETE = "fav_delete";
        public static final String FINISH = "finish";
        public static final String LAUNCH = "launch";
        public static final String LIKE = "like";
        public static final String NEW = "new";
        public static final String NEXT = "next";
        public static final String NO = "no";
        public static final String NOTE_MANAGER = "note_manager";
        public static final String OPEN = "open";
        public static final String OPENED = "opened";
        public static final String OPEN_LINK = "open_link";
        public static final String OPEN_VK = "open_vk";
        public static final String PAUSE = "pause";
        public static final String PLAY = "play";
        public static final String PREVIOUS = "previous";
        public static final String QUIZ = "quiz";
        public static final String RANDOM = "random";
        public static final String REFRESH = "refresh";
        public static final String REMOVE = "remove";
        public static final String RESET = "reset";
        public static final String RESTORED = "restored";
        public static final String RESUME = "resume";
        public static final String SAVE = "save";
        public static final String SEARCH = "search";
        public static final String SHARE = "share";
        public static final String SHARE_TEXT = "share_text";
        public static final String SHOWED = "showed";
        public static final String SPEECH_RECOGNIZE_DLG = "speech_recognize_dlg";
        public static final String SPEED = "speed";
        public static final String STOP = "stop";
        public static final String SUBMIT_IDEA = "submit_idea";
        public static final String TOOLBAR_MANAGER = "toolbar_manager";
        public static final String TRAINING = "training";
        public static final String TRY_AGAIN = "try_again";
        public static final String TRY_OTHERS = "try_others";
        public static final String TTS = "tts";
        public static final String TTS_FROM_TLBR = "tts_from_tlbr";
        public static final String TTS_PLAYER = "tts_player";
        public static final String UPDATE = "update";
        public static final String UPDATED = "updated";
        public static final String YES = "yes";
    }
}
