/*
 * Holds the app's settings as static helpers: build-time switches and strings read through
 * DictionaryConfiguration's resource accessor, and user choices kept in several SharedPreferences
 * stores. Most build-time getters hand a key, a fallback and a loader lambda to castCachedValue,
 * which asks getCachedValue. The first successful load for a key stays in the static valueCache
 * for the rest of the process, or until clearCache empties it. With a null context nothing is
 * loaded or cached and the fallback comes back, and an exception during the load or the cast also
 * yields the fallback. User settings are read and written on every call, mostly behind
 * null-context guards that return a fixed value, and every write goes through apply(). Language
 * codes, country codes, titles and keyboard characters are all derived from the two TTS language
 * tags.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dictionary.LocaleUtils;
import app.remoteconfig.PrefsFlags;
import app.resources.AppResources;
import app.resources.AttrIds;
import app.resources.AuthThemeRes;
import resources.BoolResources;
import app.resources.ColorRes;
import app.resources.IntegerIds;
import app.resources.StringIds;
import app.bravolor.description.TtsDialogFragment;

public abstract class AppUtils {
    public static int stateZero = 0;
    /**
     * Copy-type codes. getDescriptionCopyingType falls back to copyDescriptionOnly (2) for a null
     * context. copyWordAndDescription is 0, the same value as stateZero.
     */
    public static int copyWordOnly = 1;
    public static int copyDescriptionOnly = 2;
    public static int minShortenedQueryLength = 3;
    public static int copyWordAndDescription = 0;
    /**
     * Set once by isEspressoTest. Null means detection has not run yet.
     */
    private static AtomicBoolean espressoDetected;
    public static int firstValue;
    public static int secondValue;
    /**
     * A relative path of two segments joined with File.separator. It names no root directory.
     */
    public static final String backupDirectory = "bravolor" + File.separator + "backup";
    private static AppType appTypeCache = null;
    /**
     * Shared by every cached getter and keyed by the literal names they pass, such as
     * "tts_first_lang". A key's first loaded value is returned to all later callers whatever
     * context they pass, including a null that a loader returned. Two getters that used the same
     * key string would share one slot.
     */
    private static final Map valueCache = new HashMap();
    /**
     * Built on first use by getKeyboardMap and dropped by clearCache. It maps Character keys to
     * Character values.
     */
    private static Map keyboardMap = null;
    /**
     * Cached result of isRecentSearchesEnabledCached. Null means not yet computed. clearCache and
     * clearSdCache both reset it.
     */
    private static Boolean recentSearchCache = null;
    /**
     * Holds the first answer from DateFormat.is24HourFormat. Only is24HourFormat assigns it and
     * clearCache does not reset it, so a clock-format change made while the process lives is not
     * seen.
     */
    private static Boolean is24HourCache = null;

    /**
     * Passes AppType.class, which castCachedValue returns through its generic branch, so the
     * cached enum comes back unchanged. A null context gives Separated without touching the cache.
     */
    public static AppType getAppType(Context context) {
        return (AppType) castCachedValue(context, "app_type", AppType.Separated, AppType.class, (Context context2) -> getAppTypeDefault(context));
    }

    /**
     * Maps the integer resource: 1 gives Single, 2 gives Compact, and any other value, such as 0
     * or 3, gives Separated. It reads getResources() directly rather than through
     * DictionaryConfiguration.
     */
    private static AppType getAppTypeDefault(Context context) {
        int appTypeValue = context.getResources().getInteger(IntegerIds.appType);
        if (appTypeValue == 1) {
            return AppType.Single;
        } else if (appTypeValue == 2) {
            return AppType.Compact;
        } else {
            return AppType.Separated;
        }
    }

    public static String getContactEmail(Context context) {
        // The loader ignores its argument and uses the captured context. getCachedValue hands each
        // loader the same context it was given, so for every loader lambda in this class the two
        // are the same object.
        return castStringCached(context, "contact_developer_email", "", (Context context2) -> getContactEmailDefault(context, context));
    }

    private static String getContactEmailDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getString(context2, StringIds.contactDeveloperEmail);
    }

    /**
     * Like the other string getters in this run, it returns "" for a null context or a failed load
     * or cast. A failed load is not cached, so the next call tries again.
     */
    public static String getInterstitialAdUnitId(Context context) {
        return castStringCached(context, "interstitial_ad_unit_id", "", (Context context2) -> getInterstitialAdUnitIdDefault(context));
    }

    private static String getInterstitialAdUnitIdDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.interstitialAdUnitId);
    }

    /**
     * Cached under "appodeal_api_key". Once loaded, the value stays fixed until clearCache, even
     * if the resource accessor would later return something else.
     */
    public static String getAppodealApiKey(Context context) {
        return castStringCached(context, "appodeal_api_key", "", (Context context2) -> getAppodealApiKeyDefault(context));
    }

    private static String getAppodealApiKeyDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appodealApiKey);
    }

    public static String getAppUnitsFileUrl(Context context) {
        return castStringCached(context, "app_units_file_url", "", (Context context2) -> getAppUnitsFileUrlDefault(context));
    }

    private static String getAppUnitsFileUrlDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appUnitsFileUrl);
    }

    /**
     * The list-data URL and list-version URL each have their own cache key and resource. Reading
     * one never loads the other.
     */
    public static String getAppUnitsListDataUrl(Context context) {
        return castStringCached(context, "app_units_list_data_url", "", (Context context2) -> getAppUnitsListDataUrlDefault(context));
    }

    private static String getAppUnitsListDataUrlDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appUnitsListDataUrl);
    }

    public static String getAppUnitsListVersionUrl(Context context) {
        return castStringCached(context, "app_units_list_version_url", "", (Context context2) -> getAppUnitsListVersionUrlDefault(context));
    }

    private static String getAppUnitsListVersionUrlDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appUnitsListVersionUrl);
    }

    public static String getAppsListDataUrl(Context context) {
        return castStringCached(context, "apps_list_data_url", "", (Context context2) -> getAppsListDataUrlDefault(context));
    }

    private static String getAppsListDataUrlDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appsListDataUrl);
    }

    public static String getAppsListVersionUrl(Context context) {
        return castStringCached(context, "apps_list_version_url", "", (Context context2) -> getAppsListVersionUrlDefault(context));
    }

    private static String getAppsListVersionUrlDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appsListVersionUrl);
    }

    public static String getAppStoreUrl(Context context) {
        return castStringCached(context, "app_store_app_url", "", (Context context2) -> getAppStoreUrlDefault(context));
    }

    private static String getAppStoreUrlDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.appStoreAppUrl);
    }

    /**
     * Derived from the first TTS tag rather than from a resource of its own. "en-GB" gives "en",
     * and a tag with neither separator gives "". Once cached, it keeps that value until clearCache
     * empties both slots.
     */
    public static String getFirstLanguageCode(Context context) {
        return castStringCached(context, "first_language_code", "", (Context context2) -> getFirstLanguageCodeDefault(context, context));
    }

    private static String getFirstLanguageCodeDefault(Context context, Context context2) {
        String nameCode = getTtsFirstLang(context);
        // The underscore is tested before the hyphen, so "zh_Hant-TW" splits at the underscore
        // into "zh". String.split takes a regular expression, but "_" and "-" carry no special
        // meaning there and match literally.
        if (nameCode.contains("_")) {
            nameCode = nameCode.split("_")[0];
        } else if (nameCode.contains("-")) {
            nameCode = nameCode.split("-")[0];
        } else {
            nameCode = "";
        }
        return nameCode;
    }

    /**
     * Cached under its own key, separate from the language code, although both come from the same
     * tag.
     */
    public static String getFirstLanguageCountryCode(Context context) {
        return castStringCached(context, "first_language_country_code", "", (Context context2) -> getFirstLanguageCountryDefault(context, context));
    }

    private static String getFirstLanguageCountryDefault(Context context, Context context2) {
        String codeName = getTtsFirstLang(context);
        String langCode;
        // Keeps the second segment, lower-cased with Locale.ENGLISH: "en-GB" gives "gb" and
        // "pt_BR" gives "br". With three parts, as in "sr_Latn_RS", only "latn" is kept.
        if (codeName.contains("_")) {
            langCode = codeName.split("_")[1];
        } else if (codeName.contains("-")) {
            langCode = codeName.split("-")[1];
        } else {
            langCode = "";
        }
        // Locale.ENGLISH keeps the lower-casing the same whatever the device language is.
        return langCode.toLowerCase(Locale.ENGLISH);
    }

    public static String getFirstLanguageShortTitle(Context context) {
        return castStringCached(context, "first_language_short_title", "", (Context context2) -> getFirstLanguageShortTitleDefault(context, context));
    }

    /**
     * Upper-cases the language segment, so "en-GB" gives "EN". Without a separator, shortTitle
     * stays "" and the result is "".
     */
    private static String getFirstLanguageShortTitleDefault(Context context, Context context2) {
        String langName = getTtsFirstLang(context);
        String shortTitle = "";
        if (langName.contains("_")) {
            shortTitle = langName.split("_")[0];
        } else if (langName.contains("-")) {
            shortTitle = langName.split("-")[0];
        }
        return shortTitle.toUpperCase();
    }

    /**
     * Same value and the same cache entry as getFirstLanguageShortTitle.
     */
    public static String getFirstLanguageShortAlias(Context context) {
        return getFirstLanguageShortTitle(context);
    }

    public static String getFirstLanguageTitle(Context context) {
        return castStringCached(context, "first_language_title", "", (Context context2) -> getFirstLanguageTitleDefault(context, context));
    }

    /**
     * Builds a Locale from the language segment, asks for its name in the locale LocaleUtils
     * returns, then upper-cases the first letter. In a French UI, "en-GB" gives "anglais" and then
     * "Anglais".
     */
    private static String getFirstLanguageTitleDefault(Context context, Context context2) {
        String codeName = getTtsFirstLang(context);
        String langCode = "";
        if (codeName.contains("_")) {
            langCode = codeName.split("_")[0];
        } else if (codeName.contains("-")) {
            langCode = codeName.split("-")[0];
        }
        // A tag with no separator leaves langCode as "", and a Locale with an empty language has
        // "" as its display name, so "" is returned.
        String langTitle = new Locale(langCode).getDisplayLanguage(LocaleUtils.getLocale(context));
        // The length test leaves names of one character or none as they are.
        if (langTitle.length() > 1) {
            langTitle = langTitle.substring(0, 1).toUpperCase() + langTitle.substring(1);
        }
        return langTitle;
    }

    /**
     * Same cached value as getSecondLanguageShortTitle.
     */
    public static String getSecondShortTitleAlias(Context context) {
        return getSecondLanguageShortTitle(context);
    }

    /**
     * Cached copy of the specialCharacter string resource, filled on the first call that has a
     * context.
     */
    public static String getSpecialCharacter(Context context) {
        return castStringCached(context, "special_character", "", (Context context2) -> getSpecialCharacterDefault(context, context));
    }

    private static String getSpecialCharacterDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getString(context2, StringIds.specialCharacter);
    }

    public static String getSpecialCharBeginning(Context context) {
        return castStringCached(context, "special_character_begining", "", (Context context2) -> getSpecialCharBeginningDefault(context, context));
    }

    private static String getSpecialCharBeginningDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getString(context2, StringIds.specialCharacterBeginning);
    }

    /**
     * Mirror of the first-language getters, fed by getTtsSecondLang and cached under its own
     * second_* keys, with the same splitting rules: "de-AT" gives code "de", country "at", short
     * title "DE".
     */
    public static String getSecondLanguageCode(Context context) {
        return castStringCached(context, "second_language_code", "", (Context context2) -> getSecondLanguageCodeDefault(context, context));
    }

    private static String getSecondLanguageCodeDefault(Context context, Context context2) {
        String nameCode = getTtsSecondLang(context);
        if (nameCode.contains("_")) {
            nameCode = nameCode.split("_")[0];
        } else if (nameCode.contains("-")) {
            nameCode = nameCode.split("-")[0];
        } else {
            nameCode = "";
        }
        return nameCode;
    }

    public static String getSecondLanguageCountryCode(Context context) {
        return castStringCached(context, "second_language_country_code", "", (Context context2) -> getSecondLanguageCountryDefault(context, context));
    }

    private static String getSecondLanguageCountryDefault(Context context, Context context2) {
        String codeName = getTtsSecondLang(context);
        String langCode;
        // Same rule as the first language: the segment after the first separator, lower-cased with
        // Locale.ENGLISH.
        if (codeName.contains("_")) {
            langCode = codeName.split("_")[1];
        } else if (codeName.contains("-")) {
            langCode = codeName.split("-")[1];
        } else {
            langCode = "";
        }
        return langCode.toLowerCase(Locale.ENGLISH);
    }

    public static String getSecondLanguageShortTitle(Context context) {
        return castStringCached(context, "second_language_short_title", "", (Context context2) -> getSecondLanguageShortTitleDefault(context, context));
    }

    private static String getSecondLanguageShortTitleDefault(Context context, Context context2) {
        String langName = getTtsSecondLang(context);
        String shortTitle = "";
        if (langName.contains("_")) {
            shortTitle = langName.split("_")[0];
        } else if (langName.contains("-")) {
            shortTitle = langName.split("-")[0];
        }
        return shortTitle.toUpperCase();
    }

    public static String getSecondLanguageTitle(Context context) {
        return castStringCached(context, "second_language_title", "", (Context context2) -> getSecondLanguageTitleDefault(context, context));
    }

    private static String getSecondLanguageTitleDefault(Context context, Context context2) {
        String codeName = getTtsSecondLang(context);
        String langCode = "";
        if (codeName.contains("_")) {
            langCode = codeName.split("_")[0];
        } else if (codeName.contains("-")) {
            langCode = codeName.split("-")[0];
        }
        // The display name comes from the app locale given by LocaleUtils, not from
        // AppUtils.getLocale.
        String langTitle = new Locale(langCode).getDisplayLanguage(LocaleUtils.getLocale(context));
        if (langTitle.length() > 1) {
            langTitle = langTitle.substring(0, 1).toUpperCase() + langTitle.substring(1);
        }
        return langTitle;
    }

    /**
     * Takes an Activity but caches under one global key, so the first activity's load serves all
     * later callers. A null activity returns "en_US" without caching.
     */
    public static String getSrLanguage(Activity activity) {
        return castStringCached(activity, "sr_language", "en_US", (Context context2) -> getSrLanguageDefault(activity));
    }

    private static String getSrLanguageDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.srLanguage);
    }

    /**
     * Every first-language derivation reads this cached tag. A null context returns "en-GB"
     * uncached, while the derived getters themselves return "" for a null context because they
     * never reach this call.
     */
    public static String getTtsFirstLang(Context context) {
        return castStringCached(context, "tts_first_lang", "en-GB", (Context context2) -> getTtsFirstLangDefault(context));
    }

    private static String getTtsFirstLangDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.ttsFirstLang);
    }

    /**
     * Source tag for the second-language getters and for isMonolingual. It has the same "en-GB"
     * fallback as the first tag.
     */
    public static String getTtsSecondLang(Context context) {
        return castStringCached(context, "tts_second_lang", "en-GB", (Context context2) -> getTtsSecondLangDefault(context));
    }

    private static String getTtsSecondLangDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.ttsSecondLang);
    }

    public static String getRewardedAdUnitId(Context context) {
        return castStringCached(context, "rewarded_ad_unit_id", "", (Context context2) -> getRewardedAdUnitIdDefault(context));
    }

    private static String getRewardedAdUnitIdDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.rewardedAdUnitId);
    }

    public static String getAdUnitId(Context context) {
        return castStringCached(context, "ad_unit_id", "", (Context context2) -> getAdUnitIdDefault(context));
    }

    private static String getAdUnitIdDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.adUnitId);
    }

    /**
     * The literal fallback applies only to a null context or a failed load. Otherwise the resource
     * value is cached.
     */
    public static String getAdProvider(Context context) {
        return castStringCached(context, "app_ad_provider", "admob", (Context context2) -> getAdProviderDefault(context));
    }

    private static String getAdProviderDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.adProvider);
    }

    /**
     * Unlike most flags here, this one and shouldIncludeAppName fall back to true for a null
     * context.
     */
    public static Boolean shouldIncludeTitle(Context context) {
        return castBooleanCached(context, "include_title_on_share", true, (Context context2) -> fetchIncludeTitleFlag(context));
    }

    private static Boolean fetchIncludeTitleFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.includeTitleOnShare);
    }

    public static Boolean shouldIncludeAppName(Context context) {
        return castBooleanCached(context, "include_app_name_on_share", true, (Context context2) -> fetchIncludeAppNameFlag(context));
    }

    private static Boolean fetchIncludeAppNameFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.includeAppNameOnShare);
    }

    /**
     * The fetch helper receives two contexts that are the same object and reads from the first.
     */
    public static Boolean isShowAdditionalTitle(Context context) {
        return castBooleanCached(context, "settings_show_additional_title", false, (Context context2) -> fetchShowAdditionalTitleFlag(context, context2));
    }

    private static Boolean fetchShowAdditionalTitleFlag(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.showAdditionalTitle);
    }

    /**
     * Reads the flag that setAppRestored writes in the same legacy store. An absent key or a null
     * activity gives false.
     */
    public static boolean isAppRestored(Activity activity) {
        if (activity == null) return false;
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(activity);
        return sharedPreferences.getBoolean("app_restored", false);
    }

    /**
     * Zeroes current_flag and last_flag in one apply(), so getCurrentFlag then returns 0.
     */
    public static void resetFlags(Activity activity) {
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("current_flag", 0);
            editor.putInt("last_flag", 0);
            editor.apply();
        }
    }

    /**
     * Reads the same filter_mode_preferences file that resetFlags writes, opened directly rather
     * than through PreferencesProvider.
     */
    public static int getCurrentFlag(Context context) {
        if (context == null) return 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("current_flag", 0);
    }

    public static void setAppRestored(Activity activity, boolean restored) {
        if (activity != null) {
            SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("app_restored", restored);
            editor.apply();
        }
    }

    /**
     * Pairs with setRecreateActivity. The flag persists until it is set to false again, because
     * reading does not clear it.
     */
    public static boolean isRecreateActivity(Activity activity) {
        if (activity == null) return false;
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(activity);
        return sharedPreferences.getBoolean("recreate_activity", false);
    }

    public static void setRecreateActivity(Activity activity, boolean flag) {
        if (activity != null) {
            SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("recreate_activity", flag);
            editor.apply();
        }
    }

    /**
     * Defaults to true both for a null activity and when the key was never written, so the first
     * check after install reports a change.
     */
    public static boolean isDateChanged(Activity activity) {
        if (activity == null) return true;
        return activity.getSharedPreferences("shared_date", Context.MODE_PRIVATE).getBoolean("is_changed", true);
    }

    public static void setDateChanged(Activity activity, boolean changed) {
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("shared_date", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_changed", changed);
            editor.apply();
        }
    }

    /**
     * Falls back first to the stored value, then to the resource default. Only a null context
     * returns copyDescriptionOnly.
     */
    public static int getDescriptionCopyingType(Context context) {
        if (context == null) return copyDescriptionOnly;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        // The resource default is read on every call, even when a stored value exists, because the
        // argument is evaluated before getInt runs.
        return sharedPreferences.getInt("description_toolbar_copying_type", DictionaryConfiguration.getResource().getInteger(context, IntegerIds.descriptionCopyingType));
    }

    /**
     * Stores any int given. getDescriptionCopyingType returns it as is, without checking it
     * against the copy-type constants.
     */
    public static void saveToolbarCopyType(int type, Activity activity) {
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("description_toolbar_copying_type", type);
            editor.apply();
        }
    }

    public static long getInstallTimestamp(Context context) {
        if (context == null) return System.currentTimeMillis();
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(context);
        // 0 stands for "not recorded yet". The first call therefore stores the current time.
        long installTimestamp = sharedPreferences.getLong("i_t", 0L);
        if (installTimestamp == 0L) {
            setInstallTimestamp(context);
        }
        // apply() updates the in-memory preferences at once, so this read already sees the time
        // just written. The currentTimeMillis fallback only applies if the key is still absent.
        return sharedPreferences.getLong("i_t", System.currentTimeMillis());
    }

    /**
     * Overwrites without checking, so calling it again moves the recorded install time forward.
     */
    public static void setInstallTimestamp(Context context) {
        if (context == null) return;
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("i_t", System.currentTimeMillis());
        editor.apply();
    }

    public static void setApplicationLanguage(Context context, String language) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("application_language", language);
        editor.apply();
    }

    /**
     * Null both for a null context and when no language was saved. Callers must treat null as "not
     * chosen".
     */
    public static String getApplicationLanguage(Context context) {
        if (context == null) return null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("application_language", null);
    }

    /**
     * Returns 1 when the display is turned a quarter either way (ROTATION_90 or ROTATION_270). It
     * returns 2 for ROTATION_0, ROTATION_180, a null context, or any exception, which is reported
     * to Crashlytics rather than thrown.
     */
    public static int getScreenRotation(Context context) {
        if (context == null) return 2;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            int screenConfig = windowManager.getDefaultDisplay().getRotation();
            switch (screenConfig) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    return 1;
                default:
                    return 2;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 2;
        }
    }

    public static void setDefaultStartPage(Context context, int page) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("default_start_page", page);
        editor.apply();
    }

    /**
     * A null context returns 1 without reading the resource default.
     */
    public static int getDefaultStartPage(Context context) {
        if (context == null) return 1;
        // The resource default doubles as the getInt fallback and as the answer when the stored
        // page is hidden.
        int def = DictionaryConfiguration.getResource().getInteger(context, IntegerIds.defaultStartPage);
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        int page = sharedPreferences.getInt("default_start_page", def);
        // A stored page counts only while isPageVisible allows it. For example, a stored 7 with
        // page 7 hidden returns the resource default, which is not checked itself.
        if (isPageVisible(context, page)) {
            return page;
        } else {
            return def;
        }
    }

    /**
     * The resource and the preference share one key string: pageId 3 gives "page_order_id_3",
     * which names both an integer resource, found by name at runtime, and the stored override.
     */
    public static int getPageOrderId(Context context, int pageId) {
        if (context == null) return 0;
        String keyString = "page_order_id_" + pageId;
        // getIdentifier returns 0 when no integer resource has that name, so each page id needs a
        // matching resource for its default.
        int id = context.getResources().getIdentifier(keyString,
                "integer", context.getPackageName());
        int def = DictionaryConfiguration.getResource().getInteger(context, id);
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(context);
        return sharedPreferences.getInt(keyString, def);
    }

    /**
     * Writes the override that getPageOrderId prefers over the resource default. Nothing here
     * removes it.
     */
    public static void setPageOrderId(Context context, int pageId, int orderId) {
        if (context == null) return;
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("page_order_id_" + pageId, orderId);
        editor.apply();
    }

    /**
     * Two layers. The build-level switch from isFeatureEnabledByLevel decides first, then the
     * user's stored choice applies. A stored true cannot show a page the build disables.
     */
    public static boolean isPageVisible(Context context, int pageId) {
        boolean isVisibleDefault = isFeatureEnabledByLevel(context, pageId);
        if (!isVisibleDefault) {
            return false;
        }
        // Reached only when the build switch is on. A null context then counts as visible, because
        // the stored value cannot be read.
        if (context == null) return true;
        String keyString = "page_visibility_" + pageId;
        // Reads through PreferencesProvider.getNamedPreferences rather than
        // context.getSharedPreferences. setPageVisibility writes through the same call, so the two
        // must change together.
        SharedPreferences sharedPreferences = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context);
        return sharedPreferences.getBoolean(keyString, isVisibleDefault);
    }

    public static void setPageVisibility(Context context, int pageId, boolean visible) {
        if (context == null) return;
        String keyString = "page_visibility_" + pageId;
        SharedPreferences sharedPreferences = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(keyString, visible);
        editor.apply();
    }

    public static boolean isBasicPagesVisible(Context context) {
        // The non-short-circuit |= runs all four page checks. The result is true if any of pages
        // 5, 3, 8 or 2 is visible.
        boolean visible = isPageVisible(context, 5);
        visible |= isPageVisible(context, 3);
        visible |= isPageVisible(context, 8);
        visible |= isPageVisible(context, 2);
        return visible;
    }

    /**
     * Returns a primitive, so the cached Boolean is unboxed. castCachedValue's fallback of false
     * keeps that from ever being null.
     */
    public static boolean isAuthenticationSupported(Context context) {
        return castBooleanCached(context, "support_authentication", false, (Context context2) -> fetchAuthFlag(context));
    }

    private static Boolean fetchAuthFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.supportAuthentication);
    }

    /**
     * True when both TTS tags match ignoring case, so "en-GB" and "EN-gb" count as one language,
     * while "en-GB" and "en-US" count as two. The answer is cached like the resource flags.
     */
    public static boolean isMonolingual(Activity activity) {
        return castBooleanCached(activity, "is_monolingual", false, (Context context) -> isMonolingualFlag(activity, context));
    }

    private static Boolean isMonolingualFlag(Activity activity, Context context) {
        String firstLang = getTtsFirstLang(activity);
        String secondLang = getTtsSecondLang(activity);
        return firstLang.equalsIgnoreCase(secondLang);
    }

    public static Boolean isFulltextSearchEnabled(Context context) {
        return castBooleanCached(context, "is_fulltext_search_enabled", false, (Context context2) -> fetchFulltextFlag(context));
    }

    private static Boolean fetchFulltextFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.fulltextSearchEnabled);
    }

    /**
     * Each toolbar position has its own key, for example
     * "description_toolbar_item_tooltip_showed_status_2". An absent key means the tooltip has not
     * been shown.
     */
    public static boolean isToolbarTooltipShown(Activity activity, int toolbarItemPosition) {
        if (activity == null) return false;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
        String key = "description_toolbar_item_tooltip_showed_status_" + toolbarItemPosition;
        return sp.getBoolean(key, false);
    }

    public static void setToolbarTooltipShown(Activity activity, int toolbarItemPosition, boolean shown) {
        if (activity == null) return;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
        SharedPreferences.Editor ed = sp.edit();
        String key = "description_toolbar_item_tooltip_showed_status_" + toolbarItemPosition;
        ed.putBoolean(key, shown);
        ed.apply();
    }

    /**
     * The resource name and the preference key are the same string per position. The stored order
     * wins and the integer resource is the fallback.
     */
    public static int getToolbarItemOrderId(Activity activity, int toolbarItemPosition) {
        if (activity == null) return 0;
        String keyString = "description_toolbar_item_order_id_" + toolbarItemPosition;
        int id = activity.getResources().getIdentifier(keyString,
                "integer", activity.getPackageName());
        int def = DictionaryConfiguration.getResource().getInteger(activity, id);
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
        return sp.getInt(keyString, def);
    }

    public static void setToolbarItemOrder(Activity activity, int toolbarItemPosition, int order) {
        if (activity == null) return;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
        SharedPreferences.Editor ed = sp.edit();
        String key = "description_toolbar_item_order_id_" + toolbarItemPosition;
        ed.putInt(key, order);
        ed.apply();
    }

    /**
     * Removing the key makes getToolbarItemOrderId fall back to the resource default again.
     */
    public static void removeToolbarItemOrder(Activity activity, int toolbarItemPosition) {
        if (activity == null) return;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
        SharedPreferences.Editor ed = sp.edit();
        String key = "description_toolbar_item_order_id_" + toolbarItemPosition;
        ed.remove(key);
        ed.apply();
    }

    /**
     * Reads only the bool resource named "description_toolbar_item_status_<position>". No stored
     * override is consulted.
     */
    public static boolean isToolbarItemDefaultStatus(Activity activity, int toolbarItemPosition) {
        if (activity == null) return false;
        String keyString = "description_toolbar_item_status_" + toolbarItemPosition;
        int id = activity.getResources().getIdentifier(keyString,
                "bool", activity.getPackageName());
        return DictionaryConfiguration.getResource().getBoolean(activity, id);
    }

    /**
     * Reads from the app preferences, where setToolbarItemState writes and
     * removeToolbarItemState clears.
     */
    public static boolean isToolbarItemState(Activity activity, int toolbarItemPosition) {
        if (activity == null) return false;
        String keyString = "description_toolbar_item_state_" + toolbarItemPosition;
        int id = activity.getResources().getIdentifier(keyString,
                "bool", activity.getPackageName());
        // The bool resource named after the key supplies the default when nothing is stored.
        boolean defStatus = DictionaryConfiguration.getResource().getBoolean(activity, id);
        SharedPreferences sp = PreferencesProvider.getAppPreferences(activity);
        return sp.getBoolean(keyString, defStatus);
    }

    public static void setToolbarItemState(Activity activity, int toolbarItemPosition, boolean enabled) {
        if (activity == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(activity);
        SharedPreferences.Editor ed = sp.edit();
        String key = "description_toolbar_item_state_" + toolbarItemPosition;
        ed.putBoolean(key, enabled);
        ed.apply();
    }

    public static void removeToolbarItemState(Activity activity, int toolbarItemPosition) {
        if (activity == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(activity);
        SharedPreferences.Editor ed = sp.edit();
        String key = "description_toolbar_item_state_" + toolbarItemPosition;
        ed.remove(key);
        ed.apply();
    }

    /**
     * -1 means no size was chosen. It is also returned for a null activity, so callers must not
     * use it as a size.
     */
    public static float getDescriptionTextSize(Activity activity) {
        if (activity == null) {
            return -1;
        } else {
            SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
            return sp.getFloat("description_text_size", -1);
        }
    }

    public static void setDescriptionTextSize(Activity activity, float textSize) {
        if (activity == null) {
            return;
        }
        // Any exception while writing is swallowed, so a failed save leaves the previous size in
        // place.
        try {
            SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
            SharedPreferences.Editor ed = sp.edit();
            ed.putFloat("description_text_size", textSize);
            ed.apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * The key name comes from a string resource, so this setter and isResourceFlagSet both depend
     * on StringIds.resourceFlagKey resolving to the same text.
     */
    public static void setResourceFlag(Boolean flag, Context context) {
        if (context != null) {
            SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
            SharedPreferences.Editor ed = sp.edit();
            String key = context.getString(StringIds.resourceFlagKey);
            ed.putBoolean(key, flag);
            ed.apply();
        }
    }

    /**
     * A null context reports true, while an absent key reports false.
     */
    public static boolean isResourceFlagSet(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String key = context.getString(StringIds.resourceFlagKey);
        return sp.getBoolean(key, false);
    }

    /**
     * The stored choice wins. Without one, the bool resource default applies, and a null context
     * gives true.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String key = context.getString(StringIds.notificationKey);
        return sp.getBoolean(key, DictionaryConfiguration.getResource().getBoolean(context, BoolResources.notificationDefault));
    }

    /**
     * Writes under the key isNotificationEnabled reads, taken from the same string resource.
     */
    public static void setNotificationEnabled(boolean flag, Context context) {
        if (context != null) {
            SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
            SharedPreferences.Editor ed = sp.edit();
            String key = context.getString(StringIds.notificationKey);
            ed.putBoolean(key, flag);
            ed.apply();
        }
    }

    /**
     * Same pattern as notifications: stored value, then the resource default, and true for a null
     * context.
     */
    public static boolean isReminderEnabled(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String key = context.getString(StringIds.reminderKey);
        return sp.getBoolean(key, DictionaryConfiguration.getResource().getBoolean(context, BoolResources.reminderDefault));
    }

    /**
     * Cached once per process. A change to the resource takes effect only after clearCache.
     */
    public static boolean isNormalizeText(Context context) {
        return castBooleanCached(context, "normalize_text", false, (Context context2) -> fetchNormalizeFlag(context));
    }

    private static Boolean fetchNormalizeFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.normalizeText);
    }

    /**
     * The three TTS switches are independent cached flags. isTtsSupported does not consult the
     * per-language ones.
     */
    public static boolean isTtsSupported(Context context) {
        return castBooleanCached(context, "tts_support", false, (Context context2) -> fetchTtsFlag(context));
    }

    private static Boolean fetchTtsFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.ttsSupport);
    }

    public static boolean isTtsSecondLangSupported(Context context) {
        return castBooleanCached(context, "tts_support_second_lang", false, (Context context2) -> fetchTtsSecondFlag(context));
    }

    private static Boolean fetchTtsSecondFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.ttsSupportSecondLang);
    }

    public static boolean isTtsFirstLangSupported(Context context) {
        return castBooleanCached(context, "tts_support_first_lang", false, (Context context2) -> fetchTtsFirstFlag(context));
    }

    private static Boolean fetchTtsFirstFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.ttsSupportFirstLang);
    }

    /**
     * The fetch helper reads from the first context. Both arguments are the same object.
     */
    public static boolean isSrSupported(Context context) {
        return castBooleanCached(context, "sr_support", false, (Context context2) -> fetchSrSupportFlag(context, context2));
    }

    private static Boolean fetchSrSupportFlag(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.srSupport);
    }

    /**
     * Takes an Activity only as a Context. The flag is cached globally, not per activity.
     */
    public static boolean isSrSupportLang1(Activity activity) {
        return castBooleanCached(activity, "sr_support_lang_1", false, (Context context2) -> fetchSrLang1Flag(activity));
    }

    private static Boolean fetchSrLang1Flag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.srSupportLang1);
    }

    /**
     * A null activity returns "en_US" uncached. Otherwise the resource string is cached under
     * "sr_lang_1".
     */
    public static String getSrLang1(Activity activity) {
        return castStringCached(activity, "sr_lang_1", "en_US", (Context context2) -> getSrLang1Default(activity));
    }

    private static String getSrLang1Default(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.srLang1);
    }

    public static boolean isSrSupportLang2(Activity activity) {
        return castBooleanCached(activity, "sr_support_lang_2", false, (Context context2) -> fetchSrLang2Flag(activity));
    }

    private static Boolean fetchSrLang2Flag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.srSupportLang2);
    }

    /**
     * Same rules as getSrLang2's counterpart for the first language, under the "sr_lang_2" key.
     */
    public static String getSrLang2(Activity activity) {
        return castStringCached(activity, "sr_lang_2", "en_US", (Context context2) -> getSrLang2Default(activity));
    }

    private static String getSrLang2Default(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.srLang2);
    }

    public static boolean isSupportAddNewWord(Context context) {
        return castBooleanCached(context, "support_add_new_word", false, (Context context2) -> fetchAddNewWordFlag(context));
    }

    private static Boolean fetchAddNewWordFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.supportAddNewWord);
    }

    public static boolean isEditWordSupported(Context context) {
        return castBooleanCached(context, "support_edit_word", false, (Context context2) -> fetchEditWordFlag(context));
    }

    private static Boolean fetchEditWordFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.supportEditWord);
    }

    public static boolean isSearchKeyboardSupported(Context context) {
        return castBooleanCached(context, "search_keyboard_support", false, (Context context2) -> fetchSearchKeyboardFlag(context));
    }

    private static Boolean fetchSearchKeyboardFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.searchKeyboardSupport);
    }

    public static boolean isSearchFilterSupported(Context context) {
        return castBooleanCached(context, "search_filter_support", false, (Context context2) -> fetchSearchFilterFlag(context));
    }

    private static Boolean fetchSearchFilterFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.searchFilterSupport);
    }

    /**
     * Has its own cache entry on top of those of the two flags it combines.
     */
    public static boolean isSearchSettingsSupported(Context context) {
        return castBooleanCached(context, "is_support_search_settings", false, (Context context2) -> fetchSearchSettingsFlag(context, context2));
    }

    private static Boolean fetchSearchSettingsFlag(Context context, Context context2) {
        // True if either the keyboard switch or the filter switch is on. Each is cached under its
        // own key too, so the three values change together only after clearCache.
        return isSearchKeyboardSupported(context) || isSearchFilterSupported(context);
    }

    public static Boolean isCategoryModeEnabled(Context context) {
        return castBooleanCached(context, "is_category_mode_enabled", false, (Context context2) -> fetchCategoryModeFlag(context));
    }

    private static Boolean fetchCategoryModeFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.categoryModeEnabled);
    }

    public static boolean isShowRecentSearches(Context context) {
        return castBooleanCached(context, "show_recent_searches", false, (Context context2) -> fetchRecentSearchFlag(context, context2));
    }

    private static Boolean fetchRecentSearchFlag(Context context, Context context2) {
        // Category mode overrides the resource: with category mode on, this is false even when the
        // show-recent-searches resource is true. && skips the resource read in that case.
        return !isCategoryModeEnabled(context) && DictionaryConfiguration.getResource().getBoolean(context, BoolResources.showRecentSearches);
    }

    public static boolean isShowAlphabet(Context context) {
        return castBooleanCached(context, "show_alphabet", false, (Context context1) -> fetchShowAlphabetFlag(context, context1));
    }

    private static Boolean fetchShowAlphabetFlag(Context context, Context context2) {
        // Same category-mode veto as recent searches, applied to the alphabet resource.
        return !isCategoryModeEnabled(context) && DictionaryConfiguration.getResource().getBoolean(context, BoolResources.showAlphabet);
    }

    /**
     * Returns the boxed Boolean from the cache.
     */
    public static Boolean shouldShowInterstitialOnDescriptionClose(Context context) {
        return castBooleanCached(context, "show_interstitial_ad_on_description_close", false, (Context context1) -> fetchInterstitialOnCloseFlag(context));
    }

    private static Boolean fetchInterstitialOnCloseFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.showInterstitialOnDescriptionClose);
    }

    /**
     * The startup and update variants are separate resources under separate cache keys. Neither
     * affects the other.
     */
    public static boolean shouldShowWhatsNewOnStartup(Context context) {
        return castBooleanCached(context, "show_whatsnew_dialog_on_startup", false, (Context context2) -> fetchWhatsNewStartupFlag(context, context2));
    }

    private static Boolean fetchWhatsNewStartupFlag(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.showWhatsNewOnStartup);
    }

    public static boolean shouldShowWhatsNewOnUpdate(Context context) {
        return castBooleanCached(context, "show_whatsnew_dialog_on_startup_update", false, (Context context2) -> fetchWhatsNewUpdateFlag(context, context2));
    }

    private static Boolean fetchWhatsNewUpdateFlag(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.showWhatsNewOnStartupUpdate);
    }

    public static boolean isIapSupported(Context context) {
        return castBooleanCached(context, "iap_support", false, (Context context2) -> fetchIapFlag(context));
    }

    private static Boolean fetchIapFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.iapSupport);
    }

    /**
     * The cached resource flag is only the fallback. The value PrefsFlags holds under the same
     * name wins.
     */
    public static boolean isIapPermanentlyDisabled(Context context) {
        // This runs before the null check. With a null context it returns false without caching,
        // and the method then returns false anyway.
        boolean defaultValue = castBooleanCached(context, "iap_support_permanently_disabled", false, (Context context2) -> fetchIapDisabledFlag(context));
        if (context == null) return false;
        return PrefsFlags.getBooleanPref("iap_support_permanently_disabled", defaultValue, context);
    }

    private static Boolean fetchIapDisabledFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.iapSupportPermanentlyDisabled);
    }

    public static boolean isAdsSupported(Context context) {
        return castBooleanCached(context, "ads_support", false, (Context context2) -> fetchAdsFlag(context));
    }

    private static Boolean fetchAdsFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.adsSupport);
    }

    /**
     * Whether a rewarded ad is offered (the word game's "continue"): on where ads are supported,
     * unless the stored remote flag turns it off.
     */
    public static boolean isRewardedAdEnabled(Context context) {
        if (context == null) return false;
        // The fallback is computed by isAdsSupported, so it uses that method's cached value.
        return PrefsFlags.getBooleanPref("rewarded_ad_enabled", isAdsSupported(context), context);
    }

    public static boolean isInterstitialAdsSupported(Context context) {
        return castBooleanCached(context, "interstitial_ads_support", false, (Context context2) -> fetchInterstitialAdsFlag(context));
    }

    private static Boolean fetchInterstitialAdsFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.interstitialAdsSupport);
    }

    /**
     * Unlike most flags, the null-context fallback here is true.
     */
    public static boolean isCompressorSupported(Context context) {
        return castBooleanCached(context, "compressor_support", true, (Context context1) -> fetchCompressorFlag(context, context1));
    }

    private static Boolean fetchCompressorFlag(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.compressorSupport);
    }

    public static boolean isBackupSupported(Context context) {
        return castBooleanCached(context, "backup_support", false, (Context context2) -> fetchBackupFlag(context));
    }

    private static Boolean fetchBackupFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.backupSupport);
    }

    public static boolean isExportSupported(Context context) {
        return castBooleanCached(context, "export_support", false, (Context context2) -> fetchExportFlag(context));
    }

    private static Boolean fetchExportFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.exportSupport);
    }

    public static boolean isAppOpenAdSupported(Context context) {
        return castBooleanCached(context, "app_open_ad_support", false, (Context context2) -> fetchAppOpenAdFlag(context));
    }

    private static Boolean fetchAppOpenAdFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.appOpenAdSupport);
    }

    public static boolean isWidgetSupported(Activity activity) {
        return castBooleanCached(activity, "widget_support", false, (Context context) -> fetchWidgetFlag(activity));
    }

    private static Boolean fetchWidgetFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.widgetSupport);
    }

    /**
     * This loader passes its own argument, the same context, to the fetch helper.
     */
    public static boolean isWordleFirstLangSupported(Context context) {
        return castBooleanCached(context, "wordle_support_first_language", false, (Context context1) -> fetchWordleFirstFlag(context1));
    }

    private static Boolean fetchWordleFirstFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.wordleSupportFirstLanguage);
    }

    public static boolean isWordleSecondLangSupported(Context context) {
        return castBooleanCached(context, "wordle_support_second_language", false, (Context context1) -> fetchWordleSecondFlag(context1));
    }

    private static Boolean fetchWordleSecondFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.wordleSupportSecondLanguage);
    }

    /**
     * Activity-typed, but cached under one global key like the others.
     */
    public static boolean isRandomSupported(Activity activity) {
        return castBooleanCached(activity, "random_support", false, (Context context) -> fetchRandomFlag(activity));
    }

    private static Boolean fetchRandomFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.randomSupport);
    }

    /**
     * The installed version name, written into exported backups; "" if the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // versionName may itself be null if the package declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isTwoLanguageSupported(Context context) {
        return castBooleanCached(context, "support_two_language", false, (Context context2) -> fetchTwoLanguageFlag(context));
    }

    private static Boolean fetchTwoLanguageFlag(Context context) {
        return DictionaryConfiguration.getResource().getBoolean(context, BoolResources.supportTwoLanguage);
    }

    /**
     * Returns a position in the primaryColors array, found by matching the stored color value
     * against each entry.
     */
    public static int getPrimaryColorIndex(Context context) {
        if (context == null) return 0;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String[] primaryColorValues = DictionaryConfiguration.getResource().getStringArray(context, AppResources.primaryColors);
        // The string resource holds a number. The entry at that index, parsed to a color int,
        // becomes the default stored color.
        int def = Integer.parseInt(DictionaryConfiguration.getResource().getString(context, StringIds.defaultColorIndex));
        def = Color.parseColor(primaryColorValues[def]);
        // The store keeps a color int, not an index, so the index must be recovered below.
        int color = sp.getInt("key_primary_color", def);
        // The first matching entry wins. If the array holds "#FF0000" at index 2 and the stored
        // int is Color.parseColor("#FF0000"), the result is 2. A stored color not in the array
        // gives 0.
        for (int i = 0; i < primaryColorValues.length; i++) {
            if (Color.parseColor(primaryColorValues[i]) == color) return i;
        }
        return 0;
    }

    /**
     * Turns the index back into a color through the same array. It falls back to WHITE for a null
     * context and DKGRAY if the index lies outside the array.
     */
    public static int getPrimaryColor(Context context) {
        if (context == null) return Color.WHITE;
        String arr[] = DictionaryConfiguration.getResource().getStringArray(context, AppResources.primaryColors);
        int index = AppUtils.getPrimaryColorIndex(context);
        int color;
        try {
            color = Color.parseColor(arr[index]);
        } catch (ArrayIndexOutOfBoundsException e) {
            color = Color.DKGRAY;
        }
        return color;
    }

    /**
     * Uses the index found in primaryColors to pick from activityPrimaryColors, so the two arrays
     * must list themes in the same order. Indices past the second array's end yield GREEN.
     */
    public static int getActivityPrimaryColor(Activity context) {
        if (context == null) return Color.GREEN;
        String arr[] = DictionaryConfiguration.getResource().getStringArray(context, AppResources.activityPrimaryColors);
        int index = AppUtils.getPrimaryColorIndex(context);
        int color;
        try {
            color = Color.parseColor(arr[index]);
        } catch (ArrayIndexOutOfBoundsException e) {
            color = Color.GREEN;
        }
        return color;
    }

    /**
     * Uses the app store. The fallback 2 applies both to a null context and to an unset key.
     */
    public static int getPrimaryLanguage(Context context) {
        if (context == null) return 2;
        SharedPreferences sharedPreferences = PreferencesProvider.getAppPreferences(context);
        return sharedPreferences.getInt("primary_language", 2);
    }

    public static void setPrimaryLanguage(Context context, int language) {
        if (context == null) return;
        SharedPreferences sharedPreferences = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("primary_language", language);
        editor.apply();
    }

    public static boolean isHistoryEnabled(Context context) {
        if (context == null) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("history_status", false);
    }

    public static void saveHistoryStatus(Context context, boolean enabled) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("history_status", enabled);
        editor.apply();
    }

    /**
     * Reads the keyboard_status key that saveKeyboardStatus writes in the same file.
     */
    public static boolean isKeyboardStatusOn(Context context) {
        if (context == null) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("keyboard_status", false);
    }

    public static void saveKeyboardStatus(Context context, boolean keyboardOpened) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("keyboard_status", keyboardOpened);
        editor.apply();
    }

    /**
     * Returns the keyboard label's characters in their original form followed by their lower-cased
     * form, without the |, + and - characters.
     */
    public static String buildKeyboardCharacters(Activity activity, int langType) {
        Log.v("salam", "salam: getCharacters: 1");
        // langType 1 selects the second language. Every other value selects the first.
        String code = langType == 1 ? AppUtils.getSecondLanguageCode(activity) : AppUtils.getFirstLanguageCode(activity);
        String chars = AppUtils.getKeyboardLabel(activity, langType);
        String charsL = chars.toLowerCase(new Locale(code));
        // Example: label "AB|C+" with code "en" becomes "AB|C+ab|c+", and stripping |, + and -
        // leaves "ABCabc".
        return (chars + charsL).replace("|", "").replace("+", "").replace("-", "");
    }

    /**
     * Looks up a string resource named "keyboard_" plus the language code, such as "keyboard_de"
     * for a German tag. An empty result falls back to StringIds.defaultKeyboard.
     */
    public static String getKeyboardLabel(Activity activity, int langType) {
        String code = (langType == 1) ? AppUtils.getSecondLanguageCode(activity) : AppUtils.getFirstLanguageCode(activity);
        String chars = Helper.getStringResourceByName(activity, "keyboard_" + code);
        if (chars.isEmpty()) {
            chars = activity.getString(StringIds.defaultKeyboard);
        }
        return chars;
    }

    public static Map getKeyboardMap(Context context) {
        // A null context gets a fresh empty map that is not stored, so a later call with a context
        // still builds the real one.
        if (context == null) return new HashMap<>();
        // Built once. Later calls reuse it whatever context they pass, until clearCache sets it
        // back to null.
        if (keyboardMap == null) {
            keyboardMap = new HashMap<>();
            // each entry maps its first character to its third one
            for (String pair : DictionaryConfiguration.getResource().getStringArray(context, AppResources.characterReplacements)) {
                keyboardMap.put(pair.charAt(0), pair.charAt(2));
            }
        }
        return keyboardMap;
    }

    private static String[] getSearchKeyboardCharactersDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.searchKeyboardCharacters);
    }

    /**
     * The cached array instance itself is returned, so changing its elements changes what later
     * calls see.
     */
    public static String[] getSearchKeyboardCharacters(Context context) {
        return castStringArrayCached(context, "search_keyboard_characters", new String[]{}, (Context context2) -> getSearchKeyboardCharactersDefault(context, context2));
    }

    /**
     * Returns null for a null context or when either stored value is missing or negative.
     * Otherwise it returns {first visible position, start offset}.
     */
    public static int[] getFavoriteListPosition(Context context) {
        int[] position = new int[2];
        position[0] = -1;
        position[1] = -1;
        if (context == null) return null;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        position[0] = sp.getInt("favorite_list_first_visible_position", -1);
        position[1] = sp.getInt("favorite_list_startoffset", -1);
        if (position[0] < 0 || position[1] < 0) {
            return null;
        }
        return position;
    }

    public static void saveFavoriteListPosition(Context context, int[] position) {
        // Arrays of any length other than 2 are ignored.
        if (context == null || position.length != 2) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("favorite_list_first_visible_position", position[0]);
        ed.putInt("favorite_list_startoffset", position[1]);
        ed.apply();
    }

    /**
     * Removes both keys, so getFavoriteListPosition returns null until the next save.
     */
    public static void clearFavoriteListPosition(Context context) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("favorite_list_first_visible_position");
        ed.remove("favorite_list_startoffset");
        ed.apply();
    }

    public static int getItemCounter(Context context) {
        if (context == null) return 0;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        return sp.getInt("i_c", 0);
    }

    /**
     * Reads, adds one and writes back. Starting from an absent key, the first call stores 1.
     */
    public static void incrementItemCounter(Context context) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        int counter = sp.getInt("i_c", 0) + 1;
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("i_c", counter);
        ed.apply();
    }

    /**
     * Writes 0 rather than removing the key. getItemCounter reads the same 0 either way.
     */
    public static void resetItemCounter(Context context) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("i_c", 0);
        ed.apply();
    }

    public static void saveLastSearchKeyword(Context context, String keyword) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("last_search_keyword", keyword);
        ed.apply();
    }

    public static void saveLastBookmarkSource(Context context, int bookmarkId) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("last_bookmark_source", bookmarkId);
        ed.apply();
    }

    /**
     * -1 means nothing saved. The description source instead falls back to 1.
     */
    public static int getLastBookmarkSource(Context context) {
        if (context == null) return -1;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        return sp.getInt("last_bookmark_source", -1);
    }

    public static void saveLastDescriptionSource(Context context, int pageId) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("last_description_source", pageId);
        ed.apply();
    }

    public static int getLastDescriptionSource(Context context) {
        if (context == null) return 1;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        return sp.getInt("last_description_source", 1);
    }

    public static void saveLastCategorySource(Context context, int categoryId) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("last_category_source", categoryId);
        ed.apply();
    }

    public static int getLastCategorySource(Context context) {
        if (context == null) return -1;
        SharedPreferences sp = PreferencesProvider.getAppPreferences(context);
        return sp.getInt("last_category_source", -1);
    }

    /**
     * Only Boolean, Integer, String and Long values are written. Any other type, or null, skips
     * the put and apply() commits nothing new.
     */
    public static void saveFilterPreference(Context context, String key, Object value) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        edit.apply();
    }

    /**
     * Same as saveFilterPreference except that the store comes from
     * PreferencesProvider.getNamedPreferences. Values saved here are read with
     * getFilterPreferenceValue.
     */
    public static void saveFilterPreferenceCompat(Context context, String key, Object value) {
        if (context == null) return;
        SharedPreferences sharedPreferences = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        edit.apply();
    }

    /**
     * The runtime type of defaultValue picks the getter: an Integer 5 leads to getInt(key, 5). The
     * stored value must have the same type, or SharedPreferences throws ClassCastException. A null
     * or other-typed default is returned without reading.
     */
    public static Object getPreferenceValue(Context context, String key, Object defaultValue) {
        if (context == null) return defaultValue;
        Object value;
        if (defaultValue instanceof Boolean) {
            value = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                    .getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                    .getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof String) {
            value = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                    .getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                    .getLong(key, (Long) defaultValue);
        } else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Counterpart of getPreferenceValue for the store from
     * PreferencesProvider.getNamedPreferences, matching saveFilterPreferenceCompat.
     */
    public static Object getFilterPreferenceValue(Context context, String key, Object defaultValue) {
        if (context == null) return defaultValue;
        Object value;
        if (defaultValue instanceof Boolean) {
            value = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context)
                    .getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context)
                    .getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof String) {
            value = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context)
                    .getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = PreferencesProvider.getNamedPreferences("filter_mode_preferences", context)
                    .getLong(key, (Long) defaultValue);
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static int getTextAppearance(Context context) {
        if (context == null) return android.R.style.TextAppearance_Medium;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        // The text size is stored as a numeric string under a key named by a string resource. "1"
        // selects Small, "3" Large, and "2" or any other number Medium.
        int textSizeOption = Integer.parseInt(
                sp.getString(DictionaryConfiguration.getResource().
                        getString(context, StringIds.textSizeKey), "2"));
        int textStyle;
        switch (textSizeOption) {
            case 1:
                textStyle = android.R.style.TextAppearance_Small;
                break;
            case 3:
                textStyle = android.R.style.TextAppearance_Large;
                break;
            default:
                textStyle = android.R.style.TextAppearance_Medium;
                break;
        }
        return textStyle;
    }

    public static boolean isNightModeChanged(Context context) {
        if (context == null) return false;
        SharedPreferences sharedPreferences = PreferencesProvider.getLegacyPreferences(context);
        return sharedPreferences.getBoolean("key_night_mode_changed", false);
    }

    public static void setNightModeChanged(boolean modeChanged, Context context) {
        if (context != null) {
            SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("key_night_mode_changed", modeChanged);
            ed.apply();
        }
    }

    /**
     * The mode is stored as a numeric string. "2" and "3" pass through, while "1", an absent key
     * or any other number gives 1.
     */
    public static int getThemeMode(Context context) {
        if (context == null) return 1;
        SharedPreferences sp2 = PreferencesProvider.getAppPreferences(context);
        int themeMode =
                Integer.parseInt(sp2.getString(DictionaryConfiguration.getResource().getString(context,
                        StringIds.themeModeKey), "1"));
        if (themeMode == 2) {
            return 2;
        } else if (themeMode == 3) {
            return 3;
        } else {
            return 1;
        }
    }

    public static void applyTheme(boolean isDarkMode, Activity activity) {
        // The color index chooses among 15 day/night theme pairs (indices 0 to 14). Any other
        // index, which getPrimaryColorIndex does not return, would fall to the sky themes.
        int primaryColorId = AppUtils.getPrimaryColorIndex(activity);
        if (isDarkMode) {
            int themeId;
            switch (primaryColorId) {
                case 0:
                    themeId = AuthThemeRes.AppTheme_SystemBars_BlackNight;
                    break;
                case 1:
                    themeId = AuthThemeRes.AppTheme_SystemBars_WhiteNight;
                    break;
                case 2:
                    themeId = AuthThemeRes.AppTheme_SystemBars_RedNight;
                    break;
                case 3:
                    themeId = AuthThemeRes.AppTheme_SystemBars_AzureNight;
                    break;
                case 4:
                    themeId = AuthThemeRes.AppTheme_SystemBars_VioletNight;
                    break;
                case 5:
                    themeId = AuthThemeRes.AppTheme_SystemBars_PurpleNight;
                    break;
                case 6:
                    themeId = AuthThemeRes.AppTheme_SystemBars_CyanNight;
                    break;
                case 7:
                    themeId = AuthThemeRes.AppTheme_SystemBars_GreenNight;
                    break;
                case 8:
                    themeId = AuthThemeRes.AppTheme_SystemBars_SpringNight;
                    break;
                case 9:
                    themeId = AuthThemeRes.AppTheme_SystemBars_OrangeNight;
                    break;
                case 10:
                    themeId = AuthThemeRes.AppTheme_SystemBars_GreyNight;
                    break;
                case 11:
                    themeId = AuthThemeRes.AppTheme_SystemBars_ChineseNight;
                    break;
                case 12:
                    themeId = AuthThemeRes.AppTheme_SystemBars_PersianNight;
                    break;
                case 13:
                    themeId = AuthThemeRes.AppTheme_SystemBars_FrenchNight;
                    break;
                case 14:
                    themeId = AuthThemeRes.AppTheme_SystemBars_SpanishNight;
                    break;
                default:
                    themeId = AuthThemeRes.AppTheme_SystemBars_NightSky;
                    break;
            }
            // setTheme only affects views inflated afterwards, so this method belongs before the
            // activity sets its content view.
            activity.setTheme(themeId);
        } else {
            int themeId;
            switch (primaryColorId) {
                case 0:
                    themeId = AuthThemeRes.AppTheme_SystemBars_BlackDay;
                    break;
                case 1:
                    themeId = AuthThemeRes.AppTheme_SystemBars_WhiteDay;
                    break;
                case 2:
                    themeId = AuthThemeRes.AppTheme_SystemBars_RedDay;
                    break;
                case 3:
                    themeId = AuthThemeRes.AppTheme_SystemBars_AzureDay;
                    break;
                case 4:
                    themeId = AuthThemeRes.AppTheme_SystemBars_VioletDay;
                    break;
                case 5:
                    themeId = AuthThemeRes.AppTheme_SystemBars_PurpleDay;
                    break;
                case 6:
                    themeId = AuthThemeRes.AppTheme_SystemBars_CyanDay;
                    break;
                case 7:
                    themeId = AuthThemeRes.AppTheme_SystemBars_GreenDay;
                    break;
                case 8:
                    themeId = AuthThemeRes.AppTheme_SystemBars_SpringDay;
                    break;
                case 9:
                    themeId = AuthThemeRes.AppTheme_SystemBars_OrangeDay;
                    break;
                case 10:
                    themeId = AuthThemeRes.AppTheme_SystemBars_GreyDay;
                    break;
                case 11:
                    themeId = AuthThemeRes.AppTheme_SystemBars_ChineseDay;
                    break;
                case 12:
                    themeId = AuthThemeRes.AppTheme_SystemBars_PersianDay;
                    break;
                case 13:
                    themeId = AuthThemeRes.AppTheme_SystemBars_FrenchDay;
                    break;
                case 14:
                    themeId = AuthThemeRes.AppTheme_SystemBars_SpanishDay;
                    break;
                default:
                    themeId = AuthThemeRes.AppTheme_SystemBars_SkyDay;
                    break;
            }
            // Same index mapping as the night branch, using the day styles.
            activity.setTheme(themeId);
        }
        BitmapFactory.decodeResource(activity.getResources(), ColorRes.appLogo);
        // The task color is resolved from a theme attribute after setTheme, so it comes from the
        // theme just applied. No icon is passed.
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                activity.getString(StringIds.appName), null,
                Helper.getThemeAttributeData(activity, AttrIds.taskDescriptionColor));
        activity.setTaskDescription(taskDescription);
    }

    /**
     * Uses the legacy store. getIntValue reads the same key from that store.
     */
    public static void setIntPreference(Context context, String key, int value) {
        if (context == null) return;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(key, value);
        ed.apply();
    }

    public static int getIntValue(Context context, String key, int def) {
        if (context == null) return def;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        return sp.getInt(key, def);
    }

    // Returns the stored flag and resets it to false
    public static boolean consumePreferenceFlag(Activity activity, String key) {
        if (activity == null) return false;
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(activity);
        boolean flag = sp.getBoolean(key, false);
        // An absent key also returns false and still writes false, so every call leaves the key
        // present and false.
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key, false);
        ed.apply();
        return flag;
    }

    public static boolean isQuizHintShown(Context context) {
        if (context == null) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("is_showed_quiz_next_question_hint", false);
    }

    /**
     * One-way. Nothing here sets the hint back to unshown.
     */
    public static void markQuizHintShown(Context context) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("is_showed_quiz_next_question_hint", true);
        edit.apply();
    }

    /**
     * Cached string resource. Parsing, if any, happens outside this class.
     */
    public static String getReplacerJson(Context context) {
        return castStringCached(context, "replacer_json", "", (Context context1) -> getReplacerJsonDefault(context));
    }

    private static String getReplacerJsonDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.replacerJson);
    }

    /**
     * Per-key state stored as "key_language_state_" plus the given key. An unset key or a null
     * context gives 0.
     */
    public static int getKeyLanguageState(String key, Context context) {
        if (context == null) return 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("key_language_state_" + key, 0);
    }

    public static TtsDialogFragment.Speed getTtsDialogSpeed(Context context) {
        if (context == null) return TtsDialogFragment.Speed.NORMAL;
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        String speed = sharedPreferences.getString("tts_dialog_speed", TtsDialogFragment.Speed.NORMAL.toString());
        // The stored text must be an enum constant name. Any other text makes valueOf throw
        // IllegalArgumentException.
        return TtsDialogFragment.Speed.valueOf(speed);
    }

    /**
     * Stores the enum's toString(), which getTtsDialogSpeed parses back with valueOf.
     */
    public static void saveTtsSpeed(Activity activity, TtsDialogFragment.Speed speed) {
        if (activity == null) return;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tts_dialog_speed", speed.toString());
        editor.apply();
    }

    /**
     * Each array getter in this run caches its resource array under its own key and returns an
     * empty array for a null context.
     */
    public static String[] getUiAvailableLanguages(Context context) {
        return castStringArrayCached(context, "ui_available_languages_list", new String[]{}, (Context context2) -> getUiAvailableLanguagesDefault(context, context));
    }

    private static String[] getUiAvailableLanguagesDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.uiAvailableLanguages);
    }

    public static String[] getUiLanguageTitles(Context context) {
        return castStringArrayCached(context, "ui_language_titles", new String[]{}, (Context context2) -> getUiLanguageTitlesDefault(context, context));
    }

    private static String[] getUiLanguageTitlesDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.uiLanguageTitles);
    }

    public static String[] getUiLanguageCountries(Context context) {
        return castStringArrayCached(context, "ui_language_country", new String[]{}, (Context context2) -> getUiLanguageCountriesDefault(context, context));
    }

    private static String[] getUiLanguageCountriesDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.uiLanguageCountry);
    }

    public static String[] getAlphaList(Context context) {
        return castStringArrayCached(context, "alpha_list", new String[]{}, (Context context2) -> getAlphaListDefault(context, context));
    }

    private static String[] getAlphaListDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.alphaList);
    }

    public static String[] getAlphaListSecondLang(Context context) {
        return castStringArrayCached(context, "alpha_list_second_lang", new String[]{}, (Context context2) -> getAlphaListSecondLangDefault(context, context));
    }

    private static String[] getAlphaListSecondLangDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.alphaListSecondLang);
    }

    public static String[] getAlphaListBothLang(Context context) {
        return castStringArrayCached(context, "alpha_list_both_lang", new String[]{}, (Context context2) -> getAlphaListBothLangDefault(context, context));
    }

    private static String[] getAlphaListBothLangDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getStringArray(context2, AppResources.alphaListBothLang);
    }

    /**
     * Builds a new Locale on each call from the cached language string. It falls back to "en" for
     * a null context.
     */
    public static Locale getLocale(Context context) {
        return new Locale(castStringCached(context, "locale", "en", (Context context2) -> getLocaleStringDefault(context, context)));
    }

    private static String getLocaleStringDefault(Context context, Context context2) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.locale);
    }

    /**
     * Cached copy of the same resource that getPrimaryColorIndex parses directly. That method does
     * not use this cache.
     */
    public static String getDefaultColorIndex(Context context) {
        return castStringCached(context, "defaultColorIndex", "0", (Context context1) -> getDefaultColorIndexDefault(context1));
    }

    private static String getDefaultColorIndexDefault(Context context) {
        return DictionaryConfiguration.getResource().getString(context, StringIds.defaultColorIndex);
    }

    /**
     * Kept in the global store. It returns the new number: the first call returns 1, the next 2.
     */
    public static int incrementExportVersion(Context context) {
        if (context == null) return 0;
        SharedPreferences sharedPreferences = PreferencesProvider.getGlobalPreferences(context);
        int ver = sharedPreferences.getInt("export_ver", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("export_ver", ver);
        editor.apply();
        return ver;
    }

    public static int getDefaultPageLimit(Context context) {
        return 10;
    }

    /**
     * 300000 ms equals five minutes. The context is not consulted.
     */
    public static long getDefaultIntervalMillis(Context context) {
        return 300000L;
    }

    /**
     * Only the first call's context matters. If that call passes null, the platform call receives
     * null and its answer is kept.
     */
    public static boolean is24HourFormat(Context context) {
        if (is24HourCache == null) {
            is24HourCache = DateFormat.is24HourFormat(context);
        }
        return is24HourCache;
    }

    /**
     * Stored value first, then the bool resource default. A null context gives true.
     */
    public static boolean isExtraSettingEnabled(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String key = context.getString(StringIds.extraSettingKey);
        return sp.getBoolean(key, DictionaryConfiguration.getResource().getBoolean(context, BoolResources.extraSettingDefault));
    }

    /**
     * Same pattern as isExtraSettingEnabled, using its own key and default resources.
     */
    public static boolean isSettingOptionEnabled(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String key = context.getString(StringIds.settingOptionKey);
        return sp.getBoolean(key, DictionaryConfiguration.getResource().getBoolean(context, BoolResources.settingOptionDefault));
    }

    /**
     * Ids without a case, such as 4 or 6, keep boolKey at -1 and return true without a resource
     * read. A null context also returns true.
     */
    public static boolean isFeatureSwitchOn(Context context, int flag) {
        boolean result = true;
        int boolKey = -1;
        switch (flag) {
            case 1:
                boolKey = BoolResources.pageSwitch1;
                break;
            case 2:
                boolKey = BoolResources.pageSwitch2;
                break;
            case 3:
                boolKey = BoolResources.pageSwitch3;
                break;
            case 5:
                boolKey = BoolResources.pageSwitch5;
                break;
            case 7:
                boolKey = BoolResources.pageSwitch7;
                break;
            case 8:
                boolKey = BoolResources.pageSwitch8;
                break;
            case 9:
                boolKey = BoolResources.pageSwitch9;
                break;
            case 10:
                boolKey = BoolResources.pageSwitch10;
                break;
            case 11:
                boolKey = BoolResources.pageSwitch11;
                break;
            case 12:
                boolKey = BoolResources.pageSwitch12;
                break;
            case 15:
                boolKey = BoolResources.pageSwitch15;
                break;
            case 14:
                boolKey = BoolResources.pageSwitch14;
                break;
        }
        if (boolKey != -1 && context != null) {
            return DictionaryConfiguration.getResource().getBoolean(context, boolKey);
        }
        return result;
    }

    /**
     * Same shape as isFeatureSwitchOn with the pageEnabled resources, plus a case for 17.
     * isPageVisible relies on this as its build-level veto.
     */
    public static boolean isFeatureEnabledByLevel(Context context, int pageId) {
        boolean result = true;
        int boolKey = -1;
        switch (pageId) {
            case 1:
                boolKey = BoolResources.pageEnabled1;
                break;
            case 2:
                boolKey = BoolResources.pageEnabled2;
                break;
            case 3:
                boolKey = BoolResources.pageEnabled3;
                break;
            case 5:
                boolKey = BoolResources.pageEnabled5;
                break;
            case 7:
                boolKey = BoolResources.pageEnabled7;
                break;
            case 8:
                boolKey = BoolResources.pageEnabled8;
                break;
            case 9:
                boolKey = BoolResources.pageEnabled9;
                break;
            case 10:
                boolKey = BoolResources.pageEnabled10;
                break;
            case 11:
                boolKey = BoolResources.pageEnabled11;
                break;
            case 12:
                boolKey = BoolResources.pageEnabled12;
                break;
            case 15:
                boolKey = BoolResources.pageEnabled15;
                break;
            case 14:
                boolKey = BoolResources.pageEnabled14;
                break;
            case 17:
                boolKey = BoolResources.pageEnabled17;
                break;
        }
        if (boolKey != -1 && context != null) {
            return DictionaryConfiguration.getResource().getBoolean(context, boolKey);
        }
        return result;
    }

    /**
     * Free bytes the app can use on the data partition, from StatFs.getAvailableBytes. No context
     * is needed.
     */
    public static long getAvailableStorageBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBytes();
    }

    public static boolean isRecentSearchesEnabledCached(Context context) {
        // A cached answer is returned even when context is null. A null context before the first
        // computation returns false and caches nothing.
        if (recentSearchCache != null) {
            return recentSearchCache;
        }
        if (context == null) {
            return false;
        }
        SharedPreferences sp = PreferencesProvider.getLegacyPreferences(context);
        String key = context.getString(StringIds.recentSearchesKey);
        // The stored user choice is keyed by a string resource and falls back to the
        // recentSearchesDefault resource.
        boolean enabledValue = sp.getBoolean(key, DictionaryConfiguration.getResource().getBoolean(context, BoolResources.recentSearchesDefault));

        // All three must hold: the build allows recent searches, category mode is off, and the
        // user enabled them. Any one being false gives false.
        boolean result = isShowRecentSearches(context)
                && !isCategoryModeEnabled(context)
                && enabledValue;
        recentSearchCache = result;
        return result;
    }

    /**
     * Clears the value cache, the keyboard map and the recent-search result so that the next reads
     * reload from resources and preferences. is24HourCache and espressoDetected survive.
     */
    public static void clearCache() {
        valueCache.clear();
        keyboardMap = null;
        recentSearchCache = null;
    }

    /**
     * Narrower than clearCache: drops only the recent-search result and the valueCache entry under
     * "sd".
     */
    public static void clearSdCache() {
        recentSearchCache = null;
        String key = "sd";
        valueCache.remove(key);
    }

    /**
     * The value is in seconds and is returned as is, widened to long: the fallback 60 gives 60L.
     */
    public static long getAppOpenAdShowInterval(Context context) {
        String key = "app_open_ad_show_interval";
        int defaultValue = 60;
        int seconds = castIntCached(context, key, defaultValue, (Context context1) -> fetchAppOpenIntervalSeconds(context));
        return seconds;
    }

    private static Integer fetchAppOpenIntervalSeconds(Context context) {
        return DictionaryConfiguration.getResource().getInteger(context, IntegerIds.appOpenAdShowInterval);
    }

    /**
     * synchronized, so concurrent first calls run the class lookup once. The answer is fixed for
     * the process.
     */
    public static synchronized boolean isEspressoTest() {
        if (espressoDetected == null) {
            boolean espressoTest;
            try {
                // Only checks that the class can be loaded. The class is not otherwise used.
                Class.forName("androidx.test.espresso.Espresso");
                espressoTest = true;
            } catch (ClassNotFoundException e) {
                espressoTest = false;
            }
            espressoDetected = new AtomicBoolean(espressoTest);
        }
        return espressoDetected.get();
    }

    /**
     * The int.class path unboxes the cached Integer. A cached null throws there and is caught,
     * returning defaultValue.
     */
    private static int castIntCached(Context context, String key, int defaultValue, ValueLoader loader) {
        return (int) castCachedValue(context, key, defaultValue, int.class, loader);
    }

    private static String castStringCached(Context context, String key, String defaultValue, ValueLoader loader) {
        return (String) castCachedValue(context, key, defaultValue, String.class, loader);
    }

    private static String[] castStringArrayCached(Context context, String key, String[] defaultValue, ValueLoader loader) {
        return (String[]) castCachedValue(context, key, defaultValue, String[].class, loader);
    }

    private static Boolean castBooleanCached(Context context, String key, Boolean defaultValue, ValueLoader loader) {
        return (Boolean) castCachedValue(context, key, defaultValue, Boolean.class, loader);
    }

    /**
     * Only casts and unboxes what getCachedValue returns. Any exception, from the loader or a
     * mismatched cast such as a String cached where a Boolean is expected, prints its stack trace
     * and returns defaultValue without caching.
     */
    private static Object castCachedValue(Context context, String key, Object defaultValue, Class clazz, ValueLoader loader) {
        try {
            if (clazz == String.class) {
                // A value of the wrong type fails this cast and ends in the catch below.
                return (String) getCachedValue(context, key, defaultValue, loader);
            }
            if (clazz == int.class) {
                int intValue = ((Integer) getCachedValue(context, key, defaultValue, loader)).intValue();
                return intValue;
            }
            if (clazz == Boolean.class) {
                return (Boolean) getCachedValue(context, key, defaultValue, loader);
            }
            // Types without a branch, such as AppType and String[], are returned without a cast
            // here. The typed wrappers cast them.
            return getCachedValue(context, key, defaultValue, loader);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Cache hit first, then the null-context check, then the load. A key already cached is
     * returned even for a null context, while a null context before the first load gets
     * defaultValue and leaves the slot empty.
     */
    private static Object getCachedValue(Context context, String key, Object defaultValue, ValueLoader loader) {
        if (valueCache.containsKey(key)) {
            return valueCache.get(key);
        }
        if (context == null) {
            return defaultValue;
        }
        // If the loader throws, nothing is put, so the key stays unloaded and the next call
        // retries.
        Object result = loader.load(context);
        // A null result is stored too. containsKey then finds it, so the loader is not retried.
        valueCache.put(key, result);
        return result;
    }

    /**
     * Produces the value for one cache key. It runs only when the key is missing from valueCache
     * and the context is not null.
     */
    interface ValueLoader {
        Object load(Context context);
    }

    /**
     * Chosen from the integer resource read in getAppTypeDefault. Separated is also the
     * null-context fallback.
     */
    public enum AppType {
        Separated, Single, Compact;
    }

}
