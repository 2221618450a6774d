/*
 * A process-wide singleton holding the library's state. KlevinManager.init fills it through the
 * package-private init and then sets the initialised flag once the server's settings arrive. The
 * volatile fields let values written during init or in the HTTP callback be read from other
 * threads. Until init has run, every getter returns null and isInitialized returns false.
 */
package com.tencent.klevin;

import android.content.Context;

import java.io.File;

/**
 * The library's state once initialised: the application context, the app id, the ad server and
 * the folders. The ad server's address is the system property "klevin.server" (for example
 * "http://127.0.0.1:8080"), read at init.
 */
public class KlevinSdk {
    public static final String SERVER_PROPERTY = "klevin.server";
    private static final KlevinSdk INSTANCE = new KlevinSdk();

    private volatile Context context;
    private volatile String appId;
    private volatile String serverUrl;
    private volatile boolean initialized;
    private File adCacheDir;
    private File downloadDir;

    public static KlevinSdk getInstance() {
        return INSTANCE;
    }

    void init(Context context, KlevinConfig config) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        this.appId = config.getAppId();
        // Read once per init; a property changed later takes effect only after another init.
        this.serverUrl = System.getProperty(SERVER_PROPERTY);
        // Creatives: <cache>/klevin/ad; the playables unzip beside them, in <cache>/klevin/interactive.
        adCacheDir = new File(new File(this.context.getCacheDir(), "klevin"), "ad");
        adCacheDir.mkdirs();
        // Downloads go under the files folder, unlike creatives, which go under the cache folder.
        downloadDir = new File(new File(this.context.getFilesDir(), "klevin"), "download");
        downloadDir.mkdirs();
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * The creatives' folder, which CacheCleaner keeps within its limits.
     */
    public File getAdCacheDir() {
        return adCacheDir;
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
