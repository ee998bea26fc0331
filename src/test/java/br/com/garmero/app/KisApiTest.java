/*
 * Tests the app's HTTP layer: KisApi, ChatImages and FcmTokens read the server from the
 * kis.baseUrl system property and the session cookie from CookieManager. MockWebServer checks the
 * headers and error handling of JSON calls and that image loads send the cookie only to the
 * backend's host; a ChatBackend checks that a saved push token is registered and removed for its
 * user.
 */
package br.com.garmero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import chatbackend.ChatBackend;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KisApiTest {

    @Test public void callsCarryTheSessionAndFailOnErrorStatus() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The trailing slash is removed so that base plus a path such as /api/chat/me has a
            // single slash.
            String base = server.url("/").toString().replaceAll("/$", "");
            System.setProperty("kis.baseUrl", base);
            CookieManager.getInstance().setCookie(base, "kis_session=abc");
            // Queued responses are served in order: 200 to getJson, then 500 to postJson.
            server.enqueue(new MockResponse().setBody("{\"id\":\"1\"}"));
            server.enqueue(new MockResponse().setResponseCode(500));

            assertEquals("{\"id\":\"1\"}", KisApi.getJson("/api/chat/me"));
            RecordedRequest req = server.takeRequest();
            assertEquals("kis_session=abc", req.getHeader("Cookie"));
            assertEquals("XMLHttpRequest", req.getHeader("X-Requested-With"));
            IOException e = assertThrows(IOException.class, () -> KisApi.postJson("/api/chat/send", "{}"));
            // A non-2xx status becomes an IOException whose message is "HTTP <code> em <path>".
            assertEquals("HTTP 500 em /api/chat/send", e.getMessage());
        }
    }

    @Test public void imagesCarryTheSessionToTheBackendOnly() throws Exception {
        try (MockWebServer server = new MockWebServer(); MockWebServer elsewhere = new MockWebServer()) {
            String base = server.url("/").toString().replaceAll("/$", "");
            System.setProperty("kis.baseUrl", base);
            CookieManager.getInstance().setCookie(base, "kis_session=abc");
            // One relative URL resolved against the backend and one absolute URL on another
            // server; each view gets a 32x32 layout before loading.
            for (String url : new String[]{"/uploads/a.png", elsewhere.url("/b.png").toString()}) {
                ImageView view = new ImageView(RuntimeEnvironment.getApplication());
                view.layout(0, 0, 32, 32);
                ChatImages.loadMedia(view, url);
            }
            assertEquals("kis_session=abc", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Cookie"));
            // The image from the other host must arrive with no Cookie header.
            assertNull(elsewhere.takeRequest(10, TimeUnit.SECONDS).getHeader("Cookie"));
        }
    }

    @Test public void pushTokenIsKeptAndReachesTheBackend() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            Context context = RuntimeEnvironment.getApplication();
            assertNull(FcmTokens.get(context));
            FcmTokens.save(context, "tok-1");
            // Saving an empty token leaves the stored one in place.
            FcmTokens.save(context, "");
            assertEquals("tok-1", FcmTokens.get(context));

            // Registration runs in the background, so the test polls the backend until user 1's
            // set holds the token, then until removal empties it; user 2's set must stay empty
            // throughout.
            FcmTokens.registerAsync("tok-1");
            Live.await(() -> backend.pushTokens("1").equals(Set.of("tok-1")));
            FcmTokens.unregisterAsync("tok-1");
            Live.await(() -> backend.pushTokens("1").isEmpty());
            assertTrue(backend.pushTokens("2").isEmpty());
        }
    }
}
