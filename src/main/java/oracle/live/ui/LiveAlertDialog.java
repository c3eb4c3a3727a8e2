package oracle.live.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.res.ids.IdResources;
import app.res.ids.Layout;

/**
 * Dialog with an optional title, message and yes/no buttons. Both buttons dismiss it, and an
 * optional timer can dismiss it too.
 */
public class LiveAlertDialog extends Dialog {
    private static final String LOG_TAG = LiveAlertDialog.class.getCanonicalName();

    /** The title label. */
    private TextView titleView;

    /** The message text view. */
    private TextView messageView;

    /** The no button. */
    private Button negativeButton;

    /** The yes button. */
    private Button positiveButton;

    /** Reference to the dialog helps with the onClick listener. */
    private Dialog dialog = this;

    /** Confirm whether the application runs in accessibility mode. */
    private boolean accessibilityOn;

    /** Timer that runs the scheduled dismissals; cancelled when the dialog stops. */
    private Timer dismissTimer;



    /**
     * Constructs a new alert dialog without content.
     *
     * @param context Parent activity
     */
    public LiveAlertDialog(Activity context) {
        super(context);
        Log.i(LOG_TAG, "Constructor running in OracleLiveAlertDialog");

        // Must precede setContentView; Android rejects window features requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layout.oracle_live_alert);

        Window window = getWindow();
        if (window != null) {
            View view = window.getDecorView();
            // A transparent decor lets the layout's own background define the dialog's visible
            // shape.
            view.setBackgroundResource(android.R.color.transparent);
        }

        titleView = findViewById(IdResources.alert_dialog_title);
        messageView = findViewById(IdResources.alert_dialog_message);
        positiveButton = findViewById(IdResources.btn_yes);
        negativeButton = findViewById(IdResources.btn_no);

        // Set before any setText call, so messages passed to the longer constructors get their
        // URLs, emails and phone numbers linked.
        messageView.setAutoLinkMask(Linkify.ALL);

        accessibilityOn = isTalkBackEnabled();
        Log.i(LOG_TAG, "OracleLiveAlertDialog accessibility is " + (accessibilityOn ? "enabled" : "disabled"));

        // On the full constructor path this runs twice; the second run follows the text updates.
        configureAccessibility();

        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "OracleLiveAlertDialog positive button being clicked..");
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "OracleLiveAlertDialog negative button being clicked..");

                dialog.dismiss();
            }
        });

    }

    /**
     * Constructs a new alert dialog without timeout.
     *
     * @param context Parent activity
     * @param title Dialog title
     * @param message Dialog message
     * @param positiveText Confirm button label (optional)
     * @param negativeText Cancel button label (optional)
     */
    public LiveAlertDialog(Activity context, String title, String message, String positiveText, String negativeText) {
        this(context, title, message, positiveText, negativeText, 0);
    }

    /**
     * Constructs a new alert dialog with timeout.
     *
     * @param context Parent activity
     * @param title Dialog title
     * @param message Dialog message
     * @param positiveText Confirm button label (optional)
     * @param negativeText Cancel button label (optional)
     * @param timeoutSeconds Auto-dismiss delay (0 disables)
     */
    public LiveAlertDialog(Activity context, String title, String message, String positiveText, String negativeText, int timeoutSeconds) {
        this(context);
        if (title != null){
            titleView.setText(title);
        }
        if (message != null) {
            messageView.setText(message);
        }
        if (positiveText != null) {
            positiveButton.setText(positiveText);
        }
        if (negativeText != null) {
            negativeButton.setText(negativeText);
        }
        // Tapping outside cancels only when a button label is missing. With both labels given, the
        // user must press a button.
        this.setCanceledOnTouchOutside(positiveText == null || negativeText == null);

        configureAccessibility();
        // Argument order is title, message, negative, positive. A null text keeps the layout's
        // default and hides that view.
        setButtonVisibility(title != null, message != null, negativeText != null, positiveText != null);

        // Zero or negative means no auto-dismiss.
        if (timeoutSeconds > 0) {
            scheduleDismiss(timeoutSeconds);
        }

    }

    /**
     * Configures focusability and accessibility attributes.
     *
     * <p>Screen reader focus applies only to Android P and above.
     */
    private void configureAccessibility() {
        accessibilityOn = isTalkBackEnabled();
        Log.i(LOG_TAG, "CallBackDialog accessibility is " + (accessibilityOn ? "enabled" : "disabled"));
        // Plain focus for the message is granted only when TalkBack is detected on O and above.
        if (accessibilityOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            messageView.setFocusable(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            messageView.setScreenReaderFocusable(true);
            positiveButton.setScreenReaderFocusable(true);
            negativeButton.setScreenReaderFocusable(true);
        }
        messageView.setContentDescription("");
    }

    /**
     * Schedules automatic dismissal after a timeout.
     *
     * @param timeoutSeconds Delay before dismissal
     */
    public void scheduleDismiss(int timeoutSeconds) {
        if (timeoutSeconds > 0){
            // Each call schedules a task on the dialog's Timer. The task runs on that timer's
            // thread, and Dialog.dismiss hands the work to the dialog's handler when called from
            // another thread.
            if (dismissTimer == null) {
                dismissTimer = new Timer();
            }
            dismissTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Skips dismiss when a button has already closed the dialog.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

            }, timeoutSeconds * 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    /**
     * Applies visibility state to alert components.
     *
     * @param titleVisible True if title is displayed
     * @param messageVisible True if message is visible
     * @param negativeVisible True if "No" button is shown
     * @param positiveVisible True if "Yes" button is shown
     */
    public void setButtonVisibility(boolean titleVisible, boolean messageVisible, boolean negativeVisible, boolean positiveVisible) {
        titleView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
        messageView.setVisibility(messageVisible ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(negativeVisible ? View.VISIBLE : View.GONE);
        positiveButton.setVisibility(positiveVisible ? View.VISIBLE : View.GONE);

        // Below O, or without TalkBack, focusability is left to the P-and-above block.
        if (accessibilityOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            messageView.setFocusable(messageVisible);
            negativeButton.setFocusable(negativeVisible);
            positiveButton.setFocusable(positiveVisible);
        }

        // On P and above, button focusability follows visibility even when TalkBack is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            messageView.setScreenReaderFocusable(messageVisible);
            negativeButton.setFocusable(negativeVisible);
            negativeButton.setScreenReaderFocusable(negativeVisible);
            positiveButton.setFocusable(positiveVisible);
            positiveButton.setScreenReaderFocusable(positiveVisible);
        }
    }

    /**
     * Checks whether TalkBack accessibility is active.
     *
     * @return True if TalkBack appears in the enabled services list
     */
    public boolean isTalkBackEnabled() {
      AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
      // Only spoken-feedback services are listed. TalkBack is recognized solely by its settings
      // activity name, so other screen readers report false.
      List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
      if (services != null) {
        for (AccessibilityServiceInfo i : services) {
          String info = i.getSettingsActivityName();
           Log.d(LOG_TAG, "Enabled: " + info);
           if (info != null) {
              if (info.equals("com.android.talkback.TalkBackPreferencesActivity")) {
                  return true;
              }
           }          
        }
      }
      return false;

   }
    /**
     * Returns the negative button control.
     *
     * @return Negative button
     */
    public Button getNegativeButton() {
        // Setting a new click listener on this button replaces the built-in dismiss.
        return negativeButton;
    }

    /**
     * Returns the positive button control.
     *
     * @return Positive button
     */
    public Button getPositiveButton() {
        return positiveButton;
    }
}
