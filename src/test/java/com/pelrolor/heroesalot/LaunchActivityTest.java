/*
 * Robolectric tests that drive LaunchActivity against a local patch server. Each test starts the
 * server on a fresh temporary folder, writes numbered zip patches into it with patch, launches the
 * activity through Device and runs the main looper until the download button or the engine view
 * appears. State that tests share is reset around each one: SPUtils.version goes back to 1 before
 * it, and after it the server stops and the game folder under Device.GAME_ROOT is deleted. The
 * engine and tracker stubs log their calls, so assertions read those logs through logs and reach
 * the private engine field by reflection.
 */
package com.pelrolor.heroesalot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.gameStarted;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.PatchServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Where the tests expect patches to be unzipped: the game URL's host and path, under an http
     * folder inside Device.GAME_ROOT.
     */
    private static final File GAME_DIR = new File(Device.GAME_ROOT, "http/www.game-site.example/heroesalot");
    /**
     * The engine stub shows and logs this URL, so comparing against it shows which page the
     * activity loaded.
     */
    private static final String GAME_URL = "http://www.game-site.example/heroesalot/index.html";

    /**
     * Each test gets a new empty folder, so patches from one test never reach the next server.
     */
    @Rule
    public TemporaryFolder patches = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The field is static and outlives a single test in the same JVM; downloads change it, so
        // every test starts again from 1.
        SPUtils.version = 1;
        // PatchServer binds a fixed port, so teardown must stop it before the next test can start
        // another.
        server = PatchServer.start(patches.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Removes unzipped files and any leftover game.zip so they cannot affect the next test.
        Device.deleteGameFolder(Device.GAME_ROOT);
    }

    private void patch(long version, String... entries) throws Exception {
        // The file name is the version number, because the server reports the highest-numbered zip
        // as the latest; each entry holds "content of " plus its name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(patches.getRoot(), version + ".zip")))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(("content of " + entry).getBytes("UTF-8"));
            }
        }
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text, in logging order, so tests can compare exact sequences.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static EgretNativeAndroid engine(Activity activity) throws Exception {
        // The engine lives in LaunchActivity's private field nativeAndroid; renaming that field
        // breaks both tests that call engine.
        Field field = LaunchActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        return (EgretNativeAndroid) field.get(activity);
    }

    private ActivityController<LaunchActivity> startGame() throws Exception {
        // Version 1 equals the starting SPUtils.version, so no update is offered and the activity
        // should go straight to the game.
        patch(1, "index.html");
        // 0x20000 reports OpenGL ES 2.0, the minimum the engine stub's checkGlEsVersion accepts.
        ActivityController<LaunchActivity> controller = Device.launch(0x20000);
        Device.waitFor(() -> gameStarted(controller.get()));
        return controller;
    }

    @Test
    public void launchHidesViewsKeepsStoredVersionAndAsksForStorage() throws Exception {
        CountDownLatch versionCheck = new CountDownLatch(1);
        server.removeContext("/");
        // The handler blocks on the latch, so the version check cannot answer while the launch
        // screen is inspected; counting down lets it return and close the exchange.
        server.createContext("/", exchange -> {
            try (exchange) {
                versionCheck.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        LaunchActivity activity = Device.launch(0x20000).get();
        // Until the version check answers, all five launch views must stay hidden.
        for (int id : new int[] {R.id.imageView, R.id.textView, R.id.btn_load, R.id.progressBar, R.id.btn_game}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(1L, SPUtils.get(activity, "version", 0L));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        versionCheck.countDown();

        // A stored version of 5 must be loaded into the static field at the next launch.
        SPUtils.put(activity, "version", 5L);
        Device.launch(0x20000);
        assertEquals(5L, SPUtils.version);
    }

    @Test
    public void newerVersionOffersTheDownloadWithItsSize() throws Exception {
        patch(1, "index.html");
        // Forty small entries give a zip between 1 KB and 1 MB, which the next lines assert, so
        // the KB figure in the prompt is above zero.
        patch(3, java.util.stream.IntStream.range(0, 40).mapToObj(i -> "res/" + i + ".png").toArray(String[]::new));
        long size = new File(patches.getRoot(), "3.zip").length();
        assertTrue(size > 1024 && size < 1024 * 1024);
        LaunchActivity activity = Device.launch(0x20000).get();
        Device.waitFor(() -> activity.findViewById(R.id.btn_load).getVisibility() == View.VISIBLE);

        assertTrue(activity.findViewById(R.id.btn_load).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        // The prompt uses integer division by 1024, so a 3000-byte zip reads as 2KB.
        assertEquals("更新包大小：" + size / 1024 + "KB\n确认现在下载", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void downloadUnzipsInsideTheGameFolderStoresTheVersionAndStartsTheGame() throws Exception {
        // The test expects the "../outside.txt" entry, which would land beside the game folder, to
        // be skipped; "js/" is a directory entry.
        patch(2, "index.html", "js/", "js/main.js", "../outside.txt");
        LaunchActivity activity = Device.launch(0x20000).get();
        Device.waitFor(() -> activity.findViewById(R.id.btn_load).getVisibility() == View.VISIBLE);

        GAME_DIR.mkdirs();
        byte[] zip = Files.readAllBytes(new File(patches.getRoot(), "2.zip").toPath());
        // A half-length copy left behind as game.zip checks that the download overwrites an
        // earlier partial file and removes it after unzipping.
        Files.write(new File(GAME_DIR, "game.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
        activity.findViewById(R.id.btn_load).performClick();
        // While the download runs, both buttons are disabled and the progress bar is shown.
        assertFalse(activity.findViewById(R.id.btn_load).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_game).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        Device.waitFor(() -> gameStarted(activity));

        assertEquals("content of js/main.js", new String(Files.readAllBytes(new File(GAME_DIR, "js/main.js").toPath()), "UTF-8"));
        assertTrue(new File(GAME_DIR, "index.html").isFile());
        assertFalse("an entry leaving the game folder is skipped", new File(GAME_DIR.getParentFile(), "outside.txt").exists());
        assertFalse(new File(GAME_DIR, "game.zip").exists());
        // A successful update stores the new version both in preferences and in the static field.
        assertEquals(2L, SPUtils.get(activity, "version", 0L));
        assertEquals(2L, SPUtils.version);
    }

    @Test
    public void failedDownloadKeepsTheVersionAndLetsTheUserRetry() throws Exception {
        patch(2, "index.html");
        LaunchActivity activity = Device.launch(0x20000).get();
        Device.waitFor(() -> activity.findViewById(R.id.btn_load).getVisibility() == View.VISIBLE);
        // The version check has already announced 2; moving 2.zip away makes /patch/2.zip answer
        // 404, so the download fails.
        Files.move(new File(patches.getRoot(), "2.zip").toPath(), new File(patches.getRoot(), "saved").toPath());
        // Patch 9 only serves to build a real zip, which is moved into the game folder as a stale
        // game.zip.
        patch(9, "stale.txt");
        GAME_DIR.mkdirs();
        Files.move(new File(patches.getRoot(), "9.zip").toPath(), new File(GAME_DIR, "game.zip").toPath());

        activity.findViewById(R.id.btn_load).performClick();
        // After a failure the buttons come back, the progress bar hides, the stale zip is not
        // unzipped and the version stays at 1.
        Device.waitFor(() -> activity.findViewById(R.id.btn_load).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_game).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(new File(GAME_DIR, "stale.txt").exists());
        assertEquals(1L, SPUtils.version);

        // With 2.zip restored, a second tap must succeed, which shows that a failed download
        // leaves the activity able to retry.
        Files.move(new File(patches.getRoot(), "saved").toPath(), new File(patches.getRoot(), "2.zip").toPath());
        activity.findViewById(R.id.btn_load).performClick();
        Device.waitFor(() -> gameStarted(activity));
        assertEquals(2L, SPUtils.version);
    }

    @Test
    public void sameVersionConfiguresTheEngineAndShowsItsView() throws Exception {
        LaunchActivity activity = startGame().get();
        EgretNativeAndroid engine = engine(activity);

        // The preload path is Device.GAME_ROOT, the folder that also holds GAME_DIR.
        assertEquals("/sdcard/yiloob/", engine.config.preloadPath);
        assertFalse(engine.config.clearCache);
        assertEquals(0, engine.config.loadingTimeout);
        assertEquals(30, engine.config.fpsLogTime);
        // The stub logs init's arguments in order: app id, channel, version and the permission
        // flag.
        assertTrue(logs("TyrantdbGameTracker").contains("init YOUR_TAPDB_APP_ID tap_herogame 1.0 true"));
        // The engine stub's view displays its URL as text; its root layout must be the first child
        // of the content view, replacing the launch screen.
        assertEquals(GAME_URL, ((TextView) engine.getRootFrameLayout().getChildAt(0)).getText().toString());
        assertEquals(engine.getRootFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void versionAnswerWithoutItsFieldsOrNoAnswerStartsTheGame() throws Exception {
        // No patch is written, so the server answers {} and the game must start with the version
        // unchanged.
        LaunchActivity activity = Device.launch(0x20000).get();
        Device.waitFor(() -> gameStarted(activity));
        assertEquals(1L, SPUtils.version);

        server.removeContext("/");
        // A reply that has a version but no size must also start the game rather than offer a
        // download.
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("{\"version\": 2}\n".getBytes("UTF-8"));
            }
        });
        LaunchActivity withoutSize = Device.launch(0x20000).get();
        Device.waitFor(() -> gameStarted(withoutSize));

        // With the server stopped the version check cannot connect, and the game must still start
        // with version 1.
        server.stop(0);
        LaunchActivity unreachable = Device.launch(0x20000).get();
        Device.waitFor(() -> gameStarted(unreachable));
        assertEquals(1L, SPUtils.version);
    }

    @Test
    public void withoutOpenGlEs2AToastSaysSoAndNoEngineViewShows() throws Exception {
        patch(1, "index.html");
        // 0x10000 reports OpenGL ES 1.0, which is below what the engine stub's check requires.
        LaunchActivity activity = Device.launch(0x10000).get();
        Device.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void scriptBridgeAnswersTheGameAndFeedsTheTracker() throws Exception {
        ActivityController<LaunchActivity> controller = startGame();
        LaunchActivity activity = controller.get();
        // ANDROID_ID is set only after launch, so sendToNative must read it at call time to answer
        // device-7.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        EgretNativeAndroid engine = engine(activity);

        // Each call should answer through callExternalInterface, which the engine stub logs as
        // "callExternalInterface name: message".
        engine.callFromScript("sendToNative", "");
        engine.callFromScript("getVersion", "");
        engine.callFromScript("getUrl", "");
        assertTrue(logs("EgretNativeAndroid").containsAll(List.of("callExternalInterface sendToJS: device-7",
                "callExternalInterface sendVersionToJS: 1",
                "callExternalInterface sendUrlToJS: http://api.game-server.example:41120/")));

        // reqLogin's message becomes the user id, openMapId's the integer level, and onEvent's the
        // "dimanod" amount inside a JSON object.
        engine.callFromScript("reqLogin", "player-9");
        engine.callFromScript("openMapId", "12");
        engine.callFromScript("onEvent", "300");
        assertTrue(logs("TyrantdbGameTracker").containsAll(List.of("setUser player-9 TGTTypeAnonymous TGTSexUnknown 0 ",
                "setLevel 12", "onEvent dimanod {\"dimanod\":300}")));

        // Besides logging exitGame, the test waits until the controller no longer returns the
        // activity it launched.
        engine.callFromScript("exitGame", "");
        assertTrue(logs("EgretNativeAndroid").contains("exitGame " + GAME_URL));
        Device.waitFor(() -> controller.get() != activity);
    }

    @Test
    public void lifecycleReachesTheEngineAndTheTracker() throws Exception {
        ActivityController<LaunchActivity> controller = startGame();
        // Clears the startup logs so that only the lifecycle calls below are compared.
        ShadowLog.clear();

        // Pause, resume and the back key must reach the engine in this order; the back key ends in
        // exitGame.
        controller.pause().resume();
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("pause " + GAME_URL, "resume " + GAME_URL, "exitGame " + GAME_URL), logs("EgretNativeAndroid"));

        // The permission result must reach the tracker unchanged, with code 111 and grant 0, and
        // stopping the activity must call the tracker's onStop.
        controller.get().onRequestPermissionsResult(111, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.pause().stop();
        assertEquals(List.of("onRequestPermissionsResult 111 [android.permission.WRITE_EXTERNAL_STORAGE] [0]", "onStop"),
                logs("TyrantdbGameTracker"));
    }
}
