// Loopback replacement of the REST service for runs and tests: the agent queue behind
// conversation/pending (server-sent events), its keep-alives and leaving, and agent assignment.
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The queue: each entry's position falls on advance() or with time; at the front it gets an agent or another outcome. */
public final class AgentQueue {
    /** What an entry at the front of the queue is sent (the SSE event name in brackets). */
    public enum Outcome {
        ASSIGN("Success"), UPGRADE("Upgrade"), NONE("None"), NONE_OUT_OF_HOURS("None"), NO_TEAM("NoTeam"),
        TEAM_BUSY("TeamBusy"), SERVER_BUSY("ServerBusy"), ERROR("Error");

        final String event;

        Outcome(String event) {
            this.event = event;
        }
    }

    public enum State { WAITING, ASSIGNED, UPGRADED, ENDED, LEFT, DISCONNECTED }

    // The None data the client matches to word its callback offer as out of hours.
    public static final String OUT_OF_HOURS = "No team is available to take your call at the moment";

    // Users ahead of a new entry, on top of the entries already waiting in its tenant.
    public volatile int initialAhead;
    // Every this many ms the queue advances by one (0 = only advance() moves it).
    public volatile long advanceEveryMs;
    // A KeepAlive event {"queuePosition":N,"associatesBusy":b} goes to each waiting stream this often
    // (and at once when its position changes).
    public volatile long keepAliveEveryMs = 1000;
    // What an entry at the front gets; ASSIGN and UPGRADE wait for a free agent of the tenant.
    public volatile Outcome outcome = Outcome.ASSIGN;
    // Reports associatesBusy even when an agent is free.
    public volatile boolean associatesBusy;

    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final Map<String, RestModel.Agent> agents = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private long nextAdvanceAt;

    /** One queued user: its stream, its position, and what it was sent. */
    public final class Entry {
        public final String tenantId;
        public final String clientKey;
        public final String token;
        public final String mediaType;
        private final List<Integer> positions = new CopyOnWriteArrayList<>();
        private final List<String> events = new CopyOnWriteArrayList<>();
        private final AtomicInteger keepAlives = new AtomicInteger();
        private volatile State state = State.WAITING;
        private volatile int ahead;
        private volatile RestModel.Agent agent;
        private volatile String conversationKey;
        private RestExchange exchange;
        private OutputStream out;
        private long nextKeepAliveAt;

        Entry(String tenantId, String clientKey, String token, String mediaType, int ahead) {
            this.tenantId = tenantId;
            this.clientKey = clientKey;
            this.token = token;
            this.mediaType = mediaType;
            this.ahead = ahead;
        }

        public State getState() {
            return state;
        }

        // 1 = next in line.
        public int getPosition() {
            return ahead + 1;
        }

        // Every queuePosition sent, oldest first.
        public List<Integer> getPositions() {
            return new ArrayList<>(positions);
        }

        // Every event sent, as "Name data".
        public List<String> getEvents() {
            return new ArrayList<>(events);
        }

        // keepAlive POSTs received for this entry.
        public int getKeepAlives() {
            return keepAlives.get();
        }

        public RestModel.Agent getAgent() {
            return agent;
        }

        public String getConversationKey() {
            return conversationKey;
        }

        boolean active() {
            State s = state;
            return s == State.WAITING || s == State.ASSIGNED || s == State.UPGRADED;
        }
    }

    // ---- test API

    public synchronized RestModel.Agent addAgent(String tenantId, String address, String name) {
        RestModel.Agent a = new RestModel.Agent(tenantId, address, name);
        agents.put(tenantId + "|" + address, a);
        return a;
    }

    public synchronized RestModel.Agent getAgent(String tenantId, String address) {
        return agents.get(tenantId + "|" + address);
    }

    // Frees an agent so the next entry at the front can get it.
    public synchronized void releaseAgent(String tenantId, String address) {
        RestModel.Agent a = getAgent(tenantId, address);
        if (a != null) {
            a.busyWith = null;
        }
    }

    // Entries in join order, finished ones included.
    public List<Entry> getEntries() {
        return new ArrayList<>(entries);
    }

