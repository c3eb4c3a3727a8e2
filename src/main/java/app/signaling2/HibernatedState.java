/*
 * Value object for a session's saved state: sequence counters, user id, time to live and a cookie
 * map, with the session id given at construction. Setters return this so they chain, e.g. new
 * HibernatedState(id).setUserId(u).setTimeToLive(t). equals and hashCode cover all six fields.
 * Calling a setter after the object has been put in a hash set or used as a map key therefore
 * changes its hash.
 */
package app.signaling2;

import java.util.List;
import java.util.Map;

public final class HibernatedState {
    /**
     * Maps each cookie name to a list of values. The setter keeps the caller's map itself, so
     * later changes to that map show up here and in equals.
     */
    private Map<String, List<String>> cookies;
    private int unAckedUpperSeq;
    private int lastInboundSeq;
    private String userId;
    private int timeToLive;
    private String sessionId;

    public HibernatedState(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the stored map itself, which is null until setCookies is called.
     */
    public Map<String, List<String>> getCookies() {
        return cookies;
    }

    public HibernatedState setLastInboundSeq(final int lastInboundSeq) {
        this.lastInboundSeq = lastInboundSeq;
        return this;
    }

    public HibernatedState setSessionId(final String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public HibernatedState setCookies(final Map<String, List<String>> cookies) {
        this.cookies = cookies;
        return this;
    }

    public int getLastInboundSeq() {
        return lastInboundSeq;
    }

    public HibernatedState setTimeToLive(final int timeToLive) {
        this.timeToLive = timeToLive;
        return this;
    }

    public HibernatedState setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public HibernatedState setUnAckedUpperSeq(final int unAckedUpperSeq) {
        this.unAckedUpperSeq = unAckedUpperSeq;
        return this;
    }

    public int getUnAckedUpperSeq() {
        return unAckedUpperSeq;
    }

    public String getUserId() {
        return userId;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match; because the class is final, this behaves the same as instanceof
        // here.
        if ((o == null) || (HibernatedState.this.getClass() != o.getClass())) {
            return false;
        }
        final HibernatedState that = (HibernatedState) o;
        // Compares every field. Null sessionId, userId and cookies are handled.
        return ((lastInboundSeq == that.lastInboundSeq) && (timeToLive == that.timeToLive)
                && (unAckedUpperSeq == that.unAckedUpperSeq)
                && ((cookies != null) ? cookies.equals(that.cookies) : (that.cookies == null))
                && ((sessionId != null) ? sessionId.equals(that.sessionId) : (that.sessionId == null))
                && ((userId != null) ? userId.equals(that.userId) : (that.userId == null)));
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 chain over the same six fields that equals compares, so
        // equal objects hash alike; a null field counts as 0.
        int result = (sessionId != null) ? sessionId.hashCode() : 0;
        result = (31 * result) + ((cookies != null) ? cookies.hashCode() : 0);
        result = (31 * result) + unAckedUpperSeq;
        result = (31 * result) + lastInboundSeq;
        result = (31 * result) + ((userId != null) ? userId.hashCode() : 0);
        result = (31 * result) + timeToLive;
        return result;
    }

    @Override
    public String toString() {
        // Lists all six fields; the cookies print through the map's own toString.
        return "HibernatedState{" + "sessionId='" + sessionId + '\'' + ", cookies=" + cookies
                + ", unAckedUpperSeq=" + unAckedUpperSeq + ", lastInboundSeq=" + lastInboundSeq
                + ", userId='" + userId + '\'' + ", timeToLive=" + timeToLive + '}';
    }
}
