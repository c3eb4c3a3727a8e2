/*
 * Shows an end-of-call dialog where the user rates call quality as bad, good or excellent, storing
 * the choice on the shared CommunicationService rather than in the dialog. The constructor turns a
 * missing rating into NONE, onCreate looks up the views and wires each icon to updateQuality, and
 * the last step of onCreate redraws the icons from whatever rating the service already holds.
 * updateQuality and setSubmitEnabled touch views, so they only work after onCreate has found them.
 * Submit stays dimmed and unclickable until a rating other than NONE is picked.
 */
package oracle.live.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import app.call.audio.Localisation;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.Layout;
import app.res.ids.StringResourceIds;

public class CallEndDialog extends Dialog {
    private static final Localisation localizer = Localisation.getInstance();

    private Activity activity;
    private View.OnClickListener submitListener;
    private View.OnClickListener cancelListener;
    /**
     * Keeping the rating on the service means a rating set before the dialog opens is shown when
     * it does, through the updateQuality call at the end of onCreate.
     */
    private CommunicationService service;

    protected ViewGroup endDialog;
    private ImageView badIcon;
    private ImageView goodIcon;
    private ImageView excellentIcon;
    private Button submitButton;
    private Button cancelButton;

    public CallEndDialog(Activity activity, CommunicationService service, View.OnClickListener cancelListener, View.OnClickListener submitListener) {
        super(activity);
        this.activity = activity;
        this.service = service;
        // A switch on a null enum throws NullPointerException, so the rating must be non-null
        // before updateQuality runs from onCreate.
        if (service.getCallQualityRating() == null) {
            service.setCallQualityRating(CommunicationService.CallQualityRating.NONE);
        }
        this.cancelListener = cancelListener;
        this.submitListener = submitListener;
    }

    /**
     * Stores the rating first, then shows exactly one active icon, or none for NONE. For example,
     * GOOD gives bad_inactive, good_active and excellent_inactive, and enables submit.
     */
    private void updateQuality(CommunicationService.CallQualityRating quality) {
        service.setCallQualityRating(quality);
        switch (quality) {
            case NONE:
                badIcon.setImageDrawable(activity.getDrawable(DrawableResources.bad_inactive));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableResources.good_inactive));
                excellentIcon.setImageDrawable(activity.getDrawable(DrawableResources.excellent_inactive));
                setSubmitEnabled(false);
                break;
            case BAD:
                badIcon.setImageDrawable(activity.getDrawable(DrawableResources.bad_active));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableResources.good_inactive));
                excellentIcon.setImageDrawable(activity.getDrawable(DrawableResources.excellent_inactive));
                setSubmitEnabled(true);
                break;
            case GOOD:
                badIcon.setImageDrawable(activity.getDrawable(DrawableResources.bad_inactive));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableResources.good_active));
                excellentIcon.setImageDrawable(activity.getDrawable(DrawableResources.excellent_inactive));
                setSubmitEnabled(true);
                break;
            case EXCELLENT:
                badIcon.setImageDrawable(activity.getDrawable(DrawableResources.bad_inactive));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableResources.good_inactive));
                excellentIcon.setImageDrawable(activity.getDrawable(DrawableResources.excellent_active));
                setSubmitEnabled(true);
                break;
        }
    }

    /**
     * Alpha 0.4 only dims the button; setClickable(false) is what keeps a tap from reaching the
     * submit listener.
     */
    private void setSubmitEnabled(boolean enabled) {
        submitButton.setAlpha(enabled ? 1.00f : 0.4f);
        submitButton.setClickable(enabled);
    }

    /**
     * The null check lets this be called before onCreate has found the button. It leaves alpha
     * unchanged, and a later updateQuality with a rating other than NONE makes the button
     * clickable again.
     */
    public void disableSubmit() {
        if (submitButton != null) {
            submitButton.setClickable(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout.custom_end_dialog);

        TextView b_label = findViewById(IdResources.label_service_quality_bad);
        badIcon = findViewById(IdResources.bad_icon);
        b_label.setText(localizer.getString(StringResourceIds.application_universal_label_service_quality_bad));
        badIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the icon that is already active does nothing, so a rating can be changed
                // but never cleared back to NONE.
                if (service.getCallQualityRating() != CommunicationService.CallQualityRating.BAD) {
                    updateQuality(CommunicationService.CallQualityRating.BAD);
                }
            }
        });
        TextView g_label = findViewById(IdResources.label_service_quality_good);
        goodIcon = findViewById(IdResources.good_icon);
        g_label.setText(localizer.getString(StringResourceIds.application_universal_label_service_quality_good));
        goodIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service.getCallQualityRating() != CommunicationService.CallQualityRating.GOOD) {
                    updateQuality(CommunicationService.CallQualityRating.GOOD);
                }
            }
        });
        TextView e_label = findViewById(IdResources.label_service_quality_excellent);
        excellentIcon = findViewById(IdResources.excellent_icon);
        e_label.setText(localizer.getString(StringResourceIds.application_universal_label_service_quality_excellent));
        excellentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service.getCallQualityRating() != CommunicationService.CallQualityRating.EXCELLENT) {
                    updateQuality(CommunicationService.CallQualityRating.EXCELLENT);
                }
            }
        });

        cancelButton = findViewById(IdResources.end_cancel_btn);
        cancelButton.setText(localizer.getString(StringResourceIds.application_universal_button_cancel));
        // Nothing in this class dismisses the dialog on cancel or submit; the clicks go straight
        // to the listeners passed to the constructor.
        cancelButton.setOnClickListener(cancelListener);
        submitButton = findViewById(IdResources.end_submit_btn);
        submitButton.setText(localizer.getString(StringResourceIds.application_universal_button_ok));
        submitButton.setOnClickListener(submitListener);
        setSubmitEnabled(false);
        endDialog = findViewById(IdResources.end_dialog);
        TextView endMessage = findViewById(IdResources.dialog_message_service_ended);
        endMessage.setText(localizer.getString(StringResourceIds.application_universal_message_service_ended));
        // Touches outside the dialog don't close it, so the user has to use one of the two
        // buttons; back-key cancelling is not changed here.
        setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // For example, if EXCELLENT was stored earlier, the dialog opens with the excellent icon
        // active and submit enabled.
        updateQuality(service.getCallQualityRating());
    }
}
