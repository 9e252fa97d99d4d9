package app.coroutine;

import ib.e0_2;

import oa.m_2;
import oa.n_2;

import qa.d_2;

import sa.g_2;

import ya.p_2;

import za.t_2;

public abstract class CoroutineRunner {

    public static final void startCoroutineSafely(p_2 block, Object receiver, d_2 completion) {
        d_2 probed = g_2.a(completion);
        Object result;
        try {
            qa.g_2 context = completion.getContext();
            Object oldState = e0_2.c(context, null);
            try {
                result = ((p_2) t_2.a(block, 2)).h(receiver, probed);
            } finally {
                // This runs in finally so the state saved from e0_2.c is restored even if the
                // block throws.
                e0_2.a(context, oldState);
            }
        } catch (Throwable e) {
            m_2.a_2 companion = m_2.a;
            result = n_2.a(e);
            // A throw from the block is delivered through probed as a failure result and never
            // reaches the caller.
            probed.g(m_2.a(result));
            return;
        }
        // 中断中なら再開しない
        if (result == ra.b_2.c()) {
            return;
        }
        probed.g(m_2.a(result));
    }
}
