package app.call;

import java.util.Collection;
import java.util.Map;

import app.signaling2.Message;
import app.signaling3.SessionPackage;
import app.signaling3.Task;

public class CallManager extends SessionPackage {

    /**
     * CallManager listener
     */
    public abstract static class CallManagerListener {

        /**
         * Notifies when call ends
         *
         * @param call instance of {@link Call} object.
         */
        public abstract void onCallEnded(Call call);

        public abstract void onCallConfigured(Call call, CallConfig note, Map<String,?> extMessageHeaders);
    }

    private CallManagerListener listener;

    public CallManager() {
        this("call");
    }

    public CallManager(String name) {
        super(name);
    }

    /**
     * Creates a call and registers it with this manager.
     *
     * @param lclUserName    local user username.
     * @param rmtUserName    remote user username.
     * @param subsessionId   subsession id of the call.
     * @return instance of {@link Call} object.
     */
    public Call createAndRegisterCall(String lclUserName, String rmtUserName, String subsessionId) {
        Call call = new Call(this, lclUserName, rmtUserName, subsessionId);
        addEntry(call);
        return call;
    }

    @Override
    protected void onEntries(Collection<Task> variousEntry) {

        for (Task e : variousEntry) {
            Call call = (Call) e;
            CallManagerListener callManagerListener = this.listener;
            if (callManagerListener != null) {
                callManagerListener.onCallEnded(call);
            }

        }

    }

    /**
     * A null call is ignored. Teardown disposes the media session and marks the call disposed.
     */
    public void endCall(Call task) {
        if (task != null) {
            task.start();
        }
    }

    /**
     * Builds a call from the frame: its local user is the frame's initiator and its remote user
     * the target. The call is registered before the frame is processed, so a transition to a
     * finished state can already remove it.
     */
    @Override
    protected void onMessage(Message frame) {
        String offerId = frame.getHeader().getInitiator();
        String offeredId = frame.getHeader().getTarget();
        Call call = new Call(this, offerId, offeredId, frame.getControl().getSubsessionId());
        addEntry(call);
        call.onResponse(frame);
    }

    /**
     * Unlike createAndRegisterCall, this does not register the call with the manager.
     */
    public Call createCall(String userName, String offerId, String subSessionId) {
        return new Call(this, userName, offerId, subSessionId);
    }

    /**
     * Only calls without a stream id are removed when finished; streaming calls stay registered.
     */
    void notifyCallEnded(Call call) {
        if (call != null) {
            if (call.getStreamId() == null) {
                removeEntry(call.getName());//call, deleted here
            }
        }
    }

    CallManagerListener getListener() {
        return listener;
    }

    public void setListener(CallManagerListener listener) {
        this.listener = listener;
    }

}
