/*
 * Starts coroutines by passing them through their context's interceptor and resuming them with
 * Unit in cancellable mode, which runs their body on the dispatcher. If creating, intercepting or
 * dispatching throws, the given completion is first resumed with a failure result. The same
 * throwable is then rethrown to the caller unchanged, checked exceptions included, through the
 * generic rethrow helper.
 */
package app.coroutine;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {

    // 失敗結果で再開したうえで例外を投げ直す
    private static final void resumeWithException(Continuation continuation, Throwable e) {
        // If resumeWith itself throws, that exception lands in the same catch and is rethrown in
        // place of e.
        try {
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(ResultKt.createFailure(e));
            throw e;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The continuation must already be created. Only interception and the Unit resume happen here.
     * A failure is reported to fatalCompletion, not to the continuation being started.
     */
    public static final void startCoroutine(Continuation continuation, Continuation fatalCompletion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(fatalCompletion, e);
        }
    }

    /**
     * Builds the coroutine from block, receiver and completion, then dispatches it. handler goes
     * straight to the cancellable resume and may be null. A failure is reported to the same
     * completion the coroutine would finish into.
     */
    public static final void startCoroutineWithReceiver(Function2 block, Object receiver, Continuation completion, Function1 handler) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, handler);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    // mask のビット 4 が立っていればハンドラを省略する
    public static void startCoroutineWithReceiver$default(Function2 block, Object receiver, Continuation completion, Function1 handler,
            int mask, Object marker) {
        startCoroutineWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : handler);
    }

    // 検査例外をそのまま投げ直す
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable escapes unwrapped. The
        // RuntimeException return type only lets callers write throw rethrow(...) as a statement.
        throw (T) thrown;
    }
}
