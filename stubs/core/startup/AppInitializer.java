package core.startup;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an outside library initializer the application calls at start; the library is
 * not part of this build, so it only records that start-up ran.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Context context) {
        Log.i("AppInitializer", "initialize " + context.getPackageName());
    }
}
