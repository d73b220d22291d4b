/*
 * Stand-in for the Mobclix SDK's ad view listener.
 */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
    void onCustomAdTouchThrough(MobclixAdView view, String string);

    void onAdClick(MobclixAdView view);

    void onFailedLoad(MobclixAdView view, int errorCode);

    void onSuccessfulLoad(MobclixAdView view);

    String keywords();

    String query();

    boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);
}
