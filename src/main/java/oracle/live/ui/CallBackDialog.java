/*
 * Shows a callback phone number in a dialog, either read-only or as an editable country code plus
 * local number, with a title, a description, an error panel and up to four buttons. The
 * constructor inflates the layout, finds every view, sets accessibility focus, and wires the
 * negative, close and dismiss buttons to dismiss the dialog. The positive button gets no listener
 * here, so callers attach one through getPositiveButton. Callers then pick the visible parts with
 * setButtonVisibility and fill the number with setPhoneNumberFields, which expects the country
 * spinner to already hold an ArrayAdapter. The spinner's visibility is the shared flag: INVISIBLE
 * means read-only, and both validatePhoneNumber and getPhoneNumber branch on it.
 */
package oracle.live.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.call.audio.Localisation;
import app.call.audio.PhoneUtils;
import app.res.ids.StringResourceIds;
import app.resource.ids.DrawableIds;
import app.resource.ids.IdRes;
import app.resource.ids.LayoutIds;

public class CallBackDialog extends Dialog {
    private static final String TAG
            = CallBackDialog.class.getCanonicalName();
    private TextView titleView;
    private TextView descriptionView;
    private Button positiveButton;
    private Button negativeButton;
    private Button closeButton;
    private ImageButton dismissButton;
    private LinearLayout errorPanel;
    private TextView errorView;
    private TextView errorDetailView;
    /**
     * Points at this dialog so the anonymous click listeners below can dismiss it.
     */
    private Dialog dialog = this;
    private Spinner countryCodeSpinner;
    private EditText phoneNumberInput;
    private TextView phoneNumberHint;
    private TextView phoneNumberText;
    private TextView phoneHint;
    private TextView phoneLabel;
    /**
     * Whether TalkBack was found among the enabled accessibility services; setButtonVisibility
     * reads it to set focusability on API 26 and later.
     */
    private boolean accessibilityEnabled;

    /**
     * Returns the optional title and a space, then the label and the number with a separator
     * between characters. For title "Call us" and number "123", the result reads "Call us Phone
     * Number 1 2 3" with no-break spaces between the digits. A null number returns only the title
     * part, and a null title leaves that part out.
     */
    private StringBuilder buildDescription(CharSequence title,
            String phoneNumber) {
        // Spells out the phone number digit by digit for screen readers.
        StringBuilder sb  = new StringBuilder();
        if (title != null) {
            sb.append(title);
            sb.append(" ");
        }
        if (phoneNumber == null) {
            return sb;
        }
        sb.append("Phone Number ");
        for (int i = 0; i < phoneNumber.length(); ++i) {
            if (i > 0) {
                // no-break space between digits
                sb.append("\u00A0");
            }
            sb.append(phoneNumber.charAt(i));
        }
        return sb;
    }

    /**
     * Refreshes accessibilityEnabled and makes the description and both buttons reachable by
     * screen readers. The int overload of setFocusable needs API 26 and setScreenReaderFocusable
     * needs API 28, hence the version checks. The description's content description is reset here
     * and is only filled again by setPhoneNumberFields.
     */
    private void updateAccessibility() {
        int sdkVersion = Build.VERSION.SDK_INT;
        accessibilityEnabled = isTalkBackEnabled();
        Log.i(TAG, "CallBackDialog accessibility is "
                + (accessibilityEnabled ? "enabled" : "disabled"));
        if (accessibilityEnabled && sdkVersion >= 26) {
            descriptionView.setFocusable(View.FOCUSABLE);
        }
        if (sdkVersion >= 28) {
            descriptionView.setScreenReaderFocusable(true);
            positiveButton.setScreenReaderFocusable(true);
            negativeButton.setScreenReaderFocusable(true);
        }
        descriptionView.setContentDescription("");
    }

