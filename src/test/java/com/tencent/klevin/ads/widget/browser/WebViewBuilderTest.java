/*
 * Checks that WebViewBuilder picks the system WebView provider until the X5 core is ready, and the
 * X5 provider afterwards. It also checks that both providers forward client and chrome callbacks
 * to a ClientCallback and send resource requests through a RequestInterceptor.
 * buildBeforeAndAfterX5Ready resets the loader's static state by reflection, so each test starts
 * from an uninitialized core whatever the test order. The tests cast both providers' views to
 * android.webkit.WebView, so they drive the shadow's clients directly instead of loading real
 * pages.
 */
package com.tencent.klevin.ads.widget.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tencent.klevin.base.webview.X5CoreLoader;
import com.tencent.klevin.base.webview.intercept.InterceptResponse;
import com.tencent.klevin.base.webview.intercept.RequestInterceptor;
import com.tencent.klevin.base.webview.client.ClientCallback;
import com.tencent.klevin.base.webview.client.ClientWebViewProvider;
import com.tencent.klevin.base.webview.client.SystemWebViewProvider;
import com.tencent.klevin.base.webview.client.X5WebViewProvider;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewBuilderTest {

    /** Builds one provider before the X5 core is ready and one after (the first build starts it). */
    private static ClientWebViewProvider[] buildBeforeAndAfterX5Ready() throws Exception {
        // Resetting these three statics makes the first build see an unstarted core. Without this,
        // a ready state left by an earlier test would make both builds X5.
        setStatic(X5CoreLoader.class, "initState", 0);
        setStatic(X5CoreLoader.class, "initAttempted", false);
        setStatic(QbSdk.class, "coreReady", false);
        Context context = RuntimeEnvironment.getApplication();
        return new ClientWebViewProvider[]{new WebViewBuilder(context).build(), new WebViewBuilder(context).build()};
    }

    /**
     * Passing null as the target to Field.set is what makes this a write to a static field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static ShadowWebView engine(ClientWebViewProvider provider) {
        return shadowOf((WebView) provider.getView());
    }

    /**
     * Dynamic proxy on which every method returns the same parsed Uri. Only getUrl is expected to
     * be called by the client.
     */
    private static WebResourceRequest request(final String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class[]{WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return Uri.parse(url);
                    }
                });
    }

    @Test
    public void buildsSystemProviderUntilX5CoreIsReady() throws Exception {
        ClientWebViewProvider[] providers = buildBeforeAndAfterX5Ready();
        assertTrue(providers[0] instanceof SystemWebViewProvider);
        assertTrue(providers[1] instanceof X5WebViewProvider);
    }

    @Test
    public void pageLoadedThroughEitherProviderReportsToCallback() throws Exception {
        // The same callback sequence runs against both providers, so each must map the engine's
        // callbacks identically.
        for (ClientWebViewProvider provider : buildBeforeAndAfterX5Ready()) {
            final List<String> events = new ArrayList<>();
            provider.setCallback(new ClientCallback() {
                public void onUrlLoading(String url) {
                    events.add("loading " + url);
                }

                public void onOverrideUrl() {
                    events.add("override");
                }

                public void onPageStarted(String url, Bitmap favicon) {
                    events.add("started " + url);
                }

                public void onPageFinished(String url) {
                    events.add("finished " + url);
                }

                public void onReceivedError(int errorCode, String description, String failingUrl) {
                    events.add("error " + errorCode + " " + failingUrl);
                }

                public void onProgressChanged(int progress) {
                    events.add("progress " + progress);
                }

                public boolean onShowFileChooser(ValueCallback<Uri[]> callback, Intent intent) {
                    return false;
                }

                public void onOpenFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {
                }

                public void onReceivedTitle(String title) {
                    events.add("title " + title);
                }
            });
            String url = "https://example.com/privacy";
            provider.loadUrl(url);
            ShadowWebView engine = engine(provider);
            assertEquals(url, engine.getLastLoadedUrl());

            WebView view = (WebView) provider.getView();
            // The expected list shows this reaching onUrlLoading with the "#top" URL;
            // onOverrideUrl is never heard.
            engine.getWebViewClient().shouldOverrideUrlLoading(view, url + "#top");
            engine.getWebViewClient().onPageStarted(view, url, null);
            engine.getWebChromeClient().onProgressChanged(view, 100);
            engine.getWebChromeClient().onReceivedTitle(view, "Privacy");
            engine.getWebViewClient().onPageFinished(view, url);
            engine.getWebViewClient().onReceivedError(view, -2, "host lookup", url);
            // One event per callback, in the order the calls were made above.
            assertEquals("[loading " + url + "#top, started " + url + ", progress 100, title Privacy, finished "
                    + url + ", error -2 " + url + "]", events.toString());
        }
    }

    @Test
    public void interceptorAnswersOnlyLoadableRequestsItClaims() throws Exception {
        for (ClientWebViewProvider provider : buildBeforeAndAfterX5Ready()) {
            final InputStream data = new ByteArrayInputStream("body{}".getBytes("UTF-8"));
            final List<Uri> asked = new ArrayList<>();
            provider.setResourceInterceptor(new RequestInterceptor() {
                public InterceptResponse intercept(String url) {
                    return intercept(Uri.parse(url));
                }

                public InterceptResponse intercept(Uri uri) {
                    asked.add(uri);
                    // Claims only paths ending in .css; returning null leaves every other request
                    // to the engine.
                    return uri.getPath().endsWith(".css") ? new InterceptResponse("text/css", "UTF-8", data) : null;
                }
            });
            WebView view = (WebView) provider.getView();
            android.webkit.WebViewClient client = engine(provider).getWebViewClient();

            // A claimed request becomes a response that wraps the very same stream, with the given
            // MIME type and status 200.
            WebResourceResponse response = client.shouldInterceptRequest(view, request("https://cdn.example.com/a.css"));
            assertSame(data, response.getData());
            assertEquals("text/css", response.getMimeType());
            assertEquals(200, response.getStatusCode());

            // The .js URL reaches the interceptor but is not claimed. The data: and file: URLs
            // never reach it, which is why asked holds exactly 2 entries: the .css and the .js.
            assertNull(client.shouldInterceptRequest(view, request("http://cdn.example.com/a.js")));
            assertNull(client.shouldInterceptRequest(view, request("data:text/css,body{}")));
            assertNull(client.shouldInterceptRequest(view, request("file:///sdcard/a.css")));
            assertEquals(2, asked.size());
        }
    }
}
