package worker;

import android.content.Context;

import java.util.UUID;

public interface WorkerFactory {
    /**
     * Implementations return the worker for this context, id and settings.
     */
    o7.a_2 createWorker(Context context,UUID uuid, WorkerConfig serverSettings);
}
