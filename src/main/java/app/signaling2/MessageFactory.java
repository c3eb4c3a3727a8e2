/*
 * Builds outgoing messages. create fills the control fields and the header action; createResponse
 * copies the action, package type, session, subsession and correlation ids from a request.
 * Acknowledgements and errors also copy the request's sequence, and errors add an error code and
 * reason to the header.
 */
package app.signaling2;

public final class MessageFactory {

    public static Message create(ControlHeader.MessageType type, String action, String pkg, String sid, String sub, String cid) {
        // A null argument just leaves its field out, because the writes skip null values.
        Message msg = new Message();
        ControlHeader control = msg.getControl();
        control.setType(type);
        control.setPackageType(pkg);
        control.setSessionId(sid);
        control.setSubsessionId(sub);
        control.setCorrelationId(cid);

        msg.getHeader().setAction(action);
        return msg;
    }

    public static Message createAcknowledgement(Message req) {
        Message msg = createResponse(req, ControlHeader.MessageType.ACKNOWLEDGEMENT);
        // The request must carry a control sequence: getSequence returns an Integer that is
        // unboxed into setSequence's int parameter, which throws NullPointerException on null.
        msg.getControl().setSequence(req.getControl().getSequence());
        return msg;
    }

    public static Message createError(Message req, int errorCode, String reason) {
        Message msg = createResponse(req, ControlHeader.MessageType.ERROR);
        msg.getControl().setSequence(req.getControl().getSequence());
        msg.getHeader().setErrorCode(errorCode);
        msg.getHeader().setReason(reason);
        return msg;
    }

    public static Message createResponse(Message req, ControlHeader.MessageType type) {
        ControlHeader control = req.getControl();
        // The response's type is the one passed in, not the request's; every other copied field
        // comes from the request's control section and header.
        return create(type, req.getHeader().getAction(), control.getPackageType(), control.getSessionId(),
                control.getSubsessionId(), control.getCorrelationId());
    }

}
