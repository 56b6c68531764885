package com.bravolor.mainmodel.helper.AppPromote

import android.app.Activity

import app.ads2.AppAdsManager

import preference.PreferenceHelper

class AppPromoteHelper(val activity: Activity) {

    /**
     * Runs once per helper instance and fetches the app list before the stored promotion config is
     * read.
     */
    init {
        AppAdsManager.getInstance(activity).getAppList()

        // The config is read as a raw JSON string saved under the "app_promote" preference key.
        val jsonConfig: String =
            PreferenceHelper.get(activity).getString("app_promote")
    }


}
