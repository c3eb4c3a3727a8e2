package app.resource.ids.generated.main;

import app.res.ids.DrawableResources;

/**
 * Images drawn by the connecting button (ConnectingImageButton), which loads them with
 * openRawResource, so each is a bitmap.
 */
public final class ImageResources {
    /** The image shown until the panel sets another; AudioPanelFragment's connecting icon. */
    public static final int connectingImage = DrawableResources.audio_connecting;
}
