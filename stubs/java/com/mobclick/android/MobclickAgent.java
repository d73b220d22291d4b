/*
 * Stand-in for the analytics SDK's agent: there is no analytics service here, so each call does
 * nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
