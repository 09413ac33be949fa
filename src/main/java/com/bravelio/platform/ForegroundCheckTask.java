/*
 * Checks off the main thread whether the app's process is in the foreground. doInBackground takes
 * the first Context, switches to its application context and scans the running app processes. It
 * looks for a process named exactly like the package with IMPORTANCE_FOREGROUND.
 */
package com.bravelio.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

//=======================================================================================

class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Context... params) {

        // At least one Context must be passed to execute, otherwise params[0] throws.
        final Context context = params[0].getApplicationContext();
        return isAppOnForeground(context);
    }

    /**
     * Returns false when the process list is null or nothing matches. A process whose name only
     * extends the package name, such as one with a ":" suffix, does not match.
     */
    private boolean isAppOnForeground(Context context) {
        boolean retVal = false;

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            final String packageName = context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    retVal= true;
                    break;
                }
            }
        }
        return retVal;
    }
}
