/*
 * Builds alert dialog builders that cannot be cancelled and leaves out any icon, title, message or
 * button whose argument is 0 or null. The caller still has to create and show the dialog.
 */
package oracle.live.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogFactory {

    public static AlertDialog.Builder createDialog(final Context context,
                                                   final int iconRes, final String title, String message,
                                                   String positiveButton, String negativeButton,
                                                   DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        if (iconRes != 0)
            dialog.setIcon(context.getDrawable(iconRes));
        if (title != null)
            dialog.setTitle(title);
        if (message != null)
            dialog.setMessage(message);
        // A button is added only when both its label and its listener are given, so a label
        // without a listener shows no button.
        if (positiveButton != null && positiveListener != null)
            dialog.setPositiveButton(positiveButton, positiveListener);
        if (negativeButton != null && negativeListener != null)
            dialog.setNegativeButton(negativeButton, negativeListener);
        // Back and outside taps won't dismiss it, and createMessageDialog adds no buttons, so that
        // dialog must be dismissed in code.
        dialog.setCancelable(false);
        return dialog;
    }

    public static AlertDialog.Builder createMessageDialog(final Context context, final String message)
    {
        return createDialog(context, 0, null, message,
                null, null, null, null);
    }
}
