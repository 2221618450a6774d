/*
 * Tests the playable reward screen end to end, from KlevinRewardVideoAdapter through
 * InteractiveActivity to its JS bridge. open serves a zipped page from a local AdServer and
 * initializes through KlevinAdapterConfiguration. It loads and shows a reward ad, then builds the
 * activity from the intent the show started. HostListener records what the adapter reports as
 * strings in events. Each test then plays the page: post sends a message into the bridge and runs
 * the main looper, received decodes the last script the library evaluated, and tap clicks a native
 * view after moving the clock. A test sets zipName before calling open.
 */
package com.tencent.klevin.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.msdk.adapter.HostListener;
import com.bytedance.msdk.adapter.klevin.KlevinAdapterConfiguration;
import com.bytedance.msdk.adapter.klevin.KlevinRewardVideoAdapter;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;
import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.widget.interactive.InteractiveAdBuilder;
import com.tencent.klevin.ads.widget.interactive.InteractiveAdView;
import com.tencent.klevin.base.jsbridge.JsBridge;
import com.tencent.klevin.base.jsbridge.handler.JsEventHandler;
import com.tencent.klevin.base.jsbridge.message.JsMessage;
import com.tencent.klevin.base.jsbridge.message.callback.JsCallback;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import adserver.AdServer;

