/*
 * Drives background sync with a self-renewing alarm about every five minutes. Each tick re-arms
 * the alarm first, then runs ScheduleSyncEngine.syncNow on a single background thread while the
 * broadcast is kept alive with goAsync. When the device is offline or the sync fails, it queues a
 * one-time ScheduleSyncWorker that waits for a connected network. Turning off the "enabled"
 * preference ends the chain on the next tick by cancelling the alarm.
 */
package dalrezo.pl.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncTickReceiver extends BroadcastReceiver {
    private static final long TICK_INTERVAL_MS = 5 * 60 * 1000L;
    private static final int TICK_REQUEST_CODE = 19001;
    /**
     * A single thread, so ticks that arrive close together run their syncs in order rather than in
     * parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(ScheduleAlarmHelper.PREFS, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        if (!enabled) {
            cancelTick(context);
            return;
        }
        // The next tick is armed before any work, so the chain continues even if this sync fails
        // or the process is killed.
        scheduleNextTick(context);
        if (!ScheduleSyncEngine.isOnline(context)) {
            enqueueConnectedFallback(context);
            return;
        }
        // goAsync keeps the broadcast alive past onReceive. finish in the finally block releases
        // it even if syncNow throws.
        PendingResult pendingResult = goAsync();
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                boolean ok = ScheduleSyncEngine.syncNow(appContext);
                if (!ok) {
                    enqueueConnectedFallback(appContext);
                }
            } finally {
                pendingResult.finish();
            }
        });
    }

    /**
     * Unique work with REPLACE keeps at most one pending fallback; a newer request supersedes any
     * older queued one.
     */
    private static void enqueueConnectedFallback(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScheduleSyncWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "dalrezo_schedule_sync_tick",
                ExistingWorkPolicy.REPLACE,
                request);
    }

    public static void scheduleNextTick(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, SyncTickReceiver.class);
        // The same request code and intent give the same PendingIntent, so setting it again
        // replaces the previously armed alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, TICK_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long when = System.currentTimeMillis() + TICK_INTERVAL_MS;
        // On API 31 and up without exact-alarm permission, it falls back to an inexact alarm that
        // may fire later than five minutes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    public static void cancelTick(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, SyncTickReceiver.class);
        // FLAG_NO_CREATE returns null when no tick PendingIntent exists, so nothing is cancelled
        // in that case.
        PendingIntent pi = PendingIntent.getBroadcast(context, TICK_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }
}
