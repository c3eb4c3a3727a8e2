package oracle.live.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Common utilities for displaying dialogs to user.
 */
public class DialogHelper {

    /**
     * Creates a non-cancelable dialog with the given parameters.
     * @param context Context we are running in.
     * @param iconId Dialog icon resource ID, or 0 for no icon.
     * @param title Dialog title.
     * @param message Dialog message.
     * @param okLabel Label of the positive button.
     * @param cancelLabel Label of the negative button.
     * @param okListener Listener for the positive button; without label and listener there is no button.
     * @param cancelListener Listener for the negative button; without label and listener there is no button.
     * @return the configured builder
     */
    public static AlertDialog.Builder createDialog(Context context, int iconId, String title,
                                       String message, String okLabel, String cancelLabel,
                                       DialogInterface.OnClickListener okListener,
                                       DialogInterface.OnClickListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 0 is never a valid resource id, so it is used to mean no icon.
        if (iconId != 0) {
            builder.setIcon(context.getDrawable(iconId));
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A label without a listener, or a listener without a label, adds no button.
        if (okLabel != null && okListener != null) {
            builder.setPositiveButton(okLabel, okListener);
        }
        if (cancelLabel != null && cancelListener != null) {
            builder.setNegativeButton(cancelLabel, cancelListener);
        }
        // Back press and outside taps do not dismiss the dialog; one from createMessageDialog has
        // no buttons, so it can only be closed from code.
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Creates a message dialog without icon, title or buttons.
     * @param context Context we are in.
     * @param message Dialog message.
     * @return the configured builder
     */
    public static AlertDialog.Builder createMessageDialog(Context context, String message) {

        // Only the message is set; the caller still has to create or show the dialog.
        return createDialog(
                context, 0, null, message, null, null, null, null);
    }
}
