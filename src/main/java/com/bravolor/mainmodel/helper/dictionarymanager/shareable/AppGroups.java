package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

/**
 * An app unit's "groups" object in the catalogue. Nothing in the app reads its contents.
 */
public class AppGroups {
}
