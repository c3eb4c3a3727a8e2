package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.call.audio.Localisation;
import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;
import oracle.live.api.DeviceInfo;
import oracle.live.api.LiveConfig;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestServer;
import stubs.server.Tls;

/** Server translations fetched by CallController and looked up through Localisation. */
@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {

    private static final long WAIT = 10000;

    private RestServer rest;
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
        Tls.trustInThisJvm();
        rest = new RestServer().start();
        rest.seedDefaults("agent1");
        rest.getApplication("tenant-1", "app-1")
                .setTranslations("fr", Map.of("application_universal_button_ok", "D'accord"))
                .setTranslations("en-US", Map.of("application_universal_button_ok", "Okay"));
        LiveFragment.liveConfig = new LiveConfig();
        LiveFragment.deviceInfo = new DeviceInfo();
        LiveFragment.uiOptions = new CallCapabilities();
        LiveFragment.liveConfig.setHost(rest.getHost());
        LiveFragment.liveConfig.setTenantId("tenant-1");
        LiveFragment.liveConfig.setApplicationId("app-1");
        LiveFragment.liveConfig.setToken("app-token-1");
    }

    @After
    public void stop() {
        rest.stop();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void translationsReplaceTheBundledTextByEntryName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Localisation.init(resources, "fr");
        Localisation strings = Localisation.getInstance();
        new CallController(callbacks).start();

        // the sequence ends with the callback options; the translations came before the configuration
        assertTrue(await(() -> LiveFragment.uiOptions.callbacksConfigured));
        assertEquals(List.of(Endpoint.AVAILABILITY, Endpoint.LOCALE, Endpoint.SCENARIO, Endpoint.CALLBACK_OPTIONS),
                rest.getRequests().stream().map(r -> r.endpoint).collect(Collectors.toList()));
        assertTrue(rest.getRequests(Endpoint.LOCALE).get(0).path.endsWith("/messages/locale/fr"));
        assertEquals("OK", resources.getString(StringResourceIds.application_universal_button_ok));
        assertEquals("D'accord", strings.getString(StringResourceIds.application_universal_button_ok));
        // an entry the server does not translate keeps the bundled text
        assertEquals("The meeting link is not valid.",
                strings.getString(StringResourceIds.application_meeting_message_invalid_url));
    }
}
