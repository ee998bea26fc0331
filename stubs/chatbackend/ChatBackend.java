/*
 * Stand-in for the chat backend, which can't be had here: a small working replacement that serves
 * on loopback all that the app calls, for the README's start and the tests. OkHttp's MockWebServer
 * does the HTTP and WebSocket serving; this dispatcher works out every answer from the state it
 * keeps (users, friendships, one group, conversations, messages, uploaded files, push tokens).
 * The session cookie names the user; no cookie, or an unknown one, gets 401.
 */
package chatbackend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatBackend extends Dispatcher implements Closeable {

    public static final String COOKIE = "kis_session";

    private static final class User {
        final String id, name, avatar;
        User(String id, String name) {
            this.id = id;
            this.name = name;
            this.avatar = "/uploads/avatar-" + id + ".png";
        }
    }

    /** A direct conversation (two members, no group) or a group's. */
    private static final class Conversation {
        final String id, groupId, name;
        final List<String> members;
        final Map<String, Integer> unread = new HashMap<>();
        Conversation(String id, String groupId, String name, List<String> members) {
            this.id = id;
            this.groupId = groupId;
            this.name = name;
            this.members = members;
        }
    }

    private static final class Message {
        final String id, senderId, body, mediaUrl, createdAt;
        final Conversation conversation;
        boolean delivered, read;
        Message(String id, Conversation c, String senderId, String body, String mediaUrl) {
            this.id = id;
            this.conversation = c;
            this.senderId = senderId;
            this.body = body;
            this.mediaUrl = mediaUrl;
            this.createdAt = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Set<String> friendships = new HashSet<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private int lastId = 100;

    /** Four users (1 Ana, 2 Bruno, 3 Carla, 4 Davi), their friendships, one group, two threads. */
    public ChatBackend() {
        for (String[] u : new String[][]{{"1", "Ana"}, {"2", "Bruno"}, {"3", "Carla"}, {"4", "Davi"}}) {
            User user = new User(u[0], u[1]);
            users.put(user.id, user);
            files.put(user.avatar, square(Integer.parseInt(user.id)));
        }
        for (String pair : new String[]{"1|2", "1|3", "1|4", "2|3"}) friendships.add(pair);
        Conversation group = new Conversation("c1", "g1", "Família", List.of("1", "2", "3"));
        conversations.put(group.id, group);
        store(new Message("m1", group, "3", "Bom dia, pessoal", ""));
        store(new Message("m2", direct("1", "2"), "2", "Oi, Ana!", ""));
        server.setDispatcher(this);
    }

    /** Serves on this port of the loopback address, or on a free one for 0. */
    public ChatBackend start(int port) throws IOException {
        server.start(java.net.InetAddress.getLoopbackAddress(), port);
        return this;
    }

    /** The backend's origin, with no trailing slash. */
    public String url() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    /** The session cookie of a user, as the web login leaves it. */
    public String cookie(String userId) {
        return COOKIE + "=sess-" + userId;
    }

    public synchronized Set<String> pushTokens(String userId) {
        return new HashSet<>(pushTokens.getOrDefault(userId, Set.of()));
    }

    /** Closes every open WebSocket cleanly, as a restarting server does. */
    public synchronized void closeSockets() {
        for (List<WebSocket> open : sockets.values()) for (WebSocket ws : open) ws.close(1001, "restart");
    }

    @Override public void close() throws IOException {
        server.shutdown();
    }

    @Override public synchronized MockResponse dispatch(RecordedRequest req) {
        User me = userOf(req.getHeader("Cookie"));
        if (me == null) return json(401, new JSONObject().toString());
        String path = req.getRequestUrl().encodedPath();
        String[] p = path.substring(1).split("/");
        try {
            if ("GET".equals(req.getMethod())) {
                if (path.equals("/ws")) return socket(me);
                if (files.containsKey(path)) {
                    return new MockResponse().setBody(new Buffer().write(files.get(path)));
                }
                if (path.equals("/api/chat/me")) return ok(user(me));
                if (path.equals("/api/chat/contacts")) return ok(contacts(me));
                if (path.equals("/api/chat/groups")) return ok(groups(me));
                if (p.length == 4 && p[2].equals("direct")) return direct(me, p[3]);
                if (p.length == 4 && p[2].equals("group")) return groupThread(me, p[3]);
            } else if ("POST".equals(req.getMethod())) {
                if (path.equals("/api/chat/upload-audio")) return upload(req);
                if (path.startsWith("/api/push/")) return push(me, p[2], body(req).optString("token"));
                if (path.equals("/api/chat/send")) {
                    JSONObject in = body(req);
                    User to = users.get(in.optString("target_user_id"));
                    if (to == null || !friends(me.id, to.id)) return json(404, "{}");
                    return send(me, direct(me.id, to.id), in);
                }
                if (path.equals("/api/chat/send-group")) {
                    JSONObject in = body(req);
                    Conversation c = groupOf(in.optString("group_id"), me);
                    return c == null ? json(403, "{}") : send(me, c, in);
                }
                if (p.length == 5 && (p[4].equals("delivered") || p[4].equals("read"))) {
                    Conversation c = p[2].equals("group") ? groupOf(p[3], me)
                            : users.containsKey(p[3]) ? direct(me.id, p[3]) : null;
                    return c == null ? json(404, "{}") : receipt(me, c, p[4]);
                }
            }
            return json(404, "{}");
        } catch (JSONException | IOException e) {
            return json(400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private User userOf(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String c : cookieHeader.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && kv[1].startsWith("sess-")) {
                return users.get(kv[1].substring("sess-".length()));
            }
        }
        return null;
    }

    private MockResponse socket(User me) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                synchronized (ChatBackend.this) {
                    sockets.computeIfAbsent(me.id, k -> new ArrayList<>()).add(ws);
                }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                onClosed(ws, code, reason);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (ChatBackend.this) {
                    sockets.getOrDefault(me.id, new ArrayList<>()).remove(ws);
                }
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                onClosed(ws, 1006, "");
            }
        });
    }

    private JSONArray contacts(User me) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (User u : users.values()) {
            if (!friends(me.id, u.id)) continue;
            Conversation c = conversations.get(directKey(me.id, u.id));
            JSONObject o = user(u).put("unread_count", c == null ? 0 : c.unread.getOrDefault(me.id, 0));
            Message last = c == null ? null : last(c);
            if (last != null) o.put("last_message", message(last));
            out.add(o);
        }
        // Latest conversation first, then the friends with none yet.
        out.sort(Comparator.comparing((JSONObject o) -> lastMessageId(o)).reversed());
        return new JSONArray(out);
    }

    private JSONArray groups(User me) throws JSONException {
        JSONArray out = new JSONArray();
        for (Conversation c : conversations.values()) {
            if (c.groupId == null || !c.members.contains(me.id)) continue;
            JSONObject o = new JSONObject().put("group", group(c))
                    .put("unread_count", c.unread.getOrDefault(me.id, 0));
            Message last = last(c);
            if (last != null) o.put("last_message", message(last));
            out.put(o);
        }
        return out;
    }

    private MockResponse direct(User me, String peerId) throws JSONException {
        User peer = users.get(peerId);
        if (peer == null) return json(404, "{}");
        Conversation c = conversations.get(directKey(me.id, peerId));
        JSONObject o = new JSONObject().put("peer", user(peer));
        o.put("conversation", c == null ? JSONObject.NULL : new JSONObject().put("id", c.id));
        return ok(o.put("messages", thread(c)));
    }

    private MockResponse groupThread(User me, String groupId) throws JSONException {
        Conversation c = groupOf(groupId, me);
        if (c == null) return json(403, "{}");
        return ok(new JSONObject().put("group", group(c))
                .put("conversation", new JSONObject().put("id", c.id)).put("messages", thread(c)));
    }

    private MockResponse send(User me, Conversation c, JSONObject in) throws JSONException {
        String body = in.optString("body", "").trim(), media = in.optString("media_url", "");
        if (body.isEmpty() && media.isEmpty()) return json(422, "{}");
        Message m = store(new Message("m" + (++lastId), c, me.id, body, media));
        JSONObject out = message(m);
        push(c.members, new JSONObject().put("action", "chat.message").put("data", out));
        return ok(out);
    }

    /** Marks the other side's messages of c, clears my unread count and tells their senders. */
    private MockResponse receipt(User me, Conversation c, String status) throws JSONException {
        Set<String> senders = new LinkedHashSet<>();
        for (Message m : messages) {
            if (m.conversation != c || m.senderId.equals(me.id)) continue;
            if (m.read || (m.delivered && status.equals("delivered"))) continue;
            m.delivered = true;
            if (status.equals("read")) m.read = true;
            senders.add(m.senderId);
        }
        c.unread.put(me.id, 0);
        JSONObject data = new JSONObject().put("conversation_id", c.id).put("status", status);
        push(senders, new JSONObject().put("action", "chat.receipt").put("data", data));
        return ok(new JSONObject().put("updated", senders.size()));
    }

    private MockResponse upload(RecordedRequest req) throws IOException, JSONException {
        MediaType type = MediaType.parse(String.valueOf(req.getHeader("Content-Type")));
        try (MultipartReader reader = new MultipartReader(
                ResponseBody.create(req.getBody().readByteArray(), type))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                if (!disposition.contains("name=\"audio_file\"")) continue;
                String url = "/uploads/voice-" + (++lastId) + ".m4a";
                files.put(url, part.body().readByteArray());
                return ok(new JSONObject().put("url", url));
            }
        }
        return json(422, "{}");
    }

    private MockResponse push(User me, String action, String token) throws JSONException {
        if (token.isEmpty()) return json(422, "{}");
        Set<String> tokens = pushTokens.computeIfAbsent(me.id, k -> new HashSet<>());
        if (action.equals("fcm-register")) tokens.add(token);
        else if (action.equals("fcm-unregister")) tokens.remove(token);
        else return json(404, "{}");
        return ok(new JSONObject().put("ok", true));
    }

    private Message store(Message m) {
        messages.add(m);
        for (String member : m.conversation.members) {
            if (!member.equals(m.senderId)) m.conversation.unread.merge(member, 1, Integer::sum);
        }
        return m;
    }

    private void push(Iterable<String> userIds, JSONObject event) {
        for (String id : userIds) {
            for (WebSocket ws : sockets.getOrDefault(id, List.of())) ws.send(event.toString());
        }
    }

    private Conversation direct(String a, String b) {
        return conversations.computeIfAbsent(directKey(a, b),
                k -> new Conversation(k, null, null, List.of(a, b)));
    }

    private Conversation groupOf(String groupId, User member) {
        for (Conversation c : conversations.values()) {
            if (groupId.equals(c.groupId) && c.members.contains(member.id)) return c;
        }
        return null;
    }

    private boolean friends(String a, String b) {
        return friendships.contains(a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
    }

    private static String directKey(String a, String b) {
        return a.compareTo(b) < 0 ? "d" + a + "-" + b : "d" + b + "-" + a;
    }

    private Message last(Conversation c) {
        Message last = null;
        for (Message m : messages) if (m.conversation == c) last = m;
        return last;
    }

    private JSONArray thread(Conversation c) throws JSONException {
        JSONArray out = new JSONArray();
        for (Message m : messages) if (m.conversation == c) out.put(message(m));
        return out;
    }

    private static int lastMessageId(JSONObject contact) {
        JSONObject last = contact.optJSONObject("last_message");
        return last == null ? 0 : Integer.parseInt(last.optString("id").substring(1));
    }

    private JSONObject user(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("display_name", u.name)
                .put("avatar_url", u.avatar).put("online", !sockets.getOrDefault(u.id, List.of()).isEmpty());
    }

    private static JSONObject group(Conversation c) throws JSONException {
        return new JSONObject().put("id", c.groupId).put("name", c.name).put("thumbnail_url", "");
    }

    private JSONObject message(Message m) throws JSONException {
        Conversation c = m.conversation;
        JSONObject o = new JSONObject().put("id", m.id).put("conversation_id", c.id);
        if (c.groupId != null) o.put("group_id", c.groupId);
        else o.put("recipient_id", c.members.get(0).equals(m.senderId) ? c.members.get(1) : c.members.get(0));
        User s = users.get(m.senderId);
        return o.put("sender", new JSONObject().put("id", s.id).put("display_name", s.name)
                        .put("avatar_url", s.avatar))
                .put("body", m.body).put("media_url", m.mediaUrl).put("created_at", m.createdAt)
                .put("is_delivered", m.delivered).put("is_read", m.read);
    }

    private static JSONObject body(RecordedRequest req) throws JSONException {
        String text = req.getBody().readUtf8();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static MockResponse ok(Object json) {
        return json(200, json.toString());
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    /** A user's avatar: a square of its own colour. */
    private static byte[] square(int n) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor(n / 5f, .6f, .8f).getRGB();
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
