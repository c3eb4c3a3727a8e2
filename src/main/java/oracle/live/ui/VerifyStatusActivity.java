/*
 * An activity that shows a verification screen with two panels, a progress panel and an
 * almost-done panel with a continue button. Which panel shows is decided by the IS_ALMOST_DONE
 * extra in the activity's intent. Continue marks the shared service pending and returns RESULT_OK
 * with IS_CONTINUE set; the toolbar's navigation button returns result code 0 without extras.
 */
package oracle.live.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.res.android.generated.AppResources;

/**An activity showing the verification status and, once almost done, letting the user continue.
 */
public class VerifyStatusActivity extends AppCompatActivity {
    /**
     * Replaced at the end of each onCreate; being weak, it does not keep a finished activity from
     * being garbage collected.
     */
    public static WeakReference<Activity> activityRef;

    private ViewGroup contentContainer;
    private ViewGroup almostDoneContainer;
    private Button continueButton;

    static {
        // Runs once when the class loads, so the localisation singleton exists before any instance
        // is created.
        Localisation.getInstance();
    }

    /**
     * Callable from any thread, since the work is posted to the UI thread. Writing the flag into
     * the intent makes onCreate show the same panel if it runs again with this intent.
     */
    public void showAlmostDone() {
        ChatUtils.runOnUiThread(VerifyStatusActivity.this, new Runnable() {
            @Override
            public void run() {
                Intent data2 = getIntent();
                data2.putExtra("IS_ALMOST_DONE", true);
                setIntent(data2);
                contentContainer.setVisibility(View.GONE);
                almostDoneContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.verifyStatus);
        contentContainer = findViewById(AppResources.IdRes.contentContainer);
        almostDoneContainer = findViewById(AppResources.IdRes.almostDoneContainer);

        continueButton = findViewById(AppResources.IdRes.continueButton);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunicationService service = CommunicationService.getInstance();
                // The service is marked pending before the result is set and the activity
                // finishes.
                service.setPending(true);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("IS_CONTINUE", true);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // An intent with no IS_ALMOST_DONE extra defaults to false and shows the progress panel.
        if (getIntent().getBooleanExtra("IS_ALMOST_DONE", false)) {
            contentContainer.setVisibility(View.GONE);
            almostDoneContainer.setVisibility(View.VISIBLE);
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            almostDoneContainer.setVisibility(View.GONE);
        }

        Toolbar toolbar = this.findViewById(AppResources.IdRes.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so it is
        // not null here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(backListener);
        activityRef = new WeakReference<>(this);
    }

    /**
     * Field initialisers run during construction, so this listener is already set when onCreate
     * attaches it to the toolbar; the result code 0 equals RESULT_CANCELED.
     */
    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            VerifyStatusActivity.this.setResult(0, i);
            VerifyStatusActivity.this.finish();
        }
    };
}
