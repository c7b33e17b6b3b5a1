// Stand-in for the private exit-dialog helper (which showed an exit dialog with an ad): it shows
// nothing and returns false, so the app runs its own exit flow. The confirmed flag is kept for the
// app's polling runnable.
package com.tohsoft.lib;

import android.app.Activity;

public class ExitHelper {

    private static volatile boolean exitConfirmed = false;

    public static boolean showExitDialog(Activity activity, int style, String adUnitId, String appName) {
        return false;
    }

    public static boolean isExitConfirmed() {
        return exitConfirmed;
    }

    public static void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }
}
