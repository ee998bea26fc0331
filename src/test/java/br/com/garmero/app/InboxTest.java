/*
 * End-to-end tests of ChatListActivity against a ChatBackend that Live.start runs and logs user 1,
 * 4 or 9 into. Other users act on the backend through Live.call, the test polls the main looper
 * with await, and it finds rows by the text of one of their views. Together the tests check
 * previews, unread badges, the live-connection dot and reconnecting, the three tabs, the extras
 * used to open a thread, pull-to-refresh, empty states, closing during a load and having no
 * session.
 */
package br.com.garmero.app;

import static br.com.garmero.app.Live.await;
import static br.com.garmero.app.Live.row;
import static br.com.garmero.app.Live.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chatbackend.ChatBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test public void tabsListTheirRowsAndLiveMessagesReloadThem() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            // User 2 sends 99 messages to user 1, numbered n0 to n98, so the row must preview n98
            // and show its unread count capped as "99+".
            for (int i = 0; i < 99; i++) Live.call(backend, "2", "/api/chat/send", "{\"target_user_id\":\"1\",\"body\":\"n" + i + "\"}");
            // User 1's own media-only message to user 3 must preview as "Você: mídia" with no
            // badge.
            Live.call(backend, "1", "/api/chat/send", "{\"target_user_id\":\"3\",\"media_url\":\"/uploads/a.jpg\"}");
            ActivityController<ChatListActivity> c = Robolectric.buildActivity(ChatListActivity.class).setup();
            ChatListActivity inbox = c.get();
            ViewGroup list = inbox.findViewById(R.id.list);
            // Waits for both conversation rows and for the dot at full alpha, which the test
            // treats as the live connection being open.
            await(() -> list.getChildCount() == 2 && inbox.findViewById(R.id.wsDot).getAlpha() == 1f);

            View bruno = row(list, R.id.name, "Bruno");
            assertEquals("n98", text(bruno, R.id.preview));
            assertEquals("99+", text(bruno, R.id.badge));
            assertTrue(text(bruno, R.id.time).matches("\\d\\d:\\d\\d"));
            assertEquals("Você: mídia", text(row(list, R.id.name, "Carla"), R.id.preview));
            assertEquals("", text(row(list, R.id.name, "Carla"), R.id.badge));

            // Closing the backend's sockets dims the dot; running the looper 1500 ms ahead lets
            // the delayed reconnect run, and a message sent after that must still reach the list.
            backend.closeSockets();
            await(() -> inbox.findViewById(R.id.wsDot).getAlpha() < 1f);
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            await(() -> inbox.findViewById(R.id.wsDot).getAlpha() == 1f);
            Live.call(backend, "3", "/api/chat/send", "{\"target_user_id\":\"1\",\"body\":\"Chegou?\"}");
            await(() -> row(list, R.id.preview, "Chegou?") != null);

            inbox.findViewById(R.id.tabAmigos).performClick();
            // The friends tab has three rows; a friend with no conversation shows a prompt instead
            // of a preview and no time.
            await(() -> list.getChildCount() == 3);
            assertEquals("Clique para conversar", text(row(list, R.id.name, "Davi"), R.id.preview));
            assertEquals("", text(row(list, R.id.name, "Davi"), R.id.time));

            // A direct row opens ChatThreadActivity with the contact's id, name and avatar plus
            // the logged-in user's id.
            row(list, R.id.name, "Bruno").performClick();
            Intent open = shadowOf(inbox).getNextStartedActivity();
            assertEquals(ChatThreadActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("2", open.getStringExtra("user_id"));
            assertEquals("Bruno", open.getStringExtra("name"));
            assertEquals("/uploads/avatar-2.png", open.getStringExtra("avatar"));
            assertEquals("1", open.getStringExtra("me_id"));

            inbox.findViewById(R.id.tabGrupos).performClick();
            await(() -> row(list, R.id.name, "Família") != null);
            assertEquals("Bom dia, pessoal", text(row(list, R.id.name, "Família"), R.id.preview));
            assertEquals("1", text(row(list, R.id.name, "Família"), R.id.badge));
            // User 1 marks the group read on the backend, then the test calls SwipeRefreshLayout's
            // private mListener by reflection to run the refresh a swipe would start; the reloaded
            // row must lose its badge.
            Live.call(backend, "1", "/api/chat/group/g1/read", "");
            Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
            pull.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) pull.get(inbox.findViewById(R.id.swipe))).onRefresh();
            await(() -> text(row(list, R.id.name, "Família"), R.id.badge).isEmpty());
            row(list, R.id.name, "Família").performClick();
            open = shadowOf(inbox).getNextStartedActivity();
            // A group row passes group_id and no user_id, which is how the thread screen tells the
            // two kinds apart.
            assertEquals("g1", open.getStringExtra("group_id"));
            assertNull(open.getStringExtra("user_id"));
            // The activity is destroyed inside the try, before try-with-resources closes the
            // backend.
            c.pause().stop().destroy();
        }
    }

    /**
     * User 4 has neither conversations nor groups; the groups message is checked without a wait,
     * since switching tabs changes the empty text straight away.
     */
    @Test public void emptyTabsSayWhy() throws Exception {
        try (ChatBackend backend = Live.start("4")) {
            ActivityController<ChatListActivity> c = Robolectric.buildActivity(ChatListActivity.class).setup();
            TextView empty = c.get().findViewById(R.id.empty);
            await(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals("Nenhuma conversa ainda.", empty.getText().toString());
            c.get().findViewById(R.id.tabGrupos).performClick();
            assertEquals("Você ainda não participa de grupos.", empty.getText().toString());
            c.pause().stop().destroy();
        }
    }

    @Test public void closingTheInboxWhileMeLoadsCrashesNothing() throws Exception {
        try (ChatBackend backend = Live.start("1")) {
            // The null intent opens the inbox with no extras.
            Live.closeWhileLoading(backend, ChatListActivity.class, null);
        }
    }

    /**
     * Logged in as user 9, the inbox must end its refresh with no rows; the sleep gives the
     * background load time to start before the wait for refreshing to stop.
     */
    @Test public void withoutSessionTheInboxStaysEmpty() throws Exception {
        try (ChatBackend backend = Live.start("9")) {
            ActivityController<ChatListActivity> c = Robolectric.buildActivity(ChatListActivity.class).setup();
            Thread.sleep(500);
            Live.await(() -> !c.get().<SwipeRefreshLayout>findViewById(R.id.swipe).isRefreshing());
            assertEquals(0, c.get().<ViewGroup>findViewById(R.id.list).getChildCount());
            c.pause().stop().destroy();
        }
    }
}
