/*
 * Turns chat backend JSON into plain mutable objects whose fields fall back to defaults. Contacts
 * and groups both become Contact rows. A group row holds its group id in both id and groupId, so
 * callers tell the two kinds apart by groupId. Direct and group threads both become Direct and
 * share one message parser, with the group's name and image standing in for the peer. When a
 * last-message object is present it fills the preview fields and marks whether the current user
 * sent it, which is why the list parsers take the caller's own id.
 */
package br.com.garmero.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Mappers do JSON do backend de chat (campos snake_case). */
public final class ChatModels {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private ChatModels() { }

    // ─── Mídia (áudio) ──────────────────────────────────────────────
    public static boolean isAudio(String url) {
        // Decides by file extension alone. Case is ignored and any query string is cut off first,
        // so clip.M4A?sig=1 becomes clip.m4a and matches. Null or extensionless URLs return false.
        if (url == null) return false;
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        return u.endsWith(".weba") || u.endsWith(".webm") || u.endsWith(".m4a")
                || u.endsWith(".mp3") || u.endsWith(".ogg") || u.endsWith(".oga")
                || u.endsWith(".wav") || u.endsWith(".aac") || u.endsWith(".3gp");
    }

    // ─── Contato / conversa ─────────────────────────────────────────
    public static final class Contact {
        /**
         * For contacts this is the user id; for groups it equals groupId.
         */
        public String id;
        /** Preenchido para conversas em grupo (group.id). */
        public String groupId;
        public String displayName;
        public String avatarUrl;
        /**
         * Group rows always set this to false.
         */
        public boolean online;
        public int unreadCount;
        public String lastBody;     // null = ainda não conversou (só aparece em Amigos)
        public String lastAt;
        public boolean lastMine;

        /**
         * True whenever a last_message object was present, even if its body was missing, because
         * applyLastMessage then stores "".
         */
        public boolean hasConversation() { return lastBody != null; }

        /**
         * Maps one contacts item, using defaults such as the "Contato" name for missing fields.
         * groupId stays null, so openConversation treats the row as a direct contact.
         */
        static Contact from(JSONObject o, String meId) {
            Contact c = new Contact();
            c.id = o.optString("id", "");
            c.displayName = o.optString("display_name", "Contato");
            c.avatarUrl = o.optString("avatar_url", "");
            c.online = o.optBoolean("online", false);
            c.unreadCount = o.optInt("unread_count", 0);
            applyLastMessage(c, o.optJSONObject("last_message"), meId);
            return c;
        }

        /** Item de /api/chat/groups. */
        static Contact fromGroup(JSONObject o, String meId) {
            // Name and images come from the nested group object; an empty object replaces a
            // missing one so each field takes its default. Unread count and last message come from
            // the outer item. The thumbnail wins over avatar_url unless it is empty.
            Contact c = new Contact();
            JSONObject g = o.optJSONObject("group");
            if (g == null) g = new JSONObject();
            c.groupId = g.optString("id", "");
            c.id = c.groupId;
            c.displayName = g.optString("name", "Grupo");
            String thumb = g.optString("thumbnail_url", "");
            c.avatarUrl = thumb.isEmpty() ? g.optString("avatar_url", "") : thumb;
            c.online = false;
            c.unreadCount = o.optInt("unread_count", 0);
            applyLastMessage(c, o.optJSONObject("last_message"), meId);
            return c;
        }

        /**
         * With no last message the preview fields stay null, which keeps the row out of the
         * conversations filter. lastMine is true only when the sender id equals meId, and a null
         * meId always gives false.
         */
        private static void applyLastMessage(Contact c, JSONObject last, String meId) {
            if (last == null) return;
            c.lastBody = last.optString("body", "");
            c.lastAt = last.optString("created_at", "");
            JSONObject s = last.optJSONObject("sender");
            String sid = s != null ? s.optString("id", "") : "";
            c.lastMine = meId != null && meId.equals(sid);
        }
    }

