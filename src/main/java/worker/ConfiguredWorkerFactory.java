package worker;

import android.content.Context;

import java.util.UUID;

public interface ConfiguredWorkerFactory {
    /**
     * Same shape as WorkerFactory, but settings arrive as androidx.work.b_2.
     */
    o7.a_2 createWorker(Context context, UUID uuid, androidx.work.b_2 serverSettings);
}
