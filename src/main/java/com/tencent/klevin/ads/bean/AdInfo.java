/*
 * Wraps one ad returned by the server with its request id, placement id and load time, and turns
 * the ad's creative JSON into typed image, video or compression info plus a local cache path.
 * parse() must run before cacheAd or checkAdCache, because those rely on the creativeUrl and
 * creativeFileName it sets. cacheAd runs on a background executor: it reuses a finished download
 * or starts a new one, checks and unpacks compressed creatives, reports the result and calls the
 * ICachedCallback. The nested SspTracking fills URL macros from a parameter map and sends an
 * event's tracking URLs, retrying failed sends after a doubling delay.
 */
package com.tencent.klevin.ads.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.download.DownloadListener2;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadPriority;
import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.MaterialType;
import com.tencent.klevin.ads.type.AdType;
import com.tencent.klevin.ads.type.AdTypeMapper;
import com.tencent.klevin.ads.stat.AdStat;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.http.HttpCallback;
import com.tencent.klevin.base.http.HttpCall;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpRequest;
import com.tencent.klevin.base.http.HttpRequestQueue;
import com.tencent.klevin.base.http.HttpResponse;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.ArchiveUtil;
import com.tencent.klevin.utils.CacheCleaner;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.Md5Util;
import com.tencent.klevin.utils.NetworkUtil;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告对象（返回+处理）
 */
public class AdInfo implements Parcelable {

    private static final String TAG = "KLEVINSDK_adInfo";
    private final String requestId;
    private final Sspservice.Ad ad;
    private long posId = -1;
    /**
     * Set once at construction and carried through the parcel; trackingUrl drops any tracking
     * request sent after the configured expire seconds have passed since this time.
     */
    private final long loadTime;

    /**
     * parse sets at most one of the video, image and compression infos, and getResType and
     * getDownloadType depend on which one is non-null.
     */
    private AdVideoInfo videoInfo;
    private AdImageInfo imageInfo;
    private AdCompressionInfo compressionInfo;
    /**
     * Parsed separately from the three creative kinds, so it can sit beside any of them.
     */
    private AdICardInfo iCardInfo;

    /**
     * Download URL of the chosen creative; stays null when parse finds no image, video or
     * compression entry.
     */
    private String creativeUrl;
    private String creativeLocalFile;
    /**
     * Last path segment of creativeUrl; it keys the download task, the listener registration and
     * the listener's event filter.
     */
    private String creativeFileName;

    /**
     * Turned on only at the end of a successful updateCacheMeterital; checkAdCache never changes
     * it.
     */
    private boolean isCached;
    private boolean isPresent;

    /**
     * Taken from the SDK by the public constructor; it is not written to the parcel, so an
     * instance rebuilt from a Parcel leaves it null.
     */
    private File adCacheDir;
    /**
     * The four template fields are filled only through their setters.
     */
    private String webTemplateUrl;
    private String webTemplate;
    private String endcardTemplateUrl;
    private String endcardTemplate;

    private AdStat adStat;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added to one
     * method must be added at the same position in the other. Booleans travel as ints, with 1
     * meaning true.
     */
    protected AdInfo(Parcel in) {
        this.requestId = in.readString();
        this.posId = in.readLong();

        this.ad = in.readParcelable(Sspservice.Ad.class.getClassLoader());

        this.videoInfo = in.readParcelable(AdVideoInfo.class.getClassLoader());
        this.imageInfo = in.readParcelable(AdImageInfo.class.getClassLoader());
        this.compressionInfo = in.readParcelable(AdCompressionInfo.class.getClassLoader());
        this.iCardInfo = in.readParcelable(AdICardInfo.class.getClassLoader());

        this.creativeUrl = in.readString();
        this.creativeFileName = in.readString();
        this.creativeLocalFile = in.readString();
        this.loadTime = in.readLong();
        this.isPresent = in.readInt() == 1;
        this.isCached = in.readInt() == 1;
        this.webTemplateUrl = in.readString();
        this.webTemplate = in.readString();
        this.endcardTemplateUrl = in.readString();
        this.endcardTemplate = in.readString();

        this.adStat = in.readParcelable(AdStat.class.getClassLoader());
    }

