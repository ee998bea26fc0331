/*
 * Binds a list of ChatModels.Contact to inbox rows. submit replaces the whole list and redraws
 * every row. Each bind fills in the avatar, online dot, last-message preview, time and unread
 * badge, and a tap on a row hands its contact to the OnClick callback given at construction.
 */
package br.com.garmero.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Linhas da caixa de entrada: uma conversa por item. */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.VH> {

    public interface OnClick { void onConversation(ChatModels.Contact contact); }

    private final List<ChatModels.Contact> items = new ArrayList<>();
    private final OnClick onClick;

    public ConversationAdapter(OnClick onClick) { this.onClick = onClick; }

    /**
     * Copies the given contacts into the adapter's own list, so later changes to the caller's list
     * show only after another submit.
     */
    public void submit(List<ChatModels.Contact> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int position) {
        ChatModels.Contact c = items.get(position);
        h.name.setText(c.displayName);
        ChatImages.loadAvatar(h.avatar, c.avatarUrl);
        h.online.setVisibility(c.online ? View.VISIBLE : View.GONE);

        // A null lastBody means there is no message yet, so a prompt shows and the time is hidden.
        // An empty body is shown as media, so the user's own empty message reads Você: mídia.
        if (c.lastBody != null) {
            String preview = (c.lastMine ? "Você: " : "")
                    + (c.lastBody.isEmpty() ? "mídia" : c.lastBody);
            h.preview.setText(preview);
            h.time.setText(UiUtil.clock(c.lastAt));
            h.time.setVisibility(View.VISIBLE);
        } else {
            h.preview.setText("Clique para conversar");
            h.time.setVisibility(View.GONE);
        }

        // Counts above 99 are capped: 7 shows 7 and 150 shows 99+, while zero or less hides the
        // badge.
        if (c.unreadCount > 0) {
            h.badge.setVisibility(View.VISIBLE);
            h.badge.setText(c.unreadCount > 99 ? "99+" : String.valueOf(c.unreadCount));
        } else {
            h.badge.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> onClick.onConversation(c));
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Holds a row's views, looked up once when the row is inflated and reused on every bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final View online;
        final TextView name;
        final TextView preview;
        final TextView time;
        final TextView badge;
        VH(View v) {
            super(v);
            avatar  = v.findViewById(R.id.avatar);
            online  = v.findViewById(R.id.online);
            name    = v.findViewById(R.id.name);
            preview = v.findViewById(R.id.preview);
            time    = v.findViewById(R.id.time);
            badge   = v.findViewById(R.id.badge);
        }
    }
}
