/*
 * Every broadcast, whatever its intent, queues a BackgroundStepRunnable for the shared controller
 * on that controller's scheduler, so onReceive returns without doing the work itself.
 */
package com.ixtanix.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.BackgroundStepRunnable;
import unnamed.BoxController;
import unnamed.ServiceLocator;

/** Runs a background step of the controller on its scheduler when woken. */
public final class WakeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        BoxController box = ServiceLocator.get();
        box.scheduler.execute(new BackgroundStepRunnable(box, 4));
    }
}
