/*
 * Top-level wrapper with a single public list and no behavior of its own.
 */
package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

import java.util.List;

/**
 * The catalogue's JSON document: the list of app units (dictionaries and apps).
 */
public class AppDataHolder {
    public List<AppUnit> appObjects;
}