    /**
     * Neither flag is set yet: the ad is neither cached nor presented, and the load time starts
     * the tracking expiry clock.
     */
    public AdInfo(String reqId, long posId, Sspservice.Ad ad) {
        this.requestId = reqId;
        this.posId = posId;
        this.ad = ad;
        isPresent = false;
        isCached = false;
        loadTime = System.currentTimeMillis();
        adCacheDir = KlevinSdk.getInstance().getAdCacheDir();
        adStat = new AdStat();
    }

    /**
     * Write order must match the Parcel constructor field by field; adCacheDir is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeLong(posId);
        dest.writeParcelable(ad, flags);

        dest.writeParcelable(videoInfo, flags);
        dest.writeParcelable(imageInfo, flags);
        dest.writeParcelable(compressionInfo, flags);
        dest.writeParcelable(iCardInfo, flags);

        dest.writeString(creativeUrl);
        dest.writeString(creativeFileName);
        dest.writeString(creativeLocalFile);
        dest.writeLong(loadTime);
        dest.writeInt(isPresent ? 1 : 0);
        dest.writeInt(isCached ? 1 : 0);
        dest.writeString(webTemplateUrl);
        dest.writeString(webTemplate);
        dest.writeString(endcardTemplateUrl);
        dest.writeString(endcardTemplate);

        dest.writeParcelable(adStat,flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRequestId() {
        return requestId;
    }


    public long getPosId() {
        return posId;
    }

    /**
     * Returns null when there is no ad, so each tracking URL getter below returns null if either
     * the ad or its tracking block is missing.
     */
    private Sspservice.Tracking getTracking() {
        if (ad != null){
            return ad.tracking;
        }
        return null;
    }

    private String[] getClose_track_urls(){
        return getTracking() != null ? getTracking().closeTrackUrls : null;
    }

    private String[] getClick_track_urls(){
        return getTracking() != null ? getTracking().clickTrackUrls : null;
    }

    private String[] getImp_track_urls(){
        return getTracking() != null ? getTracking().impTrackUrls : null;
    }

    private String[] getPlay_track_urls(){
        return getTracking() != null ? getTracking().playTrackUrls : null;
    }

    private String[] getInteract_ad_track_urls(){
        return getTracking() != null ? getTracking().interactAdTrackUrls : null;
    }

    private String[] getImp_end_track_urls(){
        return getTracking() != null ? getTracking().impEndTrackUrls : null;
    }

    public String[] getDownload_track_urls(){
        return getTracking() != null ? getTracking().downloadTrackUrls : null;
    }

    public String[] getInstall_track_urls(){
        return getTracking() != null ? getTracking().installTrackUrls : null;
    }

    /**
     * A new SspTracking is built per call; a non-null params map is filled in place with default
     * and common macro values.
     */
    public void trackingEvent(int event, Map<String, Object> params) {
        new SspTracking(event, this, params).tracking();
    }

    /**
     * Returns null when there is no ad, so each adm getter below falls back to 0 or null.
     */
    private Sspservice.Adm getAdm(){
        if (ad != null){
            return ad.adm;
        }
        return null;
    }

    /**
     * Falls back to 0 when the ad or its adm is missing; the value is passed to AdTypeMapper to
     * name the ad type in reports.
     */
    public long getTemplate() {
        return getAdm() != null ? getAdm().template : 0;
    }

    public String getLandingPage() {
        return getAdm() != null ? getAdm().landingPage : null;
    }

    public String getDownloadUrl() {
        return getAdm() != null ? getAdm().downloadUrl : null;
    }

    public String getApkMd5() {
        return getAdm() != null ? getAdm().apkMd5 : null;
    }

    public String getAppName() {
        return getAdm() != null ? getAdm().appName : null;
    }

    public String getAppPackageName() {
        return getAdm() != null ? getAdm().packageName : null;
    }

    public String getAppIconUrl() {
        return getAdm() != null ? getAdm().appIconUrl : null;
    }

    public String getDeveloper() {
        return getAdm() != null ? getAdm().developer : null;
    }

    public String getPermissionDescUrl() {
        return getAdm() != null ? getAdm().permissionDescUrl : null;
    }

