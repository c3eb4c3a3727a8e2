// Stand-in for the WebRTC library's class org.webrtc.FileVideoCapturer, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Frames take the size in the file's Y4M header when it has one, else the capture size.
public class FileVideoCapturer extends TimedCapturer {
    private final int fileWidth;
    private final int fileHeight;

    public FileVideoCapturer(String inputFile) throws IOException {
        StringBuilder header = new StringBuilder();
        try (InputStream in = new FileInputStream(inputFile)) {
            for (int c = in.read(); c != -1 && c != '\n' && header.length() < 256; c = in.read()) {
                header.append((char) c);
            }
        }
        int width = 0;
        int height = 0;
        if (header.toString().startsWith("YUV4MPEG2 ")) {
            for (String token : header.toString().split(" ")) {
                try {
                    width = token.startsWith("W") ? Integer.parseInt(token.substring(1)) : width;
                    height = token.startsWith("H") ? Integer.parseInt(token.substring(1)) : height;
                } catch (NumberFormatException e) {
                    throw new IOException("Bad Y4M header: " + header);
                }
            }
        }
        fileWidth = width;
        fileHeight = height;
    }

    @Override
    int[] frameSize(int requestedWidth, int requestedHeight) {
        return fileWidth > 0 && fileHeight > 0 ? new int[] {fileWidth, fileHeight} : new int[] {requestedWidth, requestedHeight};
    }
}
