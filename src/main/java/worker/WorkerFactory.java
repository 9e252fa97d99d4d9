/*
 * Contract that asynchronously creates a worker from a context, a UUID and ForegroundInfo.
 */
package worker;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface WorkerFactory {
    ListenableFuture createWorker(Context context,UUID uuid, ForegroundInfo serverSettings);
}
