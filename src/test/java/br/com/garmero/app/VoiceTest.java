/*
 * Robolectric tests of voice messages in ChatThreadActivity, run against a live ChatBackend:
 * recording with and without the mic permission, cancelling, a failing stop, and playback in the
 * message list. The Microphone shadow writes the fixed VOICE bytes into the recorder's output file
 * as soon as recording starts, so a test can find that file in the cache dir and later compare the
 * uploaded bytes with it. Each test first waits for the thread's seeded message, so it starts from
 * one row, then reads the backend's direct thread to count what was really sent.
 */
package br.com.garmero.app;

import static br.com.garmero.app.Live.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import chatbackend.ChatBackend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Microphone.class)
public class VoiceTest {

    /**
     * Known content for every recording; the upload test fetches the stored file back and compares
     * it with this array byte for byte.
     */
    private static final byte[] VOICE = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    /** The microphone: what it hears goes where the recorder writes. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The recorder's own start runs first, so the shadow's state is kept; the file then exists
         * from the first instant, which take() relies on.
         */
        @Implementation @Override protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), VOICE);
            } catch (java.io.IOException e) {
                // Wrapped as unchecked because the overridden start() cannot declare IOException;
                // a failed write then fails the test at once.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A microphone whose take is too short: stop() throws, as MediaRecorder does then. */
    @Implements(MediaRecorder.class)
    public static class ShortTakeRecorder extends Microphone {
        /**
         * It extends Microphone, so start() still writes the take; only stop() differs.
         */
        @Implementation @Override protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    private static ActivityController<ChatThreadActivity> thread(boolean micAllowed) {
        // Without this grant, the first mic click must ask for RECORD_AUDIO instead of recording.
        if (micAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatThreadActivity.class).putExtra("user_id", "2");
        return Robolectric.buildActivity(ChatThreadActivity.class, i).setup();
    }

    /** The file that the recorder writes to. */
    private static File take(ChatThreadActivity activity) {
        // The prefix matches the recorder's temporary files. Exactly one is required, so a take
        // left over or never made fails here.
        File[] takes = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("kis-voice-"));
        assertEquals(1, takes.length);
        return takes[0];
    }

    private static JSONArray messages(ChatBackend backend) throws Exception {
        return new JSONObject(Live.get(backend, "2", "/api/chat/direct/1")).getJSONArray("messages");
    }

    @Test public void recordedVoiceIsUploadedAndSentOnce() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            ActivityController<ChatThreadActivity> c = thread(false);
            ChatThreadActivity activity = c.get();
            RecyclerView list = activity.findViewById(R.id.messages);
            // The direct thread starts with one seeded message from the backend, so one row means
            // the thread has loaded.
            await(() -> list.getChildCount() == 1);

            activity.findViewById(R.id.mic).performClick();
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // A denial must not start recording, so the cancel button stays hidden; the grant that
            // follows, with the same request code, starts it.
            activity.onRequestPermissionsResult(71, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(View.GONE, activity.findViewById(R.id.cancelRec).getVisibility());
            activity.onRequestPermissionsResult(71, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
            Live.await(() -> true);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelRec).getVisibility());
            // Recording shows its label with the elapsed time at 0:00.
            assertTrue(((TextView) activity.findViewById(R.id.status)).getText().toString().startsWith("● Gravando  0:00"));

            // The file is taken before stopping because a successful send deletes it, and the wait
            // below checks that deletion.
            File take = take(activity);
            activity.findViewById(R.id.mic).performClick();
            await(() -> list.getChildCount() == 2 && !take.exists());
            View bubble = list.getChildAt(1);
            assertEquals(View.VISIBLE, bubble.findViewById(R.id.audioPlayer).getVisibility());
            // A single tick right after sending.
            assertEquals("✓", ((TextView) bubble.findViewById(R.id.ticks)).getText().toString());
            // Index 1 because index 0 is the seeded message; the backend names each upload
            // "/uploads/voice-N.m4a".
            String url = messages(backend).getJSONObject(1).getString("media_url");
            assertTrue(url.endsWith(".m4a"));
            assertArrayEquals(VOICE, okhttp3.ResponseBody.create(Live.get(backend, "2", url), null).bytes());
            // The activity is torn down while the backend is still open.
            c.pause().stop().destroy();
        }
    }

    @Test public void cancelledVoiceIsDeletedAndNotSent() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            ActivityController<ChatThreadActivity> c = thread(true);
            await(() -> c.get().<RecyclerView>findViewById(R.id.messages).getChildCount() == 1);
            c.get().findViewById(R.id.mic).performClick();
            File take = take(c.get());
            c.get().findViewById(R.id.cancelRec).performClick();
            // Cancelling deletes the take at once and hides the cancel control.
            assertFalse(take.exists());
            assertEquals(View.GONE, c.get().findViewById(R.id.cancelRec).getVisibility());
            // Gives any upload that was wrongly started time to reach the backend before the count
            // of one is checked.
            Thread.sleep(300);
            assertEquals(1, messages(backend).length());
            c.pause().stop().destroy();
        }
    }

    /**
     * This test's shadow replaces Microphone, so start() still writes a file but stop() throws.
     */
    @Config(shadows = ShortTakeRecorder.class)
    @Test public void voiceWhoseStopFailsIsNotSent() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            ActivityController<ChatThreadActivity> c = thread(true);
            await(() -> c.get().<RecyclerView>findViewById(R.id.messages).getChildCount() == 1);
            c.get().findViewById(R.id.mic).performClick();
            // Confirms a take was made, so the unsent message comes from the failed stop and not
            // from a missing file.
            take(c.get());
            c.get().findViewById(R.id.mic).performClick();
            assertEquals(View.GONE, c.get().findViewById(R.id.cancelRec).getVisibility());
            Thread.sleep(300);
            assertEquals(1, messages(backend).length());
            c.pause().stop().destroy();
        }
    }

    @Test public void playPauseSeekAndSwitchBubbles() throws Exception {
        // Every player reports a 65 000 ms length, which shows as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65_000, 0));
        try (ChatBackend backend = Live.start("1")) {
            // Two voice messages from user 2 follow the seeded one, so the list reaches three
            // rows: the seed, a.m4a and b.m4a.
            Live.call(backend, "2", "/api/chat/send", "{\"target_user_id\":\"1\",\"media_url\":\"/uploads/a.m4a\"}");
            Live.call(backend, "2", "/api/chat/send", "{\"target_user_id\":\"1\",\"media_url\":\"/uploads/b.m4a\"}");
            ActivityController<ChatThreadActivity> c = thread(true);
            RecyclerView list = c.get().findViewById(R.id.messages);
            await(() -> list.getChildCount() == 3);
            ImageButton first = list.getChildAt(1).findViewById(R.id.audioPlay), second = list.getChildAt(2).findViewById(R.id.audioPlay);
            SeekBar firstBar = list.getChildAt(1).findViewById(R.id.audioSeek);
            TextView firstTime = list.getChildAt(1).findViewById(R.id.audioTime);

            first.performClick();
            // Playing shows the elapsed time over the total: 0 ms and 65 000 ms give "0:00 /
            // 1:05".
            await(() -> "0:00 / 1:05".contentEquals(firstTime.getText()));
            assertEquals(android.R.drawable.ic_media_pause, shadowOf(first.getDrawable()).getCreatedFromResId());
            // A second click on the same bubble pauses it and puts the play icon back.
            first.performClick();
            assertEquals(R.drawable.ic_voice_play, shadowOf(first.getDrawable()).getCreatedFromResId());
            // A user seek to 30 000 updates the label to "0:30 / 1:05", so the bar's progress is
            // in milliseconds.
            shadowOf(firstBar).getOnSeekBarChangeListener().onProgressChanged(firstBar, 30_000, true);
            assertEquals("0:30 / 1:05", firstTime.getText().toString());

            // Starting another bubble stops the first one: its icon goes back to play and its bar
            // returns to 0.
            second.performClick();
            await(() -> shadowOf(second.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
            assertEquals(R.drawable.ic_voice_play, shadowOf(first.getDrawable()).getCreatedFromResId());
            assertEquals(0, firstBar.getProgress());
            c.pause().stop().destroy();
        }
    }
}
