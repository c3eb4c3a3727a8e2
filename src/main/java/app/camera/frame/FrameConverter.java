/*
 * Builds Frame objects from a Bitmap, with no buffer and zero rotation, or from raw bytes wrapped,
 * uncopied, in a ByteBuffer, with the rotation passed both as a code and in degrees.
 */
package app.camera.frame;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class FrameConverter {

    public static Frame fromBitmap(Bitmap bitmap) {
        return new Frame(bitmap, null, 0, bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    public static Frame fromBytes(byte[] data, int width, int height, int rotation) {
      int rotationCode;
      // rotation codes: 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°
      switch (rotation) {
        case 90:
          rotationCode = 1;
          break;
        case 180:
          rotationCode = 2;
          break;
        case 270:
          rotationCode = 3;
          break;
        // Any other angle, such as -90 or 360, gets code 0.
        default:
          rotationCode = 0;
          break;
      }

        return new Frame(null, ByteBuffer.wrap(data), rotationCode, width, height, rotation);
    }
}
