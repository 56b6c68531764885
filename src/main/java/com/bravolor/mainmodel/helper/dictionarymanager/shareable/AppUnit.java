/*
 * Holds the settings of one app or dictionary unit as public, mostly nullable fields, and lets
 * callers read many of them by a string key through typed lookup methods. An instance is filled in
 * one of three ways: field by field, with just a uid, or through an Initialization callback.
 * Getters such as getTitle, getSize and getUid replace null with a default. Most param lookups
 * return the raw field instead, so their null can mean either an unset field or an unknown key.
 * Several keys are aliases that read the same field.
 */
package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

public class AppUnit {
    public static String APPUNIT_ID = "app_unit_id";

    /**
     * Flags and numbers are boxed (Boolean, Integer), so null can mean "not set" apart from false
     * or 0. The param lookups pass that null on to callers.
     */
    public String sr_first_language_locale;
    public String sr_second_language_locale;
    public String[] alphabet_list;
    public String[] alphabet_list_second_language;
    public String[] alphabet_list_both_language;
    public Boolean support_tts;
    public Boolean support_tts_second_language;
    public Boolean supports_sr_first_language;
    public Boolean supports_sr_second_language;
    public String tts_first_language_locale;
    public String tts_second_language_locale;
    public Boolean supports_virtual_keyboard;
    public String[] virtual_keyboard_characters;
    public Boolean supports_speech_recognize;


    public Boolean support_tts_first_language;
    public Boolean include_title_on_share;
    public Boolean include_app_name_on_share;
    public Integer[] dev_group;
    public LocaleObj title;
    public LocaleObj icon;
    public LocaleObj flag;
    public LocaleObj language;
    public LocaleObj first_language_title;
    public LocaleObj second_language_title;
    public LocaleObj information;
    public String package_id;
    public Integer id;
    public String uid;
    public String keyword;
    public String token_id;
    public Integer orderId;
    public Integer type;
    public Integer version;
    public Integer dictionary_type;
    public Integer size;
    public Integer actual_size;
    public Boolean featured;
    public Integer featured_order;
    public Integer featured_show_count;
    public Boolean promotional;
    public String external_url;
    public Boolean hide;
    public Boolean normalize_search_text;
    public Boolean export_support;
    public Boolean search_filter_support;
    public Boolean backup_support;
    public String[] replacer_map;
    public String[] search_replacer_map;
    public String[] replacer_json;
    public Boolean show_recent_searches;
    public Boolean is_fulltext_search_enabled;
    public Boolean supports_full_text_search;
    public String language_1_short_name;
    public String language_2_short_name;
    public String fts_special_character;
    public String fts_special_beginning_character;
    public Boolean supports_feature_flashcard;
    public Boolean supports_feature_quiz;
    public Boolean supports_feature_favorite;
    public Boolean supports_feature_bookmark;
    public Boolean supports_feature_note;
    public Boolean supports_feature_history;

    public Boolean support_add_new_word;
    public Boolean support_edit_word;
    public Boolean support_random;
    public Boolean supports_search_in_clipboard;
    public Boolean supports_two_language;
    public Boolean show_alphabet;
    public Boolean is_using_gzip_compressor;
    public Boolean compressor_support;
    public String ad_unit_id;
    public Boolean isInstalled;
    public AppGroups groups;
    public Integer configuration_version;




    /**
     * Leaves every field null.
     */
    public AppUnit() {
    }

    public AppUnit(String uid) {
        this.uid = uid;
    }

    /**
     * Runs the callback on the new instance. No field has an initializer, so the callback sees
     * every field null, and whatever it sets becomes the unit's starting state.
     */
    public AppUnit(Initialization initialization) {
        initialization.onInit(this);
    }

    /**
     * Callback used by the AppUnit(Initialization) constructor to fill a freshly created unit.
     */
    public static interface Initialization {
        void onInit(AppUnit item);
    }


    /**
     * When title is null, each call returns a new LocaleObj that is never stored. Changes made to
     * that returned object are therefore not kept on this unit.
     */
    public LocaleObj getTitle() {
        if (title == null) return new LocaleObj();
        return title;
    }

    /**
     * Null-safe unboxing: a null or false field both give false.
     */
    public boolean isFeatured() {
        return featured != null && featured;
    }

    /**
     * An unset dictionary_type counts as 0. getIntegerParam and the "is_category_mode_enabled" key
     * rely on this default.
     */
    public int getDictionaryType() {
        return dictionary_type != null ? dictionary_type : 0;
    }

    public int getSize() {
        return size != null ? size : 0;
    }

    public int getActualSize() {
        return actual_size != null ? actual_size : 0;
    }

    public String getPackageId() {
        return package_id == null ? "" : package_id;
    }

    public String getUid() {
        return uid == null ? "" : uid;
    }

    /**
     * Falls back to AppUnitType.AndroidApplication. getIntegerParam("type") reads the raw field
     * instead, so it can return null where getType does not.
     */
    public int getType() {
        return type == null ? AppUnitType.AndroidApplication : type;
    }

    public LocaleObj getInformation() {
        return information == null ? new LocaleObj() : information;
    }

