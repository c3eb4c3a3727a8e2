/*
 * Shows a three-level rating dialog whose choice is stored straight in the service. Tapping one of
 * the three icons sets the service's rating and redraws all three, so only the chosen level is on.
 * The right button stays dimmed and unclickable while the rating is NONE and becomes usable once
 * any level is picked; the left button always stays as laid out. Both buttons run listeners passed
 * to the constructor, which also turns a null service rating into NONE so onCreate can show the
 * stored rating.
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
import app.resource.ids.DrawableIds;
import app.resource.ids.IdRes;
import app.resource.ids.LargeResourceIdSet;
import app.resource.ids.LayoutIds;

public class NetworkQualityDialog extends Dialog {
    /**
     * Looked up in onCreate; null before it.
     */
    protected ViewGroup rootView;
    private static final Localisation strings = Localisation.getInstance();
    private ImageView poorIcon;
    private ImageView fairIcon;
    private ImageView goodIcon;
    private Activity activity;
    private CommunicationService service;
    private Button leftButton, rightButton;
    private View.OnClickListener leftListener, rightListener;

    public NetworkQualityDialog(Activity activity, CommunicationService service, 
                               View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(activity);
        this.activity = activity;
        this.service = service;
        // Guarantees a non-null rating for the switch in updateSignalIcon, since a switch on a
        // null enum throws.
        if(service.getCallQualityRating2() == null) {
            service.setCallQualityRating(CommunicationService.CallQualityRating.NONE);
        }
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }

    /**
     * Writes the rating to the service first, then gives each icon its on or off drawable. NONE
     * dims the right button and any chosen level enables it; a value with no case leaves icons and
     * buttons unchanged.
     */
    private void updateSignalIcon(CommunicationService.CallQualityRating callRating) {
        service.setCallQualityRating(callRating);
        switch (callRating) {
            case NONE:
                poorIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingBadOff));
                fairIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingGoodOff));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingExcellentOff));
                setButtonsEnabled(false);
                break;
                
            case BAD:
                poorIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingBadOn));
                fairIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingGoodOff));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingExcellentOff));
                setButtonsEnabled(true);
                break;
                
            case GOOD:
                poorIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingBadOff));
                fairIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingGoodOn));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingExcellentOff));
                setButtonsEnabled(true);
                break;
                
            case EXCELLENT:
                poorIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingBadOff));
                fairIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingGoodOff));
                goodIcon.setImageDrawable(activity.getDrawable(DrawableIds.ratingExcellentOn));
                setButtonsEnabled(true);
                break;
        }
    }

    /**
     * Only the right button is faded to 40% alpha and made unclickable; the left button is left
     * alone.
     */
    private void setButtonsEnabled(boolean enabled) {
        rightButton.setAlpha(enabled ? 1.0f : 0.4f);
        rightButton.setClickable(enabled);
    }

    /**
     * The null check covers calls before onCreate has found the button. Alpha stays as is, and a
     * later rating tap makes the button clickable again.
     */
    public void disableRightButton() {
        if (rightButton != null) rightButton.setClickable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ratingDialog);
        TextView text = findViewById(IdRes.ratingBadLabel);
        poorIcon = findViewById(IdRes.ratingBadIcon);
        text.setText(strings.getString(LargeResourceIdSet.ratingBadText));
        poorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the rating already chosen does nothing.
                if (service.getCallQualityRating2() != CommunicationService.CallQualityRating.BAD) {
                    updateSignalIcon(CommunicationService.CallQualityRating.BAD);
                }
            }
        });

        TextView text2 = findViewById(IdRes.ratingGoodLabel);
        fairIcon = findViewById(IdRes.ratingGoodIcon);
        text2.setText(strings.getString(LargeResourceIdSet.ratingGoodText));
        fairIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service.getCallQualityRating2() != CommunicationService.CallQualityRating.GOOD) {
                    updateSignalIcon(CommunicationService.CallQualityRating.GOOD);
                }
            }
        });

        TextView text3 = findViewById(IdRes.ratingExcellentLabel);
        goodIcon = findViewById(IdRes.ratingExcellentIcon);
        text3.setText(strings.getString(LargeResourceIdSet.ratingExcellentText));
        goodIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service.getCallQualityRating2() != CommunicationService.CallQualityRating.EXCELLENT) {
                    updateSignalIcon(CommunicationService.CallQualityRating.EXCELLENT);
                }
            }
        });

        leftButton = findViewById(IdRes.ratingLeftButton);
        leftButton.setText(strings.getString(LargeResourceIdSet.ratingLeftButtonText));
        leftButton.setOnClickListener(leftListener);

        rightButton = findViewById(IdRes.ratingRightButton);
        rightButton.setText(strings.getString(LargeResourceIdSet.ratingRightButtonText));
        rightButton.setOnClickListener(rightListener);

        // Starts disabled; updateSignalIcon at the end re-enables it when a rating is already
        // stored.
        setButtonsEnabled(false);
        rootView = findViewById(IdRes.ratingRoot);

        TextView feedbackLabel = findViewById(IdRes.ratingTitle);
        feedbackLabel.setText(strings.getString(LargeResourceIdSet.ratingTitleText));

        // Outside touches do not close the dialog, so it ends only through code such as the button
        // listeners or the back key.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Ensure icon state reflects current service quality rating
        updateSignalIcon(service.getCallQualityRating2());
    }
}
