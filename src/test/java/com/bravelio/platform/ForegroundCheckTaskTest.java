/*
 * Tests ForegroundCheckTask against a shadow ActivityManager whose list of running processes is
 * set for each case. check() runs the task on the application and blocks on get for its boolean.
 * Only the entry named after the app's package counts: another foreground process does not make it
 * true, an own process that is cached gives false, and an empty list gives false.
 */
package com.bravelio.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForegroundCheckTaskTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one process entry with the given name and importance, the two fields the cases vary.
     */
    RunningAppProcessInfo process(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    boolean check() throws Exception {
        return new ForegroundCheckTask().execute(app).get();
    }

    @Test
    public void trueOnlyWhenTheAppsOwnProcessIsInTheForeground() throws Exception {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(process("other", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        assertTrue(check());

        shadowOf(am).setProcesses(Arrays.asList(process("other", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED)));
        assertFalse(check());

        // An empty list gives false rather than an error.
        shadowOf(am).setProcesses(Collections.<RunningAppProcessInfo>emptyList());
        assertFalse(check());
    }
}
