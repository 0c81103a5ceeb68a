/*
 * Reads and writes long values in one app-private SharedPreferences file; put and get never touch
 * the static version field.
 */
package com.pelrolor.heroesalot;

import android.content.Context;

/**
 * 本地存储工具：保存游戏版本号等long数据到SharedPreferences
 */
public class SPUtils {

    //游戏的初始版本号
    public static long version = 1;

    private static final String FILE_NAME = "heroesalot";

    public static void put(Context context, String key, Object object) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putLong(key, (Long) object).apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        // Both casts need a Long: other types throw ClassCastException, and a null default fails
        // when unboxed.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getLong(key, (Long) defaultObject);
    }
}
