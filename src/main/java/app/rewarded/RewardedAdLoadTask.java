/*
 * Runnable that captures a context, ad unit id, request and load callback at construction and
 * starts one rewarded ad load when run. Each run builds a new pc0 from the context and ad unit id
 * and passes it request.a() with the callback.
 */
package app.rewarded;

import android.content.Context;

import com.google.android.gms.internal.ads.m90;
import com.google.android.gms.internal.ads.pc0;

public final class RewardedAdLoadTask implements Runnable {

    public final Context context;
    public final String adUnitId;
    public final l4.f_2 request;
    public final RewardedAdBase loadCallback;

    public RewardedAdLoadTask(Context context,
                              String adUnitId,
                              l4.f_2 request,
                              RewardedAdBase loadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.loadCallback = loadCallback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        l4.f_2 request = this.request;
        RewardedAdBase loadCallback = this.loadCallback;
        try {
            (new pc0(context, adUnitId)).d(request.a(), loadCallback);
        } catch (IllegalStateException exception) {
            // An IllegalStateException from the load is handed to m90.c(context) with the tag
            // "RewardedAd.load" and does not escape run; other exceptions propagate.
            m90.c(context).a(exception, "RewardedAd.load");
        }
    }
}
