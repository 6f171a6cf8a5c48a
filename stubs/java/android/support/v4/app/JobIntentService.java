// Stand-in for the Android support library's JobIntentService (android.support.v4.app): enqueueWork
// starts the service, which hands each intent, one at a time, to onHandleWork on a worker thread and
// stops itself when the last one is done.
package android.support.v4.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // Ignores jobId; the support library enqueues a JobScheduler job from Android O.
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(() -> {
            onHandleWork(intent);
            main.post(() -> stopSelf(startId));
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        worker.shutdown();
    }
}
