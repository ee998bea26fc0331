/*
 * Shows one direct or group conversation. onCreate reads the ids from the Intent and wires the
 * views. bootstrap then resolves the user's own id, installs the adapter and loads the history,
 * while a ChatSocket pushes new messages and receipts. Every network call goes through the
 * single-thread executor io, and results come back through runOnUiThread. Text and voice sends
 * post to the backend and append the returned message; incoming socket messages must pass
 * belongsHere first. conversationId starts empty and is filled by whichever of history, a send or
 * an incoming message supplies it first.
 */
package br.com.garmero.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Tela nativa de uma conversa (direta ou de grupo), atualizada ao vivo
 * por WebSocket.
 */
public class ChatThreadActivity extends Activity implements ChatSocket.Listener {

    public static final String EXTRA_USER_ID  = "user_id";
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_ME_ID    = "me_id";
    public static final String EXTRA_NAME     = "name";
    public static final String EXTRA_AVATAR   = "avatar";

    /**
     * One worker thread runs every network task in the order it was queued, so bootstrap, history,
     * sends and receipts never overlap. Tasks queued after onDestroy's shutdownNow are dropped.
     */
    private final ExecutorService io = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * A non-empty groupId switches every endpoint and payload to group mode; otherwise
     * targetUserId names the other person in a direct chat.
     */
    private String targetUserId = "";
    private String groupId      = "";
    private boolean isGroup     = false;
    private String meId         = "";
    /**
     * Stays empty until the history, a sent message or an incoming message reports it; until then
     * receipts are ignored and belongsHere falls back to sender and recipient ids.
     */
    private String conversationId = "";

    private RecyclerView messages;
    private MessageAdapter adapter;
    private EditText input;
    private TextView statusView;
    private ImageButton micButton;
    private ImageButton cancelRecButton;

    // --- Gravação de voz (MediaRecorder nativo) ---
    private MediaRecorder recorder;
    private File audioFile;
    private boolean recording = false;
    private long recordStartMs = 0;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second while recording is true, so clearing that flag or removing the
     * callback stops it; e.g. 65400 ms since start gives 65 seconds, shown as 1:05.
     */
    private final Runnable timerTick = new Runnable() {
        @Override public void run() {
            if (!recording) return;
            long secs = (SystemClock.elapsedRealtime() - recordStartMs) / 1000;
            statusView.setText("● Gravando  " + formatDuration(secs) + "  · toque para enviar");
            timerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Request code that onRequestPermissionsResult matches to start recording once the microphone
     * permission is granted.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 71;

    /**
     * Minutes are not padded and seconds are padded to two digits: 125 gives 2:05, 9 gives 0:09
     * and 600 gives 10:00.
     */
    private static String formatDuration(long totalSecs) {
        long m = totalSecs / 60, s = totalSecs % 60;
        return m + ":" + (s < 10 ? "0" + s : String.valueOf(s));
    }

    private ChatSocket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window draws behind the system bars, so the insets are applied to the root view to
        // keep content out from under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_chat_thread);
        UiUtil.applySystemInsets(findViewById(R.id.root));

        Intent i = getIntent();
        targetUserId = orEmpty(i.getStringExtra(EXTRA_USER_ID));
        groupId      = orEmpty(i.getStringExtra(EXTRA_GROUP_ID));
        isGroup      = !groupId.isEmpty();
        meId         = orEmpty(i.getStringExtra(EXTRA_ME_ID));

        String name   = i.getStringExtra(EXTRA_NAME);
        String avatar = i.getStringExtra(EXTRA_AVATAR);

        ((TextView) findViewById(R.id.name)).setText(orEmpty(name).isEmpty() ? "Conversa" : name);
        statusView = findViewById(R.id.status);
        ImageView avatarView = findViewById(R.id.avatar);
        ChatImages.loadAvatar(avatarView, avatar);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        messages = findViewById(R.id.messages);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short history anchored at the bottom, next to the input.
        lm.setStackFromEnd(true);
        messages.setLayoutManager(lm);

        input = findViewById(R.id.input);
        ImageButton send = findViewById(R.id.send);
        send.setOnClickListener(v -> sendMessage());

        micButton = findViewById(R.id.mic);
        micButton.setOnClickListener(v -> toggleRecording());

        cancelRecButton = findViewById(R.id.cancelRec);
        cancelRecButton.setOnClickListener(v -> cancelRecording());

        // The keyboard's send action sends just as the button does; other actions return false so
        // their default handling still runs.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendMessage(); return true; }
            return false;
        });

