/*
 * Stand-in for the uni-app runtime's module base: the host sets mWXSDKInstance, forwards the
 * Activity's lifecycle to onActivityPause/onActivityDestroy and calls destroy when it drops the
 * module.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public abstract class UniDestroyableModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityPause() {}

    public void onActivityDestroy() {}

    public abstract void destroy();
}
