/*
 * Static helpers show and hide a permission-explanation popup. showPermissionPopup chooses one
 * message from a permission list, and showCustomPopup displays it at the top of an Activity and
 * schedules its dismissal after 30 seconds. closeCustomPopup hides the current popup.
 * QiyukfRequestPermissionEvent calls show on a permission event and close on grant or deny.
 */
package com.evrotro.plugin.qiyu.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrotro.plugin.qiyu.R;

import java.util.List;
import java.util.Objects;

/**
 * One shared static popupWindow: showing a new popup dismisses and replaces the earlier one.
 */
public class CommonUtil {
    public static PopupWindow popupWindow = null;

    public static void showPermissionPopup(Context context,List<String> permissionList){

        try {
            String permissionMsg = "";
            // Later matches overwrite earlier ones, so the last matching check wins. A list with
            // RECORD_AUDIO and a location permission shows the location message.
            if (permissionList.contains(Manifest.permission.RECORD_AUDIO)) {
                permissionMsg = "录音权限使用说明：用于获取所需语音";
            }

            if (permissionList.contains(Manifest.permission.CAMERA)) {
                permissionMsg = "照相机权限使用说明：用于拍摄所需图片";
            }

            if (permissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionMsg = "位置权限使用说明：用于发现周边所需信息";
            }

            if (permissionList.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                permissionMsg = "媒体文件权限使用说明：用于快速选取所需媒体文件";
            }

            if (permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionMsg = "文件权限使用说明：用于快速选取所需文件";
            }

            if (permissionList.contains(Manifest.permission.CALL_PHONE)){
                permissionMsg = "拨打电话权限使用说明：用于快速拨号进行联系";
            }

            // No matching permission, or an empty list, leaves the message empty and shows
            // nothing. A null list throws inside the try and is only logged.
            if (!permissionMsg.isEmpty()) {
                showCustomPopup(context, permissionMsg);
            }
        }catch (Exception ex){
            Log.e("CommonUtil","showPermissionPopup: ",ex);
        }
    }

    /**
     * context must be an Activity, because it is cast to one to find the content view. Any other
     * Context throws ClassCastException after popupWindow already holds the new popup, and the
     * catch only logs it. The 30-second timer binds the popup instance current at that moment, so
     * it closes that popup even after the shared field has been replaced.
     */
    public static void showCustomPopup(Context context, String text) {
        try {
            View popupView = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
            TextView textView = popupView.findViewById(R.id.text);
            textView.setText(text);

            // Dismisses an earlier popup before this one replaces it, so none is left unreachable.
            closeCustomPopup();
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

    public static void closeCustomPopup() {
        try {
            // A null or already hidden popup is left alone, so calling this repeatedly or before
            // any show has no effect.
            if (Objects.nonNull(popupWindow) && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }catch (Exception ex){
            Log.e("CommonUtil","closeCustomPopup: ",ex);
        }
    }
}
