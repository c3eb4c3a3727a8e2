package oracle.live.api;

import java.io.IOException;

public class TextSource {

    /**
     * The API's twin of app.live.view.PlaceholderText.getDescription, the registration request:
     * no registration service exists, so every call fails with an IOException, which is how a
     * caller learns that the request failed. Nothing in the library calls it.
     */
    public String getText() throws IOException {
        throw new IOException("no registration service");
    }
}
