/*
 * Declares the callbacks a screen-share session reports through: start and stop, state and status
 * changes, errors, notices, progress, title changes, received images, label and subtitle.
 */
package oracle.live.ui;

import android.graphics.Bitmap;

interface ShareEventListener {
    String getLabel();

    void onStart();

    void onStop();

    void onStateChanged(int state);

    void onError(String domain, String stateCode);

    void onNotice(String text);

    void onImageReceived(String filePath, String formatText, Bitmap bitmap);

    String getSubtitle();

    void onProgress(int progress);

    void onTitleChanged(String title);

    void onRequest(String str);

    void onStatusChanged(String str);
}
