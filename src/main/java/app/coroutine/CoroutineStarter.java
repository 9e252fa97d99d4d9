package app.coroutine;

import ib.i_2;

import oa.m_2;
import oa.n_2;
import oa.s_2;

import qa.d_2;

import ya.l_2;
import ya.p_2;

public abstract class CoroutineStarter {

    // 失敗結果で再開したうえで例外を投げ直す
    private static final void resumeWithException(d_2 continuation, Throwable e) {
        try {
            m_2.a_2 companion = m_2.a;
            continuation.g(m_2.a(n_2.a(e)));
            // Throwing e only to catch it below sends the original throwable out through rethrow,
            // unchecked and unwrapped.
            throw e;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final void startCoroutine(d_2 continuation, d_2 fatalCompletion) {
        try {
            d_2 intercepted = ra.b_2.b(continuation);
            m_2.a_2 companion = m_2.a;
            i_2.c(intercepted, m_2.a(s_2.a), null, 2, null);
        } catch (Throwable e) {
            // A failure while starting is reported to fatalCompletion, not to the continuation
            // being started.
            resumeWithException(fatalCompletion, e);
        }
    }

    public static final void startCoroutineWithReceiver(p_2 block, Object receiver, d_2 completion, l_2 handler) {
        try {
            d_2 intercepted = ra.b_2.b(ra.b_2.a(block, receiver, completion));
            m_2.a_2 companion = m_2.a;
            i_2.b(intercepted, m_2.a(s_2.a), handler);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    // mask のビット 4 が立っていればハンドラを省略する
    public static void startCoroutineWithReceiver$default(p_2 block, Object receiver, d_2 completion, l_2 handler,
            int mask, Object marker) {
        startCoroutineWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : handler);
    }

    // 検査例外をそのまま投げ直す
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any throwable passes through. The return type only
        // lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
