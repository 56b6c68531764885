/*
 * Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig): with no config
 * server, the fetch interval the app sets has nothing to govern.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
