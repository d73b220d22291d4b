/*
 * Stand-in for the AdMob SDK's banner view: a plain View that shows no ad. There is no ad network
 * here, so every request reports a failed load to the listener.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public void setRequestInterval(int seconds) {
    }

    public void setKeywords(String keywords) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void requestFreshAd() {
        if (mListener != null) {
            mListener.onFailedToReceiveAd(this);
        }
    }
}
