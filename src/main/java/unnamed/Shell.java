/*
 * Installs a downloaded and verified update APK through PackageInstaller (MultiTaskRunnable
 * kind 7). The session's result comes back to this receiver: when the system wants the user to
 * confirm, the confirmation screen is opened; a failure goes to the problem log. Needs
 * REQUEST_INSTALL_PACKAGES; on API 31+ a self-update can run without the user.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.ixtanix.box.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class Shell extends BroadcastReceiver {
    public static final Shell installer = new Shell();

    private static final String ACTION = "com.ixtanix.box.INSTALL_STATUS";

    private boolean registered;

    private Shell() {
    }

    /** Writes the APK into a new install session and commits it; throws when any step fails. */
    public void install(Context context, File apk) throws Exception {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        register(app);
        PackageInstaller packageInstaller = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            Intent status = new Intent(ACTION).setPackage(app.getPackageName());
            // Mutable: the installer adds its status extras to this intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(app, sessionId, status, flags);
            session.commit(pending.getIntentSender());
        } catch (Exception e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    private synchronized void register(Context app) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(this, filter);
        }
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // A commit acknowledged without a status (no outcome to act on).
            AppLog.write('I', "update install: committed", null);
            return;
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            BoxController box = App.boxState;
            if (box != null) {
                box.logProblem(null, "update install failed (" + status + "): " + (message != null ? message : "no message"));
            }
        }
    }
}
