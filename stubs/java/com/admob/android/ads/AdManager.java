/*
 * Stand-in for the AdMob SDK's settings: there is no ad network here, so nothing is kept.
 */
package com.admob.android.ads;

public class AdManager {
    public static void setPublisherId(String publisherId) {
    }
}
