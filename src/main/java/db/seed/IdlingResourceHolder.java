/*
 * Keeps process-wide static instances of a CountingIdlingResource named "GLOBAL" and a BusyFlag;
 * setBusy forwards only to the flag.
 */
package db.seed;

import androidx.test.espresso.idling.CountingIdlingResource;

public abstract class IdlingResourceHolder {
    private static CountingIdlingResource idlingResource = new CountingIdlingResource("GLOBAL");
    private static BusyFlag busyFlag = new BusyFlag();

    public static void setBusy(boolean busy) {
        busyFlag.setBusy(busy);
    }
}
