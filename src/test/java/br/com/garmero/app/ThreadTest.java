/*
 * End-to-end tests of ChatThreadActivity against a live ChatBackend, with the screen opened by a
 * user_id or group_id extra while logged in as user 1. Other users act through Live.call and
 * Live.get, and isRead and the contacts helper read the backend's view of read state and of user
 * 1's connection. The tests cover loading a direct and a group history and marking it read,
 * sending by button and by keyboard action, a sent message showing once, a failed send giving its
 * text back, a failed load, and filtering live messages and receipts by conversation.
 */
package br.com.garmero.app;

import static br.com.garmero.app.Live.await;
import static br.com.garmero.app.Live.row;
import static br.com.garmero.app.Live.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chatbackend.ChatBackend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThreadTest {

    /**
     * Each screen is opened with a single extra, either user_id or group_id.
     */
    private static ActivityController<ChatThreadActivity> open(String extra, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatThreadActivity.class).putExtra(extra, id);
        return Robolectric.buildActivity(ChatThreadActivity.class, i).setup();
    }

    /**
     * Counts shown rows whose body equals the text exactly; this proves a message appears once
     * even though both the send reply and its live echo carry it.
     */
    private static int count(RecyclerView list, String body) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (body.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.body)).getText())) n++;
        }
        return n;
    }

    @Test public void historyShowsBothSidesAndIsMarkedRead() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            Live.call(backend, "1", "/api/chat/send", "{\"target_user_id\":\"2\",\"body\":\"Oi, Bruno\"}");
            ActivityController<ChatThreadActivity> c = open("user_id", "2");
            RecyclerView list = c.get().findViewById(R.id.messages);
            // Two rows: the message user 1 just sent and the other side's greeting that the test
            // expects the backend to hold.
            await(() -> list.getChildCount() == 2);
            assertEquals("Bruno", ((TextView) c.get().findViewById(R.id.name)).getText().toString());
            // The other side's row has no ticks, and its sender name stays hidden in a direct
            // chat, so text gives "".
            assertNull(row(list, R.id.body, "Oi, Ana!").findViewById(R.id.ticks));
            assertEquals("", text(row(list, R.id.body, "Oi, Ana!"), R.id.sender));
            assertEquals("✓", text(row(list, R.id.body, "Oi, Bruno"), R.id.ticks));
            assertTrue(text(row(list, R.id.body, "Oi, Bruno"), R.id.time).matches("\\d\\d:\\d\\d"));
            // Opening the thread must get the backend to mark user 2's messages read.
            await(() -> isRead(backend, "2", "/api/chat/direct/1"));
            c.pause().stop().destroy();

            c = open("group_id", "g1");
            RecyclerView group = c.get().findViewById(R.id.messages);
            await(() -> group.getChildCount() == 1);
            assertEquals("Família", ((TextView) c.get().findViewById(R.id.name)).getText().toString());
            // In a group the sender name of the other side's message is shown.
            assertEquals("Carla", text(group.getChildAt(0), R.id.sender));
            await(() -> isRead(backend, "3", "/api/chat/group/g1"));
            c.pause().stop().destroy();
        }
    }

    /** Whether Ana's WebSocket is open, as her friend Bruno sees it. */
    private static boolean anaOnline(ChatBackend backend) {
        // Reads the contact list as user 2 and returns user 1's online flag, or false when user 1
        // is not listed; any request or JSON failure becomes an AssertionError.
        try {
            JSONArray contacts = new JSONArray(Live.get(backend, "2", "/api/chat/contacts"));
            for (int i = 0; i < contacts.length(); i++) {
                if (contacts.getJSONObject(i).getString("id").equals("1")) return contacts.getJSONObject(i).getBoolean("online");
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the backend has userId's messages of that thread read. */
    private static boolean isRead(ChatBackend backend, String userId, String path) {
        // True when every message of the thread sent by userId has is_read, so an empty thread
        // counts as read.
        try {
            JSONArray messages = new JSONObject(Live.get(backend, userId, path)).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (!messages.getJSONObject(i).getBoolean("is_read")
                        && messages.getJSONObject(i).getJSONObject("sender").getString("id").equals(userId)) return false;
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test public void sentTextAppearsOnceAndAFailedOneComesBack() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            ActivityController<ChatThreadActivity> c = open("user_id", "2");
            RecyclerView list = c.get().findViewById(R.id.messages);
            EditText input = c.get().findViewById(R.id.input);
            // Waiting for the live connection means the echo of the send will arrive, which makes
            // the once-only check meaningful.
            await(() -> list.getChildCount() == 1 && anaOnline(backend));

            // A whitespace-only input must send nothing: afterwards the backend holds only the
            // greeting and this one message.
            input.setText("   ");
            c.get().findViewById(R.id.send).performClick();
            input.setText("Tudo bem?");
            c.get().findViewById(R.id.send).performClick();
            await(() -> count(list, "Tudo bem?") == 1);
            // The sleep and an extra looper pass let a late echo arrive before counting again.
            Thread.sleep(300);
            Live.await(() -> true);
            assertEquals(1, count(list, "Tudo bem?"));
            assertEquals(2, new JSONObject(Live.get(backend, "2", "/api/chat/direct/1")).getJSONArray("messages").length());

            input.setText("E agora?");
            // The keyboard's send action must send just as the button does.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            await(() -> count(list, "E agora?") == 1);

            // Switching the cookie to user 9 makes the send fail; the input is cleared at once and
            // the text is restored after the failure.
            android.webkit.CookieManager.getInstance().setCookie(backend.url(), backend.cookie("9"));
            input.setText("Perdida");
            c.get().findViewById(R.id.send).performClick();
            assertEquals("", input.getText().toString());
            await(() -> "Perdida".contentEquals(input.getText()));
            c.pause().stop().destroy();

            // The user 9 cookie is still set, so reopening the thread fails to load and shows the
            // failure status; then the screen is closed while its first request is held.
            TextView status = open("user_id", "2").get().findViewById(R.id.status);
            await(() -> "Falha ao carregar a conversa.".contentEquals(status.getText()));
            Live.closeWhileLoading(backend, ChatThreadActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ChatThreadActivity.class).putExtra("user_id", "2"));
        }
    }

    @Test public void liveMessagesOfThisThreadOnlyAndReceiptsTickMine() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            Live.call(backend, "1", "/api/chat/send", "{\"target_user_id\":\"2\",\"body\":\"Viu?\"}");
            ActivityController<ChatThreadActivity> c = open("user_id", "2");
            RecyclerView list = c.get().findViewById(R.id.messages);
            await(() -> list.getChildCount() == 2 && anaOnline(backend));

            // A message from user 3 belongs to another conversation; user 2 then marks the thread
            // read, and the test waits for the read colour on user 1's ticks.
            Live.call(backend, "3", "/api/chat/send", "{\"target_user_id\":\"1\",\"body\":\"Outra conversa\"}");
            Live.call(backend, "2", "/api/chat/direct/1/read", "");
            int read = c.get().getColor(R.color.kis_read);
            await(() -> row(list, R.id.body, "Viu?").<TextView>findViewById(R.id.ticks).getCurrentTextColor() == read);
            assertEquals("✓✓", text(row(list, R.id.body, "Viu?"), R.id.ticks));

            Live.call(backend, "2", "/api/chat/send", "{\"target_user_id\":\"1\",\"body\":\"Vi sim\"}");
            await(() -> row(list, R.id.body, "Vi sim") != null);
            // The live message of the thread is shown, the other conversation's never is, and the
            // new one is marked read on the backend since the thread is open.
            assertNull(row(list, R.id.body, "Outra conversa"));
            assertNotNull(row(list, R.id.body, "Vi sim"));
            await(() -> isRead(backend, "2", "/api/chat/direct/1"));
            c.pause().stop().destroy();
        }
    }
}