        // Runs last, after every view field is assigned, because its callbacks use messages,
        // statusView and the name view.
        bootstrap();
    }

    private void bootstrap() {
        io.execute(() -> {
            // The Intent may omit the user's own id; in that case it is fetched, and on any
            // failure it stays empty.
            if (meId.isEmpty()) {
                try {
                    JSONObject me = new JSONObject(KisApi.getJson("/api/chat/me"));
                    meId = me.optString("id", "");
                } catch (Exception ignored) {}
            }
            // The adapter is built only here, once meId is settled. This post reaches the main
            // thread before any post from loadThread, so adapter is set by the time setAll runs.
            runOnUiThread(() -> {
                adapter = new MessageAdapter(meId, isGroup);
                messages.setAdapter(adapter);
            });
            // Queues the history load behind this task on the same worker rather than running it
            // inline.
            loadThread();
        });

        // Tempo real.
        socket = new ChatSocket(this);
        // The socket opens at once without waiting for the worker; onChatMessage and onReceipt
        // drop events until the adapter exists.
        socket.connect();
    }

    /** Carrega o histórico da conversa. */
    private void loadThread() {
        io.execute(() -> {
            try {
                String json = isGroup
                        ? KisApi.getJson("/api/chat/group/" + groupId)
                        : KisApi.getJson("/api/chat/direct/" + targetUserId);
                // Both endpoints are parsed into the same ChatModels.Direct shape, so the rest of
                // the method works the same for either kind of chat.
                ChatModels.Direct thread = isGroup
                        ? ChatModels.parseGroup(json)
                        : ChatModels.parseDirect(json);
                // Set on the worker before the UI post, so receipts and belongsHere can match on
                // it from here on.
                conversationId = orEmpty(thread.conversationId);

                runOnUiThread(() -> {
                    if (thread.peerName != null && !thread.peerName.isEmpty()) {
                        ((TextView) findViewById(R.id.name)).setText(thread.peerName);
                    }
                    statusView.setText("");
                    adapter.setAll(thread.messages);
                    scrollToBottom();
                });
                // Both receipts are queued on the worker after this task, delivered before read,
                // and only after a successful load.
                markDelivered();
                markRead();
            } catch (Exception e) {
                // Any failure in the fetch or parse ends here; the shown history stays as it was
                // and only the status line reports it.
                runOnUiThread(() -> statusView.setText("Falha ao carregar a conversa."));
            }
        });
    }

    private void sendMessage() {
        // The trimmed text is what gets sent; blank or whitespace-only input is ignored and leaves
        // the field untouched.
        String body = input.getText().toString().trim();
        if (TextUtils.isEmpty(body)) return;
        // The field is cleared before the network call so the user can keep typing; the failure
        // path below puts the text back.
        input.setText("");
        io.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                String res;
                if (isGroup) {
                    payload.put("group_id", groupId);
                    payload.put("body", body);
                    res = KisApi.postJson("/api/chat/send-group", payload.toString());
                } else {
                    payload.put("target_user_id", targetUserId);
                    payload.put("body", body);
                    res = KisApi.postJson("/api/chat/send", payload.toString());
                }
                ChatModels.Message m = ChatModels.parseMessage(res);
                // The first reply from the server can supply the conversation id when the history
                // did not.
                if (conversationId.isEmpty()) conversationId = orEmpty(m.conversationId);
                // Scrolls only when append returns true.
                runOnUiThread(() -> { if (adapter.append(m)) scrollToBottom(); });
            } catch (Exception e) {
                // The sent text is restored only if the field is still empty, so anything typed in
                // the meantime is not overwritten.
                runOnUiThread(() -> { if (input.getText().length() == 0) input.setText(body); });
            }
        });
    }

    // --- Gravação de voz ---

    private void toggleRecording() {
        // A second tap while recording ends the take and sends it.
        if (recording) { stopRecordingAndSend(); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Recording starts from onRequestPermissionsResult once the permission is granted;
            // this tap does nothing more.
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO },
                    AUDIO_PERMISSION_REQUEST);
            return;
        }
        startRecording();
    }

    @SuppressWarnings("deprecation")
    private void startRecording() {
        try {
            // The file lives in the cache dir, and the timestamp in its name keeps takes apart.
            audioFile = new File(getCacheDir(), "kis-voice-" + System.currentTimeMillis() + ".m4a");
            // From Android 12 the Context constructor is used; older versions use the no-argument
            // one, which is deprecated, hence the suppression.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this)
                    : new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, with the output file set before prepare and prepare before start; a step
            // out of order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 64 kbit/s and 44.1 kHz in an MPEG-4 container matches the .m4a name and the
            // audio/mp4 type used for the upload.
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The flag is set only after start succeeds, so a failed setup leaves the activity out
            // of recording mode.
            recording = true;
            recordStartMs = SystemClock.elapsedRealtime();
            micButton.setColorFilter(0xFFD11A2A);
            cancelRecButton.setVisibility(View.VISIBLE);
            timerHandler.post(timerTick);
        } catch (Exception e) {
            recording = false;
            releaseRecorder();
            Toast.makeText(this, "Não foi possível gravar o áudio.", Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelRecording() {
        // There is nothing to cancel unless a take is running.
        if (!recording) return;
        recording = false;
        timerHandler.removeCallbacks(timerTick);
        micButton.clearColorFilter();
        cancelRecButton.setVisibility(View.GONE);
        statusView.setText("");
        // stop can throw, for example when called before any audio was captured; the recorder is
        // released either way.
        try { recorder.stop(); } catch (Exception ignored) {}
        finally { releaseRecorder(); }
        // A cancelled take is deleted and never uploaded.
        if (audioFile != null) { audioFile.delete(); audioFile = null; }
    }

    private void stopRecordingAndSend() {
        // Called only from toggleRecording while recording is true.
        recording = false;
        timerHandler.removeCallbacks(timerTick);
        micButton.clearColorFilter();
        cancelRecButton.setVisibility(View.GONE);
        statusView.setText("");
        // ok becomes true only if stop returns normally, which marks the file as a complete take.
        boolean ok = false;
        try { recorder.stop(); ok = true; }
        catch (Exception ignored) {}
        finally { releaseRecorder(); }
        // A take that stopped cleanly and has bytes is uploaded; a zero-length file or a throwing
        // stop skips the upload.
        if (ok && audioFile != null && audioFile.length() > 0) {
            // Copied to a local so the worker keeps this take even if a new recording replaces
            // audioFile first.
            File file = audioFile;
            io.execute(() -> {
                try {
                    // The upload and the message send run in one worker task; the url the server
                    // returns for the file becomes the message's media.
                    String res = KisApi.postMultipartFile("/api/chat/upload-audio", "audio_file",
                            file, "audio/mp4");
                    String url = new JSONObject(res).optString("url", "");
                    // An empty url ends the task with no message and no toast.
                    if (!url.isEmpty()) sendAudio(url);
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "Falha ao enviar o áudio.",
                            Toast.LENGTH_SHORT).show());
                } finally {
                    // The local file is deleted after the attempt, whether it succeeded or not.
                    file.delete();
                }
            });
        } else if (audioFile != null) {
            // A failed or empty take is not sent, and its file goes too.
            audioFile.delete();
        }
    }

    /**
     * This blocks on the network and must run on the worker. A failed send is told as a failed
     * upload is.
     */
    private void sendAudio(String mediaUrl) {
        // Builds the same payloads as sendMessage but with media_url instead of body, and merges
        // the reply the same way.
        try {
            JSONObject payload = new JSONObject();
            String res;
            if (isGroup) {
                payload.put("group_id", groupId);
                payload.put("media_url", mediaUrl);
                res = KisApi.postJson("/api/chat/send-group", payload.toString());
            } else {
                payload.put("target_user_id", targetUserId);
                payload.put("media_url", mediaUrl);
                res = KisApi.postJson("/api/chat/send", payload.toString());
            }
            ChatModels.Message m = ChatModels.parseMessage(res);
            if (conversationId.isEmpty()) conversationId = orEmpty(m.conversationId);
            runOnUiThread(() -> { if (adapter.append(m)) scrollToBottom(); });
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "Falha ao enviar o áudio.",
                    Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * A second call does nothing because the field is nulled; errors from release are ignored.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested under this code, so only the first result is checked;
        // an empty array or a denial starts nothing.
        if (requestCode == AUDIO_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    // --- recibos ---

    private void markRead() {
        // Posts an empty body to the group or direct path; any failure is dropped and not retried.
        io.execute(() -> {
            try {
                if (isGroup) KisApi.postJson("/api/chat/group/" + groupId + "/read", "");
                else KisApi.postJson("/api/chat/direct/" + targetUserId + "/read", "");
            } catch (Exception ignored) {}
        });
    }

    private void markDelivered() {
        // Same pattern as markRead, using the delivered endpoint.
        io.execute(() -> {
            try {
                if (isGroup) KisApi.postJson("/api/chat/group/" + groupId + "/delivered", "");
                else KisApi.postJson("/api/chat/direct/" + targetUserId + "/delivered", "");
            } catch (Exception ignored) {}
        });
    }

    private void scrollToBottom() {
        // Guards both the time before bootstrap installs the adapter and an empty list.
        if (adapter != null && adapter.getItemCount() > 0) {
            messages.scrollToPosition(adapter.lastIndex());
        }
    }

    // --- tempo real ---

    /** A mensagem pertence a ESTA conversa? */
    private boolean belongsHere(ChatModels.Message m) {
        // In a group chat only a matching groupId counts. In a direct chat any group message is
        // rejected, then a matching conversationId counts, and before that id is known a message
        // whose sender or recipient is targetUserId counts.
        if (isGroup) return m.groupId != null && m.groupId.equals(groupId);
        if (m.groupId != null) return false;
        if (!conversationId.isEmpty() && conversationId.equals(m.conversationId)) return true;
        // fallback quando ainda não sabemos o id da conversa
        return targetUserId.equals(m.senderId) || targetUserId.equals(m.recipientId);
    }

    @Override
    public void onChatMessage(ChatModels.Message message) {
        // Events that arrive before bootstrap installs the adapter are dropped, not queued.
        if (adapter == null || !belongsHere(message)) return;
        // An incoming message can be the first source of the conversation id.
        if (conversationId.isEmpty()) conversationId = orEmpty(message.conversationId);
        if (adapter.append(message)) {
            scrollToBottom();
            // Receipts are posted only for other people's messages that append accepted, never for
            // the user's own.
            if (!meId.equals(message.senderId)) {
                markRead();
                markDelivered();
            }
        }
    }

    @Override
    public void onReceipt(String convId, String status) {
        if (adapter == null) return;
        // A null id or an id from another conversation is ignored, as is every receipt before
        // conversationId is known.
        if (convId != null && convId.equals(conversationId)) {
            adapter.applyReceipt(convId, status);
        }
    }

    @Override public void onConnectionChange(boolean connected) { }

    /**
     * Mapping null to empty lets the rest of the class use equals and isEmpty without null checks.
     */
    private static String orEmpty(String s) { return s == null ? "" : s; }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socket != null) socket.close();
        timerHandler.removeCallbacks(timerTick);
        releaseRecorder();
        AudioPlayer.stop();
        // shutdownNow also interrupts the network task running at that moment.
        io.shutdownNow();
    }
}
