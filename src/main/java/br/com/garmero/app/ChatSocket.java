/*
 * Keeps a WebSocket to the chat server open, reopening it 1.5 seconds after any failure or close
 * until close() is called. OkHttp runs the callbacks on its own threads, and every listener call
 * is posted to the main looper, so the Listener runs on the UI thread. Incoming text frames are
 * read as events with an action and a data object, and chat messages are parsed into Message
 * objects before posting.
 */
package br.com.garmero.app;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Cliente WebSocket mínimo do chat.
 * Faz reconexão manual simples e despacha eventos
 * "chat.message"/"chat.receipt" no thread principal.
 */
public final class ChatSocket {

    public interface Listener {
        void onChatMessage(ChatModels.Message message);
        void onReceipt(String conversationId, String status);
        void onConnectionChange(boolean connected);
    }

    /**
     * Used both to deliver listener events and to delay reconnects, so reconnect calls to connect
     * run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebSocket socket;
    /**
     * Once close sets this, connect and scheduleReconnect do nothing, which ends the retry loop.
     */
    private boolean closed = false;
    private final Listener listener;

    public ChatSocket(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        // Also stops a reconnect that was already posted before close was called.
        if (closed) return;
        Request req = new Request.Builder().url(KisApi.wsUrl()).build();
        // Every call opens a new socket and replaces the field.
        socket = KisApi.client().newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                main.post(() -> listener.onConnectionChange(true));
            }
            @Override public void onMessage(WebSocket ws, String text) {
                dispatch(text);
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                main.post(() -> listener.onConnectionChange(false));
                // Retries at a fixed 1500 ms delay, with no backoff or attempt limit, for as long
                // as the socket is not closed.
                scheduleReconnect();
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the server's close, so that onClosed follows.
                ws.close(1000, null);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                main.post(() -> listener.onConnectionChange(false));
                scheduleReconnect();
            }
        });
    }

    private void dispatch(String text) {
        try {
            JSONObject evt = new JSONObject(text);
            String action = evt.optString("action", "");
            JSONObject data = evt.optJSONObject("data");
            // Events without a data object and actions other than the two below are dropped
            // silently; malformed JSON is swallowed by the catch.
            if (data == null) return;
            if ("chat.message".equals(action)) {
                ChatModels.Message m = ChatModels.Message.from(data);
                main.post(() -> listener.onChatMessage(m));
            } else if ("chat.receipt".equals(action)) {
                String cid = data.optString("conversation_id", "");
                String status = data.optString("status", "");
                main.post(() -> listener.onReceipt(cid, status));
            }
        } catch (Exception ignored) { }
    }

    private void scheduleReconnect() {
        if (closed) return;
        main.postDelayed(this::connect, 1500);
    }

    public void close() {
        // Set before closing, so the close callbacks this triggers do not schedule a reconnect.
        closed = true;
        if (socket != null) {
            socket.close(1000, "bye");
            socket = null;
        }
    }
}
