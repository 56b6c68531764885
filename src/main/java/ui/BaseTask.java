/*
 * Raw-typed AsyncTask base with no members; subclasses define all task work.
 */
package ui;

import android.os.AsyncTask;

public abstract class BaseTask extends AsyncTask {
}
