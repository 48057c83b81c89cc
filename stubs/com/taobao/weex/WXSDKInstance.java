/*
 * Stand-in for the weex runtime's page instance, which the uni-app host hands to each module:
 * it only holds the Context (an Activity) that the host attached the module to.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
