/*
 * Keeps the push token in a private preferences file and asks the backend to register or revoke
 * it. Each request runs on a new short-lived thread, and its failures are dropped without retry.
 * save, registerAsync and unregisterAsync all ignore a null or empty token.
 */
package br.com.garmero.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Registro do token FCM: o token é persistido localmente e enviado ao
 * backend.
 */
public final class FcmTokens {

    private static final String PREFS = "kis_fcm";
    private static final String KEY_TOKEN = "token";

    private FcmTokens() {}

    public static void save(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply writes in the background, so get sees the value at once even though it may reach
        // disk later.
        sp.edit().putString(KEY_TOKEN, token).apply();
    }

    public static String get(Context ctx) {
        // Returns null until a token has been saved.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null);
    }

    /** Registra o token no backend (assíncrono). */
    public static void registerAsync(final String token) {
        if (token == null || token.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("platform", "android");
                KisApi.postJson("/api/push/fcm-register", body.toString());
            } catch (Exception ignored) {}
        }).start();
    }

    /** Revoga o token no backend (assíncrono). */
    public static void unregisterAsync(final String token) {
        if (token == null || token.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                KisApi.postJson("/api/push/fcm-unregister", body.toString());
            } catch (Exception ignored) {}
        }).start();
    }
}
