/*
 * Tests the native ad detail page, which borrows the video player from a list item. load starts a
 * local AdServer, initializes the library, loads one video ad for position 9 and plays it muted
 * inside a NativeMediaView, as a list would. open puts that item, player, controller, listener and
 * play policy into the static NativeVideoHolder, then starts NativeAdDetailActivity, which ends up
 * parenting the player. tearDown clears the holder. Tests check where the player sits and whether
 * it plays or is muted, plus page texts, tracking requests the server records and downloads
 * started.
 */
package com.tencent.klevin.ads.nativ.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.loader.AdLoader;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.listener.InitializationListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeAdDetailActivityTest {
    private AdServer server;
    private AdInfo adInfo;
    private NativeMediaView item;
    private CustomVideoView player;
    private VideoControllerView controller;
    /**
     * Kept so tests can pause and resume the page after open returns.
     */
    private ActivityController<NativeAdDetailActivity> page;

    @After
    public void tearDown() {
        server.stop();
        // The holder is static, so clearing it keeps one test's player from reaching the next.
        NativeVideoHolder.clearState();
    }

    /**
     * Advances only the main looper's clock. Unlike Await and the other tests' idle helpers, it
     * never sleeps.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Loads a native video ad from the ad server with these settings, then plays it muted in a list item, as the library's caller does. */
    private void load(String settings) throws Exception {
        server = new AdServer();
        // The settings JSON becomes the app's config, so a test can pass template settings such as
        // auto_download through it.
        server.addApp("app1", settings);
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
        final List<AdInfo> loaded = new ArrayList<>();
        KlevinManager.init(RuntimeEnvironment.getApplication(), new KlevinConfig.Builder().appId("app1").build(),
                new InitializationListener() {
                    public void onSuccess() {
                        // The ad is requested only after init succeeds, from inside its callback.
                        AdLoader.load(9, 1, new AdLoader.Callback() {
                            public void onLoaded(AdInfo ad) {
                                loaded.add(ad);
                            }

                            public void onError(int code, String message) {
                            }
                        });
                    }

                    public void onError(int errorCode, String errorDesc) {
                    }

                    public void onIdentifier(boolean mandatory, String errDesc) {
                    }
                });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 16 by 9 PNG, so the cover decodes. The video bytes are zeros because
        // ShadowMediaPlayer plays from the media info registered below.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Template 501 is the one the auto_download test configures.
        Sspservice.Ad ad = AdServer.newAd(501, "{\"video\":{\"url\":\"" + server.addFile("n.mp4", new byte[1000])
                + "\",\"cover\":{\"url\":\"" + server.addFile("c.png", png.toByteArray())
                + "\"}},\"icard\":{\"title\":\"Game\",\"desc\":\"Try it\"}}");
        // The page shows or links these fields: the download URL behind its button, the developer
        // name and the two compliance pages.
        ad.adm.downloadUrl = server.addFile("n.apk", new byte[1000]);
        ad.adm.developer = "Studio";
        ad.adm.privacyPolicyUrl = "https://example.com/privacy";
        ad.adm.permissionDescUrl = "https://example.com/permissions";
        server.addAd(9, ad);
        // Loading runs on library threads, so this waits for the ad callback.
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return !loaded.isEmpty();
            }
        });
        adInfo = loaded.get(0);

        // A plain started activity hosts the list item, so the item has a window and gets laid
        // out.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        item = new NativeMediaView(list);
        list.setContentView(item);
        player = new CustomVideoView(list);
        controller = new VideoControllerView(list);
        player.setVideoController(controller);
        // Registers a 15000 ms duration with no preparation delay for the creative file, so the
        // shadow player prepares it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adInfo.getCreativeLocalFile()), new ShadowMediaPlayer.MediaInfo(15000, 0));
        player.setDataSource(adInfo.getCreativeLocalFile());
        item.addView(player);
        item.addView(controller);
        // Calls the player's texture callback directly with a 16 by 9 surface before play is
        // called.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 9);
        player.mute();
        player.play();
        // 100 ms of looper time lets the start run before tests look at the player.
        idle(100);
    }

    /** The list item's tap: hands the player to the holder and opens the page with the ad. */
    private NativeAdDetailActivity open(int playPolicy, VideoControllerView.ControllerListener listListener) {
        NativeVideoHolder.setContainer(item);
        NativeVideoHolder.setVideoView(player);
        NativeVideoHolder.setControllerView(controller);
        NativeVideoHolder.setControllerListener(listListener);
        NativeVideoHolder.setPlayPolicy(playPolicy);
        // The page sizes its media view from these dimensions, as the first test's height check
        // shows.
        NativeVideoHolder.setVideoWidth(16);
        NativeVideoHolder.setVideoHeight(9);
        page = Robolectric.buildActivity(NativeAdDetailActivity.class,
                new Intent().putExtra("adInfo", adInfo)).setup();
        // As in load, the page's start gets 100 ms of looper time.
        idle(100);
        return page.get();
    }

    /**
     * Marks the active network connected as either Wi-Fi or mobile. The play policy and auto
     * download tests read this.
     */
    private void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls until the server has logged a request starting with prefix, such as a GET carrying a
     * tracking type in its query.
     */
    private void awaitRecord(final String prefix) throws Exception {
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return !server.records(prefix).isEmpty();
            }
        });
    }

    @Test
    public void pageBorrowsThePlayerWithSoundAndBackHandsItBackMuted() throws Exception {
        load("{}");
        final List<String> clicks = new ArrayList<>();
        item.setOnClickListener(new ClickListener() {
            public void onClick(View v) {
                clicks.add("item");
            }
        });
        item.setExtraOnClickListener(new ClickListener() {
            public void onClick(View v) {
                clicks.add("extra");
            }
        });
        // One click runs the item's listener and then the extra one, in that order.
        item.performClick();
        assertEquals("[item, extra]", clicks.toString());
        NativeAdDetailActivity detail = open(1, null);
        View mediaView = detail.findViewById(R.id.klevin_media_view);
        assertSame(mediaView, player.getParent());
        assertSame(mediaView, controller.getParent());
        // The height is the width times 9 over 16, plus one. For a 320 px wide view that is 180 +
        // 1 = 181.
        assertEquals("sized to the video", mediaView.getWidth() * 9 / 16 + 1, mediaView.getHeight());
        // On the page the borrowed player keeps playing, with sound on.
        assertTrue(player.isPlaying());
        assertFalse(player.isMuted());

        detail.onBackPressed();
        page.pause();
        // Once the page has handled back and been paused, the player and controller are back in
        // the item, muted, and the holder is empty.
        assertSame(item, player.getParent());
        assertSame(item, controller.getParent());
        assertTrue(player.isMuted());
        assertTrue("policy 1 plays on in the list", player.isPlaying());
        assertNull(NativeVideoHolder.getVideoView());
    }

    @Test
    public void aPauseKeepsThePlayerAndLeavingOffWifiWithPolicyZeroPausesIt() throws Exception {
        load("{}");
        setWifi(false);
        // Policy 0 on mobile data. The page's own pause and resume pause and resume the player but
        // do not hand it back.
        NativeAdDetailActivity detail = open(0, null);
        page.pause();
        assertFalse(player.isPlaying());
        page.resume();
        assertTrue(player.isPlaying());
        assertSame(detail.findViewById(R.id.klevin_media_view), player.getParent());

        // Leaving by the back button with policy 0 off Wi-Fi leaves the player paused in the list.
        // With policy 1, the first test shows it playing on.
        detail.findViewById(R.id.klevin_btn_back).performClick();
        page.pause();
        assertSame(item, player.getParent());
        assertFalse(player.isPlaying());
    }

    @Test
    public void pageShowsTheCardAndAppAndOpensThePrivacyAndPermissionPages() throws Exception {
        load("{}");
        NativeAdDetailActivity detail = open(1, null);
        assertEquals("Game", ((TextView) detail.findViewById(R.id.klevin_txt_app_name)).getText().toString());
        assertEquals("Studio", ((TextView) detail.findViewById(R.id.klevin_txt_developer)).getText().toString());
        assertEquals("Try it", ((TextView) detail.findViewById(R.id.klevin_txt_summary)).getText().toString());
        detail.findViewById(R.id.klevin_txt_privacy_protocol).performClick();
        // Each link starts an activity whose data is the matching page address carried by the ad.
        assertEquals("https://example.com/privacy", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.klevin_txt_user_protocol).performClick();
        assertEquals("https://example.com/permissions", shadowOf(detail).getNextStartedActivity().getDataString());
        // Opening the page sends a GET whose type marks a detail impression.
        awaitRecord("GET /track/imp?type=ad_detail_imp");
    }

    @Test
    public void downloadButtonStartsTheDownloadAndFollowsItToInstall() throws Exception {
        load("{}");
        final View button = open(1, null).findViewById(R.id.klevin_btn_download);
        // The click should change the button's content description to the expected label. It
        // should also send click and download-start tracking tagged with the detail scene.
        button.performClick();
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return "安装".contentEquals(button.getContentDescription());
            }
        });
        awaitRecord("GET /track/click?type=ad_detail_click");
        awaitRecord("GET /track/download?type=ad_apk_download_start&scene=ad_detail_download");
    }

    @Test
    public void pageDownloadsByItselfOnlyOnWifiWhereItsTemplateAllows() throws Exception {
        // Template 501 is set to auto_download. Opening the page off Wi-Fi and then on it shows a
        // download starts by itself only on Wi-Fi.
        load("{\"templates\":{\"501\":{\"auto_download\":1}}}");
        setWifi(false);
        open(1, null);
        idle(1000);
        // After a second of looper time off Wi-Fi, no task exists for the ad's download URL.
        assertNull(DownloadManager.getInstance().getTask(adInfo.getDownloadUrl(), null));
        setWifi(true);
        open(1, null);
        idle(1000);
        assertNotNull(DownloadManager.getInstance().getTask(adInfo.getDownloadUrl(), null));
    }

    @Test
    public void controllerShowsCoverAndDrivesPlayPauseReplayAndMute() throws Exception {
        load("{}");
        // Child positions as this test reads them: cover at 1, mute at 3, play at 4.
        final ImageView cover = (ImageView) controller.getChildAt(1);
        ImageView mute = (ImageView) controller.getChildAt(3);
        ImageView play = (ImageView) controller.getChildAt(4);
        // The cover loads off the main thread, so this waits until the image view holds a
        // drawable.
        controller.loadCover(adInfo.getCoverInfoUrl());
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                return cover.getDrawable() != null;
            }
        });
        // in the list, taps go to the list's listener: play, or replay once the video ended
        final List<String> taps = new ArrayList<>();
        VideoControllerView.ControllerListener listListener = new VideoControllerView.ControllerListener() {
            public void onPlayClick() {
                taps.add("play");
            }

            public void onReplay() {
                taps.add("replay");
            }
        };
        controller.setControllerListener(listListener);
        controller.show();
        play.performClick();
        // After showReplay the same play button reports a replay instead of a play.
        controller.showReplay();
        play.performClick();
        assertEquals("[play, replay]", taps.toString());
        // In the loading state, show leaves the controls hidden.
        controller.showLoading();
        controller.show();
        assertFalse(controller.isShown());

        // on the page, taps drive the player; the controls hide after 2 s
        open(1, listListener);
        // With the page open, the same buttons act on the player itself. The list listener gets
        // nothing more, as the unchanged taps list confirms.
        controller.showPlaying();
        controller.show();
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        assertTrue(player.isMuted());
        play.performClick();
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
        // 2100 ms passes the 2 s hide delay.
        idle(2100);
        assertFalse(controller.isShown());
        assertEquals("[play, replay]", taps.toString());
        // a tap held for 300 ms shows the controls
        long down = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Between press and release, both the looper clock and real time advance by 300 ms. The
        // release event is stamped 300 ms after the press.
        idle(300);
        Thread.sleep(300);
        player.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(controller.isShown());
    }
}
