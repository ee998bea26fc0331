package br.com.garmero.app;

import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cliente REST do app para os endpoints JSON do chat (/api/chat/*).
 *
 * As chamadas compartilham os cookies da sessão do WebView (CookieManager),
 * então reaproveitam o login web sem precisar de uma sessão paralela.
 *
 * Autenticação: cookie de sessão, com X-Requested-With: XMLHttpRequest.
 */
public final class KisApi {

    private KisApi() {}

    /** Origem do backend, sem barra final: BuildConfig.BASE_URL, ou a propriedade kis.baseUrl. */
    public static String baseUrl() {
        // Every path passed to this class starts with "/", so the base has no trailing slash.
        // The system property kis.baseUrl points runs and tests at another backend.
        return System.getProperty("kis.baseUrl", BuildConfig.BASE_URL);
    }

    /** URL do WebSocket (mesma origem, esquema ws). */
    public static String wsUrl() {
        String base = baseUrl();
        if (base.startsWith("https://")) return "wss://" + base.substring("https://".length()) + "/ws";
        if (base.startsWith("http://"))  return "ws://"  + base.substring("http://".length()) + "/ws";
        return base + "/ws";
    }

    private static OkHttpClient client;

    /**
     * Lazily created and shared by all calls and the WebSocket, so they reuse one connection pool.
     * Synchronized so that two threads never build two clients.
     */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .pingInterval(25, TimeUnit.SECONDS)
                    .addInterceptor(new SessionInterceptor())
                    .build();
        }
        return client;
    }

    /** Cabeçalho Cookie montado a partir do CookieManager do WebView. */
    public static String cookieHeader() {
        // The cookie is read again on every request, so logging in or out in the WebView takes
        // effect on the next call.
        String cookie = CookieManager.getInstance().getCookie(baseUrl());
        return cookie == null ? "" : cookie;
    }

    /**
     * Cabeçalho Cookie para a URL de uma mídia: só a origem do backend recebe a sessão; a URL de
     * outro host recebe "".
     */
    public static String cookieHeader(String url) {
        return url.startsWith(baseUrl() + "/") ? cookieHeader() : "";
    }

    /** Interceptor que injeta Cookie e os cabeçalhos de XHR em toda chamada. */
    private static final class SessionInterceptor implements Interceptor {
        /**
         * header() replaces any value the request already had for these names.
         */
        @Override public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder b = original.newBuilder()
                    .header("X-Requested-With", "XMLHttpRequest");
            String cookie = cookieHeader();
            if (!cookie.isEmpty()) b.header("Cookie", cookie);
            // Identifica o app no User-Agent.
            String ua = System.getProperty("http.agent", "");
            // Gives the system agent followed by " KISApp/27".
            b.header("User-Agent", (ua != null ? ua : "") + " KISApp/" + BuildConfig.VERSION_CODE);
            return chain.proceed(b.build());
        }
    }

    /** GET síncrono; retorna o corpo como String ou lança IOException. */
    public static String getJson(String path) throws IOException {
        // The base is prefixed here, so path must start with "/".
        Request req = new Request.Builder()
                .url(baseUrl() + path)
                .get()
                .build();
        // try-with-resources closes the response. Any non-2xx status becomes an IOException
        // carrying the code and the path.
        try (Response res = client().newCall(req).execute()) {
            if (!res.isSuccessful()) {
                throw new IOException("HTTP " + res.code() + " em " + path);
            }
            // A missing body comes back as "", not as null.
            return res.body() != null ? res.body().string() : "";
        }
    }

    /** POST síncrono com corpo JSON; retorna o corpo da resposta. */
    public static String postJson(String path, String jsonBody) throws IOException {
        // A null body is sent as an empty string. The receipt calls post "" and so send a
        // zero-length body with a JSON content type.
        RequestBody body = RequestBody.create(jsonBody == null ? "" : jsonBody, JSON);
        Request req = new Request.Builder()
                .url(baseUrl() + path)
                .post(body)
                .build();
        try (Response res = client().newCall(req).execute()) {
            if (!res.isSuccessful()) {
                throw new IOException("HTTP " + res.code() + " em " + path);
            }
            return res.body() != null ? res.body().string() : "";
        }
    }

    private static final MediaType JSON  = MediaType.get("application/json; charset=utf-8");

    /** POST multipart/form-data com UM arquivo (ex.: áudio do microfone). */
    public static String postMultipartFile(String path, String fieldName, File file, String mimeType)
            throws IOException {
        // The file is read from disk when the request is sent, so it must not be deleted before
        // this call returns.
        RequestBody fileBody = RequestBody.create(file, MediaType.parse(mimeType));
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), fileBody)
                .build();
        Request req = new Request.Builder().url(baseUrl() + path).post(body).build();
        try (Response res = client().newCall(req).execute()) {
            if (!res.isSuccessful()) {
                throw new IOException("HTTP " + res.code() + " em " + path);
            }
            return res.body() != null ? res.body().string() : "";
        }
    }
}
