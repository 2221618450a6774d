package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinInterstitialAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinRewardVideoAdapter;
import com.bytedance.msdk.adapter.klevin.KlevinSplashAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.base.jsbridge.JsBridge;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.Md5Util;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.loader.AdLoader;
import com.tencent.klevin.ads.nativ.view.ClickListener;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.NativeVideoHolder;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.ads.nativ.view.VideoPlayer;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.ads.view.SplashAdActivity;
import com.tencent.klevin.download.DownloadListener2;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;
import com.tencent.klevin.utils.ClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;

import adserver.AdServer;

/**
 * Plays the mediation host for the klevin adapters, against the ad-server stand-in on 127.0.0.1:
 * the server is given an app id and the ads it holds per position, the library is pointed at it
 * through the klevin.server setting, and every callback the host gets is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class KlevinExample {
    final HostListener host = new HostListener(System.out);
    AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer();
        server.addApp("klevin-app", "{}");
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void initAdn(String appId) throws Exception {
        System.out.println("klevin initAdn app_id=\"" + appId + "\"");
        int before = host.events.size();
        new KlevinAdapterConfiguration().initAdn(RuntimeEnvironment.getApplication(),
                Collections.<String, Object>singletonMap("app_id", appId), host);
        await(before + 1);
    }

    /** loads through the adapter, waits for the given number of host events, and hands back the loaded ad */
    TTBaseAd load(String title, TTAbsAdLoaderAdapter adapter, long posId, int events) throws Exception {
        System.out.println(title + " (position " + posId + ")");
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot().setReward("coin", 10);
        adapter.mAdSlotId = String.valueOf(posId);
        host.ads.clear();
        int before = host.events.size();
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        await(before + events);
        if (host.ads.isEmpty()) {
            return null;
        }
        TTBaseAd ad = host.ads.get(0);
        ad.mTTAdatperCallback = host;
        return ad;
    }

    void await(final int events) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.size() >= events;
            }
        });
    }

    @Test
    public void initAndLoad() throws Exception {
        initAdn("");
        initAdn("klevin-app");
        server.addAd(1001, AdServer.newAd(101, "{\"video\":{\"url\":\"" + server.addFile("v.mp4", new byte[200000]) + "\",\"duration\":15000}}"));
        server.addAd(1002, AdServer.newAd(201, "{\"image\":{\"url\":\"" + server.addFile("i.png", new byte[2000]) + "\"}}"));
        server.addAd(1003, AdServer.newAd(401, "{\"image\":{\"url\":\"" + server.addFile("s.jpg", new byte[1000]) + "\"}}"));
        load("klevin reward video", new KlevinRewardVideoAdapter(), 1001, 2);
        load("klevin interstitial", new KlevinInterstitialAdapter(), 1002, 1);
        KlevinSplashAdapter splash = new KlevinSplashAdapter();
        splash.mGMAdSlotSplash = new AdSlot();
        load("klevin splash", splash, 1003, 1);
        load("klevin interstitial", new KlevinInterstitialAdapter(), 1009, 1);
        System.out.println("ad cache: " + Arrays.toString(KlevinSdk.getInstance().getAdCacheDir().list()));
        printServerRecords();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splash() throws Exception {
        initAdn("klevin-app");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Sspservice.Ad ad = AdServer.newAd(401, "{\"image\":{\"url\":\"" + server.addFile("splash.png", png.toByteArray()) + "\"}}");
        ad.adm.downloadUrl = server.addFile("game.apk", new byte[5000]);
        ad.adm.appName = "Game";
        ad.adm.packageName = "com.example.game";
        server.addAd(1004, ad);
        KlevinSplashAdapter adapter = new KlevinSplashAdapter();
        adapter.mGMAdSlotSplash = new AdSlot();
        TTBaseAd splash = load("klevin splash", adapter, 1004, 1);
        System.out.println("showSplashAd");
        int before = host.events.size();
        splash.showSplashAd(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SplashAdActivity screen = Robolectric.buildActivity(SplashAdActivity.class, started).setup().get();
        await(before + 1);
        TextView skip = screen.findViewById(R.id.klevin_tv_skip);
        System.out.println("the screen shows the creative and \"" + skip.getText() + "\"; tap the creative");
        screen.findViewById(R.id.klevin_iv_splash).performClick();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.records("GET /track/download").isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.println("2.5 s later the screen shows \"" + skip.getText() + "\"; tap it");
        skip.performClick();
        System.out.println("screen finishing: " + screen.isFinishing());
        printServerRecords();
    }

    /**
     * The library's caller puts the native video views together: a list item (NativeMediaView)
     * holding a CustomVideoView and its VideoControllerView; a tap on it hands them to
     * NativeVideoHolder and opens NativeAdDetailActivity.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nativeDetail() throws Exception {
        initAdn("klevin-app");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Sspservice.Ad ad = AdServer.newAd(501, "{\"video\":{\"url\":\"" + server.addFile("native.mp4", new byte[100000])
                + "\",\"duration\":15000,\"width\":1280,\"height\":720,\"cover\":{\"url\":\"" + server.addFile("cover.png", png.toByteArray())
                + "\"}},\"icard\":{\"title\":\"Game\",\"desc\":\"A game to try\",\"btn_label\":\"立即下载\",\"icon_url\":\""
                + server.addFile("icon.png", png.toByteArray()) + "\"}}");
        ad.adm.downloadUrl = server.addFile("native-game.apk", new byte[300000]);
        ad.adm.appName = "Game";
        ad.adm.packageName = "com.example.nativegame";
        ad.adm.developer = "Example Studio";
        ad.adm.appVersion = "1.0";
        ad.adm.appUpdateTime = "2024-01-01";
        ad.adm.privacyPolicyUrl = "https://example.com/privacy";
        ad.adm.permissionDescUrl = "https://example.com/permissions";
        server.addAd(1005, ad);
        System.out.println("native ad (position 1005)");
        final AdInfo[] loaded = new AdInfo[1];
        AdLoader.load(1005, 1, new AdLoader.Callback() {
            @Override
            public void onLoaded(AdInfo adInfo) {
                loaded[0] = adInfo;
            }

            @Override
            public void onError(int code, String message) {
                System.out.println("  load error " + code + " " + message);
            }
        });
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        final AdInfo adInfo = loaded[0];
        System.out.println("  loaded, video cached at " + adInfo.getCreativeLocalFile());

        // the list item: muted video with its controller
        final Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        final NativeMediaView item = new NativeMediaView(list);
        list.setContentView(item);
        final CustomVideoView player = new CustomVideoView(list);
        final VideoControllerView controller = new VideoControllerView(list);
        player.setVideoController(controller);
        player.setMediaPlayerListener(new VideoPlayer.PlayerCallback() {
            public void onPrepared() { }
            public void onStart() { controller.showPlaying(); }
            public void onPause() { }
            public void onResume() { controller.showPlaying(); }
            public void onStop() { controller.showStopped(); }
            public void onCompletion() {
                controller.showReplay();
                System.out.println("  the video ended; the controller shows replay: " + controller.isShown());
            }
            public void onError(int what, int extra) { controller.showStopped(); }
        });
        controller.loadCover(adInfo.getCoverInfoUrl());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adInfo.getCreativeLocalFile()), new ShadowMediaPlayer.MediaInfo(15000, 0));
        player.setDataSource(adInfo.getCreativeLocalFile());
        item.setVideoSize(adInfo.getVideoInfo().getWidth(), adInfo.getVideoInfo().getHeight());
        item.addView(player);
        item.addView(controller);
        // what the system does once the texture view is drawn
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        player.mute();
        player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.setProgress(player.getCurrentPosition() * 100 / player.getDuration());
        // the controller's children in drawing order: progress bar, cover, spinner, mute button, play button
        ImageView cover = (ImageView) controller.getChildAt(1);
        ImageView mute = (ImageView) controller.getChildAt(3);
        ImageView playButton = (ImageView) controller.getChildAt(4);
        System.out.println("list item: playing " + player.isPlaying() + ", muted " + player.isMuted() + ", at "
                + player.getCurrentPosition() + " ms; cover loaded " + (cover.getDrawable() != null));

        item.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                NativeVideoHolder.setContainer(item);
                NativeVideoHolder.setVideoView(player);
                NativeVideoHolder.setControllerView(controller);
                NativeVideoHolder.setVideoWidth(adInfo.getVideoInfo().getWidth());
                NativeVideoHolder.setVideoHeight(adInfo.getVideoInfo().getHeight());
                NativeVideoHolder.setAutoPlay(true);
                NativeVideoHolder.setPlayPolicy(1);
                list.startActivity(new Intent(list, NativeAdDetailActivity.class).putExtra("adInfo", adInfo));
            }
        });
        System.out.println("tap the list item");
        item.performClick();
        ActivityController<NativeAdDetailActivity> page = Robolectric.buildActivity(NativeAdDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        NativeAdDetailActivity detail = page.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("detail page: player moved there " + (player.getParent() == detail.findViewById(R.id.klevin_media_view))
                + ", playing " + player.isPlaying() + ", muted " + player.isMuted());
        for (int id : new int[]{R.id.klevin_txt_app_name, R.id.klevin_txt_developer, R.id.klevin_txt_summary,
                R.id.klevin_txt_version, R.id.klevin_txt_update_time}) {
            System.out.println("  " + detail.getResources().getResourceEntryName(id) + ": " + ((TextView) detail.findViewById(id)).getText());
        }
        detail.findViewById(R.id.klevin_txt_privacy_protocol).performClick();
        System.out.println("  privacy link opens " + shadowOf(detail).getNextStartedActivity().getData());
        detail.findViewById(R.id.klevin_txt_user_protocol).performClick();
        System.out.println("  permission link opens " + shadowOf(detail).getNextStartedActivity().getData());

        System.out.println("tap the video");
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        System.out.println("  controller shown " + controller.isShown() + ", mute button " + (mute.getVisibility() == View.VISIBLE));
        mute.performClick();
        System.out.println("tap mute: muted " + player.isMuted());
        mute.performClick();
        System.out.println("tap mute again: muted " + player.isMuted());
        playButton.performClick();
        System.out.println("tap pause: playing " + player.isPlaying());
        playButton.performClick();
        System.out.println("tap play: playing " + player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println("tap replay: playing " + player.isPlaying() + ", at " + player.getCurrentPosition() + " ms");

        System.out.println("tap the download button");
        final View button = detail.findViewById(R.id.klevin_btn_download);
        System.out.println("  button: " + button.getContentDescription());
        button.performClick();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "安装".contentEquals(button.getContentDescription());
            }
        });
        System.out.println("  button: " + button.getContentDescription());

        System.out.println("press Back");
        detail.onBackPressed();
        page.pause().stop().destroy();
        System.out.println("list item: player back " + (player.getParent() == item) + ", muted " + player.isMuted());
        printServerRecords();
    }

    void printServerRecords() {
        for (String record : server.records) {
            System.out.println("  server <- " + (record.length() > 110 ? record.substring(0, 110) + "…" : record));
        }
        server.records.clear();
    }

    @Test
    public void playable() throws Exception {
        initAdn("klevin-app");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html><body>tap the tiles</body></html>".getBytes("UTF-8"));
        zip.close();
        File zipFile = File.createTempFile("playable", ".zip");
        Files.write(zipFile.toPath(), zipped.toByteArray());
        Sspservice.Ad ad = AdServer.newAd(302, "{\"compression\":{\"url\":\"" + server.addFile("tiles.zip", zipped.toByteArray())
                + "\",\"md5\":\"" + Md5Util.getFileMd5(zipFile) + "\"}}");
        ad.adm.appName = "Tiles";
        ad.adm.appVersion = "2.0";
        ad.adm.developer = "Tile Works";
        ad.adm.privacyPolicyUrl = server.getUrl() + "/privacy";
        server.addAd(1005, ad);
        TTBaseAd loaded = load("klevin playable reward", new KlevinRewardVideoAdapter(), 1005, 2);
        System.out.println("showAd");
        loaded.showAd(null, null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("  started " + screen.getComponent().getShortClassName() + " autoMute=" + screen.getBooleanExtra("autoMute", false));
        ActivityController<InteractiveActivity> controller = Robolectric.buildActivity(InteractiveActivity.class, screen).setup();
        InteractiveActivity activity = controller.get();
        ShadowWebView page = shadowOf((WebView) ((ViewGroup) activity.findViewById(R.id.fl_interactive_container)).getChildAt(0));
        System.out.println("  page loaded: " + page.getLastLoadedUrl());
        System.out.println("  compliance bar: " + ((TextView) activity.findViewById(R.id.tv_app_name)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tv_app_version_desc)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tv_app_developer)).getText());
        // Robolectric's web view runs no script: here the example plays the page's side of the bridge
        JsBridge bridge = (JsBridge) page.getJavascriptInterface(JsBridge.JS_INTERFACE_NAME);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMinutes(1));
        String[] fromPage = {
                "{\"handler\":\"klevin_init\",\"callbackId\":\"c1\"}",
                "{\"handler\":\"klevin_start_scene\",\"payload\":{\"scene_id\":\"prePage\"}}",
                "{\"handler\":\"klevin_impression\"}",
                "tap sound",
                "{\"responseId\":\"native_1\",\"payload\":{\"code\":\"0\",\"msg\":\"\"}}",
                "pause",
                "resume",
                "{\"handler\":\"klevin_ad_click\"}",
                "{\"handler\":\"klevin_start_scene\",\"payload\":{\"scene_id\":\"resultPage\"}}",
                "{\"handler\":\"klevin_complete\"}",
                "tap close"};
        for (String step : fromPage) {
            String before = page.getLastEvaluatedJavascript();
            if (step.equals("tap sound")) {
                System.out.println("tap the sound icon");
                activity.findViewById(R.id.klevin_iv_sound).performClick();
            } else if (step.equals("pause")) {
                System.out.println("the app goes to the background and back");
                controller.pause();
                System.out.println("  page <- " + page.getLastEvaluatedJavascript());
                controller.resume();
            } else if (step.equals("tap close")) {
                System.out.println("tap close (after the reward: no dialog)");
                activity.findViewById(R.id.klevin_ad_iv_close).performClick();
            } else if (!step.equals("resume")) {
                System.out.println("  page -> " + step);
                bridge.postMessage(step);
            }
            looper.idleFor(Duration.ofSeconds(1));
            if (page.getLastEvaluatedJavascript() != before) {
                System.out.println("  page <- " + page.getLastEvaluatedJavascript());
            }
        }
        System.out.println("  sound icon muted=" + (shadowOf(((ImageView) activity.findViewById(R.id.klevin_iv_sound)).getDrawable())
                .getCreatedFromResId() == R.mipmap.klevin_mute_on) + ", tip=" + ((TextView) activity.findViewById(R.id.tv_close_tip)).getText()
                + ", finishing=" + activity.isFinishing());
        printServerRecords();
    }

    /**
     * An app ad's click through AdDownloadHelper on mobile data: the confirm dialog, the download's
     * notification, pause and restart from its actions, the install offer and the added package.
     */
    @Test
    public void appDownload() throws Exception {
        initAdn("klevin-app");
        Sspservice.Ad ad = AdServer.newAd(201, "{}");
        ad.adm.appName = "Demo Game";
        ad.adm.packageName = "com.example.game";
        final String url = ad.adm.downloadUrl = server.addFile("game.apk", new byte[1 << 20]);
        server.addAd(1004, ad);
        final AdInfo info = new AdInfo("req-1", 1004, ad);
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final CountDownLatch paused = new CountDownLatch(1);
        final boolean[] complete = new boolean[1];
        DownloadListener2 printer = new DownloadListener2() {
            @Override
            public void onDownloadStatusChanged(DownloadStatus status, DownloadTask task) {
                Notification n = shadowOf(manager).getNotification(task.taskId);
                if (status == DownloadStatus.PROGRESS && task.progress % 25 != 0 && paused.getCount() == 0) {
                    return;
                }
                System.out.println("task " + task.taskId + " " + status + " " + task.progress + "%, notification: "
                        + (n == null ? "none" : n.extras.get(Notification.EXTRA_TEXT)
                        + (n.actions != null ? ", action " + n.actions[0].title : "")));
                complete[0] = status == DownloadStatus.COMPLETE;
                if (status == DownloadStatus.PROGRESS && paused.getCount() > 0) {
                    try {
                        n.actions[0].actionIntent.send();
                        paused.await(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        DownloadManager.getInstance().addListener(printer);
        AdDownloadHelper.download(Robolectric.buildActivity(Activity.class).setup().get(), url, info);
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        System.out.println("confirm dialog shown (mobile network); its button is clicked");
        ShadowDialog.getLatestDialog().findViewById(R.id.klevin_single_button).performClick();
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadManager.getInstance().getTask(url, null) != null && shadowOf(app).getBroadcastIntents().size() > 0;
            }
        });
        System.out.println("the notification's pause action sent: " + shadowOf(app).getBroadcastIntents().get(0).getAction());
        paused.countDown();
        final DownloadTask task = DownloadManager.getInstance().getTask(url, null);
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return task.status == DownloadStatus.PAUSE && shadowOf(manager).getNotification(task.taskId) != null;
            }
        });
        shadowOf(manager).getNotification(task.taskId).actions[0].actionIntent.send();
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return complete[0] && shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        System.out.println("install offered: " + shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return server.records("GET /track/install").size() > 0;
            }
        });
        System.out.println("package added: task " + DownloadManager.getInstance().getTask(url, null) + ", apk on disk "
                + task.isFileExists() + ", notification " + shadowOf(manager).getNotification(task.taskId));
        DownloadManager.getInstance().removeListener(printer);
        printServerRecords();
    }

    /**
     * The reward video: loaded through the adapter and shown; Robolectric's media player is told
     * the creative's 15 s length. The screen is driven second by second: the countdown and tip,
     * the close icon after the skip delay, the exit dialog (continue), the reward, the end card,
     * a click on it that starts the app download, and the close.
     */
    @Test
    public void rewardVideo() throws Exception {
        server.addApp("klevin-app", "{\"confirm_enabled\":0}");
        initAdn("klevin-app");
        Sspservice.Ad ad = AdServer.newAd(101, "{\"video\":{\"url\":\"" + server.addFile("r.mp4", new byte[300000])
                + "\",\"duration\":15000},\"icard\":{\"title\":\"Tanks\",\"desc\":\"Play now\",\"btn_label\":\"Get\"}}");
        ad.adm.downloadUrl = server.addFile("tanks.apk", new byte[50000]);
        server.addAd(1004, ad);
        TTBaseAd loaded = load("klevin reward video", new KlevinRewardVideoAdapter(), 1004, 2);
        System.out.println("showAd");
        loaded.showAd(null, null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("  started " + screen.getComponent().getShortClassName() + " adRewardTrigger="
                + screen.getIntExtra("adRewardTrigger", -1) + " autoMute=" + screen.getBooleanExtra("autoMute", false));
        AdInfo info = screen.getParcelableExtra("adInfo");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + info.getCreativeLocalFile()),
                new ShadowMediaPlayer.MediaInfo(15000, 0));
        RewardAdActivity activity = Robolectric.buildActivity(RewardAdActivity.class, screen).setup().get();
        CustomVideoView video = (CustomVideoView) ((ViewGroup) activity.findViewById(R.id.klevin_vv_video_container)).getChildAt(0);
        // the surface a drawing window would hand the texture view
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("  playing=" + video.isPlaying() + " muted=" + video.isMuted() + ", bottom card showing="
                + card.isShowing() + " title=" + ((TextView) card.getContentView().findViewById(R.id.klevin_tv_ad_title)).getText());
        TextView countdown = (TextView) activity.findViewById(R.id.klevin_tv_countdown);
        TextView tip = (TextView) activity.findViewById(R.id.klevin_tv_tip);
        View close = activity.findViewById(R.id.klevin_ad_iv_close);
        boolean asked = false;
        while (!activity.findViewById(R.id.klevin_reward_endcard_root).isShown()) {
            looper.idleFor(Duration.ofSeconds(1));
            System.out.println("  " + countdown.getText() + " s | " + tip.getText() + (close.isShown() ? " | close icon" : ""));
            if (close.isShown() && !asked) {
                asked = true;
                System.out.println("tap close before the reward");
                close.performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("  dialog: " + ((TextView) dialog.findViewById(R.id.klevin_close_title)).getText() + " / "
                        + ((TextView) dialog.findViewById(R.id.klevin_close_message)).getText().toString().replace("\n", " ")
                        + " [" + ((TextView) dialog.findViewById(R.id.klevin_close_negativeButton)).getText() + "] ["
                        + ((TextView) dialog.findViewById(R.id.klevin_close_positiveButton)).getText() + "], playing=" + video.isPlaying());
                looper.idleFor(Duration.ofSeconds(1));
                System.out.println("tap 继续观看");
                dialog.findViewById(R.id.klevin_close_positiveButton).performClick();
                System.out.println("  playing=" + video.isPlaying());
            }
        }
        System.out.println("  end card: " + ((TextView) activity.findViewById(R.id.klevin_reward_endcard_appname)).getText()
                + ", bottom card showing=" + card.isShowing());
        System.out.println("tap the end card (on Wi-Fi, so no download confirmation)");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        looper.idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.klevin_reward_endcard_root).performClick();
        final String apk = ad.adm.downloadUrl;
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadManager.getInstance().getTask(apk, null) != null;
            }
        });
        System.out.println("  download started: " + DownloadManager.getInstance().getTask(apk, null).fileName);
        System.out.println("tap close");
        looper.idleFor(Duration.ofSeconds(1));
        close.performClick();
        looper.idle();
        System.out.println("  finishing=" + activity.isFinishing());
        printServerRecords();

        System.out.println("the same with the web end card (settings: web_endcard_enabled 1)");
        server.addApp("klevin-app", "{\"confirm_enabled\":0,\"web_endcard_enabled\":1}");
        initAdn("klevin-app");
        ad = AdServer.newAd(101, "{\"video\":{\"url\":\"" + server.addFile("r2.mp4", new byte[300000])
                + "\",\"duration\":5000},\"icard\":{\"title\":\"Farm\",\"desc\":\"Grow now\",\"btn_label\":\"Get\"}}");
        ad.adm.downloadUrl = server.addFile("farm.apk", new byte[50000]);
        server.addAd(1005, ad);
        loaded = load("klevin reward video", new KlevinRewardVideoAdapter(), 1005, 2);
        System.out.println("showAd");
        loaded.showAd(null, null);
        screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        info = screen.getParcelableExtra("adInfo");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + info.getCreativeLocalFile()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = Robolectric.buildActivity(RewardAdActivity.class, screen).setup().get();
        video = (CustomVideoView) ((ViewGroup) activity.findViewById(R.id.klevin_vv_video_container)).getChildAt(0);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        final WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.klevin_reward_endcard_container)).getChildAt(0);
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        System.out.println("  end card page loaded, with the app's title: " + shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Farm"));
        // the page's calls on its KlevinWebAd bridge, which no script engine makes here
        Object bridge = shadowOf(web).getJavascriptInterface("KlevinWebAd");
        Method onRender = bridge.getClass().getMethod("onRender");
        Method onClick = bridge.getClass().getMethod("onClick", int.class);
        onRender.setAccessible(true);
        onClick.setAccessible(true);
        System.out.println("the page calls KlevinWebAd.onRender()");
        onRender.invoke(bridge);
        looper.idleFor(Duration.ofSeconds(5));
        System.out.println("  web end card showing=" + activity.findViewById(R.id.klevin_reward_endcard_container).isShown()
                + ", native end card showing=" + activity.findViewById(R.id.klevin_reward_endcard_root).isShown());
        System.out.println("the page calls KlevinWebAd.onClick(0), its download button");
        onClick.invoke(bridge, 0);
        final String apk2 = ad.adm.downloadUrl;
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadManager.getInstance().getTask(apk2, null) != null;
            }
        });
        System.out.println("  download started: " + DownloadManager.getInstance().getTask(apk2, null).fileName);
        System.out.println("tap close");
        looper.idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.klevin_ad_iv_close).performClick();
        looper.idle();
        System.out.println("  finishing=" + activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void interstitial() throws Exception {
        /** the user's taps and the web page's calls, each after the fast-click window */
        class User {
            void tap(View view) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }

            /** plays the page: calls the JS interface "KlevinWebAd" that the web ad view registered */
            void page(WebView web, String method, Object... args) throws Exception {
                System.out.println("  page calls KlevinWebAd." + method + Arrays.toString(args));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Object bridge = shadowOf(web).getJavascriptInterface("KlevinWebAd");
                for (Method m : bridge.getClass().getMethods()) {
                    if (m.getName().equals(method)) {
                        m.setAccessible(true);
                        m.invoke(bridge, args);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }

            void awaitRecord(final String prefix) throws Exception {
                Await.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return !server.records(prefix).isEmpty();
                    }
                });
            }
        }
        User user = new User();
        // the clock starts over for each test: forget the taps of the examples run before
        Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, -500L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        server.addApp("klevin-app", "{\"confirm_enabled\": 0}");
        initAdn("klevin-app");
        Bitmap red = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = server.addFile("inter.png", png.toByteArray());
        String apk = server.addFile("game.apk", new byte[4000]);
        String[] templates = {"", server.addFile("inter.html", "<img src=\"{IMAGE_URL}\" onclick=\"KlevinWebAd.onClick(1)\">".getBytes("UTF-8")),
                server.getUrl() + "/files/not-served.html"};
        for (int i = 0; i < templates.length; i++) {
            Sspservice.Ad ad = AdServer.newAd(201, "{\"image\":{\"url\":\"" + image + "\"}}");
            ad.adm.downloadUrl = apk;
            ad.adm.packageName = "com.example.game";
            ad.adm.appName = "Game";
            ad.adm.webTemplateUrl = templates[i];
            server.addAd(2001 + i, ad);
            TTBaseAd loaded = load("klevin interstitial, web template \"" + templates[i] + "\"", new KlevinInterstitialAdapter(), 2001 + i, 1);
            System.out.println("klevin interstitial showAd");
            loaded.showAd(null, null);
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("  started " + started.getComponent().getShortClassName());
            if (i == 0) {
                InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
                final View close = screen.findViewById(R.id.klevin_iv_close);
                Await.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return close.getVisibility() == View.VISIBLE;
                    }
                });
                ImageView shown = screen.findViewById(R.id.klevin_iv_interstitial);
                Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
                System.out.println("  image " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", corner pixel #"
                        + Integer.toHexString(bitmap.getPixel(0, 0)) + ", centre #" + Integer.toHexString(bitmap.getPixel(100, 60))
                        + "; close visible, logo visible: " + (screen.findViewById(R.id.klevin_iv_ad_logo).getVisibility() == View.VISIBLE));
                System.out.println("  tap on the image");
                user.tap(shown);
                user.awaitRecord("GET /track/download");
                System.out.println("  tap on close");
                user.tap(close);
                System.out.println("  screen finishing: " + screen.isFinishing());
            } else {
                InterstitialWebAdActivity screen = Robolectric.buildActivity(InterstitialWebAdActivity.class, started).setup().get();
                final WebView web = (WebView) ((ViewGroup) screen.findViewById(R.id.klevin_web_container)).getChildAt(0);
                Await.until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return shadowOf(web).getLastLoadDataWithBaseURL() != null;
                    }
                });
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ");
                System.out.println("  page given to the web view (" + html.length() + " chars, image URL filled in: "
                        + html.contains(image) + "): " + html.substring(0, Math.min(100, html.length())) + "…");
                user.page(web, "onRender");
                user.page(web, "onClick", 1);
                user.awaitRecord("GET /track/download");
                user.page(web, "onClose");
                System.out.println("  screen finishing: " + screen.isFinishing());
            }
            user.awaitRecord("GET /track/close");
            printServerRecords();
        }
    }
}
