/*
 * Exercises ImageLoader on a local file with a corner transform, and on URLs served by a JDK
 * HttpServer on an ephemeral loopback port. loadInto turns caching off, asks for RGB_565 and
 * attaches a listener. It then alternates sleeping and idling the main looper until the listener
 * reports, since the result is delivered through that looper. Native graphics mode makes PNG
 * encoding and decoding real, so pixels and sizes can be read back.
 */
package com.tencent.klevin.base.image;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.klevin.utils.CornerTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] redPng() {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Loads into a new view and waits for the listener; returns "success" or the error's message. */
    private String loadInto(ImageLoader.Request request, ImageView view) throws InterruptedException {
        final String[] result = new String[1];
        // NO_CACHE and NO_STORE send each load to its source, so a bitmap from an earlier load
        // cannot answer a later one.
        request.cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE).config(Bitmap.Config.RGB_565)
                .into(view, new ImageLoadListener() {
                    public void onSuccess() {
                        result[0] = "success";
                    }

                    public void onError(Exception e) {
                        result[0] = e.getMessage();
                    }
                });
        // Up to 500 rounds of 10 ms, about 5 s in all. Each idle runs whatever result has been
        // posted. On timeout the method returns null, and the caller's assertEquals reports it.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    @Test
    public void imageFileIsShownWithRoundedCorners() throws Exception {
        File png = new File(context.getCacheDir(), "creative.png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(redPng());
        out.close();
        ImageView view = new ImageView(context);

        assertEquals("success", loadInto(ImageLoader.get().load(png).transform(new CornerTransform(10f)), view));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // The corner reads alpha 0 even though RGB_565 was requested, so the shown bitmap is the
        // transform's output and carries alpha. The center pixel (20,10) of the 40x20 image stays
        // opaque red.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.RED, shown.getPixel(20, 10));
    }

    @Test
    public void urlIsFetchedAndAFailedFetchReportsError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Only /icon.png has a body. Every other path gets 404 with length -1, which means
                // no response body.
                byte[] body = exchange.getRequestURI().getPath().equals("/icon.png") ? redPng() : new byte[0];
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageView view = new ImageView(context);
            assertEquals("success", loadInto(ImageLoader.get().load(base + "/icon.png"), view));
            // The decoded drawable keeps the 20-pixel height of the served PNG.
            assertEquals(20, view.getDrawable().getIntrinsicHeight());

            // A failed fetch reaches onError with a message holding the status and the full URL.
            assertEquals("HTTP 404: " + base + "/gone.png", loadInto(ImageLoader.get().load(base + "/gone.png"), new ImageView(context)));
        } finally {
            server.stop(0);
        }
    }
}
