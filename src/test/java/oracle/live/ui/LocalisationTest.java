/*
 * Loads French and US English server translations for one entry into the REST loopback,
 * initialises Localisation for "fr", and runs CallController's start sequence. It then checks the
 * order of the requests, the locale path, and that Localisation returns the server text while
 * Android resources keep the bundled text.
 */
package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.call.audio.Localisation;
import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestServer;

/** Server translations fetched by CallController and looked up through Localisation. */
@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {

    private final LoopbackHost env = new LoopbackHost();
    private RestServer rest;
    /**
     * The callbacks do nothing; results are read from the server's request log and
     * LiveFragment.uiOptions instead.
     */
    private final StatusCallbacks callbacks = new StatusCallbacks() {
        @Override
        public void onDismiss() {
        }

        @Override
        public void showMessage(String jwt) {
        }

        @Override
        public void setState(int reason) {
        }

        @Override
        public void showError(String scenario) {
        }
    };

    @Before
    public void start() throws Exception {
        rest = env.start(false, "app-token-1");
        // Only application_universal_button_ok is translated, in two locales; getting "D'accord"
        // rather than "Okay" shows that the fr set was applied.
        rest.getApplication("tenant-1", "app-1")
                .setTranslations("fr", Map.of("application_universal_button_ok", "D'accord"))
                .setTranslations("en-US", Map.of("application_universal_button_ok", "Okay"));
    }

    @After
    public void stop() throws Exception {
        env.stop();
    }

    @Test
    public void translationsReplaceTheBundledTextByEntryName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Localisation.init(resources, "fr");
        Localisation strings = Localisation.getInstance();
        new CallController(callbacks).start();

        // the sequence ends with the callback options; the translations came before the configuration
        assertTrue(await(() -> LiveFragment.uiOptions.callbacksConfigured));
        // Exactly four requests are made, in this order, with the locale fetch second.
        assertEquals(List.of(Endpoint.AVAILABILITY, Endpoint.LOCALE, Endpoint.SCENARIO, Endpoint.CALLBACK_OPTIONS),
                rest.getRequests().stream().map(r -> r.endpoint).collect(Collectors.toList()));
        assertTrue(rest.getRequests(Endpoint.LOCALE).get(0).path.endsWith("/messages/locale/fr"));
        // Android resources still give the bundled "OK"; the translation applies only to lookups
        // through Localisation.
        assertEquals("OK", resources.getString(StringResourceIds.application_universal_button_ok));
        assertEquals("D'accord", strings.getString(StringResourceIds.application_universal_button_ok));
        // an entry the server does not translate keeps the bundled text
        assertEquals("The meeting link is not valid.",
                strings.getString(StringResourceIds.application_meeting_message_invalid_url));
    }
}