    /**
     * Walks the enabled accessibility services and returns true as soon as one's settings activity
     * name matches TalkBack's preferences activity. Services with no settings activity are
     * skipped, and an empty list gives false.
     */
    public boolean isTalkBackEnabled() {
        AccessibilityManager am = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        List serviceList = am.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.DEFAULT);
        Iterator it = serviceList.iterator();
        while (it.hasNext()) {
            AccessibilityServiceInfo accInfo = (AccessibilityServiceInfo)it.next();
            String name = accInfo.getSettingsActivityName();
            Log.d(TAG, "Enabled: " + name);
            if (name != null) {
                if (name.equals(
                        "com.android.talkback.TalkBackPreferencesActivity")) {
                    return true;
                }
            }
        }
        return false;
    }

    public CallBackDialog(Activity context) {
        super(context);
        Log.i(TAG, "Constructor running in CallBackDialog");
        // The no-title feature must be requested before setContentView adds content, and every
        // findViewById below needs the layout set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.callBackDialog);
        Window window = getWindow();
        if (window != null) {
            // A transparent decor background lets the layout's own shape show instead of the
            // default dialog frame.
            window.getDecorView().setBackgroundResource(android.R.color.transparent);
        }
        titleView = (TextView) findViewById(IdRes.titleView);
        descriptionView = (TextView) findViewById(IdRes.descriptionView);
        errorPanel = (LinearLayout) findViewById(IdRes.errorPanel);
        errorView = (TextView) findViewById(IdRes.errorView);
        errorDetailView = (TextView) findViewById(IdRes.errorDetailView);
        positiveButton = (Button) findViewById(IdRes.positiveButton);
        negativeButton = (Button) findViewById(IdRes.negativeButton);
        closeButton = (Button) findViewById(IdRes.closeButton);
        dismissButton = (ImageButton) findViewById(IdRes.dismissButton);
        countryCodeSpinner = (Spinner) findViewById(IdRes.countryCodeSpinner);
        phoneNumberInput = (EditText) findViewById(IdRes.phoneNumberInput);
        phoneLabel = (TextView) findViewById(IdRes.phoneLabel);
        phoneHint = (TextView) findViewById(IdRes.phoneHint);
        phoneNumberText = (TextView) findViewById(IdRes.phoneNumberText);
        phoneNumberHint = (TextView) findViewById(IdRes.phoneNumberHint);
        accessibilityEnabled = isTalkBackEnabled();
        Log.i(TAG, "CallBackDialog accessibility is "
                + (accessibilityEnabled ? "enabled" : "disasbled"));
        updateAccessibility();
        phoneNumberInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus clears any shown error; validatePhoneNumber drops focus so that a
            // later tap fires this again.
            if (hasFocus) {
                showError(null, null);
            }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Log.i(TAG, "CallBackDialog negative button being clicked..");
            dialog.dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Log.i(TAG, "CallBackDialog close being clicked..");
            dialog.dismiss();
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Log.i(TAG, "CallBackDialog dismiss being clicked..");
            dialog.dismiss();
            }
        });
        // Outside touches do not dismiss the dialog; only the negative, close and dismiss buttons
        // or calling code do.
        setCanceledOnTouchOutside(false);
        showError(null, null);

        countryCodeSpinner.setDropDownWidth(200);
    }

    /**
     * A null title hides the error panel, restores the normal input background and ignores
     * errorText. Otherwise both texts are set, with the title indented by two spaces, and the
     * panel is shown and raised above its siblings while the input switches to the error
     * background.
     */
    private void showError(String errorTitle, String errorText) {
        EditText editView = phoneNumberInput;
        int resource;
        if (errorTitle == null) {
            errorPanel.setVisibility(View.GONE);
            resource = DrawableIds.inputBackground;
        } else {
            errorView.setText("  " + errorTitle);
            errorDetailView.setText(errorText);
            errorPanel.setVisibility(View.VISIBLE);
            errorPanel.bringToFront();
            resource = DrawableIds.inputErrorBackground;
        }
        editView.setBackgroundResource(resource);
    }

    public Spinner getCountryCodeSpinner() {
        return countryCodeSpinner;
    }

    /**
     * In read-only mode the shown number is returned as is. Otherwise the country code for the
     * selected spinner entry is prefixed to the typed digits with no separator.
     */
    public String getPhoneNumber() {
        Log.d(TAG, "CallBackDialog.getPositiveButton entered..");
        if (countryCodeSpinner.getVisibility() == View.INVISIBLE) {
            return phoneNumberText.getText().toString();
        }
        String cc = PhoneUtils.getCountryCode(countryCodeSpinner
                .getSelectedItem().toString());
        return cc + phoneNumberInput.getText();
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    /**
     * Each flag maps to VISIBLE or GONE for one view. With TalkBack on API 26 and later, the
     * description and the two choice buttons are focusable only while shown, so a screen reader
     * skips hidden ones. On API 28 and later, the buttons' focus and screen-reader focus follow
     * their flags whatever the TalkBack state.
     */
    public void setButtonVisibility(boolean title, boolean desc,
            boolean dismiss, boolean negButton, boolean posButton,
            boolean close) {
        int sdkVersion = Build.VERSION.SDK_INT;
        titleView.setVisibility(title ? View.VISIBLE : View.GONE);
        descriptionView.setVisibility(desc ? View.VISIBLE : View.GONE);
        dismissButton.setVisibility(dismiss ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(negButton ? View.VISIBLE : View.GONE);
        positiveButton.setVisibility(posButton ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(close ? View.VISIBLE : View.GONE);
        if (accessibilityEnabled && sdkVersion >= 26) {
            descriptionView.setFocusable(desc ? View.FOCUSABLE : View.NOT_FOCUSABLE);
            negativeButton.setFocusable(negButton ? View.FOCUSABLE : View.NOT_FOCUSABLE);
            positiveButton.setFocusable(posButton ? View.FOCUSABLE : View.NOT_FOCUSABLE);
        }
        if (sdkVersion >= 28) {
            descriptionView.setScreenReaderFocusable(desc);
            negativeButton.setFocusable(
                    negButton ? View.FOCUSABLE : View.NOT_FOCUSABLE);
            negativeButton.setScreenReaderFocusable(negButton);
            positiveButton.setFocusable(
                    posButton ? View.FOCUSABLE : View.NOT_FOCUSABLE);
            positiveButton.setScreenReaderFocusable(posButton);
        }
    }

    /**
     * Enabled shows the spinner, input, label and hint; otherwise the read-only text and hint
     * show, but only for a non-null number. The spinner becomes INVISIBLE rather than GONE because
     * that is the state getPhoneNumber and validatePhoneNumber test. An empty number changes
     * visibility only.
     */
    public void setPhoneNumberFields(String phoneNumber, boolean enabled) {
        Log.i(TAG, "setPhoneNumberFields: visible="
                + (phoneNumber != null) + ", editable=" + enabled);
        countryCodeSpinner.setVisibility(enabled
                ? View.VISIBLE
                : View.INVISIBLE);
        phoneNumberInput.setVisibility(enabled ? View.VISIBLE : View.GONE);
        phoneLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        phoneHint.setVisibility(enabled ? View.VISIBLE : View.GONE);
        phoneNumberText.setVisibility((!enabled && phoneNumber != null)
                ? View.VISIBLE
                : View.GONE);
        phoneNumberHint.setVisibility((!enabled && phoneNumber != null)
                ? View.VISIBLE
                : View.GONE);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (enabled) {
                // The first part of the split is mapped to a country name to find the spinner row;
                // the second becomes the editable number.
                String[] numbers = PhoneUtils.splitNumber(phoneNumber);
                String country = PhoneUtils.getCountryName(numbers[0]);
                ArrayAdapter<CharSequence> adapter
                        = (ArrayAdapter<CharSequence>)
                                countryCodeSpinner.getAdapter();
                // ArrayAdapter.getPosition matches by equals, so the country name must equal a
                // spinner entry.
                int spinnerPosition = adapter.getPosition(country);
                countryCodeSpinner.setSelection(spinnerPosition);
                phoneNumberInput.setText(numbers[1]);
            } else {
                // Read-only mode shows the number as given and gives it a digit-by-digit spoken
                // form.
                phoneNumberText.setText(phoneNumber);
                phoneNumberText.setContentDescription(
                        buildDescription(null, phoneNumber));
            }
            if (phoneNumber == null) {
                descriptionView
                        .setContentDescription(descriptionView.getText());
            } else {
                // The description is read aloud with the number spelled out after its visible
                // text.
                descriptionView.setContentDescription(buildDescription(
                        descriptionView.getText(),
                        phoneNumber));
            }
        }
    }

    /**
     * Returns true at once in read-only mode. Otherwise the input must be digits only, and the
     * allowed length shrinks as the country code grows. For example, a three-character code gives
     * countryCodeLength 2, so the pattern is ^\d{8,13}$ and the error asks for between 8 and 13
     * digits. Empty input or any non-digit fails, and the result also shows or hides the error
     * panel.
     */
    public boolean validatePhoneNumber() {
        if (countryCodeSpinner.getVisibility() == View.INVISIBLE) {
            // Number is not editable; nothing to validate.
            return true;
        }
        // Dropping focus means a later tap on the field gains focus anew and clears the error
        // shown below.
        phoneNumberInput.clearFocus();
        String countryCode
                = PhoneUtils.getCountryCode(countryCodeSpinner
                        .getSelectedItem().toString());
        int countryCodeLength = countryCode.length() - 1;
        int lower = 10 - countryCodeLength;
        int upper = 15 - countryCodeLength;
        boolean valid;
        String patternString = "^\\d{" + lower + "," + upper + "}$";
        String input = phoneNumberInput.getText().toString();
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(input);
        valid = matcher.matches();
        if (valid) {
            showError(null, null);
        } else {
            showError(Localisation.getInstance()
                .getString(StringResourceIds.application_universal_call_message_incorrect_value),
                "Please enter a valid phone number between " + lower
                + " and " + upper + " digits");
        }
        return valid;
    }
}
