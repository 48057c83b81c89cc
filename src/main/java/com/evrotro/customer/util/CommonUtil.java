/*
 * Static helpers wake the screen, maintain the unread counter stored in CustomFcmPushService, test
 * whether the app's main process is in the foreground, and read or write meta values. Instance
 * methods show a permission-explanation popup: showPermissionPopup picks one message from the
 * requested permissions and passes it to showCustomPopup. showCustomPopup replaces the popup held
 * in the instance field and dismisses it after 30 seconds, and closeCustomPopup hides the current
 * one. Because popupWindow is an instance field, each CommonUtil object tracks only its own popup.
 */
package com.evrotro.customer.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrotro.customer.R;
import com.evrotro.customer.service.CustomFcmPushService;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.common.adapter.util.AndroidResources;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CommonUtil {

    /**
     * 手机唤醒亮屏
     */
    public static void wakeUpScreen() {
        // Takes the context from the DCloud application object, so callers pass none.
        Context context = DCLoudApplicationImpl.self().getContext();
        Object powerService = context.getSystemService(Context.POWER_SERVICE);
        if (powerService!=null){
            PowerManager powerManager = (PowerManager) powerService;
            // Only a non-interactive device gets a wake lock, and ACQUIRE_CAUSES_WAKEUP makes
            // acquiring it turn the screen on.
            if (!powerManager.isInteractive()) {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
                wakeLock.acquire(3000);
                wakeLock.release();
            }
        }
    }

    /**
     * 以下3个方法用于维护未读数
     */
    public static void clearReceiveCount() {
        CustomFcmPushService.receiveCount = 0;
    }
    public static void setReceiveCount(Integer count) {
        CustomFcmPushService.receiveCount = count;
    }
    public static void addReceiveCount() {
        // Read-modify-write on the shared static counter, the same value MyGTIntentService
        // increments and puts on the badge.
        CustomFcmPushService.receiveCount  = CustomFcmPushService.receiveCount +1;
    }

    public static String getVivoPushToken(){
        return "";
    }

    public static boolean isRunningForeground (Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获取当前运行的进程列表
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that is treated as not in the foreground.
        if(appProcessInfos == null) {
            return false;
        }
        String mainProcessName = context.getApplicationInfo().packageName;
        for (ActivityManager.RunningAppProcessInfo app : appProcessInfos) {
            // Only the process named exactly as the package counts, compared ignoring case, so a
            // foreground secondary process such as "pkg:push" never matches and the result is
            // false.
            if (mainProcessName.equalsIgnoreCase(app.processName) && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }



    /**
     * Meta values are written and read through DCloud's AndroidResources under the given key.
     */
    public static void setMetaValue(String key,String value){
        AndroidResources.setMetaValue(key,value);
    }

    public static String getMetaValue(String key){
        return AndroidResources.getMetaValue(key);
    }

    // 悬浮Popup试水
    public PopupWindow popupWindow = null;
    // 展示权限弹框
    public void showPermissionPopup(Activity currentActivity, String[] permissionList){
        try {
            String permissionMsg = "";
            List<String> stringList = Arrays.asList(permissionList);

            // Each later match overwrites the message, so only one text is shown. For CAMERA plus
            // CALL_PHONE the call-phone message wins, and the order of these checks sets the
            // priority.
            if(stringList.contains(Manifest.permission.RECORD_AUDIO)){
                permissionMsg = "录音权限使用说明：用于获取所需语音";
            }

            if(stringList.contains(Manifest.permission.CAMERA)){
                permissionMsg = "照相机权限使用说明：用于拍摄所需图片";
            }

            if(stringList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || stringList.contains(Manifest.permission.ACCESS_FINE_LOCATION)){
                permissionMsg = "位置权限使用说明：用于发现周边所需信息";
            }

            if(stringList.contains(Manifest.permission.READ_MEDIA_IMAGES)){
                permissionMsg = "媒体文件权限使用说明：用于快速选取所需媒体文件";
            }

            if(stringList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || stringList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
                permissionMsg = "文件权限使用说明：用于快速选取所需文件";
            }

            if(stringList.contains(Manifest.permission.CALL_PHONE)){
                permissionMsg = "拨打电话权限使用说明：用于快速拨号进行联系";
            }
            // A list with none of these permissions leaves the message empty and shows no popup.
            if (!permissionMsg.isEmpty()) {
                showCustomPopup(currentActivity, permissionMsg);
            }
        }catch (Exception ex){
            Log.e("CommonUtil","showPermissionPopup: ",ex);
        }
    }

    // 原生悬浮展示
    public void showCustomPopup(Context context, String text) {
        try {
            View popupView = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
            TextView textView = popupView.findViewById(R.id.text);
            textView.setText(text);

            // Dismisses an earlier popup before this one replaces it, so none is left unreachable.
            closeCustomPopup();
            // popupWindow takes the new popup before the Activity cast below. A non-Activity
            // context then throws ClassCastException, which is only logged, and the unshown popup
            // stays in the field. The delayed popupWindow::dismiss binds this instance, so it
            // closes this popup even after a later call replaces the field. new Handler() needs a
            // Looper on the calling thread.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setFocusable(false);

            // Make sure popup is dismissed on outside touch
            popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);

            // Get a reference to the main window
            View rootView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

            // Show the popup at the top center, 100px down
            popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);

            // Close this popup after 30 seconds
            new Handler().postDelayed(popupWindow::dismiss, 30000);
        }catch (Exception ex){
            Log.e("CommonUtil","showCustomPopup: ",ex);
        }
    }

    // 关闭自定义悬浮
    public void closeCustomPopup() {
        try {
            // Nothing happens when no popup was created or it is already hidden.
            if (Objects.nonNull(popupWindow) && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }catch (Exception ex){
            Log.e("CommonUtil","closeCustomPopup: ",ex);
        }
    }
}
