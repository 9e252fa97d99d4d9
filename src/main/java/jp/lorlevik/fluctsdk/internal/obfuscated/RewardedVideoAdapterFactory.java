/*
 * Creates RewardedVideoAdapter instances through the adapter's reflective constructor, and every
 * reflection exception raised while the custom event is created passes straight to the caller. The
 * noTimeout and sandbox arguments go to the adapter's isTestMode and isEea parameters, in that
 * order.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;

public class RewardedVideoAdapterFactory {

    RewardedVideoAdapter createRewardedVideoAdapter(
            AdCreative config,
            Activity hostActivity,
            Boolean noTimeout,
            Boolean sandbox,
            RewardedVideoAdapter.RewardedVideoCallback callback,
            LorlevikAdRequestTargeting targeting)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException
    {
        return new RewardedVideoAdapter(
                config, hostActivity, noTimeout, sandbox, callback, targeting
        );
    }
}
