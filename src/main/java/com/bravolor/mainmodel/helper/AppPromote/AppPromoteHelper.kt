package com.bravolor.mainmodel.helper.AppPromote

import android.app.Activity

import app.ads2.AppAdsManager

import app.remoteconfig.RemoteConfigManager

class AppPromoteHelper(val activity: Activity) {

    /**
     * Runs once per helper instance and fetches the app list before the stored promotion config is
     * read.
     */
    init {
        AppAdsManager.getInstance(activity).getAppList()

        // The config is read as a raw JSON string, the "app_promote" remote config value.
        val jsonConfig: String =
            RemoteConfigManager.getRemoteConfig(activity).getString("app_promote")
    }


}
