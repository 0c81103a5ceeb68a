package com.pelrolor.heroesalot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储工具：保存游戏版本号等数据到SharedPreferences
 */
public class SPUtils {

    //游戏的初始版本号
    public static long version = 1;

    private static final String FILE_NAME = "heroesalot";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return sp.getString(key, String.valueOf(defaultObject));
    }
}
