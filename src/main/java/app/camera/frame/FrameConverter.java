package app.camera.frame;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class FrameConverter {

    public static Frame fromBitmap(Bitmap bitmap) {
        com.google.android.gms.vision.b.a frame = new com.google.android.gms.vision.b.a();
        frame.a(bitmap);
        // This metadata gets only the bitmap size; no rotation is passed for bitmaps.
        org.reactnative.camera.h.a rotatedFrame = new org.reactnative.camera.h.a(bitmap.getWidth(), bitmap.getHeight());

        return new Frame(frame.a(), rotatedFrame);
    }

    public static Frame fromBytes(byte[] data, int width, int height, int rotation) {
        com.google.android.gms.vision.b.a frame = new com.google.android.gms.vision.b.a();
        frame.a(ByteBuffer.wrap(data), width, height, ImageFormat.NV21);
      // rotation codes: 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°
      switch (rotation) {
        // Rotation arrives in degrees; anything but 90, 180 or 270, including 360 or negatives,
        // becomes code 0.
        case 90:
          frame.a(1);
          break;
        case 180:
          frame.a(2);
          break;
        case 270:
          frame.a(3);
          break;
        default:
          frame.a(0);
          break;
      }

        // Unlike the frame, the metadata receives the rotation in degrees, not the code.
        org.reactnative.camera.h.a metadata = new org.reactnative.camera.h.a(width, height, rotation);

        return new Frame(frame.a(), metadata);
    }
}
