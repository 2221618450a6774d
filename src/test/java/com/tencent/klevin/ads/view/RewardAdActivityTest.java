/*
 * Tests RewardAdActivity through open(), which every test except the crop one calls once. open()
 * serves the app settings, starts the adapter, serves a video of the given length plus an APK and
 * an app card, loads the ad with a reward of 10 coin, and shows it. It then registers the cached
 * file with ShadowMediaPlayer, builds the activity and gives the video view a surface. The fields
 * template, endcardTemplate and online change what open() serves, so a test must set them before
 * calling it. Tests then advance the main looper in whole seconds and check countdown text,
 * visibility, host events and started downloads.
 */
package com.tencent.klevin.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinRewardVideoAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.WebAdPage;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.LinearProgressBar;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.utils.ClickUtils;
import com.tencent.klevin.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * The reward video screen as the host opens it: the klevin adapter loads a video ad from the
 * ad-server stand-in and shows it; the started Intent drives RewardAdActivity, with Robolectric's
 * media player told the creative's duration.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAdActivityTest {
    private final HostListener host = new HostListener(null);
    private AdServer server;
    private ActivityController<RewardAdActivity> screen;
    private RewardAdActivity activity;
    /**
     * The template id passed to AdServer.newAd; a test may change it before open().
     */
    private int template = 101;
    /**
     * The first child of the video container, set by open().
     */
    private CustomVideoView video;
    /**
     * The APK URL; awaitDownload looks up the download task by this URL and its file name.
     */
    private String apk;
    /** set: the end card's template URL */
    private String endcardTemplate;
    /** set: the creative is gone from the cache at show, so the screen streams it with this media */
    private ShadowMediaPlayer.MediaInfo online;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // Set before any init, so every request in the test goes to this server.
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // the next test's clock starts over: forget this one's last tap
        Field last = ClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Reset after each test because it is a static field, which outlives the test instance.
        last.setLong(null, -500L);
    }

    /** a video ad (template 101 unless set) of the media's length with its app card, loaded and shown through the adapter */
    private void open(String settings, ShadowMediaPlayer.MediaInfo media) throws Exception {
        // Per-test settings, such as confirm_enabled and web_endcard_enabled, served for app1.
        server.addApp("app1", settings);
        new KlevinAdapterConfiguration().initAdn(RuntimeEnvironment.getApplication(),
                Collections.<String, Object>singletonMap("app_id", "app1"), host);
        // The init's "success" is the first event.
        awaitEvents(1);
        // The timestamp makes each test's file names, and so their URLs, distinct.
        String name = "v" + System.nanoTime();
        apk = server.addFile(name + ".apk", new byte[5000]);
        // The duration in the ad JSON matches the media's, so the ad and the player agree on the
        // video's length; the card's title and button label are checked later.
        com.tencent.klevin.protocol.sspservice.nano.Sspservice.Ad ad = AdServer.newAd(template, "{\"video\":{\"url\":\""
                + server.addFile(name + ".mp4", new byte[3000]) + "\",\"duration\":" + media.duration + "},"
                + "\"icard\":{\"title\":\"Tanks\",\"desc\":\"Play now\",\"btn_label\":\"Get\"}}");
        ad.adm.downloadUrl = apk;
        if (endcardTemplate != null) {
            ad.adm.endcardTemplateUrl = endcardTemplate;
        }
        server.addAd(1, ad);
        KlevinRewardVideoAdapter adapter = new KlevinRewardVideoAdapter();
        adapter.mLoadListener = host;
        // This reward yields the "onRewardVerify coin 10.0 true" event the tests expect.
        adapter.mAdSlot = new AdSlot().setReward("coin", 10);
        adapter.mAdSlotId = "1";
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        // The count includes the init's event, so three means at least two more came from the
        // load.
        awaitEvents(3);
        TTBaseAd loaded = host.ads.get(0);
        loaded.mTTAdatperCallback = host;
        // Drops the init and load events, so the lists the tests check begin at the show.
        host.events.clear();
        loaded.showAd(null, null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The Intent carries the AdInfo, including the path of the cached creative.
        AdInfo info = intent.getParcelableExtra("adInfo");
        // ShadowMediaPlayer plays only sources it has been given media info for; this entry gives
        // the cached file its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + info.getCreativeLocalFile()), media);
        // Deleting the cached file makes the screen play from the video URL, which gets the online
        // media info instead.
        if (online != null) {
            new File(info.getCreativeLocalFile()).delete();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.getVideoInfo().getUrl()), online);
        }
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(RewardAdActivity.class, intent).setup();
        activity = screen.get();
        video = (CustomVideoView) ((ViewGroup) activity.findViewById(R.id.klevin_vv_video_container)).getChildAt(0);
        // the texture's surface, which a drawing window would hand over
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        // Runs the work already posted, so playback has started before the test's first assertion.
        idle(0);
    }

    private void awaitEvents(final int count) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.size() >= count;
            }
        });
    }

    private static void idle(int seconds) {
        // Advances the clock and runs every task due within it; the countdown and timeouts move
        // only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(View view) {
        idle(1); // past the fast-click window
        // performClick returns true only when the view has a click listener, so a view that
        // ignores taps fails here.
        assertTrue(view.performClick());
        idle(0);
    }

    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The download taps happen after this, with a connected Wi-Fi network reported.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void awaitDownload() throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The task exists once the download for this URL has been registered with
                // DownloadManager.
                return DownloadManager.getInstance().getTask(apk, StringUtils.getFileName(apk)) != null;
            }
        });
    }

    @Test
    public void theVideoCountsDownRewardsAtItsEndAndGivesWayToTheEndCard() throws Exception {
        template = 102; // a portrait video without a cover
        // A 15 s video.
        open("{\"confirm_enabled\":0}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        assertTrue(video.isPlaying());
        View root = activity.findViewById(R.id.klevin_rl_reward_ad_root);
        // The sound icon must sit in the right half of the root view.
        assertTrue("the sound icon is not at the countdown's place",
                activity.findViewById(R.id.klevin_iv_sound).getLeft() > root.getWidth() / 2);
        assertEquals(Arrays.asList("onRewardedAdShow"), host.events);
        assertFalse(visible(R.id.klevin_ad_iv_close));
        // After 5 s the countdown reads 9, so the reward comes at 14 s, one second before the 15 s
        // video ends.
        idle(5);
        assertEquals("9", text(R.id.klevin_tv_countdown));
        assertEquals("再观看 9 秒可获得奖励", text(R.id.klevin_tv_tip));
        // The close button appears once 5 s have passed.
        assertTrue("shown after the 5 s skip delay", visible(R.id.klevin_ad_iv_close));
        // At 13 s there is still no reward.
        idle(8);
        assertEquals(Arrays.asList("onRewardedAdShow"), host.events);
        // At 14 s the reward is given, while the bottom card (the latest popup) is still showing.
        idle(1);
        assertEquals("奖励已发放", text(R.id.klevin_tv_tip));
        assertEquals(Arrays.asList("onRewardedAdShow", "onRewardVerify coin 10.0 true"), host.events);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // At 15 s the video completes and the native end card replaces it.
        idle(1);
        assertEquals(Arrays.asList("onRewardedAdShow", "onRewardVerify coin 10.0 true", "onVideoComplete"), host.events);
        assertTrue(visible(R.id.klevin_reward_endcard_root));
        assertEquals("Tanks", text(R.id.klevin_reward_endcard_appname));
        assertFalse("the bottom card makes way", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        wifi();
        tap(activity.findViewById(R.id.klevin_reward_endcard_root));
        awaitDownload();
        // after the reward, closing needs no confirmation
        tap(activity.findViewById(R.id.klevin_ad_iv_close));
        assertEquals(Arrays.asList("onRewardedAdShow", "onRewardVerify coin 10.0 true", "onVideoComplete",
                "onRewardClick", "onSkippedVideo", "onRewardedAdClosed"), host.events);
        assertTrue(activity.isFinishing());
        // After destroy, idling 2 s must leave nothing scheduled; a zero next-task time means the
        // queue is empty.
        screen.destroy();
        idle(2);
        assertEquals("no tick outlives the screen", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void closingBeforeTheRewardAsksFirstAndGivingUpSkipsAndCloses() throws Exception {
        // Empty settings, under which closing before the reward opens a confirmation dialog.
        open("{}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        idle(5);
        tap(activity.findViewById(R.id.klevin_ad_iv_close));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("two buttons only", ShadowDialog.getLatestDialog().findViewById(R.id.klevin_close_button).isShown());
        assertNotNull("on a panel of its own",
                ((View) ShadowDialog.getLatestDialog().findViewById(R.id.klevin_close_message).getParent()).getBackground());
        assertFalse("paused behind the dialog", video.isPlaying());
        // tap() idled 1 s before the close, so 6 s have been played and the countdown reads 8; it
        // stays at 8 through 3 s behind the dialog.
        idle(3);
        assertEquals("8", text(R.id.klevin_tv_countdown));

        // The positive button resumes play; the 2 s that follow take the countdown from 8 to 6.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.klevin_close_positiveButton));
        assertTrue(video.isPlaying());
        idle(2);
        assertEquals("6", text(R.id.klevin_tv_countdown));

        tap(activity.findViewById(R.id.klevin_ad_iv_close));
        // The negative button gives up the reward: the host gets onSkippedVideo and then
        // onRewardedAdClosed, and no onRewardVerify.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.klevin_close_negativeButton));
        assertEquals(Arrays.asList("onRewardedAdShow", "onSkippedVideo", "onRewardedAdClosed"), host.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMuteIconTogglesTheSound() throws Exception {
        open("{}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        // the adapter asks for a muted start
        assertTrue(video.isMuted());
        tap(activity.findViewById(R.id.klevin_iv_sound));
        assertFalse(video.isMuted());
        // After unmuting, the icon's drawable comes from klevin_mute_off.
        assertEquals(R.mipmap.klevin_mute_off, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.klevin_iv_sound)).getDrawable()).getCreatedFromResId());
        tap(activity.findViewById(R.id.klevin_iv_sound));
        assertTrue(video.isMuted());
    }

    @Test
    public void theBottomCardShowsTheAppAndItsButtonStartsTheDownload() throws Exception {
        open("{\"confirm_enabled\":0}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The latest popup is the bottom app card.
        PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(card.isShowing());
        assertEquals("Tanks", ((TextView) card.getContentView().findViewById(R.id.klevin_tv_ad_title)).getText().toString());
        Thread.sleep(300); // the button's look-up of its download task
        idle(0);
        // The download button's label is read through its text field by reflection; it must be the
        // ad's btn_label.
        Field label = LinearProgressBar.class.getDeclaredField("text");
        label.setAccessible(true);
        assertEquals("the ad's own label", "Get", label.get(card.getContentView().findViewById(R.id.klevin_btn_download)));
        wifi();
        tap(card.getContentView().findViewById(R.id.klevin_btn_download));
        awaitDownload();
        // A tap on the card's button reports onRewardClick.
        assertEquals(Arrays.asList("onRewardedAdShow", "onRewardClick"), host.events);
    }

    @Test
    public void aVideoThatFailsToPlayReportsAnErrorAndCloses() throws Exception {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(15000, 0);
        // The player fails 2 s in; idling 3 s passes that point.
        broken.scheduleErrorAtOffset(2000, 1, -1004);
        open("{}", broken);
        idle(3);
        // A playback error reports onVideoError and closes the screen.
        assertEquals(Arrays.asList("onRewardedAdShow", "onVideoError", "onRewardedAdClosed"), host.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStreamThatFailsAfterStartingPlaysTheFileOnceTheHostsNextLoadFetchesIt() throws Exception {
        // The stream fails 2 s in; the cached file was deleted in open(), so the screen is
        // streaming.
        online = new ShadowMediaPlayer.MediaInfo(15000, 0);
        online.scheduleErrorAtOffset(2000, 1, -1004);
        open("{}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        idle(3);
        // At 3 s the stream has failed and playback has stopped.
        assertFalse(video.isPlaying());
        // A pause and resume before the new load, as when the user leaves and comes back.
        screen.pause();
        screen.resume();
        // A second load for the same slot fetches the creative into the cache again.
        KlevinRewardVideoAdapter adapter = new KlevinRewardVideoAdapter();
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot();
        adapter.mAdSlotId = "1";
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen plays again once the file is back.
                return video.isPlaying();
            }
        });
        // The video now comes from the local file, and the failed stream never produced
        // onVideoError.
        assertTrue(video.getVideoPath().startsWith("file://"));
        assertFalse(host.events.contains("onVideoError"));
    }

    @Test
    public void aScreenLeftBeforeItsEndCardTemplateArrivesIgnoresIt() throws Exception {
        // takes the template's request and answers it only by closing
        ServerSocket silent = new ServerSocket(0);
        // The end card template's request goes to the silent socket and stays pending.
        endcardTemplate = "http://127.0.0.1:" + silent.getLocalPort() + "/e.html";
        // web_endcard_enabled makes the screen fetch the end card template.
        open("{\"web_endcard_enabled\":1}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The screen is destroyed while the fetch is still pending.
        screen.pause().stop().destroy();
        silent.close();
        // the built-in page comes after this log line
        Await.untilLogged("KLEVINSDK_rewardAD", "use built in");
    }

    @Test
    public void cropFitsTheVideoToTheScreenWidth() {
        CustomVideoView view = new CustomVideoView(RuntimeEnvironment.getApplication());
        // CROP fills the view and cuts off whatever spills over.
        view.setScaleType(CustomVideoView.ScaleType.CROP);
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 1600;
            }

            @Override
            public int getVideoHeight() {
                return 900;
            }
        };
        // The video size reaches the view as the player would report it: 1600 by 900.
        view.onVideoSizeChanged(player, 1600, 900);
        // 16:9 at a height of 225 would be 400 wide, wider than the 320 px screen
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(225, View.MeasureSpec.EXACTLY));
        // The measured size stays exactly 320 by 225; the part of the 400 px width beyond 320 is
        // cropped rather than squeezed.
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(225, view.getMeasuredHeight());
    }

    private WebView webEndCard() throws Exception {
        // The web end card goes into this container as its first child.
        final ViewGroup container = activity.findViewById(R.id.klevin_reward_endcard_container);
        // the end-card template (the built-in one here) lands in the web view
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((WebView) container.getChildAt(0)).getLastLoadDataWithBaseURL() != null;
            }
        });
        return (WebView) container.getChildAt(0);
    }


    @Test
    public void aRenderedWebEndCardShowsAfterTheVideoAndItsButtonStartsTheDownload() throws Exception {
        // Web end card on, with confirm_enabled at 0.
        open("{\"web_endcard_enabled\":1,\"confirm_enabled\":0}", new ShadowMediaPlayer.MediaInfo(15000, 0));
        WebView web = webEndCard();
        // The built-in end card page is filled with the app card's title.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Tanks"));
        // The page reports it rendered before the video ends, so the web card is the one shown.
        WebAdPage.call(web, "onRender");
        // The 15 s video ends within this wait.
        idle(15);
        // The web card is shown and the native end card stays hidden.
        assertTrue(visible(R.id.klevin_reward_endcard_container));
        assertFalse(visible(R.id.klevin_reward_endcard_root));
        wifi();
        // The page's click, with argument 0, starts the APK download and reports onRewardClick.
        WebAdPage.call(web, "onClick", 0);
        awaitDownload();
        assertEquals(Arrays.asList("onRewardedAdShow", "onRewardVerify coin 10.0 true", "onVideoComplete", "onRewardClick"), host.events);
    }

    @Test
    public void aWebEndCardThatFailsToRenderGivesWayToTheNativeOneEvenWhenShowing() throws Exception {
        // A 2 s video, with no render ever reported by the page.
        open("{\"web_endcard_enabled\":1}", new ShadowMediaPlayer.MediaInfo(2000, 0));
        webEndCard();
        // At 2 s the video has ended, and the web card is shown while it waits to render.
        idle(2);
        assertTrue("the web card, still rendering", visible(R.id.klevin_reward_endcard_container));
        assertFalse(visible(R.id.klevin_reward_endcard_root));
        idle(1); // the 3 s render timeout
        // At 3 s after open the web card gives way to the native one, although the video ended at
        // 2 s, so the timeout is counted from the screen's opening.
        assertFalse(visible(R.id.klevin_reward_endcard_container));
        assertTrue(visible(R.id.klevin_reward_endcard_root));
    }
}
