/*
 * Builds the outgoing signaling frames for a Call: requests, responses, messages and errors. Every
 * public builder goes through buildFrame, which stamps the package id, session id and call name,
 * sets initiator and target, and merges custom headers. Each builder then sets a correlation id
 * from the call: invites allocate a new id and store it as the call's remote id, later messages
 * reuse that id, and responses, PRACKs and errors echo the request tag the Call saved from the
 * last incoming REQUEST.
 */
package app.call;

import java.util.HashMap;
import java.util.Map;

import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.signaling2.MessageFactory;
import app.signaling2.MessageHeader;
import app.signaling3.WebSocketSession;

final class CallMessageFactory {

    private static String getOfferId(Call call) {
        WebSocketSession session = call.getHandler().getSession();
        return session.getUserName();
    }

    /**
     * Sends a START with type ERROR; the custom headers are added after the error code and reason
     * are set.
     */
    public static Message createStart(Call task, int errorCode, String reason, Map<String, ?> customHeaders) {
        Message frame = createErrorFrame(task, Action.START, errorCode, reason);
        frame.getHeader().putAllCustomHeaders(customHeaders);
        return frame;
    }

    public static Message createPrack(Call task, Map<String, ?> customHeaders) {

        Message message = buildFrame(task, ControlHeader.MessageType.REQUEST, Action.PRACK, getOfferId(task), getDestination(task), customHeaders);
        message.getControl().setCorrelationId(task.getRequestTag());
        return message;
    }

    /**
     * Uses the session's user name to decide the target. With session user "a", local "a" and
     * remote "b", the target is "b". If the session user is null or differs from the local user,
     * the target is the local user.
     */
    private static String getDestination(Call task) {
        String owner = getOfferId(task);
        if (owner != null && owner.equals(task.getLocalUser())) {
            return task.getRemoteUser();
        } else {
            return task.getLocalUser();
        }
    }

    /**
     * A negative errorCode leaves the error code unset, and a null reason leaves the reason unset.
     */
    public static Message createErrorFrame(Call task, Action action, int errorCode, String reason) {
        Message frame = buildFrame(task, ControlHeader.MessageType.ERROR, action, task.getLocalUser(), task.getRemoteUser(), null);
        frame.getControl().setCorrelationId(task.getRequestTag());
        MessageHeader header = frame.getHeader();
        if (errorCode >= 0) {
            header.setErrorCode(errorCode);
        }
        if (reason != null) {
            header.setReason(reason);
        }
        return frame;
    }

    public static Message createMessage(Call task, Action action, Map<String, ?> customSendParms) {

        Message info = buildFrame(task, ControlHeader.MessageType.MESSAGE, action, getOfferId(task), getDestination(task), customSendParms);
        info.getControl().setCorrelationId(task.getRemoteId());
        return info;
    }

    private static Message buildFrame(Call task, ControlHeader.MessageType messageType, Action operation, String fromId, String toId, Map<String, ?> customHeaders) {

        // For streaming calls, stream_id and stream_type go in first and custom headers are merged
        // over them, so a custom header with the same key wins.
        Map<String, Object> allHeaders = null;
        if (task.getStreamId() != null) {
            allHeaders = new HashMap<>();
            allHeaders.put("stream_id", task.getStreamId());
            allHeaders.put("stream_type", task.getStreamType());
            if (customHeaders != null) {
                allHeaders.putAll(customHeaders);
            }
        }
        Message frame = MessageFactory.create(messageType, operation.getValue(), task.getHandler().getPackageId(), getLocalSessionId(task), task.getName(), null);
        MessageHeader header = frame.getHeader();
        header.setInitiator(fromId);
        header.setTarget(toId);
        if (allHeaders != null) {
            header.putAllCustomHeaders(allHeaders);
        } else {
            header.putAllCustomHeaders(customHeaders);
        }
        return frame;
    }

    private static String getLocalSessionId(Call task) {
        return task.getHandler().getSession().getSessionId();
    }

    public static Message createInvite(Call task, Map<String, ?> customHeaders) {
        Message message = buildFrame(task, ControlHeader.MessageType.REQUEST, Action.START, getOfferId(task), getDestination(task), customHeaders);
        // A fresh subsession id is stored on the call as its remote id so that createMessage can
        // later correlate with it.
        String remoteId = task.getHandler().getSession().nextSubSessionId();
        task.setRemoteId(remoteId);
        message.getControl().setCorrelationId(remoteId);
        return message;
    }


    public static Message createResponse(Call call, Action action, Map<String, ?> customHeaders) {
        Message message = buildFrame(call, ControlHeader.MessageType.RESPONSE, action, call.getLocalUser(), call.getRemoteUser(), customHeaders);
        message.getControl().setCorrelationId(call.getRequestTag());
        return message;
    }
}
