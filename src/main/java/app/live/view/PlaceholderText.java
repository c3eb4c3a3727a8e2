package app.live.view;

public class PlaceholderText {
    public String getDescription() {
        throw null;
    }
}
