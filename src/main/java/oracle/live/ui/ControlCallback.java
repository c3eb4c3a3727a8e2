/*
 * Package-private callback contract for call control: lifecycle, layout and mode changes, title
 * and name updates, snapshots and label visibility, plus queries for the current id and name.
 */
package oracle.live.ui;

import android.graphics.Bitmap;

interface ControlCallback {
    void onStart();
    void onLayoutChanged(int layout);

    void onTitleChanged(String title);
    void onNameChanged(String publicName, String selfId);
    void onSnapshotTaken(String selfId, String publicName, Bitmap snapshot);
    void onStop();
    void onModeChanged(int mode);
    String getCurrentId();

    void onLabelShown(String selfId);

    void onLabelHidden(String selfId);

    String getCurrentName();

    void onNameUpdated(String newName);
}
