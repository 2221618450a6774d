/*
 * Exercises library rules end to end against a local AdServer: tracking retries, creative parsing,
 * playable caching, reuse of a cached creative, splash timeout and download pause and resume.
 * setUp registers an app, points the library at the server through a system property and blocks
 * until initialization succeeds. Tests then drive the library and poll events or server.records
 * with awaitCount. idle moves the main looper's clock for timers the library schedules, then
 * sleeps so worker threads can act on what those timers posted. tearDown stops the server after
 * every test.
 */
package com.tencent.klevin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.download.DownloadListener2;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.listener.InitializationListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.Md5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    /**
     * Library callback threads write to this list while the test thread reads it, hence the
     * copy-on-write list. Each entry is a short tag such as "init", "loaded" or a download status
     * name.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.addApp("app1", "{\"report_interval\": 1}");
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
        KlevinManager.init(RuntimeEnvironment.getApplication(), new KlevinConfig.Builder().appId("app1").build(),
                new InitializationListener() {
                    @Override
                    public void onSuccess() {
                        events.add("init");
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                    }

                    @Override
                    public void onIdentifier(boolean mandatory, String errDesc) {
                    }
                });
        // Init must finish before any test runs. Clearing the list afterwards leaves only each
        // test's own entries.
        awaitCount(events, "init", 1);
        events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until at least count entries contain part. With an empty part every entry matches, so
     * it waits for that many entries of any kind.
     */
    private static void awaitCount(final List<String> list, final String part, final int count) throws Exception {
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(list, part) >= count;
            }
        });
    }

    private static int count(List<String> list, String part) {
        int n = 0;
        for (String item : list) {
            n += item.contains(part) ? 1 : 0;
        }
        return n;
    }

    /**
     * Moves the main looper's clock by ms and runs every task that falls due. It then sleeps 300
     * ms of real time so work those tasks handed to other threads can finish before the next
     * check.
     */
    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(300);
    }

    private static AdInfo adInfo(String creative) {
        return new AdInfo("r1", 7, AdServer.newAd(101, creative));
    }

    @Test
    public void trackingRetriesTransportFailuresWithDoublingDelaysUntilExpiredButNotHttpErrors() throws Exception {
        // Port 0 binds a free port, and closing it at once leaves a local address that refuses
        // connections. Tracking to it therefore fails in transport rather than with an HTTP
        // status.
        ServerSocket socket = new ServerSocket(0);
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/imp";
        socket.close();
        Sspservice.Ad ad = AdServer.newAd(101, "{}");
        ad.tracking = new Sspservice.Tracking();
        // The imp list mixes the refused address with a working one, so the last check can show
        // that only the failed URL is sent again.
        ad.tracking.impTrackUrls = new String[]{unreachable, server.getUrl() + "/track/imp"};
        // The first click path is answered with 404 and the second with success.
        ad.tracking.clickTrackUrls = new String[]{server.getUrl() + "/missing", server.getUrl() + "/track/click"};
        AdInfo adInfo = new AdInfo("r1", 7, ad);

        adInfo.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_CLICK, null);
        // Expects one tracking report per click URL. Records are JSON with every slash escaped,
        // hence the replace calls that follow.
        awaitCount(server.records, "\"event\":\"tracking\"", 2);
        assertEquals(1, count(server.records, "\"err_code\":404,\"err_msg\":\"Not Found\""));
        assertEquals(1, count(server.records, "\"err_code\":0,\"err_msg\":\"\",\"ext\":\"\",\"kind\":4,\"url\":\"" + server.getUrl().replace("/", "\\/") + "\\/track\\/click\",\"status\":\"success\""));

        adInfo.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_IMP, null);
        // Retry trace: the first attempt fails at once, and the second comes one second of looper
        // time later. After one more second there is still no third attempt, because the delay has
        // doubled to two seconds. The third arrives after the next second.
        awaitCount(server.records, unreachable.replace("/", "\\/"), 1);
        idle(1000);
        awaitCount(server.records, unreachable.replace("/", "\\/"), 2);
        idle(1000);
        assertEquals("the delay doubled to 2 s", 2, count(server.records, unreachable.replace("/", "\\/")));
        idle(1000);
        awaitCount(server.records, unreachable.replace("/", "\\/"), 3);
        // With expire_seconds set to 0 the pending retry counts as expired, so a further minute of
        // looper time adds no attempt.
        AdConfig.getInstance().update(new JSONObject("{\"report_interval\": 1, \"expire_seconds\": 0}"));
        idle(60000);
        assertEquals("expired: no more retries", 3, count(server.records, unreachable.replace("/", "\\/")));
        assertEquals("no HTTP error retried", 1, count(server.records, "\"err_code\":404"));
        // The working imp URL got exactly one GET, although the refused one was tried three times.
        assertEquals("only the failed URL is sent again", 1, server.records("GET /track/imp").size());
    }

    @Test
    public void parseTakesImageThenVideoThenCompressionAndFailsOnlyOnBadJson() {
        // With video, image and icard all present, parse picks the image as the creative.
        AdInfo all = adInfo("{\"video\":{\"url\":\"http://h/v/a1.mp4\"},\"image\":{\"url\":\"http://h/i/b.png\"},"
                + "\"icard\":{\"title\":\"T\"}}");
        assertTrue(all.parse());
        assertEquals("image", all.getResType());
        assertEquals("b.png", all.getCreativeFileName());
        assertEquals("T", all.getICardInfo().getTitle());
        // With both compression and video present, video is chosen over compression.
        AdInfo video = adInfo("{\"compression\":{\"url\":\"http://h/c.zip\",\"md5\":\"x\"},\"video\":{\"url\":\"http://h/v/a1.mp4\"}}");
        assertTrue(video.parse());
        assertEquals("video", video.getResType());
        // An ad with no creative still parses; only its creative URL is null.
        AdInfo none = adInfo("{\"icard\":{}}");
        assertTrue(none.parse());
        assertNull(none.getCreativeUrl());
        // Truncated JSON is the one case here where parse returns false.
        assertFalse(adInfo("{\"image\":").parse());
    }

    @Test
    public void aPlayableIsUnzippedAndACachedCopyFailingItsMd5IsFetchedAgain() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("game/index.html"));
        zip.write("<html>play</html>".getBytes("UTF-8"));
        zip.close();
        File original = File.createTempFile("play", ".zip");
        Files.write(original.toPath(), bytes.toByteArray());
        String url = server.addFile("p1.zip", bytes.toByteArray());
        // The md5 comes from a temp copy of the same zip bytes the server serves, so the first
        // download passes its check.
        server.addAd(5, AdServer.newAd(301, "{\"compression\":{\"url\":\"" + url + "\",\"md5\":\"" + Md5Util.getFileMd5(original) + "\"}}"));
        // The zip name without its extension, "p1", becomes the folder its entries are unpacked
        // into.
        File index = new File(FileUtils.getInteractiveCacheDir(RuntimeEnvironment.getApplication()), "p1/game/index.html");
        File cached = new File(KlevinSdk.getInstance().getAdCacheDir(), "p1.zip");

        loadReward(5);
        assertTrue(index.isFile());
        // The stale bytes make the cached zip fail its md5, and with the unpacked page deleted the
        // second load needs the zip again. It must download the zip afresh and unpack it.
        FileOutputStream out = new FileOutputStream(cached);
        out.write("stale".getBytes("UTF-8"));
        out.close();
        index.delete();
        loadReward(5);
        assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(cached.toPath()));
        assertTrue(index.isFile());
    }

    @Test
    public void aCreativeLeftWholeOnDiskByAnEarlierRunLoadsAgainThoughTheServerRefusesItsRange() throws Exception {
        byte[] video = new byte[3000];
        String url = server.addFile("w1.mp4", video);
        server.addAd(8, AdServer.newAd(101, "{\"video\":{\"url\":\"" + url + "\",\"duration\":15000}}"));
        // The complete file is placed in the ad cache before loading, so the library finds the
        // creative already whole on disk.
        Files.write(new File(KlevinSdk.getInstance().getAdCacheDir(), "w1.mp4").toPath(), video);
        loadReward(8);
    }

    private void loadReward(long posId) throws Exception {
        events.clear();
        RewardAd.load(new RewardAdRequest.Builder().setPosId(posId).build(), new RewardAd.RewardAdLoadListener() {
            @Override
            public void onAdLoadError(int err, String msg) {
                events.add("error " + err);
            }

            @Override
            public void onAdLoaded(RewardAd ad) {
                events.add("loaded");
            }

            @Override
            public void onVideoPrepared(RewardAd ad) {
            }
        });
        // Waits for the first callback of either kind, then requires it to be onAdLoaded.
        awaitCount(events, "", 1);
        assertEquals("loaded", events.get(0));
    }

    @Test
    public void aSplashNotLoadedWithinItsWaitTimeEndsInOnTimeOutOnly() throws Exception {
        String url = server.addFile("s2.jpg", new byte[1000]);
        server.addAd(6, AdServer.newAd(401, "{\"image\":{\"url\":\"" + url + "\"}}"));
        // A 100 ms wait time, so the timeout is due before the load can finish.
        SplashAd.load(new SplashAdRequest.Builder().setWaitTime(100).setPosId(6).build(), new SplashAd.SplashAdLoadListener() {
            @Override
            public void onAdLoaded(SplashAd ad) {
                events.add("loaded");
            }

            @Override
            public void onTimeOut() {
                events.add("timeout");
            }

            @Override
            public void onAdLoadError(int err, String msg) {
                events.add("error");
            }
        });
        // 100 ms of looper time reaches the wait time. The image download goes on by itself and is
        // awaited by its file size.
        idle(100);
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(KlevinSdk.getInstance().getAdCacheDir(), "s2.jpg").length() == 1000;
            }
        });
        // Runs whatever the finished load posted. The only event must still be the timeout, so no
        // onAdLoaded follows it.
        idle(0);
        assertEquals("[timeout]", events.toString());
    }

    @Test
    public void aDownloadPausesResumesFromWhereItStoppedAndCancels() throws Exception {
        // One MiB of seeded random bytes, so the content is the same on every run and a pause on
        // the first progress report can land mid-file.
        final byte[] data = new byte[1 << 20];
        new Random(1).nextBytes(data);
        final String url = server.addFile("app.apk", data);
        DownloadListener2 listener = new DownloadListener2() {
            @Override
            public void onDownloadStatusChanged(DownloadStatus status, DownloadTask task) {
                if (task.url.equals(url)) {
                    // Pauses on the first progress report. Once PAUSE is recorded, later progress
                    // after the resume no longer pauses.
                    if (status == DownloadStatus.PROGRESS && !events.contains("PAUSE")) {
                        DownloadManager.getInstance().pauseDownload(url, "app.apk");
                    }
                    if (status != DownloadStatus.PROGRESS) {
                        events.add(status.name());
                    }
                }
            }
        };
        DownloadManager.getInstance().addListener(listener);
        try {
            DownloadManager.getInstance().addTask(new DownloadRequest.Builder(url).setResumable(true).build());
            awaitCount(events, "PAUSE", 1);
            DownloadTask task = DownloadManager.getInstance().getTask(url, "app.apk");
            // A partial file strictly between empty and full shows the pause kept the bytes
            // already written.
            long part = new File(task.getFilePath()).length();
            assertTrue(part > 0 && part < data.length);
            DownloadManager.getInstance().resumeDownload(url, "app.apk");
            awaitCount(events, "COMPLETE", 1);
            assertArrayEquals(data, Files.readAllBytes(new File(task.getFilePath()).toPath()));
            DownloadManager.getInstance().cancelDownload(url, "app.apk");
            // The resume produces a fresh CREATE and START. Cancelling after completion reports
            // DELETE and removes both the file and the task.
            assertEquals("[CREATE, START, PAUSE, CREATE, START, COMPLETE, DELETE]", events.toString());
            assertFalse(new File(task.getFilePath()).exists());
            assertNull(DownloadManager.getInstance().getTask(url, "app.apk"));
        } finally {
            DownloadManager.getInstance().removeListener(listener);
        }
    }
}
