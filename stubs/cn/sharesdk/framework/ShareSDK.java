/*
 * Stand-in for ShareSDK's framework entry point (the real SDK talks to social networks' servers and is
 * not served here). It has only the member that the app calls; the stand-in has nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
