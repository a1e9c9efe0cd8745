/*
 * Runs one background sync through WorkManager and asks WorkManager to retry when
 * ScheduleSyncEngine.syncNow reports failure (offline or today's fetch failed).
 */
package dalrezo.pl.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleSyncWorker extends Worker {

    public static final String WORK_NAME = "dalrezo_schedule_sync";

    public ScheduleSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        boolean ok = ScheduleSyncEngine.syncNow(ctx);
        return ok ? Result.success() : Result.retry();
    }
}
