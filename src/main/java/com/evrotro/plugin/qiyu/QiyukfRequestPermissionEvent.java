/*
 * Handles RequestPermissionEventEntry events. On huawei and xiaomi devices it shows an explanation
 * popup for the requested permissions and polls the first permission, closing the popup once that
 * permission is granted. A deny event closes the popup on those brands. Every event except scenes
 * type 10 is reported back as processed through the callback.
 */
package com.evrotro.plugin.qiyu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.evrotro.plugin.qiyu.util.CommonUtil;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import java.util.Arrays;
import java.util.List;

public class QiyukfRequestPermissionEvent implements UnicornEventBase<RequestPermissionEventEntry> {

    private Context mApplicationContext;

    public QiyukfRequestPermissionEvent(Context mApplicationContext) {
        this.mApplicationContext = mApplicationContext;
    }

    @Override
    public void onEvent(RequestPermissionEventEntry requestPermissionEventEntry, Context context, EventCallback<RequestPermissionEventEntry> eventCallback) {

        // 场景类型为 10 时不处理
        if (requestPermissionEventEntry.getScenesType() == 10){
            return;
        }

        // Only these two lowercase brands get the popup and the polling.
        String deviceBrand = Build.BRAND.toLowerCase();
        List<String> brandList= Arrays.asList("huawei","xiaomi");
        if (brandList.contains(deviceBrand)){
            List<String> permissionList = requestPermissionEventEntry.getPermissionList();

            CommonUtil.showPermissionPopup(context,permissionList);

            // The list must be non-empty. Only its first entry is polled, so granting another
            // permission does not close the popup.
            String firstPermission = permissionList.get(0);

            // 获取权限状态
            pollPermissionStatus(context, firstPermission, 300, 30000); // 每0.3秒检查一次，最多检查30秒
        }

        eventCallback.onProcessEventSuccess(requestPermissionEventEntry);
    }

    @Override
    public boolean onDenyEvent(Context context, RequestPermissionEventEntry requestPermissionEventEntry) {
        String deviceBrand = Build.BRAND.toLowerCase();
        List<String> brandList= Arrays.asList("huawei","xiaomi");
        if (brandList.contains(deviceBrand)){
            CommonUtil.closeCustomPopup();
        }
        // Returns false for every deny event, whatever the brand.
        return false;
    }

    // 轮训权限，检测弹框自动关闭
    private void pollPermissionStatus(Context context, final String permission, final long interval, final long timeout) {
        // With interval 300 and timeout 30000 the loop checks about 100 times. It stops
        // rescheduling once the permission is granted or the elapsed time reaches the timeout, and
        // after a timeout the popup closes only through its own 30-second timer.
        final long startTime = System.currentTimeMillis();

        // The handler posts to the calling thread's Looper, and the first check runs without
        // delay.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (checkPermissionGranted(context, permission)) {
                    // 权限已开启，手动关闭Popup
                    CommonUtil.closeCustomPopup();
                } else {
                    // 权限未开启，检查是否超时
                    if (System.currentTimeMillis() - startTime < timeout) {
                        // 未超时，继续轮训
                        handler.postDelayed(this, interval);
                    }
                }
            }
        });
    }

    // 检验权限是否获取
    private boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
