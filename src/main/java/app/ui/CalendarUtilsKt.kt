/*
 * Counts the days in the given year; more than 365 marks a leap year.
 */
package app.ui

import java.util.Calendar

fun Calendar.isLeapYear(year: Int): Boolean {
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.YEAR, year)
    return calendar.getActualMaximum(Calendar.DAY_OF_YEAR) > 365
}