    /**
     * Reads an integer field by key. For "dictionary_type", "size" and "actual_size" the
     * defaulting getters are used, so these keys never return null. The other keys return the raw
     * field, which may be null, and an unknown name returns null. Example: with size and version
     * unset, "size" gives 0 but "version" gives null. A null name throws NullPointerException,
     * because a switch on a String calls hashCode.
     */
    public Integer getIntegerParam(String name) {
        switch (name) {
            case "featured_order":
                return featured_order;
            case "featured_show_count":
                return featured_show_count;
            case "id":
                return id;
            case "type":
                return type;
            case "version":
                return version;
            case "dictionary_type":
                return getDictionaryType();
            case "size":
                return getSize();
            case "actual_size":
                return getActualSize();
            case "word_count":
                return word_count;
            case "configuration_version":
                return configuration_version;
        }
        return null;
    }

    /**
     * Only reachable through this public field and the "word_count" key of getIntegerParam.
     */
    public Integer word_count;

    /**
     * Several keys are aliases; for example "sr_lang_1" and "sr_first_language_locale" both return
     * sr_first_language_locale. "package_id" and "uid" go through their getters and give ""
     * instead of null. Every other key may return null, as does an unknown name.
     */
    public String getStringParam(String name) {
        switch (name) {
            case "fts_special_character":
            case "special_character":
                return fts_special_character;
            case "fts_special_beginning_character":
            case "special_character_begining":
                return fts_special_beginning_character;
            case "keyword":
                return keyword;
            case "package_id":
                return getPackageId();
            case "tts_first_language_locale":
            case "tts_first_lang":
                return tts_first_language_locale;
            case "tts_second_language_locale":
            case "tts_second_lang":
                return tts_second_language_locale;
            case "sr_first_language_locale":
            case "sr_lang_1":
                return sr_first_language_locale;
            case "sr_second_language_locale":
            case "sr_lang_2":
                return sr_second_language_locale;
            case "toolbar_lang_type_1_short":
            case "language_1_short_name":
                return language_1_short_name;
            case "toolbar_lang_type_2_short":
            case "language_2_short_name":
                return language_2_short_name;
            case "external_url":
                return external_url;
            case "uid":
                return getUid();
            case "token_id":
                return token_id;
            case "ad_unit_id":
                return ad_unit_id;

        }
        return null;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its elements changes
     * this unit. Paired keys such as "replacer_map" and "replacer_maps" are aliases. An unknown
     * key gives null.
     */
    public String[] getStringArrayParam(String name) {
        switch (name) {
            case "alpha_list":
                return alphabet_list;
            case "virtual_keyboard_characters":
            case "search_keyboard_characters":
                return virtual_keyboard_characters;
            case "alpha_list_second_lang":
                return alphabet_list_second_language;
            case "alpha_list_both_lang":
                return alphabet_list_both_language;
            case "replacer_map":
            case "replacer_maps":
                return replacer_map;
            case "replacer_json":
            case "replacer_jsons":
                return replacer_json;
            case "search_replacer_map":
            case "search_replacer_maps":
                return search_replacer_map;
        }
        return null;
    }


    /**
     * The result is a Boolean and is null for an unset field or an unknown key. A caller that
     * unboxes it straight into a boolean would throw NullPointerException.
     */
    public Boolean getBooleanParam(String name) {
        switch (name) {
            // Always false, whatever the fields hold.
            case "apps_page_availability":
                return false;
            case "show_alphabet":
                return show_alphabet;
            case "support_tts":
                return support_tts;
            case "tts_support_first_lang":
            case "support_tts_first_language":
                return support_tts_first_language;
            case "tts_support_second_lang":
            case "support_tts_second_language":
                return support_tts_second_language;

            case "support_add_new_word":
                return support_add_new_word;
            case "support_edit_word":
                return support_edit_word;
            case "support_random":
            case "random_support":
                return support_random;
            case "supports_search_in_clipboard":
                return supports_search_in_clipboard;
            case "supports_two_language":
            case "support_two_language":
                return supports_two_language;

            case "featured":
                return featured;
            case "promotional":
                return promotional;
            case "normalize_search_text":
                return normalize_search_text;
            case "search_filter_support":
                return search_filter_support;
            case "show_recent_searches":
                return show_recent_searches;
            case "backup_support":
                return backup_support;

            case "is_fulltext_search_enabled":
                return is_fulltext_search_enabled;

            case "supports_full_text_search":
                return supports_full_text_search;

            case "supports_feature_flashcard":
                return supports_feature_flashcard;
            case "supports_feature_quiz":
                return supports_feature_quiz;
            case "supports_feature_favorite":
                return supports_feature_favorite;
            case "supports_feature_bookmark":
                return supports_feature_bookmark;
            case "supports_feature_note":
                return supports_feature_note;
            case "supports_feature_history":
                return supports_feature_history;

            case "include_title_on_share":
                return include_title_on_share;
            case "include_app_name_on_share":
                return include_app_name_on_share;
            case "sr_support_lang_1":
            case "supports_sr_first_language":
                return supports_sr_first_language;
            case "sr_support_lang_2":
            case "supports_sr_second_language":
                return supports_sr_second_language;
            // Computed rather than stored: true only when getDictionaryType() equals
            // DictionaryType.Categorical, with an unset dictionary_type compared as 0.
            case "is_category_mode_enabled":
                return getDictionaryType() == DictionaryType.Categorical;
            case "compressor_support":
                return compressor_support;
            case "is_using_gzip_compressor":
                return is_using_gzip_compressor;

            case "export_support":
                return export_support;

            case "supports_virtual_keyboard":
            case "search_keyboard_support":
                return supports_virtual_keyboard;

            case "supports_speech_recognize":
                return supports_speech_recognize;


        }
        return null;
    }


}
