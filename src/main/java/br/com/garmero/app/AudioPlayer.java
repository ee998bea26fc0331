/*
 * Plays one voice message at a time for every audio bubble in the chat. All state is static and
 * shared, so a single MediaPlayer, the loaded message key and the views of the bubble showing it
 * are held here. bind attaches a bubble's button, seek bar and label and restores their state if
 * that bubble's message is the loaded one. A tap either toggles the current player or goes through
 * startNew, which calls stop, builds a streaming request with the chat's cookie and referer
 * headers and prepares asynchronously. Once prepared, playback starts and the tick runnable
 * refreshes progress on the main thread until paused, completed or stopped.
 */
package br.com.garmero.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Player global de uma única mensagem de voz. Como há apenas uma reprodução ativa por
 * vez, centraliza o {@link MediaPlayer}, a barra de progresso e o tempo e faz todos os
 * balões de áudio visíveis ficarem sincronizados: ao trocar a mensagem, os demais
 * balões voltam para "play" e zeram a barra. Abre sempre por streaming, com os mesmos
 * cabeçalhos de autenticação das mídias do chat.
 */
public final class AudioPlayer {

    /**
     * Null whenever nothing is loaded. It is created in startNew and released only by stop.
     */
    private static MediaPlayer mp;
    /**
     * Key of the loaded message, the same string passed as target to bind. Bubbles compare their
     * own target against it to decide whether they own the player.
     */
    private static String url;
    /**
     * The button, seek bar and label of the bubble currently showing the loaded message. They are
     * nulled when that bubble is recycled for another message, so callbacks stop touching it.
     */
    private static ImageButton btn;
    private static SeekBar seek;
    private static TextView time;
    /**
     * The duration and position are only read once this is true. Before preparation completes, the
     * UI shows 0:00 instead.
     */
    private static boolean prepared = false;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the progress every 400 ms by posting itself again. It ends its own loop when there
     * is no player or view, or when the seek bar's tag no longer equals url. That happens once a
     * recycled bubble was rebound to another message.
     */
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            if (mp == null || seek == null || url == null
                    || !url.equals(seek.getTag())) return;
            try {
                int pos = mp.getCurrentPosition();
                seek.setProgress(pos);
                if (time != null)
                    time.setText(fmt(pos) + " / " + fmt(mp.getDuration()));
            } catch (Exception ignored) {}
            // Rescheduling sits outside the try, so a failed read skips only one refresh.
            handler.postDelayed(this, 400);
        }
    };

    private AudioPlayer() {}

    /**
     * Conecta os controles de um balão: liga botão de play, barra e tempo e atualiza
     * o ícone conforme a mensagem que está carregada.
     */
    public static void bind(final String target, final ImageButton button,
                            final SeekBar seekBar, final TextView label) {
        // The tag records which message this seek bar currently shows, and tick checks it before
        // writing.
        seekBar.setTag(target);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Drags move playback only when this bubble's message is loaded. Programmatic
                // setProgress calls are ignored because fromUser is false.
                if (fromUser && mp != null && target.equals(url)) {
                    try { mp.seekTo(p); } catch (Exception ignored) {}
                    if (label != null)
                        label.setText(fmt(p) + " / " + fmt(mp.getDuration()));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        button.setOnClickListener(v -> onPlayPause(v.getContext(), target, button, seekBar, label));

        // When a bubble scrolls back into view showing the loaded message, it becomes the owner
        // again and its progress, icon and time are restored.
        if (target.equals(url) && mp != null) {
            btn = button; seek = seekBar; time = label;
            if (prepared) {
                seekBar.setMax(mp.getDuration());
                seekBar.setProgress(mp.getCurrentPosition());
            }
            boolean playing = isPlaying();
            button.setImageResource(playing ? android.R.drawable.ic_media_pause
                    : R.drawable.ic_voice_play);
            if (label != null)
                label.setText(fmt(prepared ? mp.getCurrentPosition() : 0) + " / "
                        + fmt(prepared ? mp.getDuration() : 0));
            // The tick may have stopped itself while the view was recycled, so it is posted again
            // here.
            if (playing) handler.post(tick);
        } else {
            // A recycled bubble no longer shows the loaded message.
            if (button == btn) { btn = null; seek = null; time = null; }
            button.setImageResource(R.drawable.ic_voice_play);
            seekBar.setProgress(0);
            if (label != null) label.setText("0:00");
        }
    }

    private static void onPlayPause(Context ctx, String target, ImageButton button,
                                    SeekBar seekBar, TextView label) {
        // When the same message is already loaded, a tap only pauses or resumes it without
        // reloading.
        if (target.equals(url) && mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.pause();
                    button.setImageResource(R.drawable.ic_voice_play);
                    handler.removeCallbacks(tick);
                } else {
                    mp.start();
                    button.setImageResource(android.R.drawable.ic_media_pause);
                    handler.post(tick);
                }
            } catch (Exception ignored) {}
            return;
        }
        startNew(ctx, target, button, seekBar, label);
    }

    private static void startNew(Context ctx, String target, ImageButton button,
                                 SeekBar seekBar, TextView label) {
        // Releasing first also resets the previous bubble's icon and bar, before the fields point
        // at the new bubble.
        stop();
        try {
            mp = new MediaPlayer();
            url = target;
            btn = button; seek = seekBar; time = label;
            prepared = false;

            // Relative paths are resolved against the server base. For example, "/uploads/a.m4a"
            // becomes KisApi.baseUrl() + "/uploads/a.m4a".
            String full = target.startsWith("http") ? target : KisApi.baseUrl() + target;
            Map<String, String> headers = new HashMap<>();
            String cookies = KisApi.cookieHeader(full);
            if (!cookies.isEmpty()) headers.put("Cookie", cookies);
            headers.put("Referer", KisApi.baseUrl() + "/");
            headers.put("Sec-Fetch-Site", "same-origin");

            mp.setDataSource(ctx, Uri.parse(full), headers);

            // The listener reads the static fields at callback time, not the arguments. That way
            // it updates whichever bubble owns the player by then, or none.
            mp.setOnPreparedListener(p -> {
                prepared = true;
                if (seek != null) seek.setMax(p.getDuration());
                if (time != null) time.setText("0:00 / " + fmt(p.getDuration()));
                p.start();
                if (btn != null) btn.setImageResource(android.R.drawable.ic_media_pause);
                handler.post(tick);
            });
            // Completion resets only the UI. The player and url are kept, so the next tap on this
            // bubble takes the toggle path in onPlayPause.
            mp.setOnCompletionListener(p -> resetToStart());
            // Returning true marks the error as handled. stop then releases the player and resets
            // the bubble.
            mp.setOnErrorListener((p, w, e) -> { stop(); return true; });

            // The pause icon is shown at once while the stream buffers, before onPrepared fires.
            button.setImageResource(android.R.drawable.ic_media_pause);
            mp.prepareAsync();
        } catch (Exception ignored) {
            // Any failure during setup leaves nothing half-built, because stop releases the player
            // and clears every field.
            stop();
        }
    }

    private static void resetToStart() {
        handler.removeCallbacks(tick);
        if (btn != null) btn.setImageResource(R.drawable.ic_voice_play);
        if (seek != null) seek.setProgress(0);
        if (time != null && mp != null) time.setText("0:00 / " + fmt(mp.getDuration()));
    }

    /** Para tudo e solta o player. */
    public static synchronized void stop() {
        handler.removeCallbacks(tick);
        // The current owner's icon and bar are reset before the references are dropped.
        if (btn != null) btn.setImageResource(R.drawable.ic_voice_play);
        if (seek != null) seek.setProgress(0);
        btn = null; seek = null; time = null; url = null; prepared = false;
        if (mp != null) {
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }

    private static boolean isPlaying() {
        try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; }
    }

    private static String fmt(int ms) {
        // Converts milliseconds to whole seconds, clamped at zero. For example, 65432 ms gives s =
        // 65 and "1:05", and a negative duration prints 0:00.
        int s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" + (s % 60) : String.valueOf(s % 60));
    }
}
