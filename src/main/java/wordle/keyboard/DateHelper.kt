package wordle.keyboard

import app.ui.isLeapYear
import java.util.Calendar

class DateHelper {
    fun getMillisUntilTomorrow(): Long  {

        val currentTime = System.currentTimeMillis()
        val currentCalendar = Calendar.getInstance().apply { timeInMillis = currentTime }

        // Set up a calendar for tomorrow's midnight
        val tomorrow = Calendar.getInstance().apply {
            timeInMillis = currentTime
            // Adding a day before zeroing the time fields rolls correctly across month and year
            // ends, for instance 31 Dec becomes 1 Jan.
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        // Worked example: at 23:00 the result is 3,600,000 ms. MILLISECOND is not cleared, so up
        // to 999 ms of the current time remains.
        return tomorrow.timeInMillis - currentCalendar.timeInMillis
    }
    fun getDaysSince2000(): Int {
        // Step 1: Get the current time in milliseconds
        val currentTimeMillis = System.currentTimeMillis()

        // Step 2: Create a Calendar instance and set it to the current time
        val calendar = Calendar.getInstance().apply {
            timeInMillis = currentTimeMillis
        }

        // Step 3: Get the day of the year (1-365/366)
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        // Step 4: Get the current year
        val currentYear = calendar.get(Calendar.YEAR)

        // Step 5: Calculate the number of days from 2000 to the start of the current year
        var daysBeforeCurrentYear = 0
        // The loop is empty when the current year is 2000 or earlier, so the sum is 0 and only
        // dayOfYear counts.
        for (year in 2000 until currentYear) {
            // Example: in 2002 this adds 366 + 365 = 731; on 1 Jan 2002 the result is 732, so 1
            // Jan 2000 counts as day 1.
            daysBeforeCurrentYear += if (calendar.isLeapYear(year)) 366 else 365
        }

        // Step 6: Add the day of the year to get the total number of days since 2000
        return daysBeforeCurrentYear + dayOfYear
    }
}
