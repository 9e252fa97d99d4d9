package worker;

import android.content.Context;

import androidx.work.Data;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ConfiguredWorkerFactory {
    /**
     * Same shape as WorkerFactory, but settings arrive as androidx.work.Data.
     */
    ListenableFuture createWorker(Context context, UUID uuid, Data serverSettings);
}
