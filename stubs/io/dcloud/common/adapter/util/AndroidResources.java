/*
 * Stand-in for the uni-app host's meta value store: a value set at run time wins, else the
 * application's manifest <meta-data> of that name, else null.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.dcloud.application.DCLoudApplicationImpl;

import java.util.HashMap;
import java.util.Map;

public class AndroidResources {
    private static final Map<String, String> values = new HashMap<>();

    public static void setMetaValue(String key, String value) {
        values.put(key, value);
    }

    public static String getMetaValue(String key) {
        if (values.containsKey(key)) return values.get(key);
        try {
            Context context = DCLoudApplicationImpl.self().getContext();
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException error) {
            return null;
        }
    }
}
