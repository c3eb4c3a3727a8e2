package oracle.live.api;

public class TextSource {

    /**
     * Throwing null raises a NullPointerException, so every call fails.
     */
    public String getText() {
        throw null;
    }
}
