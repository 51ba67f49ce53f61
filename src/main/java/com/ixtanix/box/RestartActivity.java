/*
 * The relaunch is driven by the pid extra: a missing extra reads as -1, so only a positive pid is
 * killed before MainActivity starts in a new task.
 */
package com.ixtanix.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Kills the given process, relaunches the player and then ends its own process. */
public final class RestartActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("pid", -1);
        if (pid > 0) android.os.Process.killProcess(pid);
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
