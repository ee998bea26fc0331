/*
 * Unit tests of MessageAdapter without a RecyclerView: messages are built from JSON through
 * ChatModels.parseMessage, and bind inflates and fills a row by calling onCreateViewHolder and
 * onBindViewHolder by hand. A second test checks UiUtil.clock in a fixed time zone.
 */
package br.com.garmero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    /**
     * Each message gets sender name "U" plus the sender id and body "b" plus its own id, with no
     * media and no time.
     */
    private static ChatModels.Message message(String id, String conversation, String sender) throws Exception {
        return ChatModels.parseMessage(new JSONObject().put("id", id).put("conversation_id", conversation)
                .put("sender", new JSONObject().put("id", sender).put("display_name", "U" + sender))
                .put("body", "b" + id).toString());
    }

    private static View bind(MessageAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Uses the position's view type, so position 0 gets the mine layout and position 1 the
        // theirs layout, as in the adapter.
        MessageAdapter.VH holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test public void rowsAreMineOrTheirsOncePerIdAndReceiptsMarkOnlyMine() throws Exception {
        MessageAdapter adapter = new MessageAdapter("1", true);
        ChatModels.Message mine = message("m1", "c1", "1"), theirs = message("m2", "c1", "2");
        ChatModels.Message otherThread = message("m3", "c2", "1");
        adapter.setAll(List.of(mine, theirs, otherThread));
        // m2 is already shown, so it is refused; m4 is new, giving 4 items and last index 3.
        assertFalse(adapter.append(message("m2", "c1", "2")));
        assertTrue(adapter.append(message("m4", "c1", "2")));
        assertEquals(4, adapter.getItemCount());
        assertEquals(3, adapter.lastIndex());

        View mineRow = bind(adapter, 0), theirRow = bind(adapter, 1);
        // My undelivered message shows one tick and no audio player because it has no media; their
        // row has no ticks and shows U2 since the adapter is for a group.
        assertEquals("✓", ((TextView) mineRow.findViewById(R.id.ticks)).getText().toString());
        assertEquals(View.GONE, mineRow.findViewById(R.id.audioPlayer).getVisibility());
        assertNull(theirRow.findViewById(R.id.ticks));
        assertEquals("U2", ((TextView) theirRow.findViewById(R.id.sender)).getText().toString());

        // The receipts change the original objects, so the test checks mine, theirs and
        // otherThread directly; the receipt for c1 must leave the c2 message and the other
        // sender's message untouched.
        adapter.applyReceipt("c1", "delivered");
        assertTrue(mine.isDelivered);
        assertFalse(mine.isRead);
        adapter.applyReceipt("c1", "read");
        assertTrue(mine.isRead);
        assertFalse(otherThread.isDelivered || theirs.isDelivered);
        assertEquals("✓✓", ((TextView) bind(adapter, 0).findViewById(R.id.ticks)).getText().toString());
    }

    @Test public void clockIsLocalHoursAndMinutesOrEmpty() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // At UTC-3, 10:05:59Z becomes 07:05 with the seconds dropped, and 04:30 at +02:00 is
            // 02:30Z, so 23:30 of the day before; a null, an empty or a non-ISO string gives "".
            TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
            assertEquals("07:05", UiUtil.clock("2026-12-16T10:05:59Z"));
            assertEquals("23:30", UiUtil.clock("2026-12-17T04:30:00.123+02:00"));
            assertEquals("", UiUtil.clock(null));
            assertEquals("", UiUtil.clock(""));
            assertEquals("", UiUtil.clock("16/12/2026 10:05"));
        } finally {
            // Restoring the default zone keeps this change from reaching other tests in the same
            // JVM.
            TimeZone.setDefault(zone);
        }
    }
}
