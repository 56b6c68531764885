package base;

import android.app.Application;

/**
 * The application base class that MyApplication extends.
 */
public class BaseApplication extends Application {
}
