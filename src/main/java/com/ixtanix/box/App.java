/*
 * The Application: builds the one BoxController of the process before any activity, service or
 * receiver runs, so ServiceLocator.get() (= AppHolder.requireBox()) can hand it out everywhere.
 */
package com.ixtanix.box;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Process;

import unnamed.AppLog;
import unnamed.BoxController;

/** Not final: a test or start harness may extend it to set preferences before onCreate. */
public class App extends Application {

    /** The shared controller; set once in onCreate (Kotlin lateinit). */
    public static BoxController boxState;

    @Override
    public void onCreate() {
        super.onCreate();
        // RestartActivity's own process (":restart") only relaunches the player; it gets no controller.
        if (processName().endsWith(":restart")) return;
        AppLog.init(getFilesDir());
        boxState = new BoxController(this);
        // restores the queues, installs the crash report, runs the start-up step and schedules the tick
        boxState.start();
    }

    /** The name of this process, e.g. "com.ixtanix.box" or "com.ixtanix.box:restart". */
    private String processName() {
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (name != null) return name;
        }
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid && info.processName != null) return info.processName;
            }
        }
        return getPackageName();
    }
}
