/*
 * A plain int constant grouped in an abstract class; only one value is defined.
 */
package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/**
 * Values of an app unit's "dictionary_type" in the catalogue.
 */
public abstract class DictionaryType {
    public static final int Categorical = 1;
}
