// Stand-in for the analytics tracker (a data-collection service, not rebuilt here): each call is
// logged with its arguments, so a run can read what was tracked.
package com.xindong.tyrantdb;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Every method here only writes a log line under this tag, whereas the real tracker records the
 * data for its analytics service.
 */
public class TyrantdbGameTracker {

    private static final String TAG = "TyrantdbGameTracker";

    public enum TGTUserType { TGTTypeAnonymous }

    public enum TGTUserSex { TGTSexUnknown }

    public static void init(Context context, String appId, String channel, String version, boolean requestPermission) {
        Log.i(TAG, "init " + appId + " " + channel + " " + version + " " + requestPermission);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }

    public static void onStop(Context context) {
        Log.i(TAG, "onStop");
    }

    public static void setUser(String userId, TGTUserType userType, TGTUserSex userSex, int userAge, String userName) {
        Log.i(TAG, "setUser " + userId + " " + userType + " " + userSex + " " + userAge + " " + userName);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }

    public static void onEvent(String eventCode, JSONObject properties) {
        Log.i(TAG, "onEvent " + eventCode + " " + properties);
    }
}
