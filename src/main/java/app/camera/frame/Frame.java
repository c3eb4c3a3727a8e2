package app.camera.frame;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One camera image made by FrameConverter: either a bitmap or NV21 bytes, with the rotation code
 * of the image (0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°) and its metadata, the size and the rotation
 * in degrees as it arrived.
 */
public class Frame {

    private final Bitmap bitmap;
    private final ByteBuffer data;
    private final int rotationCode;
    private final int width;
    private final int height;
    private final int rotation;

    Frame(Bitmap bitmap, ByteBuffer data, int rotationCode, int width, int height, int rotation) {
        this.bitmap = bitmap;
        this.data = data;
        this.rotationCode = rotationCode;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * The image of a frame made from a bitmap, else null.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The NV21 image bytes of a frame made from bytes, else null.
     */
    public ByteBuffer getData() {
        return data;
    }

    public int getRotationCode() {
        return rotationCode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * In degrees, as passed to FrameConverter.fromBytes; 0 for a bitmap.
     */
    public int getRotation() {
        return rotation;
    }
}
