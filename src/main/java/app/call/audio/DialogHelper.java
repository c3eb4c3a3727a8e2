/*
 * Gives callers one static dismissDialog entry point taking an Android Dialog.
 */
package app.call.audio;

import android.app.Dialog;

public class DialogHelper {

    public static void dismissDialog(Dialog dialog) {
        // Currently does nothing.
    }
}
