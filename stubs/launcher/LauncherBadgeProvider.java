/*
 * Stand-in for the Huawei/Honor launcher's badge provider
 * (content://com.huawei.android.launcher.settings/badge/): "change_badge" keeps the last badge
 * number per package, which badge() reads back.
 */
package launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LauncherBadgeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.huawei.android.launcher.settings";
    private static final Map<String, Integer> badges = new ConcurrentHashMap<>();

    public static Integer badge(String packageName) {
        return badges.get(packageName);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"change_badge".equals(method) || extras == null) {
            throw new IllegalArgumentException("unknown call " + method);
        }
        badges.put(extras.getString("package"), extras.getInt("badgenumber"));
        return new Bundle();
    }

    @Override
    public boolean onCreate() {
        badges.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
