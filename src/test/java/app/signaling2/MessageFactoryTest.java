/*
 * Checks that MessageFactory.createError turns a request into an ERROR message that keeps its
 * session id, correlation id, sequence and action and adds the error code, and that
 * toRedactedString replaces the whole payload with "****".
 */
package app.signaling2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {

    @Test
    public void errorAnswerCopiesRoutingAndSequenceAndRedactsPayload() throws Exception {
        // The payload holds an sdp string, so the redaction check has a concrete value to look
        // for.
        Message request = new Message("{\"control\":{\"type\":\"request\",\"package_type\":\"call\",\"session_id\":\"s1\","
                + "\"correlation_id\":\"c7\",\"sequence\":5},\"header\":{\"action\":\"start\"},\"payload\":{\"sdp\":\"secret\"}}");

        Message error = MessageFactory.createError(request, 406, "Not Acceptable");

        assertEquals(ControlHeader.MessageType.ERROR, error.getControl().getType());
        assertEquals("s1", error.getControl().getSessionId());
        assertEquals("c7", error.getControl().getCorrelationId());
        assertEquals(Integer.valueOf(5), error.getControl().getSequence());
        assertEquals("start", error.getHeader().getAction());
        assertEquals(Integer.valueOf(406), error.getHeader().getErrorCode());
        assertFalse(request.toRedactedString().contains("secret"));
        assertEquals("****", new JSONObject(request.toRedactedString()).getString("payload"));
    }
}
