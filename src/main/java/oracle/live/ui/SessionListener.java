package oracle.live.ui;

import android.graphics.Bitmap;

/**
 * What AgentAssociator needs from the service while it finds an agent: the tokens it sends and the
 * results it reports. CommunicationService fills this role; only when the listener is the service
 * does AgentAssociator also time the queue on its session and end its call after a callback offer.
 *
 * <p>ShareEventListener holds the same twelve methods under other names (getLabel, getSubtitle,
 * onProgress, onStateChanged, onImageReceived, onStart, onStop …).</p>
 */
interface SessionListener {
    /**
     * The meeting's jwt, sent as the bearer token and in the queue URL.
     */
    String getJwt();

    /**
     * The client key the context push gave back, or null/"" before the first push.
     */
    String getClientKey();

    void setClientKey(String clientKey);

    /**
     * How long to wait for an agent, in milliseconds (the team's maxWaitTime, or 3 minutes).
     */
    void setMaxWaitTime(int maxWaitTimeMs);

    /**
     * The attempt failed; the argument is the string resource id of the reason.
     */
    void onFailure(int resourceId);

    /**
     * An agent was assigned; the argument is the agent's address.
     */
    void onAssociateAssigned(String associateAddress);

    /**
     * The queue entry was upgraded to a conversation with the assigned agent.
     */
    void onUpgrade(String assignedAgent, String conversationKey);

    void onQueuePosition(String queuePosition);

    /**
     * The agent's avatar, stored by the service under the tenant ID and the agent's address.
     */
    void onAvatarReceived(String tenantId, String associateAddress, Bitmap avatar);

    void onAssociateName(String displayName);

    /**
     * The callback request finished, successfully or not.
     */
    void onCallbackInitiated();

    void onCallbackDeclined();
}
