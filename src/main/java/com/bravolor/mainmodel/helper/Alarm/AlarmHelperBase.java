/*
 * Declares an abstract class with no fields or methods.
 */
package com.bravolor.mainmodel.helper.Alarm;

public abstract class AlarmHelperBase {
}
