/*
 * Shows one conversation's messages as bubbles, choosing the mine or theirs layout by comparing
 * each message's senderId with meId. The list is replaced whole by setAll, grown one at a time by
 * append, and changed in place by applyReceipt, which updates the Message objects the caller
 * handed in and rebinds only the rows it changed. Binding fills the body, either the audio player
 * or the media image, a local clock time, the ticks in the mine layout and the sender name, which
 * is shown only in groups.
 */
package br.com.garmero.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Balões de uma conversa: os meus à direita, os dos outros à esquerda. */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates the mine layout only for
     * MINE and the theirs layout for anything else.
     */
    private static final int MINE = 1;
    private static final int THEIRS = 2;

    /**
     * Holds the same Message objects the caller passed in, so the flag changes made by
     * applyReceipt are visible to whoever else holds them.
     */
    private final List<ChatModels.Message> items = new ArrayList<>();
    /**
     * Called as meId.equals(...), so it must not be null; a message whose senderId is null counts
     * as theirs.
     */
    private final String meId;
    private final boolean isGroup;

    public MessageAdapter(String meId, boolean isGroup) {
        this.meId = meId;
        this.isGroup = isGroup;
    }

    /**
     * The list must not be null; notifyDataSetChanged rebinds every row because positions can
     * change completely.
     */
    public void setAll(List<ChatModels.Message> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Adds the message at the end, unless one with its id is shown already: the reply to a send
     * and its WebSocket echo appear once.
     */
    public boolean append(ChatModels.Message m) {
        // Linear scan over every shown message on each append; shown ids are compared with equals,
        // so each shown message needs a non-null id.
        for (ChatModels.Message shown : items) {
            if (shown.id.equals(m.id)) return false;
        }
        items.add(m);
        // Only the new last position is announced, so the rows already bound are not redrawn.
        notifyItemInserted(items.size() - 1);
        return true;
    }

    /**
     * Gives -1 when the list is empty.
     */
    public int lastIndex() { return items.size() - 1; }

    /** A chat.receipt: "delivered" or "read" marks my messages of that conversation. */
    public void applyReceipt(String conversationId, String status) {
        // A "read" receipt also counts as delivered; any status other than the two named ones
        // returns without touching a row.
        boolean read = "read".equals(status);
        if (!read && !"delivered".equals(status)) return;
        for (int i = 0; i < items.size(); i++) {
            ChatModels.Message m = items.get(i);
            if (!meId.equals(m.senderId) || !conversationId.equals(m.conversationId)) continue;
            // Skips rows whose state would not change, such as a "delivered" receipt on a message
            // that is already delivered, so notifyItemChanged runs only for real changes; a "read"
            // receipt on a delivered message still goes through.
            if (m.isRead || (m.isDelivered && !read)) continue;
            m.isDelivered = true;
            if (read) m.isRead = true;
            notifyItemChanged(i);
        }
    }

    @Override public int getItemViewType(int position) {
        // With meId "1", a message from sender "2" gets THEIRS and one from "1" gets MINE.
        return meId.equals(items.get(position).senderId) ? MINE : THEIRS;
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == MINE
                ? R.layout.item_message_mine : R.layout.item_message_theirs, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int position) {
        ChatModels.Message m = items.get(position);
        h.body.setText(m.body);
        // The body must not be null; an empty body, as in a media-only message, hides the text
        // view.
        h.body.setVisibility(m.body.isEmpty() ? View.GONE : View.VISIBLE);
        if (ChatModels.isAudio(m.mediaUrl)) {
            // Holders are recycled, so both branches set the player's visibility and the media
            // view, and a row never keeps what the previous message put there.
            ChatImages.loadMedia(h.media, null);
            h.audioPlayer.setVisibility(View.VISIBLE);
            AudioPlayer.bind(m.mediaUrl, h.audioPlay, h.audioSeek, h.audioTime);
        } else {
            h.audioPlayer.setVisibility(View.GONE);
            ChatImages.loadMedia(h.media, m.mediaUrl);
        }
        h.time.setText(UiUtil.clock(m.createdAt));
        // The null checks let one bind method serve both layouts; two ticks show once delivered or
        // read, and only read changes the colour.
        if (h.ticks != null) {
            h.ticks.setText(m.isDelivered || m.isRead ? "✓✓" : "✓");
            h.ticks.setTextColor(h.ticks.getContext().getColor(
                    m.isRead ? R.color.kis_read : R.color.kis_accent_ink));
        }
        if (h.sender != null) {
            h.sender.setText(m.senderName);
            // The name is set for every theirs row, but shown only when the adapter was built for
            // a group.
            h.sender.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        }
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Views are looked up once per inflated row; both layouts share these ids, and findViewById
     * gives null for an id its layout lacks.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView body;
        final ImageView media;
        final View audioPlayer;
        final ImageButton audioPlay;
        final SeekBar audioSeek;
        final TextView audioTime;
        final TextView time;
        /** Only in item_message_mine. */
        final TextView ticks;
        /** Only in item_message_theirs. */
        final TextView sender;
        VH(View v) {
            super(v);
            body        = v.findViewById(R.id.body);
            media       = v.findViewById(R.id.media);
            audioPlayer = v.findViewById(R.id.audioPlayer);
            audioPlay   = v.findViewById(R.id.audioPlay);
            audioSeek   = v.findViewById(R.id.audioSeek);
            audioTime   = v.findViewById(R.id.audioTime);
            time        = v.findViewById(R.id.time);
            ticks       = v.findViewById(R.id.ticks);
            sender      = v.findViewById(R.id.sender);
        }
    }
}
