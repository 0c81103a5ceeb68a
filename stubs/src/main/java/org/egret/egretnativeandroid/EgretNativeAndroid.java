// Stand-in for the game engine runtime (an engine and renderer, not rebuilt here). It keeps the
// configuration and the script bridge, shows the game URL in its view and logs what the real
// engine would do; callFromScript plays the game script's side of the bridge.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public long loadingTimeout;
        public String preloadPath;
        public boolean clearCache;
    }

    public final Config config = new Config();
    private final Activity activity;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout rootFrameLayout;
    private String url;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        this.url = url;
        rootFrameLayout = new FrameLayout(activity);
        TextView game = new TextView(activity);
        game.setText(url);
        rootFrameLayout.addView(game);
        Log.i(TAG, "initialize " + url + " preloadPath=" + config.preloadPath);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "callExternalInterface " + name + ": " + message);
    }

    /** The game's script calls the native interface registered under name. */
    public void callFromScript(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void pause() {
        Log.i(TAG, "pause " + url);
    }

    public void resume() {
        Log.i(TAG, "resume " + url);
    }

    public void exitGame() {
        Log.i(TAG, "exitGame " + url);
    }
}
