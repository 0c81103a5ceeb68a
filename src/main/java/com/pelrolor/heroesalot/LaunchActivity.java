/*
 * Starts the game. On create it settles the local version number, then asks the patch server on a
 * background thread whether a newer patch exists. If one does, the screen offers a download. The
 * download streams the zip into the preload directory, unzips it, deletes it, stores the new
 * version and asks the server again, so patches are applied one per round until nothing newer is
 * reported. After that the Egret native player is configured and shown. Lifecycle and back-key
 * events are forwarded to the player, and JS-callable interfaces return device and version data or
 * forward analytics calls to TyrantdbGameTracker.
 */
package com.pelrolor.heroesalot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {

    // 这里是EgretLauncher项目的启动配置
    private final String zipUrl = "http://patch.game-server.example:41118/";//网站根目录的url；
    /**
     * Nothing here sends requests to this address; it is only passed to the game script through
     * the getUrl interface.
     */
    private final String server_url = "http://api.game-server.example:41120/";
    /**
     * The player loads this page, and getFileDirByUrl also derives the patch subdirectory from it,
     * so changing it also moves where patches are extracted.
     */
    private final String gameUrl = "http://www.game-site.example/heroesalot/index.html";//游戏的url;根目录下index.html所在的位置
    /**
     * This is the root for downloaded resources and is also handed to the player as
     * config.preloadPath, so files extracted below it are what the player preloads. Paths are
     * built by plain concatenation, so it must end with '/'.
     */
    private final String preloadPath = "/sdcard/yiloob/";//用来保存游戏资源的地址
    /**
     * The only permission requested at runtime; onCreate checks just index 0.
     */
    private static String[] permissions ={
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };//这里是记录所需权限

    /**
     * show() writes this on the send thread, and preloadGame and unzip read it later. It is reset
     * to 0 when the reply cannot be parsed, so the game launches directly unless the local version
     * is below zero.
     */
    private long server_version = 0;
    /**
     * Holds the patch size in bytes as parsed, but show() divides it in place into the displayed
     * unit, so after display it no longer holds bytes.
     */
    private Long update_count;
    private TyrantdbGameTracker TapTapSDK;
    private final String TAG = "MainActivity";

    private Button btn_load;//首页公告下载按钮
    private ProgressBar mProgressBar;

    private Button btn_game;
    private TextView textView;
    private ImageView imageView;
    /**
     * Stays null until onEgret runs; the pause, resume and back-key handlers check for null so
     * they do nothing before the game starts.
     */
    private EgretNativeAndroid nativeAndroid;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_launch);

        btn_load = this.findViewById(R.id.btn_load);
        btn_game = this.findViewById(R.id.btn_game);

        textView = this.findViewById(R.id.textView);
        imageView = this.findViewById(R.id.imageView);
        mProgressBar = findViewById(R.id.progressBar);
        // All views start hidden; show() reveals either the download prompt or launches the game
        // once the server has answered.
        mProgressBar.setVisibility(View.GONE);

        //设置初始状态
        imageView.setVisibility(View.GONE);
        textView.setText("加载中");
        btn_game.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        btn_load.setVisibility(View.GONE);

        //读取本地游戏版本号
        long local_version = (long) SPUtils.get(this, "version", 0L);
        // Settles the version against SPUtils.version. If the stored "version" (default 0) is
        // lower, the built-in value is stored; otherwise the stored one replaces it. Stored 0 with
        // built-in 3 stores 3; stored 5 with built-in 3 makes SPUtils.version 5. Either way it
        // ends as the larger of the two.
        if (local_version < SPUtils.version) {
            //本地版本号小于初始版本，将初始版本写入本地，按初始版本运行；
            SPUtils.put(this, "version", SPUtils.version);
        } else {
            SPUtils.version = local_version;
        }

        // Must run after the step above, because send() puts SPUtils.version into the query
        // string.
        send();//传递到服务器以确认服务器版本号，若为更新状态，返回对应更新包的版本号和大小；

        btn_load.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons stay disabled during download and extraction; only the download
                // failure path re-enables them, while success continues into unzip.
                btn_load.setEnabled(false);
                btn_game.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);//显示进度条
                preloadGame();
            }
        });

        btn_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEgret();
            }
        });
        // On API 23 and above the write permission is requested, but the download does not wait
        // for the result, and request code 111 is not checked anywhere here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int hasWriteStoragePermission = checkSelfPermission(LaunchActivity.permissions[0]);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(LaunchActivity.permissions, 111);
            }
        }
    }
    /**
     * 检查服务器版本
     */
    private void send(){
        // Runs on a worker thread because Android throws NetworkOnMainThreadException for network
        // calls on the main thread; show() therefore posts its UI work with runOnUiThread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try{
                    URL url = new URL(zipUrl+"version/?version="+SPUtils.version);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    JSONObject jsonObject = new JSONObject();
                    String line;
                    // Each response line is parsed on its own. The last line that parses wins, and
                    // lines that fail are logged and skipped. If none parse, the empty object
                    // reaches show(), which reads it as no update.
                    while((line = reader.readLine()) != null){
                        try {
                            jsonObject = new JSONObject(line);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                    show(jsonObject);
                }catch(MalformedURLException e){
                    e.printStackTrace();
                }catch(ProtocolException e){
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                    // Timeouts and connection failures land here and still call show() with an
                    // empty object, so with no server the game starts from the resources already
                    // on the device.
                    show(new JSONObject());
                }finally{
                    if(reader != null){
                        try{
                            reader.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 根据服务器返回的信息显示相应的按钮
     * @param jsonObject json格式的数据
     */
    private void show(JSONObject jsonObject){

        try {
            // Both values are read as strings and parsed to long. A missing key or non-numeric
            // text throws and zeroes server_version, but update_count keeps whatever it held
            // before.
            server_version = Long.parseLong(jsonObject.getString("version"));
            update_count = Long.parseLong(jsonObject.getString("size"));
        } catch (JSONException | NumberFormatException e){
            e.printStackTrace();
            server_version = 0;
        }
        Log.d("server_version","show: "+ server_version);
        // A newer server version shows the download prompt; anything else hides the prompt and
        // starts the game.
        if(server_version > SPUtils.version){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_game.setVisibility(View.GONE);
                    btn_load.setVisibility(View.VISIBLE);
                    btn_load.setEnabled(true);
                    textView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    String count_unit = "B";
                    // Divides by 1024 with truncation while the value exceeds 1024. For example,
                    // 5,242,880 becomes 5120 KB and then 5 MB, and 1,500,000 becomes 1464 KB and
                    // then 1 MB. Exactly 1024 stays "1024B".
                    if(update_count > 1024){
                        update_count = update_count/1024;
                        count_unit = "KB";
                        if(update_count > 1024){
                            update_count = update_count/1024;
                            count_unit = "MB";
                            if(update_count > 1024){
                                update_count = update_count/1024;
                                count_unit = "G";
                            }
                        }
                    }
                    String count_str = Long.toString(update_count);
                    count_str += count_unit;
                    textView.setText("更新包大小："+count_str+"\n确认现在下载");
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    btn_load.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    onEgret();
                }
            });
        }
    }

    /**
     * 下载游戏资源并解压
     */
    private void preloadGame(){
        // Target is preloadPath plus the directory form of gameUrl, created if missing so the
        // temporary zip can be written into it.
        String assetdir=getFileDirByUrl(gameUrl);
        String gameDir=preloadPath + assetdir;
        File f = new File(gameDir);
        if (!f.exists()){
            f.mkdirs();
        }
        // The zip is named after the version show() received, so the file fetched is the one the
        // server reported for the current local version.
        String gameZipUrl = zipUrl+"patch/"+server_version+".zip";
        downloadGameRes(gameZipUrl, gameDir);
    }

    /**
     * 下载提供的url到目标目录，下载完成后自动解压并删除zip文件；
     * @param zipUrl 游戏资源zip文件的url
     * @param targetDir 下载的目标目录
     */
    private void downloadGameRes(final String zipUrl, final String targetDir){
            // 下载使用的临时zip文件
            String tempZipFileName = targetDir + "game.zip";
            // Relies on targetDir ending with '/', which getFileDirByUrl guarantees by keeping the
            // last slash of the URL.
            final File file = new File(tempZipFileName);

            Runnable runnable = new Runnable() {
                public void run() {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    HttpURLConnection httpCon = null;
                    boolean bResult = false;
                    try {
                        URL myURL = new URL(zipUrl);
                        httpCon = (HttpURLConnection) myURL.openConnection();
                        // 判断请求Url是否成功
                        if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            bResult = false;
                        } else {
                            is = httpCon.getInputStream();
                            fos = new FileOutputStream(file, false);
                            byte[] buffer = new byte[4096];
                            int len = 0;
                            int fileLength = httpCon.getContentLength();//获取文件大小的方法
                            // 执行文件下载
                            long total = 0;
                            while ((len = is.read(buffer)) != -1) {
                                total += len;
                                // total is a long, so total * 100 cannot overflow int. For
                                // example, 1,048,576 of 4,194,304 bytes gives 25.
                                int progress =(int) (total * 100 / fileLength);
                                mProgressBar.setProgress(progress);
                                fos.write(buffer, 0, len);
                            }
                            // Set only after the whole body has been copied; an exception during
                            // the copy leaves it false.
                            bResult = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (httpCon != null) {
                                httpCon.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    if (bResult) {
                        // Extraction runs on this same worker thread, so unzip's own network and
                        // UI steps start from a background thread.
                        unzip(file);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_load.setEnabled(true);
                                btn_game.setEnabled(true);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };

            new Thread(runnable).start();
    }

    /**
     * zip文件自动解压函数
     * @param zip zip文件
     */
    private void unzip(File zip){
        int BUFFER = 4096; //这里缓冲区我们使用4KB，
        String strEntry; //保存每个zip的条目名称
        // Entries are extracted into the zip's own directory, which is the game directory built in
        // preloadGame.
        String targetDir=zip.getParent()+"/";
        String canonicalTargetDir;
        ZipInputStream zis;
        try {
            // The canonical form with a trailing separator is what entry paths are compared
            // against, so a sibling folder whose name merely starts with the same text does not
            // match.
            canonicalTargetDir = new File(targetDir).getCanonicalPath() + File.separator;
            FileInputStream fis = new FileInputStream(zip.getAbsolutePath());
            zis = new ZipInputStream(new BufferedInputStream(fis));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                BufferedOutputStream dest = null;
                try {
                    byte data[] = new byte[BUFFER];
                    strEntry = entry.getName();
                    File entryFile = new File(targetDir + strEntry);
                    // Entries whose resolved path leaves the target are skipped. With target
                    // /a/g/, the entry "../x" resolves to /a/x and is not written.
                    if (!entryFile.getCanonicalPath().startsWith(canonicalTargetDir)) {
                        continue;
                    }
                    // Names ending in '/' are directory entries; they only create folders.
                    if(strEntry.endsWith("/"))
                    {
                        entryFile.mkdirs();
                        continue;
                    }
                    // Parent folders are created on demand, because a file entry may appear
                    // without a separate entry for its directory.
                    File entryDir = new File(entryFile.getParent());
                    if (!entryDir.exists()) {
                        entryDir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    dest = new BufferedOutputStream(fos, BUFFER);
                    int count = 0;
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        // This value reflects how full the 4 KB buffer was on this read, not
                        // progress through the archive: a full 4096-byte read gives 100 and a
                        // 1024-byte read gives 25.
                        int progress = count * 100 / data.length;
                        mProgressBar.setProgress(progress);
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } catch (Exception ex) {
                    // A failing entry stops extraction. The zip is kept, the version is not
                    // updated and send() is not called again, while entries already written stay
                    // on disk.
                    ex.printStackTrace();
                    zis.close();
                    if (dest != null) {
                        dest.close();
                    }
                    return;
                }
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The zip is deleted only after every entry has been processed.
        zip.delete();
        // 更新版本号的值； 按照本地版本是否大于目标版本，判断是否执行onEgret()操作
        if(server_version > SPUtils.version){
            SPUtils.version = server_version;
            SPUtils.put(this, "version", server_version);
            send();
        }else if(server_version == SPUtils.version){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    btn_load.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    onEgret();
                }
            });
        }else{
            send();
        }

    }
    /**
     * 根据游戏的URL来获取二进制文件的存储路径。
     */
    private static String getFileDirByUrl(String urlString) {
        return urlString.substring(0, urlString.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * 初始化并启动Egret游戏
     */
    protected void onEgret() {
        // Reached from show() and unzip through runOnUiThread, or from the game button, so it
        // always runs on the UI thread.
        TapTapSDK = new TyrantdbGameTracker();
        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
        } else {
            //设置是否开启显示FPS调试信息
            nativeAndroid.config.showFPS = false;
            //显示FPS调试日志的时间间隔为：N帧/次
            nativeAndroid.config.fpsLogTime = 30;
            //是否禁用本地渲染，默认为false
            nativeAndroid.config.disableNativeRender = false;

            //设置游戏的初始化超时。单位：毫秒
            nativeAndroid.config.loadingTimeout = 0;
            //设置游戏静态资源的本地保存路径，以'/'结束。
            //设置后，游戏初始化时，会将preloadPath下的所有游戏资源加载到playground的缓存框架中。需要注意：此行为会使游戏初始化加载的时间有所增长。
            nativeAndroid.config.preloadPath = preloadPath;
            //设置游戏启动时是否清除本地html5资源缓存。
            nativeAndroid.config.clearCache = false;
            setExternalInterfaces();

            // The external interfaces are registered before initialize is called, and the tracker
            // is set up only when initialization succeeds.
            if (!nativeAndroid.initialize(gameUrl)) {
                Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            } else {
                TyrantdbGameTracker.init(this, "YOUR_TAPDB_APP_ID", "tap_herogame", "1.0", true);
                // Replaces the launch layout with the player's view, so the buttons and progress
                // bar are no longer on screen.
                setContentView(nativeAndroid.getRootFrameLayout());
            }
        }
    }

    /**
     * The result is only forwarded to the tracker; no launch logic depends on whether storage
     * access was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            //收集 Android 版本以及定制化权限的信息
            TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before onEgret runs there is no player to pause.
        if (nativeAndroid != null) {

            //在需要暂停游戏时，调用pause方法暂停游戏
            nativeAndroid.pause();
        }
    }
    @Override
    protected void onStop() {
        // The tracker is notified on every stop, whether or not the game has started.
        super.onStop();

        //方法需加在 onStop 方法中，用来处理时长统计
        TyrantdbGameTracker.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAndroid != null) {
            //在需要继续开始游戏时，调用resume方法恢复游戏
            nativeAndroid.resume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (nativeAndroid != null) {
            // Back is intercepted only once the player exists, where exitGame prompts for
            // confirmation; before that the default handling applies.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //调用exitGame进行游戏退出确认提示
                nativeAndroid.exitGame();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getAndroidID() {
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID is mapped to an empty string, so the script always receives a string.
        return androidID != null ? androidID : "";
    }

    private void setExternalInterfaces() {
        // The incoming message is ignored; the handler replies with the device ID through the
        // script's sendToJS function.
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String androidID = getAndroidID();
                //Native端发送消息
                Log.d(TAG, androidID);
                nativeAndroid.callExternalInterface("sendToJS", androidID);
            }
        });
        // Replies with the version currently held in SPUtils.version as a decimal string, which
        // reflects any patch applied in this session.
        nativeAndroid.setExternalInterface("getVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String version = Long.toString(SPUtils.version);
                //Native端发送消息
                Log.d(TAG, version);
                nativeAndroid.callExternalInterface("sendVersionToJS", version);
            }
        });
        nativeAndroid.setExternalInterface("getUrl", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //Native端发送消息
                Log.d(TAG, server_url);
                nativeAndroid.callExternalInterface("sendUrlToJS", server_url);
            }
        });
        // The message becomes the tracker user ID, registered as anonymous with unknown sex and
        // age 0.
        nativeAndroid.setExternalInterface("reqLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //默认通过JS往Native发送消息的代码如下
                String logMessage = "Native get message: ";
                logMessage += message;
                TyrantdbGameTracker.setUser(message, TyrantdbGameTracker.TGTUserType.TGTTypeAnonymous,
                        TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, "");
                Log.d(TAG, logMessage);
            }
        });

        nativeAndroid.setExternalInterface("openMapId", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //默认通过JS往Native发送消息的代码如下
                String logMessage = "Native get message: ";
                logMessage += message;
                // The message is expected to be a decimal integer map ID, which is reported to the
                // tracker as the level.
                int mapId = Integer.parseInt(message);
                TyrantdbGameTracker.setLevel(mapId);
                Log.d(TAG, logMessage);
            }
        });

        nativeAndroid.setExternalInterface("onEvent", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //默认通过JS往Native发送消息的代码如下
                String logMessage = "Native get message: ";
                logMessage += message;

                try {
                    JSONObject obj = new JSONObject();
                    // The message is parsed as an integer and sent under the key "dimanod", with
                    // the event also named "dimanod".
                    obj.put("dimanod",Integer.parseInt(message));
                    TyrantdbGameTracker.onEvent ("dimanod", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, logMessage);
            }
        });

        nativeAndroid.setExternalInterface("exitGame", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //Native端发送消息
                nativeAndroid.exitGame();

                // After the player's exit, the activity is rebuilt: recreate() on API 11 and
                // above, otherwise finish plus restart. The new instance runs onCreate, and with
                // it the version check, again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    recreate();
                else
                {
                    finish();
                    startActivity(getIntent());
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