    /**
     * Throws JSONException when the body is not a JSON array; entries that are not objects are
     * skipped instead of failing the whole list.
     */
    public static List<Contact> parseContacts(String json, String meId) throws JSONException {
        List<Contact> out = new ArrayList<>();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(Contact.from(o, meId));
        }
        return out;
    }

    /**
     * Same rules as parseContacts, mapping each object through fromGroup.
     */
    public static List<Contact> parseGroups(String json, String meId) throws JSONException {
        List<Contact> out = new ArrayList<>();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(Contact.fromGroup(o, meId));
        }
        return out;
    }

    // ─── Thread ─────────────────────────────────────────────────────
    public static final class Message {
        public String id;
        public String conversationId;
        public String recipientId;
        /** Preenchido quando vem de conversa em grupo. */
        public String groupId;
        public String senderId;
        public String senderName;
        public String senderAvatar;
        public String body;
        public String mediaUrl;
        public String createdAt;
        public boolean isDelivered;
        public boolean isRead;

        /**
         * Missing keys become empty strings, with two exceptions. groupId is null when group_id is
         * absent or JSON null. The three sender fields stay null when there is no sender object.
         */
        static Message from(JSONObject o) {
            Message m = new Message();
            m.id = o.optString("id", "");
            m.conversationId = o.optString("conversation_id", "");
            m.recipientId = o.optString("recipient_id", "");
            m.groupId = o.isNull("group_id") ? null : o.optString("group_id", null);
            m.body = o.optString("body", "");
            m.mediaUrl = o.optString("media_url", "");
            m.createdAt = o.optString("created_at", "");
            m.isDelivered = o.optBoolean("is_delivered", false);
            m.isRead = o.optBoolean("is_read", false);
            JSONObject s = o.optJSONObject("sender");
            if (s != null) {
                m.senderId = s.optString("id", "");
                m.senderName = s.optString("display_name", "");
                m.senderAvatar = s.optString("avatar_url", "");
            }
            return m;
        }
    }

    /**
     * Result of both thread parsers. Neither sets peerOnline, so it stays false. peerName and
     * peerAvatar stay null when the peer or group object is missing.
     */
    public static final class Direct {
        public final List<Message> messages = new ArrayList<>();
        public String peerName;
        public String peerAvatar;
        public boolean peerOnline;
        public String conversationId;
    }

    /**
     * The root must be a JSON object, while peer, conversation and messages are each optional;
     * messages keep the server's order and non-object entries are skipped.
     */
    public static Direct parseDirect(String json) throws JSONException {
        Direct d = new Direct();
        JSONObject root = new JSONObject(json);
        JSONObject peer = root.optJSONObject("peer");
        if (peer != null) {
            d.peerName = peer.optString("display_name", "Contato");
            d.peerAvatar = peer.optString("avatar_url", "");
        }
        JSONObject conv = root.optJSONObject("conversation");
        if (conv != null) d.conversationId = conv.optString("id", "");
        JSONArray msgs = root.optJSONArray("messages");
        if (msgs != null) {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject o = msgs.optJSONObject(i);
                if (o != null) d.messages.add(Message.from(o));
            }
        }
        return d;
    }

    /** Thread de grupo: mesmo shape + campo "group". */
    public static Direct parseGroup(String json) throws JSONException {
        // Same steps as parseDirect, except the header comes from "group", with the thumbnail
        // preferred over avatar_url as in fromGroup.
        Direct d = new Direct();
        JSONObject root = new JSONObject(json);
        JSONObject g = root.optJSONObject("group");
        if (g != null) {
            d.peerName = g.optString("name", "Grupo");
            String thumb = g.optString("thumbnail_url", "");
            d.peerAvatar = thumb.isEmpty() ? g.optString("avatar_url", "") : thumb;
        }
        JSONObject conv = root.optJSONObject("conversation");
        if (conv != null) d.conversationId = conv.optString("id", "");
        JSONArray msgs = root.optJSONArray("messages");
        if (msgs != null) {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject o = msgs.optJSONObject(i);
                if (o != null) d.messages.add(Message.from(o));
            }
        }
        return d;
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public static Message parseMessage(String json) throws JSONException {
        return Message.from(new JSONObject(json));
    }
}
