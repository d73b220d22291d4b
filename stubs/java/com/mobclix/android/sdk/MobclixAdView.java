/*
 * Stand-in for the Mobclix SDK's ad view: a plain View that shows no ad and loads none.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.view.View;

public class MobclixAdView extends View {
    public MobclixAdView(Context context) {
        super(context);
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
    }
}
