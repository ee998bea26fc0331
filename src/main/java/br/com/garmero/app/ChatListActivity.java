/*
 * Shows the chat inbox as three tabs drawn from two cached lists: contacts, which feed both the
 * conversations tab and the friends tab, and groups. Network loads run one at a time on a
 * background executor and hand their parsed list back to the UI thread. There, render picks the
 * list for the current tab and shows or hides the empty message. The user's own id is fetched
 * first, then passed to the parsers and to the thread screen. A ChatSocket opened in onCreate
 * reloads the visible tab on every incoming message, and its connection state lights or dims a
 * status dot.
 */
package br.com.garmero.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Caixa de entrada: abas de conversas/amigos/grupos + WebSocket live updates. */
public class ChatListActivity extends Activity implements ChatSocket.Listener {

    /**
     * Tab indices kept in currentTab; selectTab, render and reloadCurrent only compare them for
     * equality.
     */
    private static final int TAB_CONVERSAS = 0;
    private static final int TAB_AMIGOS = 1;
    private static final int TAB_GRUPOS = 2;

    private RecyclerView contactsList;
    private ConversationAdapter adapter;
    private SwipeRefreshLayout swipe;
    private TextView empty;
    private View wsDot;
    private TextView tabConversas;
    private TextView tabAmigos;
    private TextView tabGrupos;