/**
 * The playable reward screen. Robolectric's web view runs no script, so each test plays the
 * page's side of the bridge: it posts messages as the page would and reads the script the
 * library evaluates on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveActivityTest {
    /**
     * Every script the library evaluates to deliver a message to the page starts with this prefix.
     * received strips it and the closing parenthesis to leave the JSON inside.
     */
    private static final String RECEIVE = "window.klevinBridge&&window.klevinBridge.receive(";
    /**
     * Collects adapter callbacks as strings, such as "onRewardVerify coin 10.0 true". Its ads list
     * holds the loaded ads.
     */
    private final HostListener host = new HostListener(null);
    private AdServer server;
    private ActivityController<InteractiveActivity> screen;
    private InteractiveActivity activity;
    private WebView web;
    private ShadowWebView page;
    private JsBridge bridge;
    /**
     * The name the zip is served under. Without its extension it becomes the unpack folder, as the
     * p1 and p2 page addresses show.
     */
    private String zipName = "p1.zip";

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.addApp("app1", "{}");
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** serves a zipped page of the template, loads it through the adapter, shows it and opens the screen started */
    private Intent open(long template) throws Exception {
        // The page is a zip with a single index.html at its root.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html>play</html>".getBytes("UTF-8"));
        zip.close();
        File file = File.createTempFile("play", ".zip");
        Files.write(file.toPath(), bytes.toByteArray());
        // The md5 is computed from a temp copy of the same bytes, so the download passes its
        // check. The template number decides orientation and how the compliance bar behaves, as
        // the 301 and 302 tests show.
        Sspservice.Ad ad = AdServer.newAd(template, "{\"compression\":{\"url\":\"" + server.addFile(zipName, bytes.toByteArray())
                + "\",\"md5\":\"" + Md5Util.getFileMd5(file) + "\"}}");
        // The compliance bar shows these app fields, and both of its pages are served by the same
        // server.
        ad.adm.appName = "Game";
        ad.adm.appVersion = "1.2";
        ad.adm.developer = "Dev Co";
        ad.adm.permissionDescUrl = server.getUrl() + "/permission";
        ad.adm.privacyPolicyUrl = server.getUrl() + "/privacy";
        server.addAd(7, ad);
        // Initializes the library through the adapter configuration with app id app1, then waits
        // until the host records "success".
        new KlevinAdapterConfiguration().initAdn(RuntimeEnvironment.getApplication(),
                Collections.<String, Object>singletonMap("app_id", "app1"), host);
        await("success");
        // The test sets these fields directly before loading: the listener, a reward of 10 "coin",
        // and slot 7, the position the ad was added under.
        KlevinRewardVideoAdapter adapter = new KlevinRewardVideoAdapter();
        adapter.mLoadListener = host;
        adapter.mAdSlot = new AdSlot().setReward("coin", 10);
        adapter.mAdSlotId = "7";
        adapter.loadAd(RuntimeEnvironment.getApplication(), Collections.<String, Object>emptyMap());
        // Waits for the event the adapter reports once the creative is cached; the number is part
        // of the recorded string.
        await("onAdVideoCache 30010");
        TTBaseAd loaded = host.ads.get(0);
        loaded.mTTAdatperCallback = host;
        // Showing only records a started intent on the application. The activity is therefore
        // built here from that intent, then set up.
        loaded.showAd(null, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(InteractiveActivity.class, intent).setup();
        activity = screen.get();
        // The playable's web view is the first child of the interactive container.
        web = (WebView) ((ViewGroup) activity.findViewById(R.id.fl_interactive_container)).getChildAt(0);
        page = shadowOf(web);
        bridge = (JsBridge) page.getJavascriptInterface(JsBridge.JS_INTERFACE_NAME);
        // Clears the load and show events, so each test sees only what happens after the screen
        // opens.
        host.events.clear();
        return intent;
    }

    private void await(final String event) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.events.contains(event);
            }
        });
    }

    /** the page posts a message, in JSON with ' for " */
    private void post(String message) {
        // Swapping ' for " lets messages be written as Java strings without escapes. The idle then
        // runs the handlers posted to the main thread.
        bridge.postMessage(message.replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** what the page last received, in JSON with ' for " */
    private String received() {
        // For example, a script ending in receive({"event":"klevin_pause"}) becomes
        // {'event':'klevin_pause'}. The assert prints the script when it is not a receive call.
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(RECEIVE));
        return script.substring(RECEIVE.length(), script.length() - 1).replace('"', '\'');
    }

    private void tap(View view) {
        // Moves the looper clock a second before each click, so clicks in one test are at least a
        // second apart on that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int soundIcon() {
        // Reads which mipmap the sound icon was created from, to tell mute on from mute off.
        return shadowOf(((ImageView) activity.findViewById(R.id.klevin_iv_sound)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePlayableOpensOnItsPageAndThePagesMessagesReachTheHost() throws Exception {
        Intent intent = open(302);
        assertEquals(InteractiveActivity.class.getName(), intent.getComponent().getClassName());
        // The page is served through the library's file provider from the unpacked folder p1.
        String url = "content://com.tencent.klevin.klevin.fileProvider/cache/klevin/interactive/p1/index.html";
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals("<html>play</html>", new Scanner(activity.getContentResolver().openInputStream(Uri.parse(url)), "UTF-8").next());
        // Robolectric loads no page, so the page-finished callback is called directly; it hides
        // the waiting view.
        page.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_waiting).getVisibility());

        post("{'handler':'klevin_init','callbackId':'c1'}");
        // The init answer echoes the callback id and reports muted, no skip and vertical
        // orientation for template 302.
        assertEquals("{'responseId':'c1','payload':{'code':'0','msg':'ok','data':{'mute':'1','skip':'0',"
                + "'orientation':'vertical'}}}", received());
        post("{'handler':'klevin_start_scene','payload':{'scene_id':'prePage'}}");
        post("{'handler':'klevin_impression'}");
        post("{'handler':'klevin_ad_click'}");
        post("{'handler':'klevin_complete'}");
        // The reward paid is the name and amount set on the ad slot in open.
        assertEquals(Arrays.asList("onRewardedAdShow", "onRewardClick", "onRewardVerify coin 10.0 true"), host.events);
    }

    @Test
    public void aPlayableFileWithoutAnExtensionOpensItsPage() throws Exception {
        zipName = "p2";
        open(302);
        // A zip name without an extension still gets its own folder, named after the file.
        assertEquals("content://com.tencent.klevin.klevin.fileProvider/cache/klevin/interactive/p2/index.html", page.getLastLoadedUrl());
    }

    @Test
    public void pauseResumeAndMuteReachThePageAndOnlyAnAcceptedMuteChangesTheIcon() throws Exception {
        open(302);
        // The screen starts muted.
        assertEquals(R.mipmap.klevin_mute_on, soundIcon());
        screen.pause();
        assertEquals("{'event':'klevin_pause'}", received());
        screen.resume();
        assertEquals("{'event':'klevin_resume'}", received());

        tap(activity.findViewById(R.id.klevin_iv_sound));
        // A sound tap sends a request whose native callback id counts up per screen. The icon
        // waits for the answer.
        assertEquals("{'handler':'klevin_unmute','payload':null,'callbackId':'native_1'}", received());
        post("{'responseId':'native_1','payload':{'code':'0','msg':''}}");
        // Answer code '0' accepts the change, and the icon flips.
        assertEquals(R.mipmap.klevin_mute_off, soundIcon());
        tap(activity.findViewById(R.id.klevin_iv_sound));
        assertEquals("{'handler':'klevin_mute','payload':null,'callbackId':'native_2'}", received());
        // Code '1' refuses it, so the icon stays and the next tap still asks to mute.
        post("{'responseId':'native_2','payload':{'code':'1','msg':'busy'}}");
        assertEquals(R.mipmap.klevin_mute_off, soundIcon());
        tap(activity.findViewById(R.id.klevin_iv_sound));
        assertEquals("{'handler':'klevin_mute','payload':null,'callbackId':'native_3'}", received());
    }

    @Test
    public void theComplianceBarShowsTheAppAndOpensItsPagesInAnInAppWebView() throws Exception {
        open(302);
        assertEquals("Game", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("1.2", ((TextView) activity.findViewById(R.id.tv_app_version_desc)).getText().toString());
        assertEquals("Dev Co", ((TextView) activity.findViewById(R.id.tv_app_developer)).getText().toString());
        ViewGroup privacy = activity.findViewById(R.id.fl_privacy_permission_container);

        // The permission page opens in an in-app web view over the playable, which is hidden and
        // paused. Back closes the view and resumes the page.
        tap(activity.findViewById(R.id.tv_permission_desc));
        assertEquals(View.VISIBLE, privacy.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_interactive_container).getVisibility());
        assertEquals(server.getUrl() + "/permission", shadowOf((WebView) privacy.getChildAt(0)).getLastLoadedUrl());
        assertEquals("{'event':'klevin_pause'}", received());
        activity.onBackPressed();
        assertEquals(View.GONE, privacy.getVisibility());
        assertEquals("{'event':'klevin_resume'}", received());
        tap(activity.findViewById(R.id.tv_privacy_policy));
        assertEquals(server.getUrl() + "/privacy", shadowOf((WebView) privacy.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void closingBeforeTheRewardAsksFirstAndGivingUpStopsThePage() throws Exception {
        open(302);
        // Before the reward, a close tap opens a dialog and pauses the page. Its positive button
        // resumes the page and keeps the screen open.
        tap(activity.findViewById(R.id.klevin_ad_iv_close));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("{'event':'klevin_pause'}", received());
        tap(dialog.findViewById(R.id.klevin_close_positiveButton));
        assertFalse(dialog.isShowing());
        assertEquals("{'event':'klevin_resume'}", received());
        assertFalse(activity.isFinishing());

        tap(activity.findViewById(R.id.klevin_ad_iv_close));
        // The negative button stops the page, reports a skip and a close, and finishes the screen.
        tap(dialog.findViewById(R.id.klevin_close_negativeButton));
        assertEquals("{'event':'klevin_stop'}", received());
        assertEquals(Arrays.asList("onSkippedVideo", "onRewardedAdClosed"), host.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterTheRewardAnotherCompletePaysNothingAndCloseAsksNothing() throws Exception {
        open(302);
        post("{'handler':'klevin_complete'}");
        TextView tip = activity.findViewById(R.id.tv_close_tip);
        // After the reward the tip is shown with its text, and the second complete pays nothing
        // more.
        assertTrue(tip.isShown() && "激励已发放".equals(tip.getText().toString()));
        post("{'handler':'klevin_complete'}");
        // Close now finishes the screen at once, with skip and close events and no dialog.
        tap(activity.findViewById(R.id.klevin_ad_iv_close));
        assertEquals(Arrays.asList("onRewardVerify coin 10.0 true", "onSkippedVideo", "onRewardedAdClosed"), host.events);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void template301IsLandscapeAndShowsTheComplianceBarOnlyOnTheResultPage() throws Exception {
        open(301);
        View compliance = activity.findViewById(R.id.rl_compliance);
        // Template 301 asks for landscape and tells the page its orientation is horizontal.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        post("{'handler':'klevin_init','callbackId':'c1'}");
        assertTrue(received().contains("'orientation':'horizontal'"));
        // The compliance bar stays hidden until the page enters resultPage, and hides again when
        // the page leaves it.
        assertEquals(View.GONE, compliance.getVisibility());
        post("{'handler':'klevin_start_scene','payload':{'scene_id':'resultPage'}}");
        assertEquals(View.VISIBLE, compliance.getVisibility());
        post("{'handler':'klevin_start_scene','payload':{'scene_id':'prePage'}}");
        assertEquals(View.GONE, compliance.getVisibility());
    }

    @Test
    public void theBridgeAnswersAnUnknownHandlerWithAnErrorAndTellsAHandlerThatFails() {
        // A bridge-enabled view built on its own, without the activity, so the bridge is tested
        // alone.
        InteractiveAdView view = new InteractiveAdBuilder(RuntimeEnvironment.getApplication(), null).setJsBridgeEnabled(true).build();
        bridge = view.getJsBridge();
        page = shadowOf((WebView) view.getView());
        post("{'handler':'klevin_nope','callbackId':'c9'}");
        // An unknown handler name gets a code -1 answer naming the handler, sent to the message's
        // callback id.
        assertEquals("{'responseId':'c9','payload':{'code':'-1','msg':'no handler: klevin_nope'}}", received());
        final List<String> failures = new ArrayList<>();
        bridge.registerHandler("klevin_bad", new JsEventHandler() {
            @Override
            public void handle(JsMessage data, JsCallback callback) {
                throw new IllegalStateException("boom");
            }

            @Override
            public void onFailure(String errorMsg) {
                failures.add(errorMsg);
            }
        });
        post("{'handler':'klevin_bad'}");
        // An exception thrown from handle reaches the handler's onFailure as the exception's
        // toString text.
        assertEquals(Collections.singletonList("java.lang.IllegalStateException: boom"), failures);
    }
}
