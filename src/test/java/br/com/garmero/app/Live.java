package br.com.garmero.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import chatbackend.ChatBackend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The backend replacement as the app meets it, and the waits that its threads need. */
final class Live {
    private Live() {}

    /** Starts the backend, points the app at it and logs userId in, as the WebView would. */
    static ChatBackend start(String userId) throws IOException {
        ChatBackend backend = new ChatBackend().start(0);
        System.setProperty("kis.baseUrl", backend.url());
        CookieManager.getInstance().setCookie(backend.url(), backend.cookie(userId));
        return backend;
    }

    /** Another user's POST of a JSON body. */
    static JSONObject call(ChatBackend backend, String userId, String path, String json) throws IOException {
        try {
            return new JSONObject(send(backend, userId, path, RequestBody.create(json, MediaType.get("application/json"))));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Another user's GET: the answer's body. */
    static String get(ChatBackend backend, String userId, String path) throws IOException {
        return send(backend, userId, path, null);
    }

    private static String send(ChatBackend backend, String userId, String path, RequestBody body) throws IOException {
        Request.Builder req = new Request.Builder().url(backend.url() + path).header("Cookie", backend.cookie(userId));
        if (body != null) req.post(body);
        try (Response res = new OkHttpClient().newCall(req.build()).execute()) {
            return res.body().string();
        }
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Fails if opening and closing the screen while the backend holds its first request crashes a thread. */
    static void closeWhileLoading(ChatBackend backend, Class<? extends Activity> screen, Intent intent) throws InterruptedException {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            synchronized (backend) {
                Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
            }
            Thread.sleep(500);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The shown row of a list whose view id holds text, or null. */
    static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.contentEquals(view.getText())) return list.getChildAt(i);
        }
        return null;
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
