/*
 * Plain int constants, not an enum; the abstract class only groups them and holds no state.
 */
package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/**
 * Values of an app unit's "type" in the catalogue: an app in a store, or a downloadable
 * dictionary database.
 */
public abstract class AppUnitType {
    public static final int AndroidApplication = 1;
    public static final int IosApplication = 2;
    public static final int DictionaryDatabase = 3;
}
