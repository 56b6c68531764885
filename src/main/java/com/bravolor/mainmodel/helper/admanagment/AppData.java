/*
 * Data model for one versioned payload of release notes plus app entries and ad entries; the Keep
 * annotation stops code shrinking from removing or renaming its fields.
 */
package com.bravolor.mainmodel.helper.admanagment;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class AppData {

    public int version;

    public LocaleString releaseNotes;

    /**
     * app objects
     */
    public List<AppObject> appObjects;

    /**
     * ad objects
     */
    public List<AdObject> adObjects;

    public AppData() {
    }
}
