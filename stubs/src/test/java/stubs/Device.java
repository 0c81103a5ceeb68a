// Device stand-in: Robolectric is the device (it reports OpenGL ES 2.0). It serves the patch folder
// given as -Dpatches=<folder>, starts LaunchActivity as the launcher does, prints the screen after
// the version check, taps the download button when it shows and prints the screen again.
// Run: mvn test -Dtest=Device -Dpatches=<folder>
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrolor.heroesalot.LaunchActivity;
import com.pelrolor.heroesalot.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Device {

    public static final File GAME_ROOT = new File("/sdcard/yiloob/");

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        HttpServer server = PatchServer.start(new File(System.getProperty("patches", "patches")));
        try {
            Activity activity = launch(0x20000).get();
            waitFor(() -> gameStarted(activity) || activity.findViewById(R.id.btn_load).getVisibility() == View.VISIBLE);
            print(activity);
            if (!gameStarted(activity)) {
                activity.findViewById(R.id.btn_load).performClick();
                waitFor(() -> gameStarted(activity));
                print(activity);
            }
        } finally {
            server.stop(0);
            deleteGameFolder(GAME_ROOT);
        }
    }

    /** Reports the given OpenGL ES version and starts LaunchActivity as the launcher does. */
    public static ActivityController<LaunchActivity> launch(int glEsVersion) {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, LaunchActivity.class);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    /** The game has started once the engine's view has replaced the launch screen. */
    public static boolean gameStarted(Activity activity) {
        return activity.findViewById(R.id.btn_load) == null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void deleteGameFolder(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteGameFolder(child);
        }
        file.delete();
    }

    private static void print(Activity activity) {
        System.out.println("---- screen ----");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
