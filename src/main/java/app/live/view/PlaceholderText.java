package app.live.view;

import java.io.IOException;

/**
 * The registration data that CallCancelSender.postRegistration hands to its task. The task posts
 * the registration by calling getDescription, logs an IOException as a failed post, and retries.
 */
public class PlaceholderText {
    /**
     * No registration service exists for this library to post to, so every call fails the way the
     * task expects a failed post to: with an IOException.
     */
    public String getDescription() throws IOException {
        throw new IOException("no registration service");
    }
}
