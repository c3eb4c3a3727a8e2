/*
 * Base for a unit of work run by a SessionPackage: start calls onStart at most once and records
 * the time in startTime, and send routes messages through the handler's session. The register
 * handler calls onIceStart or onIceUpdate only on tasks that have not started.
 */
package app.signaling3;

import app.signaling2.Message;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Task {

    private final String name;

    private final SessionPackage handler;

    /**
     * Stays -1 until start; isStarted treats any value above zero as started.
     */
    private long startTime = -1;

    /**
     * Names the task with an id that the session generates.
     */
    protected Task(SessionPackage handler) {
        this(handler, handler.getSession().generateId());
    }

    protected Task(SessionPackage handler, String name) {
        this.handler = handler;
        this.name = name;
    }

    protected abstract void onResponse(Message response);

    protected abstract void loadState(JSONObject json) throws JSONException;

    protected final void send(Message msg) {
		handler.getSession().sendMessage(msg);
    }
	
	public final void start() {
        if (!isStarted()) {
            startTime = System.currentTimeMillis();
            onStart();
        }
    }

    protected abstract void onStart();
	
    final boolean isStarted() {
        return startTime > 0;
    }

    protected abstract void onIceStart();

    protected abstract void onIceUpdate();

    public final String getName() {
        return name;
    }

    public SessionPackage getHandler() {
        return handler;
    }

    final long getStartTime() {
        return startTime;
    }
}