    /**
     * Single thread, so requests run one at a time in submission order. loadMeThenContacts relies
     * on this so meId is set before contacts are parsed. Loads queued after onDestroy's shutdownNow
     * are dropped.
     */
    private final ExecutorService io = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    private ChatSocket socket;
    /**
     * The user's own id, empty until /api/chat/me succeeds; it is written on the io thread and
     * read by the parsers and openConversation.
     */
    private String meId = "";
    private int currentTab = TAB_CONVERSAS;
    /**
     * The latest contacts result, replaced as a whole on the UI thread; both the conversations and
     * friends tabs read from it.
     */
    private List<ChatModels.Contact> allContacts = new ArrayList<>();
    private List<ChatModels.Contact> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_chat_list);
        UiUtil.applySystemInsets(findViewById(R.id.root));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        wsDot = findViewById(R.id.wsDot);
        empty = findViewById(R.id.empty);
        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this::reloadCurrent);

        contactsList = findViewById(R.id.list);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConversationAdapter(this::openConversation);
        contactsList.setAdapter(adapter);

        tabConversas = findViewById(R.id.tabConversas);
        tabAmigos = findViewById(R.id.tabAmigos);
        tabGrupos = findViewById(R.id.tabGrupos);
        tabConversas.setOnClickListener(v -> selectTab(TAB_CONVERSAS));
        tabAmigos.setOnClickListener(v -> selectTab(TAB_AMIGOS));
        tabGrupos.setOnClickListener(v -> selectTab(TAB_GRUPOS));
        // Colors the initial tab before any data arrives.
        updateTabStyles();

        // Contacts load only after the own-id request, because parsing sets lastMine by comparing
        // sender ids with meId.
        loadMeThenContacts();

        // Each chat message the socket delivers reloads the visible tab through onChatMessage.
        socket = new ChatSocket(this);
        socket.connect();
    }

    /**
     * Renders whatever is already cached for the new tab, so the switch is immediate, then
     * refreshes that list from the network. Groups use their own endpoint, and both other tabs
     * share the contacts request.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        updateTabStyles();
        render();
        if (tab == TAB_GRUPOS) {
            loadGroups();
        } else {
            loadContacts();
        }
    }

    private void updateTabStyles() {
        tabConversas.setTextColor(getColor(currentTab == TAB_CONVERSAS ? R.color.kis_accent : R.color.kis_muted));
        tabAmigos.setTextColor(getColor(currentTab == TAB_AMIGOS ? R.color.kis_accent : R.color.kis_muted));
        tabGrupos.setTextColor(getColor(currentTab == TAB_GRUPOS ? R.color.kis_accent : R.color.kis_muted));
    }

    /**
     * The conversations tab is a filtered copy of allContacts that keeps only entries with a last
     * message. For example, with three friends of whom one has a last_message, Amigos shows three
     * rows and Conversas shows one. The empty label appears only when the chosen list has no rows.
     */
    private void render() {
        List<ChatModels.Contact> data;
        String emptyText;
        if (currentTab == TAB_GRUPOS) {
            data = groups;
            emptyText = "Voc\u00ea ainda n\u00e3o participa de grupos.";
        } else if (currentTab == TAB_AMIGOS) {
            data = allContacts;
            emptyText = "Nenhum amigo ainda.";
        } else {
            // Só itens com conversa aparecem nas "Conversas"
            data = new ArrayList<>();
            for (ChatModels.Contact c : allContacts) {
                if (c.hasConversation()) data.add(c);
            }
            emptyText = "Nenhuma conversa ainda.";
        }
        adapter.submit(data);
        empty.setText(emptyText);
        empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A failed or malformed /me response leaves meId empty, and contacts still load. The nested
     * loadContacts queues its request behind this task on the same single thread.
     */
    private void loadMeThenContacts() {
        io.execute(() -> {
            try {
                JSONObject me = new JSONObject(KisApi.getJson("/api/chat/me"));
                meId = me.optString("id", "");
            } catch (Exception ignored) {
            }
            loadContacts();
        });
    }

    private void loadContacts() {
        // Goes through runOnUiThread because loadMeThenContacts calls this method from the io
        // thread.
        runOnUiThread(() -> swipe.setRefreshing(true));
        io.execute(() -> {
            try {
                String body = KisApi.getJson("/api/chat/contacts");
                List<ChatModels.Contact> list = ChatModels.parseContacts(body, meId);
                runOnUiThread(() -> {
                    allContacts = list;
                    // The result is always stored but only drawn while a contacts-backed tab is
                    // showing, so a late reply cannot replace the groups view.
                    if (currentTab != TAB_GRUPOS) render();
                    swipe.setRefreshing(false);
                });
            } catch (Exception e) {
                // On any error the previous list stays on screen and only the spinner stops.
                runOnUiThread(() -> swipe.setRefreshing(false));
            }
        });
    }

    private void loadGroups() {
        runOnUiThread(() -> swipe.setRefreshing(true));
        io.execute(() -> {
            try {
                String body = KisApi.getJson("/api/chat/groups");
                List<ChatModels.Contact> list = ChatModels.parseGroups(body, meId);
                runOnUiThread(() -> {
                    groups = list;
                    // Late group results are kept for the next visit to the tab but are not drawn
                    // over a contacts tab.
                    if (currentTab == TAB_GRUPOS) render();
                    swipe.setRefreshing(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> swipe.setRefreshing(false));
            }
        });
    }

    /**
     * A non-empty groupId marks a group row and is sent as group_id; otherwise the contact id is
     * sent as user_id. meId is passed along as me_id.
     */
    private void openConversation(ChatModels.Contact c) {
        Intent i = new Intent(this, ChatThreadActivity.class);
        if (c.groupId != null && !c.groupId.isEmpty()) {
            i.putExtra("group_id", c.groupId);
        } else {
            i.putExtra("user_id", c.id);
        }
        i.putExtra("name", c.displayName);
        i.putExtra("avatar", c.avatarUrl);
        i.putExtra("me_id", meId);
        startActivity(i);
    }

    private void reloadCurrent() {
        if (currentTab == TAB_GRUPOS) {
            loadGroups();
        } else {
            loadContacts();
        }
    }

    /**
     * Skips the reload while meId is empty, which is the state right after onCreate until the /me
     * request succeeds.
     */
    @Override protected void onResume() {
        super.onResume();
        // Atualiza preview/ordem ao voltar do thread
        if (!meId.isEmpty()) reloadCurrent();
    }

    /**
     * ChatSocket posts this to the main thread; the message content is not used, and a full reload
     * of the visible tab runs instead.
     */
    @Override public void onChatMessage(ChatModels.Message message) {
        // Recarrega lista para refletir preview + ordem
        reloadCurrent();
    }

    /**
     * The inbox ignores read receipts.
     */
    @Override public void onReceipt(String conversationId, String status) { }

    @Override public void onConnectionChange(boolean connected) {
        // Full opacity while connected, dimmed to 0.35 while disconnected.
        wsDot.setAlpha(connected ? 1f : 0.35f);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Closing the socket first marks it closed so no reconnect gets scheduled; shutdownNow
        // then interrupts any running request.
        if (socket != null) socket.close();
        io.shutdownNow();
    }
}