    // The newest entry for a clientKey, or null.
    public Entry getEntry(String clientKey) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).clientKey.equals(clientKey)) {
                return entries.get(i);
            }
        }
        return null;
    }

    // Moves every waiting entry n places forward, then serves the front.
    public synchronized void advance(int n) {
        for (Entry e : entries) {
            if (e.state == State.WAITING && e.ahead > 0) {
                e.ahead = Math.max(0, e.ahead - n);
                if (!serveFront(e)) {
                    sendKeepAlive(e);
                }
            }
        }
    }

    public void advance() {
        advance(1);
    }

    // Sends an entry the outcome now, wherever it stands (ASSIGN/UPGRADE take a free agent, else the first).
    public synchronized boolean finish(Entry e, Outcome o) {
        if (e.state != State.WAITING) {
            return false;
        }
        RestModel.Agent a = freeAgent(e.tenantId);
        if (a == null) {
            for (RestModel.Agent any : agents.values()) {
                if (any.tenantId.equals(e.tenantId)) {
                    a = any;
                    break;
                }
            }
        }
        return deliver(e, o, a);
    }

    // ---- used by RestServer

    synchronized Entry join(String tenantId, String clientKey, String token, String mediaType, RestExchange ex)
            throws IOException {
        Entry old = clientKey == null ? null : getEntry(clientKey);
        if (old != null && old.active()) {
            end(old, State.LEFT);
        }
        int waiting = 0;
        for (Entry e : entries) {
            if (e.state == State.WAITING && e.tenantId.equals(tenantId)) {
                waiting++;
            }
        }
        String key = clientKey != null ? clientKey : "anon-" + ids.incrementAndGet();
        Entry e = new Entry(tenantId, key, token, mediaType, initialAhead + waiting);
        e.exchange = ex;
        e.out = ex.openStream("text/event-stream");
        entries.add(e);
        if (!serveFront(e)) {
            sendKeepAlive(e);
        }
        return e;
    }

    // The active entry for the clientKey (or, without one, the token); null if none.
    synchronized Entry find(String tenantId, String clientKey, String token) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            boolean match = clientKey != null ? e.clientKey.equals(clientKey) : e.token.equals(token);
            if (match && e.tenantId.equals(tenantId) && e.active()) {
                return e;
            }
        }
        return null;
    }

    Entry keepAlive(String tenantId, String clientKey, String token) {
        Entry e = find(tenantId, clientKey, token);
        if (e != null) {
            e.keepAlives.incrementAndGet();
        }
        return e;
    }

    synchronized Entry leave(String tenantId, String clientKey, String token) {
        Entry e = find(tenantId, clientKey, token);
        if (e != null) {
            end(e, State.LEFT);
        }
        return e;
    }

    synchronized void tick() {
        long now = System.currentTimeMillis();
        boolean waiting = false;
        for (Entry e : entries) {
            waiting |= e.state == State.WAITING;
        }
        if (advanceEveryMs <= 0 || !waiting) {
            nextAdvanceAt = now + advanceEveryMs;
        } else if (now >= nextAdvanceAt) {
            nextAdvanceAt = now + advanceEveryMs;
            advance(1);
        }
        for (Entry e : entries) {
            if (e.state == State.WAITING && !serveFront(e) && now >= e.nextKeepAliveAt) {
                sendKeepAlive(e);
            }
        }
    }

    synchronized void closeAll() {
        for (Entry e : entries) {
            if (e.out != null) {
                e.exchange.closeStream();
                e.out = null;
            }
        }
    }

    // ---- internals

    private RestModel.Agent freeAgent(String tenantId) {
        for (RestModel.Agent a : agents.values()) {
            if (a.tenantId.equals(tenantId) && a.busyWith == null) {
                return a;
            }
        }
        return null;
    }

    private boolean busy(String tenantId) {
        return associatesBusy || freeAgent(tenantId) == null;
    }

    // Serves an entry at the front with the current outcome; false while it must go on waiting.
    private boolean serveFront(Entry e) {
        if (e.state != State.WAITING || e.ahead > 0) {
            return false;
        }
        Outcome o = outcome;
        RestModel.Agent a = freeAgent(e.tenantId);
        if ((o == Outcome.ASSIGN || o == Outcome.UPGRADE) && a == null) {
            return false;
        }
        return deliver(e, o, a);
    }

    private boolean deliver(Entry e, Outcome o, RestModel.Agent a) {
        switch (o) {
            case ASSIGN:
            case UPGRADE:
                if (a == null) {
                    return false;
                }
                a.busyWith = e;
                e.agent = a;
                if (o == Outcome.ASSIGN) {
                    e.state = State.ASSIGNED;
                    send(e, o.event, a.address);
                } else {
                    e.state = State.UPGRADED;
                    e.conversationKey = "conv-" + ids.incrementAndGet();
                    send(e, o.event, RestModel.json("assignedAgent", a.address, "conversationKey", e.conversationKey)
                            .toString());
                }
                break;
            case NONE_OUT_OF_HOURS:
                e.state = State.ENDED;
                send(e, o.event, RestModel.json("message", OUT_OF_HOURS).toString());
                break;
            default:
                e.state = State.ENDED;
                send(e, o.event, RestModel.json("message", o == Outcome.NONE ? "No associate is available"
                        : o.event).toString());
        }
        closeStream(e);
        return true;
    }

    private void sendKeepAlive(Entry e) {
        // Built by hand: the client cuts the number at ",\"associatesBusy" or '}', with no spaces.
        int pos = e.getPosition();
        e.positions.add(pos);
        e.nextKeepAliveAt = System.currentTimeMillis() + keepAliveEveryMs;
        send(e, "KeepAlive", "{\"queuePosition\":" + pos + ",\"associatesBusy\":" + busy(e.tenantId) + "}");
    }

    // "event: X\ndata: Y\n\n"; a failed write means the client went away.
    private void send(Entry e, String event, String data) {
        if (e.out == null) {
            return;
        }
        e.events.add(event + " " + data);
        try {
            e.out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            e.out.flush();
        } catch (IOException | RuntimeException x) {
            end(e, State.DISCONNECTED);
        }
    }

    private void end(Entry e, State s) {
        e.state = s;
        if (e.agent != null && e.agent.busyWith == e) {
            e.agent.busyWith = null;
        }
        closeStream(e);
    }

    private void closeStream(Entry e) {
        if (e.out != null) {
            e.out = null;
            e.exchange.closeStream();
        }
    }

    // Agents in the order added.
    public synchronized List<RestModel.Agent> getAgents() {
        return Collections.unmodifiableList(new ArrayList<>(agents.values()));
    }
}
