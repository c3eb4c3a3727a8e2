/*
 * Holds one static helper that takes an Android Dialog argument.
 */
package app.call.audio;

import android.app.Dialog;

public class DialogUtil{
    public static void dismissDialog(Dialog dialog){
    }
}