    public String getPrivacyPolicyUrl() {
        return getAdm() != null ? getAdm().privacyPolicyUrl : null;
    }

    public String getAppVersion() {
        return getAdm() != null ? getAdm().appVersion : null;
    }

    public String getAppUpdateTime() {
        return getAdm() != null ? getAdm().appUpdateTime : null;
    }

    /**
     * 素材信息 json 字符串
     */
    private String getCreativeContent() {
        return getAdm() != null ? getAdm().creativeContent : null;
    }

    /**
     * 结构化存储广告对象
     */
    public boolean parse() {
        // Returns false when there is no creative content or the JSON can't be read, and true
        // otherwise, even when no known creative key was found.
        String creativeContent = getCreativeContent();
        if (creativeContent != null) {
            try {
                JSONObject creativeJson = new JSONObject(creativeContent);
                // Only the first key found is used, in the order image, video, compression, so a
                // creative holding both image and video is treated as an image.
                if (creativeJson.has("image")){
                    JSONObject imageJson = creativeJson.getJSONObject("image");
                    imageInfo = new AdImageInfo(imageJson);
                    creativeUrl = imageInfo.getUrl();
                } else if (creativeJson.has("video")){
                    JSONObject videoJson = creativeJson.getJSONObject("video");
                    videoInfo = new AdVideoInfo(videoJson);
                    creativeUrl = videoInfo.getUrl();
                } else if (creativeJson.has("compression")){
                    JSONObject compressionJson = creativeJson.getJSONObject("compression");
                    compressionInfo = new AdCompressionInfo(compressionJson);
                    creativeUrl = compressionInfo.getUrl();
                }

                if (creativeJson.has("icard")) {
                    JSONObject iCardJson = creativeJson.getJSONObject("icard");
                    iCardInfo = new AdICardInfo(iCardJson);
                }
                // For example, a creativeUrl ending in "x/y/clip.mp4" gives the file name
                // "clip.mp4" and the local file adCacheDir/clip.mp4; a URL with no slash gives
                // lastIndexOf of -1, so the whole string becomes the name.
                if (creativeUrl != null) {
                    creativeFileName = creativeUrl.substring(creativeUrl.lastIndexOf("/") + 1);
                    creativeLocalFile = new File(adCacheDir, creativeFileName).getAbsolutePath();
                }
                return true;
            } catch (JSONException e) {
                ARMLog.e(TAG, "parse ad exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    public void cacheAd(final ICachedCallback cachedCallback) {
        // The callback is called from this executor task or later from the download listener,
        // never on the caller's thread; any exception from the lookup or from starting the
        // download becomes onFailed.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final DownloadTask task = DownloadManager.getInstance().getTask(creativeUrl, creativeFileName);
                    // An already finished download is reused with a cost of 0 and reported as a
                    // cache hit.
                    if (AdDownloadHelper.isDownloadComplete(task)) {
                        ARMLog.s(TAG, "素材已存在");
                        updateCacheMeterital(task, cachedCallback, true, 0);
                    } else {
                        downloadMaterital(AdTypeMapper.toAdType(getTemplate()), cachedCallback);
                    }
                } catch (Exception e) {
                    cachedCallback.onFailed();
                }

            }
        });
    }

    /**
     * Only reports whether the download already finished; it starts no download and does not set
     * isCached.
     */
    public void checkAdCache(final ICachedCallback cachedCallback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final DownloadTask task = DownloadManager.getInstance().getTask(creativeUrl, creativeFileName);
                    if (AdDownloadHelper.isDownloadComplete(task)) {
                        cachedCallback.onCached(AdInfo.this);
                    } else {
                        cachedCallback.onFailed();
                    }
                } catch (Exception e) {
                    cachedCallback.onFailed();
                }

            }
        });
    }

    /**
     * Registers the file with CacheCleaner, and for compression creatives checks the file's MD5
     * against the expected one before unpacking. On a mismatch the file is deleted and downloaded
     * again, and that new download calls the callback later. Only after these steps are isCached
     * set and onCached called.
     */
    private void updateCacheMeterital(final DownloadTask task, final ICachedCallback callback, boolean isFromCache, int cost) {
        CacheCleaner.getInstance().addFile(creativeLocalFile);

        if (getResType().equals("compression")) {
            if(!compressionInfo.getMd5().equals(Md5Util.getFileMd5(new File(creativeLocalFile)))){
                FileUtils.deleteFile(creativeLocalFile);
                downloadMaterital(AdTypeMapper.toAdType(getTemplate()), callback);
                return;
            }
            try {
                // The unzip call gets the expected MD5 as its second argument; any exception is
                // reported as a file_access error and ends in onFailed.
                ArchiveUtil.unzip(creativeLocalFile, compressionInfo.getMd5());
            } catch (Exception e) {
                EventReporter.report(AdTypeMapper.toName(AdTypeMapper.toAdType(getTemplate())),
                        getRequestId(), "file_access", 0, e.toString(), "", 0,
                        "", "error", getPosition(), 0);
                callback.onFailed();
                return;
            }
        }
        // Size is reported in whole kilobytes by long division, for example 1,536,000 bytes gives
        // 1500.
        reportMeterialSuccess(task.totalSize / 1024L, cost, isFromCache);
        isCached = true;
        callback.onCached(this);
    }

    /**
     * Image, video and normal materials count; status events for tasks of any other material type
     * are ignored by the listener.
     */
    private boolean isMateritalType (MaterialType type) {
        return (type == MaterialType.IMAGE) || (type == MaterialType.VIDEO)
                || (type == MaterialType.NORMAL);
    }

    /**
     * Reports a meterial_request start event, registers a listener under creativeFileName and
     * queues a download of the creative into adCacheDir. The listener later calls
     * updateCacheMeterital on success or onFailed on failure.
     */
    private void downloadMaterital(final AdType adType, final ICachedCallback cachedCallback) {
        final long startTimeTemp = System.currentTimeMillis();
        DownloadListener2 listener = new DownloadListener2() {
            private long downloadTime = 0;
            @Override
            public void onDownloadStatusChanged(DownloadStatus status, DownloadTask task) {
                // Events for tasks with any other file name are ignored.
                if (!task.fileName.equals(creativeFileName)) {
                    return;
                }
                String params;
                if (isMateritalType(task.materialType)) {
                    // Only the first START event is recorded, so resumed or repeated starts do not
                    // reset the timer.
                    if (status == DownloadStatus.START && downloadTime == 0){
                        downloadTime = System.currentTimeMillis();
                    }
                }
                // Time is counted from the first START if one was seen, else from when the
                // download was requested; for example, requested at 1000 ms, started at 1200 and
                // completed at 3200 gives 2000, and with no START event it gives 2200.
                int timeSpan = (int) (System.currentTimeMillis() - (downloadTime == 0 ? startTimeTemp : downloadTime));
                // A COMPLETE event whose task fails isValid() matches neither branch here.
                if (isMateritalType(task.materialType) && status == DownloadStatus.COMPLETE && task.isValid()) {
                    ARMLog.s(TAG, "素材下载成功,素材大小:" + (task.totalSize / 1024L) + "KB");
                    // The listener is removed before the result is processed, in both the success
                    // and the failure branch.
                    AdDownloadHelper.removeDownloadTask(creativeFileName);
                    updateCacheMeterital(task, cachedCallback, false, timeSpan);
                } else if (isMateritalType(task.materialType) && status == DownloadStatus.FAILED) {
                    AdDownloadHelper.removeDownloadTask(creativeFileName);
                    try {
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("template", getTemplate());
                        jsonParams.put("materital_type", getResType());
                        addWebpDownloadToJSON(jsonParams);
                        params = jsonParams.toString();
                        ARMLog.s(TAG, "下载失败，发生异常:" + task.error.toString());
                        EventReporter.report(AdTypeMapper.toName(adType), getRequestId(),
                                "meterial_fail", task.error.errorCode, task.error.errorMessage,
                                params, 0, "", "error", getPosition(), timeSpan);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Called even if building or sending the failure report threw.
                    cachedCallback.onFailed();
                }
            }
        };
        String params = "";
        try {
            JSONObject jsonParams = new JSONObject();
            addWebpDownloadToJSON(jsonParams);
            params = jsonParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventReporter.report(AdTypeMapper.toName(adType), getRequestId(),
                "meterial_request", 0, "", params, 0,
                "", "start", getPosition(), 0);
        // The listener is registered before the task is added to DownloadManager.
        AdDownloadHelper.addDownloadTask(creativeFileName, listener);
        // The download is resumable, runs at HIGH priority and saves under creativeFileName in the
        // ad cache directory.
        final DownloadRequest.Builder builder = new DownloadRequest.Builder(creativeUrl)
                .setFileName(creativeFileName)
                .setSavePath(adCacheDir.getAbsolutePath())
                .setResumable(true)
                .setMaterialType(getDownloadType())
                .setPriority(DownloadPriority.HIGH);
        // WebP download is asked for only when the material is an image and the config enables it.
        if (getDownloadType() == MaterialType.IMAGE) {
            boolean isWebpEnabled = AdConfig.getInstance().isWebpEnabled();
            if (isWebpEnabled) {
                builder.enableWebpDownload();
            }
        }
        DownloadManager.getInstance().addTask(
                builder.build()
        );
    }

    /**
     * Sends the meterial_success event with the template, the material type, the size in KB,
     * hit_cache as 1 or 0 and the cost in milliseconds; a JSONException only leaves params empty.
     */
    private void reportMeterialSuccess(long size, int cost, boolean fromCache) {
        String params = "";
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("template", getTemplate());
            jsonParams.put("materital_type", getResType());
            jsonParams.put("material_size", size);
            jsonParams.put("hit_cache", fromCache ? 1 : 0);
            addWebpDownloadToJSON(jsonParams);
            params = jsonParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventReporter.report(AdTypeMapper.toName(AdTypeMapper.toAdType(getTemplate())),
                getRequestId(), "meterial_success", 0, "", params,
                0, "", "success", getPosition(), cost);
    }

    /**
     * Adds webp_download as 1 or 0 only for image creatives, so other reports carry no such key.
     */
    private void addWebpDownloadToJSON(JSONObject jsonParams) throws JSONException {
        if ("image".equals(getResType())) {
            jsonParams.put("webp_download",
                    AdConfig.getInstance().isWebpEnabled() ? 1 : 0);
        }
    }

    /**
     * Returns null unless the creative is a video whose info has a cover.
     */
    public String getCoverInfoUrl() {
        String imageUrl = null;
        if (videoInfo != null) {
            AdVideoInfo.CoverInfo coverInfo = videoInfo.getCoverInfo();
            if (coverInfo != null) {
                imageUrl = coverInfo.getUrl();
            }
        }
        return imageUrl;
    }

    public AdVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public AdImageInfo getImageInfo() {
        return imageInfo;
    }

    public AdCompressionInfo getCompressionInfo() {
        return compressionInfo;
    }

    public String getCreativeLocalFile() {
        return creativeLocalFile;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public AdICardInfo getICardInfo() {
        return iCardInfo;
    }

    public boolean isPresent() {
        return isPresent;
    }

    /**
     * There is no way to clear this flag once it is set.
     */
    public void setPresent() {
        isPresent = true;
    }

    public boolean isCached() {
        return isCached;
    }

    public String getCreativeUrl() {
        return creativeUrl;
    }

    public String getCreativeFileName() {
        return creativeFileName;
    }

    /**
     * Checks the path worked out by parse; if creativeLocalFile is null, the result depends on
     * FileUtils.
     */
    public boolean isCreativeFileExists() {
        return FileUtils.fileExists(creativeLocalFile);
    }

    /**
     * Checks the infos in the same order parse tries the JSON keys, and returns an empty string
     * when parse found no creative.
     */
    public String getResType() {
        if (imageInfo != null) {
            return "image";
        } else if (videoInfo != null) {
            return "video";
        } else if (compressionInfo != null) {
            return "compression";
        }
        return "";
    }

    /**
     * Compression creatives and the empty type both download as NORMAL.
     */
    private MaterialType getDownloadType() {
        switch (getResType()) {
            case "image":
                return MaterialType.IMAGE;
            case "video":
                return MaterialType.VIDEO;
            default:
                return MaterialType.NORMAL;
        }
    }

    /**
     * Builds a new Position on each call, always with adCount 1 and this ad's posId, for use in
     * reports.
     */
    public Sspservice.Position getPosition() {
        Sspservice.Position position = new Sspservice.Position();
        position.adCount = 1;
        position.posId = posId;
        return position;
    }

    public String getWebTemplateUrl() {
        return webTemplateUrl;
    }

    public void setWebTemplateUrl(String webTemplateUrl) {
        this.webTemplateUrl = webTemplateUrl;
    }

    public String getWebTemplate() {
        return webTemplate;
    }

    public void setWebTemplate(String webTemplate) {
        this.webTemplate = webTemplate;
    }

    public String getEndcardTemplateUrl() {
        return endcardTemplateUrl;
    }

    public void setEndcardTemplateUrl(String endcardTemplateUrl) {
        this.endcardTemplateUrl = endcardTemplateUrl;
    }

    public String getEndcardTemplate() {
        return endcardTemplate;
    }

    public void setEndcardTemplate(String endcardTemplate) {
        this.endcardTemplate = endcardTemplate;
    }


    public AdStat getAdStat() {
        return adStat;
    }

    /**
     * Rebuilds instances through the Parcel constructor, so the same field order applies.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    /**
     * Sends one event's tracking URLs after filling their macros from a parameter map. Event codes
     * 1 to 8 pick which URL list is used, and the MACRO constants are the literal placeholders
     * swapped in each URL.
     */
    public static class SspTracking {
        public static final int EVENT_TRACKING_IMP = 1;
        public static final int EVENT_TRACKING_CLICK = 2;
        public static final int EVENT_TRACKING_DOWNLOAD = 3;
        public static final int EVENT_TRACKING_INSTALL = 4;
        public static final int EVENT_TRACKING_CLOSE = 5;
        public static final int EVENT_TRACKING_PLAY = 6;
        public static final int EVENT_TRACKING_INTERACT_AD = 7;
        public static final int EVENT_TRACKING_IMPEND = 8;

        // 广宣类型
        public static final String MACRO_IMP_EVENT_TYPE = "{IMP_EVENT_TYPE}";
        // 点击类型
        public static final String MACRO_CLICK_EVENT_TYPE = "{CLICK_EVENT_TYPE}";
        // 素材播放类型
        public static final String MACRO_PLAY_EVENT_TYPE = "{PLAY_EVENT_TYPE}";
        // 下载场景
        public static final String MACRO_DOWNLOAD_SCENE_TYPE = "{DOWNLOAD_SCENE_TYPE}";
        // 下载类型
        public static final String MACRO_DOWNLOAD_EVENT_TYPE = "{DOWNLOAD_EVENT_TYPE}";
        // 安装类型
        public static final String MACRO_INSTALL_EVENT_TYPE = "{INSTALL_EVENT_TYPE}";
        // 跳过类型
        public static final String MACRO_SKIP_EVENT_TYPE = "{SKIP_EVENT_TYPE}";

        // 广告宣传时长
        public static final String MACRO_IMP_DURATION = "{IMP_DURATION}";
        // 视频播放时长
        public static final String MACRO_PLAY_DURATION = "{PLAY_DURATION}";

        // 视频播放剩余时长
        public static final String MACRO_AD_VIDEO_REMAIN = "{AD_VIDEO_REMAIN}";

        // 广告激励触发时长
        public static final String MACRO_AD_REWARD_TRIGGER = "{AD_REWARD_TRIGGER}";

        // 广告宽
        public static final String MACRO_AD_WIDTH = "{AD_WIDTH}";
        // 广告高
        public static final String MACRO_AD_HEIGHT = "{AD_HEIGHT}";

        // 场景ID
        public static final String MACRO_SCENE_ID = "{SCENE_ID}";
        // 客户端时间
        public static final String MACRO_CLIENT_TIME = "{CLIENT_TIME}";
        // 网络类型
        public static final String MACRO_NETWORK = "{NETWORK}";
        // 事件类型
        public static final String MACRO_EVENT_TYPE = "{EVENT_TYPE}";
        // 事件参数
        public static final String MACRO_EVENT_PARAM = "{EVENT_PARAM}";


        private AdInfo adInfo;
        private Map<String, Object> params;
        private int event;
        /**
         * Starts at the configured report interval in seconds and doubles after each failed send
         * that schedules a retry. It is shared by every URL of this event, so retries for
         * different URLs double the same counter.
         */
        private int reportInterval;

        SspTracking(int event, AdInfo adInfo, Map<String, Object> params) {
            this.event = event;
            this.adInfo = adInfo;
            this.params = params;
            reportInterval = AdConfig.getInstance().getReportInterval();
        }


        /**
         * An unknown event code leaves urls null, so nothing is sent. Install, play and interact
         * events add no event-specific defaults; the other five fill in the defaults their URLs
         * use.
         */
        public void tracking() {
            String[] urls = null;
            if (params == null) {
                params = new HashMap<>(4);
            }

            switch (event) {
                case SspTracking.EVENT_TRACKING_IMP:
                    urls = adInfo.getImp_track_urls();
                    trackingImp(params);
                    break;
                case SspTracking.EVENT_TRACKING_CLICK:
                    urls = adInfo.getClick_track_urls();
                    trackingClick(params);
                    break;
                case SspTracking.EVENT_TRACKING_DOWNLOAD:
                    urls = adInfo.getDownload_track_urls();
                    trackingDownload(params);
                    break;
                case SspTracking.EVENT_TRACKING_INSTALL:
                    urls = adInfo.getInstall_track_urls();
                    break;
                case SspTracking.EVENT_TRACKING_CLOSE:
                    urls = adInfo.getClose_track_urls();
                    trackingClose(params);
                    break;
                case SspTracking.EVENT_TRACKING_PLAY:
                    urls = adInfo.getPlay_track_urls();
                    break;
                case SspTracking.EVENT_TRACKING_IMPEND:
                    urls = adInfo.getImp_end_track_urls();
                    trackingImpEnd(params);
                    break;
                case SspTracking.EVENT_TRACKING_INTERACT_AD:
                    urls = adInfo.getInteract_ad_track_urls();
                    break;
                default:
                    break;
            }

            // Client time and network are added only when there are URLs to send, and after the
            // event defaults, so they overwrite any caller values for those two macros.
            if (urls != null && urls.length != 0) {
                trackingCommon(params);
                for (String url : urls) {
                    // The loop variable is replaced with the expanded URL, so both the send and
                    // any later retry use the filled-in form.
                    url = replaceMacro(url, params);
                    trackingUrl(url);
                }
            }
        }

        public void trackingUrl(final String url) {
            // Integer seconds since the ad loaded; for example, with an expire time of 1800
            // seconds, 1,799,999 ms gives 1799 and is sent, while 1,800,000 ms gives 1800 and is
            // dropped. Retries pass through this check too, so they stop once the ad expires.
            long timeSpan = System.currentTimeMillis() - adInfo.getLoadTime();
            if (timeSpan / 1000 >= AdConfig.getInstance().getExpireSeconds()) {
                ARMLog.i(TAG, "sendRequest expire: " + url);
                return;
            }
            try {
                ARMLog.i(TAG, "sendRequest:" + url);
                HttpRequest request = new HttpRequest.Builder().url(url).get().build();
                // The request is added to HttpRequestQueue and also sent right away through
                // HttpClient.
                HttpRequestQueue.add(request, 5);
                HttpClient.newCall(request).enqueue(new HttpCallback() {
                    @Override
                    public void onResponse(HttpCall call, HttpResponse response) {
                        // Every outcome is recorded through ReportTracking, with code 0 for
                        // success or the HTTP status code for a non-successful response.
                        if (response.isSuccessful()) {
                            ARMLog.v(TAG, "上报成功");
                            ReportTracking(0, "", url);
                        } else {
                            ARMLog.e(TAG, "上报失败：" + response.code());
                            ReportTracking(response.code(), response.message(), url);
                        }
                    }

                    @Override
                    public void onFailure(HttpCall call, IOException e) {
                        ARMLog.e(TAG, "上报失败: " + e.toString());
                        ReportTracking(-1, e.getMessage(), url);
                        // The retry sends this URL again, as it was; the event's other URLs are not
                        // resent. With a configured interval of 5, the delays grow as 5, 10, 20
                        // seconds.
                        synchronized (SspTracking.this) {
                            // A non-positive interval turns off retries, and the lock keeps
                            // concurrent failures of this event's URLs from racing on the shared
                            // interval.
                            if (reportInterval > 0) {
                                ThreadUtils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackingUrl(url);
                                    }
                                }, reportInterval * 1000);
                                reportInterval *= 2;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions while building or sending the request are only logged and are not
                // retried.
                ARMLog.e(TAG, "catch url:" + url + " Error: " + e.toString());
            }
        }

        /**
         * Reports status success only for code 0; a network failure arrives as -1 and a failed
         * HTTP response as its status code.
         */
        private void ReportTracking(int errCode, String errMsg, String url) {
            EventReporter.report(AdTypeMapper.toName(AdTypeMapper.toAdType(adInfo.getTemplate())),
                    adInfo.getRequestId(), "tracking", errCode,
                    errMsg, "", 4, url,
                    errCode == 0 ? "success" : "error", adInfo.getPosition(), 0);
        }

        /**
         * Client time is in milliseconds. If reading the network type throws, the NETWORK macro is
         * left out and its placeholder stays in the URL as it is.
         */
        private void trackingCommon(Map<String, Object> params) {
            params.put(MACRO_CLIENT_TIME, System.currentTimeMillis());
            try {
                params.put(MACRO_NETWORK, NetworkUtil.getNetworkType(KlevinSdk.getInstance().getContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Values the caller already gave win; width and height default to -1 and the event type
         * defaults to ad_imp.
         */
        private void trackingImp(Map<String, Object> params) {
            if (!params.containsKey(MACRO_IMP_EVENT_TYPE)) {
                params.put(MACRO_IMP_EVENT_TYPE, "ad_imp");
            }
            if (!params.containsKey(MACRO_AD_WIDTH)) {
                params.put(MACRO_AD_WIDTH, -1);
            }

            if (!params.containsKey(MACRO_AD_HEIGHT)) {
                params.put(MACRO_AD_HEIGHT, -1);
            }
        }

        /**
         * Defaults to the ad_click type and a play duration of 0 unless the caller gave them.
         */
        private void trackingClick(Map<String, Object> params) {
            if (!params.containsKey(MACRO_CLICK_EVENT_TYPE)) {
                params.put(MACRO_CLICK_EVENT_TYPE, "ad_click");
            }

            if (!params.containsKey(MACRO_PLAY_DURATION)) {
                params.put(MACRO_PLAY_DURATION, 0);
            }
        }

        /**
         * Defaults the download scene to ad_download unless the caller gave one.
         */
        private void trackingDownload(Map<String, Object> params) {
            if (!params.containsKey(MACRO_DOWNLOAD_SCENE_TYPE)) {
                params.put(MACRO_DOWNLOAD_SCENE_TYPE, "ad_download");
            }
        }

        /**
         * Play duration and remaining video time both default to 0 unless the caller gave them.
         */
        private void trackingClose(Map<String, Object> params) {
            if (!params.containsKey(MACRO_PLAY_DURATION)) {
                params.put(MACRO_PLAY_DURATION, 0);
            }

            if (!params.containsKey(MACRO_AD_VIDEO_REMAIN)) {
                params.put(MACRO_AD_VIDEO_REMAIN, 0);
            }
        }

        /**
         * Play duration defaults to 0 unless the caller gave one.
         */
        private void trackingImpEnd(Map<String, Object> params) {
            if (!params.containsKey(MACRO_PLAY_DURATION)) {
                params.put(MACRO_PLAY_DURATION, 0);
            }
        }

        /**
         * Replaces every literal occurrence of each key with String.valueOf of its value, so a
         * null value becomes "null", and keys outside the macro list are replaced too. For
         * example, "w={AD_WIDTH}&h={AD_HEIGHT}" with the impression defaults becomes "w=-1&h=-1".
         */
        private String replaceMacro(String url, Map<String, Object> params) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = String.valueOf(entry.getValue());
                url = url.replace(key, value);
            }
            return url;
        }
    }

    /**
     * Gets exactly one call per cacheAd or checkAdCache run, apart from a compression MD5
     * mismatch, where the new download makes that call later; onCached receives this AdInfo
     * instance.
     */
    public interface ICachedCallback {
        void onCached(AdInfo adInfo);

        void onFailed();
    }
}
