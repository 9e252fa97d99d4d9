/*
 * Runs a two-argument suspendable block directly on the caller's thread with the completion's
 * context installed, then passes the outcome to the completion. A normal return resumes the
 * completion with the value. A thrown exception resumes it with a failure result. A suspension
 * marker leaves resumption to whoever later resumes the block.
 */
package app.coroutine;

import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

public abstract class CoroutineRunner {

    public static final void startCoroutineSafely(Function2 block, Object receiver, Continuation completion) {
        // The probed continuation, not the raw completion, is handed to the block and resumed
        // later, so debug probes see the coroutine from creation to completion.
        Continuation probed = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            Object oldState = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probed);
            } finally {
                // This runs in finally so the state saved from updateThreadContext is restored even if the
                // block throws.
                ThreadContextKt.restoreThreadContext(context, oldState);
            }
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            // The failure goes to the continuation instead of being thrown to the caller. The
            // early return stops the normal-result path below from resuming a second time.
            result = ResultKt.createFailure(e);
            probed.resumeWith(result);
            return;
        }
        // 中断中なら再開しない
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return;
        }
        // Any other value, including null, is the block's finished result and resumes the
        // completion exactly once.
        probed.resumeWith(result);
    }
}
