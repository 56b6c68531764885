/*
 * Plain holder with public fields and no logic. The dates are boxed Longs, so an absent value
 * stays null rather than 0, and Priority declares High before Low, so High has ordinal 0.
 */
package com.bravolor.mainmodel.helper.admanagment;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A promotion entry of the apps list: the app with packageId is featured, High priority first,
 * between startDate and endData (epoch milliseconds, either may be absent), for apps in one of
 * includeCategories or for the apps in includePackageIds; with neither list, for every app.
 */
@Keep
public class AdObject {

    public enum Priority {
        High, Low
    }

    public String packageId;

    public Priority priority;

    public Long startDate;

    public Long endData;

    public List<String> includeCategories;

    public List<String> includePackageIds;

    public AdObject() {
    }
}
