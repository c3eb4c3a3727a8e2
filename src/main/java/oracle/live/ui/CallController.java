/*
 * Runs the start-up sequence that decides whether a call can be offered: an optional meeting-token
 * and meeting-validation step, then availability, locale translations, meta-scenario and callback
 * options, each fetched by its own AsyncTask. Each task's onPostExecute runs on the main thread,
 * checks the shared state field and starts the next step only if the state is still the one it
 * expects; a cancelled or superseded sequence therefore stops without advancing. Availability
 * results also arm a one-shot Timer that fetches availability again at the server's next change
 * time, and the listener hears of a change only while the sequence is idle. Failures end in NONE,
 * usually with listener.setState carrying a reason.
 */
package oracle.live.ui;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.res.ids.StringResourceIds;
import app.live.view.AppSettings;
import app.live.view.LiveFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A CallController manages the initialization sequence used to match customers with
 * agents.</p>
 * <p>The initialization sequence is as follows -</p>
 * <ol>
 *     <li>Without app configuration, get a meeting token and validate the meeting</li>
 *     <li>Check if service is available</li>
 *     <li>Download user locale translations</li>
 *     <li>Get the matching meta-scenario</li>
 *     <li>Get the callback options</li>
 * </ol>
 * <p>Failed availability and locale requests are retried up to three times. When the
 * availability changes while idle, the listener is notified.</p>
 */
class CallController {
    /**
     * One shared Localisation instance is used for every controller: fetchLocale updates it and
     * LocaleTask builds its URL from it and hands it the downloaded body.
     */
    private final static Localisation localeService = Localisation.getInstance();
    private final String logTag = CallController.class.getCanonicalName();

    /**
     * Receives every outcome: onDismiss when availability flips while idle, showMessage with the
     * meeting jwt, showError with the raw meta-scenario response, and setState with a failure
     * reason.
     */
    private StatusCallbacks listener;
    /**
     * Static, so the retry budgets are shared by all instances; volatile because
     * availabilityRetries is also reset on the refresh timer's thread, not only on the main
     * thread.
     */
    private static volatile int availabilityRetries;
    private static volatile int localeRetries;
    /**
     * The current step; every onPostExecute compares against it before moving on, which is how
     * cancelRequests and start stop a running sequence.
     */
    private SessionState2 state = SessionState2.NONE;
    /**
     * Each task field holds the step's running AsyncTask so cancelRequests can cancel it; the
     * field is set to null as the next step begins or the result is applied.
     */
    private AvailabilityTask availabilityTask = null;
    /**
     * Last parsed availability; null means unknown. start and a successful meeting validation
     * reset it to null, so the first result after them never counts as a change in
     * applyAvailability.
     */
    private Availability availability;
    private LocaleTask localeTask = null;
    /**
     * Set by parseMeetingInfo and used as the bearer token by bearerToken when the app is not
     * configured.
     */
    private String jwt = null;
    private MeetingInfoTask meetingInfoTask = null;
    private MetaScenarioTask metaScenarioTask = null;
    private MeetingTokenTask meetingTokenTask = null;
    private CallbackOptionsTask callbackOptionsTask = null;
    /**
     * The pending one-shot refresh; replaced by scheduleRefresh and cancelled at the start of
     * every applyAvailability.
     */
    private Timer refreshTimer;
    /**
     * Connection of the callback-options, meta-scenario or locale request, whichever assigned it
     * last; cancelRequests disconnects it to break a blocked read.
     */
    private HttpURLConnection connection = null;

    /**
     * Listed in the order the sequence walks through them; NONE is both the start and the idle
     * state after success or failure.
     */
    enum SessionState2 {
        NONE,
        GETTING_MEETING_TOKEN,
        VALIDATING_MEETING_INFO,
        GETTING_AVAILABILITY,
        GETTING_META_SCENARIO,
        GETTING_LOCALE_TRANSLATION,
        GETTING_CALLBACK_OPTIONS,
    }

    /**
     * A CallController starts in the SessionState2.NONE state.
     */
    CallController(StatusCallbacks sink) {
        listener = sink;
    }

    /**
     * For host h, tenant t and application a the path is
     * /tenant/api/apps/t/application/a/callbackOptions followed by the version query.
     */
    private static String callbackOptionsUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/tenant/api/apps/")
                .append(LiveFragment.liveConfig.getTenantId()).append("/application/").append(LiveFragment.liveConfig.getApplicationId())
                .append("/callbackOptions").append("?version=" + CommunicationService.VERSION);
        return urlBuilder.toString();
    }

    /**
     * For tenant t this yields the path /tenant/api/tenants/t/application/ with the version query
     * after the slash.
     */
    private String availabilityUrl() {
        StringBuilder urlBuilder = new StringBuilder(tenantBaseUrl());
        urlBuilder.append("application").append("/?version=" + CommunicationService.VERSION);

        return urlBuilder.toString();
    }

    /**
     * Tenant-independent; MeetingTokenTask calls it without an Authorization header, so this
     * request needs only the host.
     */
    private String meetingTokenUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/auth/apps/api/diagnostics-access-token")
                .append("?version=" + CommunicationService.VERSION);

        return urlBuilder.toString();
    }

    /**
     * POST target for the device-info body, built on the tenant base like availabilityUrl.
     */
    private String metaScenarioUrl() {
        StringBuilder urlBuilder = new StringBuilder(tenantBaseUrl());
        urlBuilder.append("match-meta-scenario").append("/?version=" + CommunicationService.VERSION);

        return urlBuilder.toString();
    }

    private String appsBaseUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/tenant/api/apps/");
        return urlBuilder.toString();
    }

    /**
     * Ends with a slash so callers append the next segment without one.
     */
    private String tenantBaseUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/tenant/api/tenants/")
                .append(LiveFragment.liveConfig.getTenantId()).append("/");
        return urlBuilder.toString();
    }

    /**
     * Reads meetingCode from deviceInfo at call time; with code abc the path is
     * /tenant/api/apps/validate-meeting/abc with the version query.
     */
    private String validateMeetingUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(appsBaseUrl()).append("validate-meeting/").append(LiveFragment.deviceInfo.getProperty("meetingCode"))
                .append("?version=" + CommunicationService.VERSION);
        return urlBuilder.toString();
    }

    /**
     * The first request plus at most three retries makes four attempts. Once the budget is spent
     * the counter is reset, and no further request is made until start() or the refresh timer. A
     * sequence waiting on availability then ends in NONE with reason 0, as for an unavailable
     * service.
     */
    private void retryAvailability() {
        if (availabilityRetries < 3) {
            availabilityRetries++;
            fetchAvailability();
        } else {
            availabilityRetries = 0;
            if (SessionState2.GETTING_AVAILABILITY.equals(state)) {
                state = SessionState2.NONE;
                notifyFailure(0);
            }
        }
    }

    /**
     * Same budget as availability: one request plus three retries. Repeating fetchLocale works
     * because GETTING_LOCALE_TRANSLATION is accepted there.
     */
    private void retryLocale() {
        if (localeRetries < 3) {
            localeRetries++;
            fetchLocale();
        } else {
            localeRetries = 0;
            // Once the budget is spent the sequence goes on to the meta-scenario without
            // translations instead of failing.
            fetchMetaScenario();
        }
    }

    /**
     * nextChange is a Unix time in seconds, and 0 means the server gave none. Example: a
     * nextChange 120 seconds ahead returns about 120000; a time already past returns a negative
     * value, and applyAvailability then schedules nothing.
     */
    private long millisUntilChange(final long nextChange) {
        if (nextChange == 0)
            return 0;

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextChange * 1000);
        final Date nextChangeDate = calendar.getTime();
        final Date now = new Date();
        final long millis = nextChangeDate.getTime() - now.getTime();

        Log.i(logTag, "Next change Date:" + nextChangeDate.toString());
        Log.i(logTag, "Current Date:    " + now.toString());

        return millis;
    }

    /**
     * Unconfigured apps authenticate with the jwt from meeting validation, configured apps with
     * the token from liveConfig.
     */
    private String bearerToken() {
        return !AppSettings.isAppConfigured() ? jwt : LiveFragment.liveConfig.getToken();
    }

    /**
     * Default values stand for unavailable with no scheduled change, which is what
     * parseAvailability leaves when nextChange is absent.
     */
    private final class Availability {
        private boolean available = false;

        private long nextChange = 0L;
    }

    /**
     * Handles every parsed availability result, from the sequence or from a timer refresh. It
     * re-arms the refresh and stores the result; the state-driven next step stays with
     * AvailabilityTask.
     */
    private void applyAvailability(final Availability availability) {
        availabilityTask = null;

        // Cancelling first keeps only one refresh pending; a result without a future nextChange
        // leaves none at all.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        long millis = millisUntilChange(availability.nextChange);
        if (millis > 0) {
            scheduleRefresh(millis);
        }

        // Example: idle with stored available true, a refresh returns false, so onDismiss is
        // called. The same flip during the sequence, or a first result with nothing stored, is
        // stored silently.
        if (SessionState2.NONE.equals(state) && this.availability != null
                && this.availability.available != availability.available) {
            this.availability = availability;
            listener.onDismiss();
        } else {
            this.availability = availability;
        }

        Log.i(logTag, "Current Availability: " + this.availability.available);
    }

    /**
     * Passes the raw response on without changing state; fetchCallbackOptions, called right after,
     * does the state move.
     */
    private void applyMetaScenario(final String scenarioInfo) {
        metaScenarioTask = null;
        listener.showError(scenarioInfo);
    }

    /**
     * Hands the jwt set by parseMeetingInfo to the listener before the availability step starts.
     */
    private void deliverMeetingInfo() {
        meetingInfoTask = null;
        listener.showMessage(jwt);
    }

    /**
     * Acts only while the meeting token is being fetched or the meeting validated. In any other
     * state the call does nothing.
     */
    private void handleTokenError(final int reason) {
        // A failed validation (for example a meeting code the server does not know) is reported
        // too; otherwise the sequence would stay in VALIDATING_MEETING_INFO without a word.
        if (SessionState2.GETTING_MEETING_TOKEN.equals(state)
                || SessionState2.VALIDATING_MEETING_INFO.equals(state)) {
            state = SessionState2.NONE;
            meetingTokenTask = null;
            meetingInfoTask = null;
            notifyFailure(reason);
        }
    }

    /**
     * Reason 0 is used when the service is unavailable; meeting failures pass a string resource id
     * instead.
     */
    private void notifyFailure(final int reason) {
        metaScenarioTask = null;
        listener.setState(reason);
    }

    /**
     * Returns null only when "available" is missing or the body is not JSON, which makes
     * AvailabilityTask retry.
     */
    private Availability parseAvailability(final String result) {
        Availability availability = new Availability();

        try {
            JSONObject jsonObject = new JSONObject(result);
            availability.available = jsonObject.getBoolean("available");
        } catch (JSONException e) {
            Log.e(logTag, "Failed to parse Availability Status");
            return null;
        }
        // Parsed again in its own try so that a missing nextChange keeps the availability flag and
        // only skips the refresh.
        try {
            JSONObject jsonObject = new JSONObject(result);
            availability.nextChange = jsonObject.getLong("nextChange");
        } catch (JSONException e) {
            Log.e(logTag, "No NEXT_CHANGE for Availability Status");
        }

        return availability;
    }

    /**
     * Returns false on any missing field; jwt and earlier deviceInfo properties set before the
     * failing field stay set.
     */
    private boolean parseMeetingInfo(final String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            jwt = jsonObject.getString("jwt");
            // The meeting value is read as text and parsed as its own object, then copied into
            // deviceInfo.
            jsonObject = new JSONObject(jsonObject.getString("meeting"));

            LiveFragment.deviceInfo.setProperty("participants", jsonObject.getString("participants"));
            LiveFragment.deviceInfo.setProperty("title", jsonObject.getString("title"));
            // Overwrites the code that validateMeetingUrl used with the one the server returns.
            LiveFragment.deviceInfo.setProperty("meetingCode", jsonObject.getString("meetingCode"));

            return true;
        } catch (JSONException e) {
            Log.e(logTag, "Failed to parse Meeting Info");
            return false;
        }
    }

    /**
     * Returns "" when access_token is absent and null when the body is not JSON; MeetingTokenTask
     * treats both as failure.
     */
    private String parseMeetingToken(final String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            return jsonObject.optString("access_token", "");
        } catch (JSONException e) {
            Log.e(logTag, "Failed to parse Meeting Token");
            return null;
        }
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     */
    private void fetchAvailability() {
        availabilityTask = new AvailabilityTask();
        availabilityTask.execute();
    }

    /**
     * This is the last step. Once its result is parsed the sequence is idle (NONE) again.
     */
    private void fetchCallbackOptions() {
        Log.d(logTag, "queryCallbackOptions entered...");

        // Cleared whether or not the state allows the next step, so a finished meta-scenario task
        // is never cancelled later.
        metaScenarioTask = null;
        if (SessionState2.GETTING_META_SCENARIO.equals(state)) {
            state = SessionState2.GETTING_CALLBACK_OPTIONS;
            callbackOptionsTask = new CallbackOptionsTask();
            callbackOptionsTask.execute();
        } else {
            Log.e(logTag, "Failed to download callback options.");
        }
    }

    /**
     * Advances from GETTING_AVAILABILITY, or tries again from GETTING_LOCALE_TRANSLATION. From any
     * other state, for example after cancelRequests(), the sequence ends in NONE.
     */
    private void fetchLocale() {
        // Called after a successful availability check and again by retryLocale.
        availabilityTask = null;
        if (SessionState2.GETTING_AVAILABILITY.equals(state) || SessionState2.GETTING_LOCALE_TRANSLATION.equals(state)) {
            state = SessionState2.GETTING_LOCALE_TRANSLATION;
            Log.d(logTag, "Querying Locale");
            localeService.updateLocale();
            localeTask = new LocaleTask();
            localeTask.execute();
        } else {
            Log.e(logTag, "Failed to download locale.");
            // Ending in NONE here does not call the listener.
            state = SessionState2.NONE;
        }
    }

    private void fetchMetaScenario() {
        localeTask = null;
        // Only a locale step still in progress moves on; after cancelRequests the sequence stops
        // here.
        if (SessionState2.GETTING_LOCALE_TRANSLATION.equals(state)) {
            state = SessionState2.GETTING_META_SCENARIO;
            metaScenarioTask = new MetaScenarioTask();
            metaScenarioTask.execute();
        } else {
            Log.e(logTag, "Failed to download scenario.");
        }
    }

    /**
     * The task runs once, on the Timer's own thread rather than the main thread.
     */
    private void scheduleRefresh(final long millis) {
        Log.w(logTag, "Schedule a refresh timer: expireTime = " + (millis / 1000L) + " seconds");
        // A fresh Timer each time, since a cancelled java.util.Timer cannot schedule again.
        refreshTimer = new Timer();
        RefreshTimerTask refreshTimerTask = new RefreshTimerTask();
        refreshTimer.schedule(refreshTimerTask, millis);
    }

    /**
     * The token from MeetingTokenTask is used only as this request's bearer token; later steps use
     * the jwt returned by validation.
     */
    private void validateMeeting(final String jwt) {
        state = SessionState2.VALIDATING_MEETING_INFO;
        meetingInfoTask = new MeetingInfoTask(jwt);
        meetingInfoTask.execute();
    }

    /**
     * Only the availability, locale and meta-scenario steps have a running task cancelled; a
     * cancelled AsyncTask skips onPostExecute. The other steps are stopped by the state reset at
     * the end.
     */
    protected void cancelRequests() {
        if (SessionState2.GETTING_AVAILABILITY.equals(state)) {
            // Disconnecting breaks a read blocked on the network, which cancel(true) alone may not
            // end.
            if (this.connection != null) {
                this.connection.disconnect();
            }

            if (availabilityTask != null)
                availabilityTask.cancel(true);
        } else if (SessionState2.GETTING_LOCALE_TRANSLATION.equals(state)) {
            if (this.connection != null) {
                this.connection.disconnect();
            }

            if (localeTask != null)
                localeTask.cancel(true);
        } else if (SessionState2.GETTING_META_SCENARIO.equals(state)) {
            if (this.connection != null) {
                this.connection.disconnect();
            }

            if (metaScenarioTask != null)
                metaScenarioTask.cancel(true);
        }
        // Set in every branch, so any task that still completes finds NONE and its onPostExecute
        // does not advance.
        state = SessionState2.NONE;
    }

    /**
     * <p>Starts the initialization sequence, cancelling any running one.</p>
     * <p>Without app configuration a meeting token is fetched and the meeting validated first.
     * Then the service availability check is performed, followed by the locale download,
     * the meta-scenario and the callback options.</p>
     * <p>Failed availability requests are retried up to three times, after which the
     * listener is told of the failure and the controller stays idle until started again.</p>
     */
    void start() {
        if (state != SessionState2.NONE) {
            cancelRequests();
        }

        if (!AppSettings.isAppConfigured()) {
            // Cleared so bearerToken cannot reuse a jwt from an earlier meeting before validation
            // sets a new one.
            jwt = null;
            state = SessionState2.GETTING_MEETING_TOKEN;
            meetingTokenTask = new MeetingTokenTask();
            meetingTokenTask.execute();
        } else {
            state = SessionState2.GETTING_AVAILABILITY;
            // A new sequence begins with unknown availability and a full retry budget.
            availability = null;
            availabilityRetries = 0;
            fetchAvailability();
        }
    }

    /**
     * The first check rejects when callbackOnly is set but callbacksConfigured is false;
     * CallbackOptionsTask sets callbacksConfigured, which matches the log text. Unknown
     * availability also counts as unavailable.
     */
    boolean isServiceAvailable() {
        if (LiveFragment.uiOptions.callbackOnly && !LiveFragment.uiOptions.callbacksConfigured) {
            Log.d(logTag, "isServiceAvailable returning false because callbacks mandatory but impossible");
            return false;
        }
        if (availability == null || !availability.available) {
            Log.d(logTag, "isServiceAvailable returning false because availability is unknown or false");
            return false;
        }
        return true;
    }

    /**
     * Resets the retry budget so each refresh gets four attempts. It leaves state alone, so while
     * idle the result only updates availability and may trigger onDismiss.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            availabilityRetries = 0;
            fetchAvailability();
        }
    }

    /**
     * The body is returned only on HTTP 200; a non-200 code or an IOException returns null, which
     * onPostExecute treats as a failure and retries.
     */
    private class AvailabilityTask extends AsyncTask<Void, Void, String> {
        private final String logTag = AvailabilityTask.class.getCanonicalName();

        @Override
        protected String doInBackground(final Void... param) {
            BufferedReader reader = null;

            try {
                URL url = new URL(availabilityUrl());
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // bearerToken picks the jwt or the configured token, so the same task serves both
                // setups.
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Get Availability Status: Get response code = " + responseCode);


                if (responseCode == 200) {    // read the output from the server
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    return body.toString();
                } else {// server returned an error
                    Log.e(logTag, "Failed to get Availability, get error code: " + responseCode);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get Availability");

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // the shared connection, not the local one above
                if (CallController.this.connection != null) {
                    CallController.this.connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.i(logTag, "Get Availability RESULT = " + result);

            if (result != null) {

                Availability availability = parseAvailability(result);
                if (availability != null) {
                    Log.i(logTag, "Get Availability Status Success.");

                    // Applied before the state check so refresh results, which arrive in NONE, are
                    // stored as well.
                    applyAvailability(availability);

                    // Only a sequence waiting on availability advances; a refresh result stops
                    // after applyAvailability.
                    if (SessionState2.GETTING_AVAILABILITY.equals(state)) {
                        if (availability.available) {
                            localeRetries = 0;
                            fetchLocale();
                        } else {
                            state = SessionState2.NONE;
                            // Unavailable ends the sequence with reason 0 and no retry, unlike a
                            // failed request.
                            notifyFailure(0);
                        }
                    }
                    return;
                } else
                    Log.e(logTag, "Parse Availability Status failed. RESULT = " + result);
            } else
                Log.e(logTag, "Get Availability Status failed. RESULT is NULL.");

            retryAvailability();
        }
    }


    /**
     * Final step; its result only sets uiOptions.callbacksConfigured, which isServiceAvailable
     * reads.
     */
    private class CallbackOptionsTask extends AsyncTask<Void, Void, String> {
        private final String logTag = CallbackOptionsTask.class.getCanonicalName();
        BufferedReader reader = null;

        @Override
        protected String doInBackground(final Void... param) {
            try {
                URL url = new URL(callbackOptionsUrl());
                Log.d(logTag, "GetCallbackOptionsTask invoking " + url);
                // Stored in the shared field, which the finally block disconnects when the request
                // ends.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Always uses the configured token, not bearerToken.
                connection.setRequestProperty("Authorization", "Bearer " + LiveFragment.liveConfig.getToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");
                // 30000 ms, that is 30 seconds, to connect.
                connection.setConnectTimeout(30000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "GetCallbackOptionsTask: Get response code = " + responseCode);

                if (responseCode == 200) {    // read the output from the server
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    return body.toString();
                } else {    // server didn't return 200
                    Log.e(logTag, "Failed to get callback options, get error code: " + responseCode);
                    return null;
                }

            } catch (IOException exc) {
                exc.printStackTrace();
                Log.i(logTag, "Failed to get callback options");
                // finally block below should get called

            } finally {    // runs regardless what happens within try-catch block
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;    // standard operating procedure was not successful
        }

        /**
         * Writes callbacksConfigured in three cases: false on a null result, the computed value on
         * a parsed body, and unchanged on a body that is not JSON.
         */
        private void parseCallbackOptions(String result) {

            try {
                if (LiveFragment.uiOptions == null) {
                    Log.d(logTag, "Behaviours not available, so skipping");
                    return;
                }
                // A failed request counts as no callbacks, which makes isServiceAvailable false
                // when uiOptions.callbackOnly is set.
                if (result == null) {
                    LiveFragment.uiOptions.callbacksConfigured = false;
                    Log.d(logTag, "No result, so setting callbacksConfigured=false");
                    return;
                }

                Log.d(logTag, "Parsing callback options, result=" + result);
                JSONObject rootObj = new JSONObject(result);
                boolean pstnAvailable = rootObj.optBoolean("PSTNAvailable", false);
                boolean inAppAvailable = rootObj.optBoolean("inAppAvailable", false);
                Log.d(logTag, "parseCallbackOptions: pstnAvailable=" + pstnAvailable
                        + ", inAppAvailable=" + inAppAvailable);

                String endUserPhoneNumber = LiveFragment.deviceInfo.getProperty("phone");
                boolean callbacksOnOtherNumbersAllowed = LiveFragment.uiOptions.phoneFieldEnabled;
                // Example: an empty phone with phoneFieldEnabled true still counts as set, because
                // the user may type another number.
                boolean phoneNumberSet = (endUserPhoneNumber != null && !endUserPhoneNumber.isEmpty()) || callbacksOnOtherNumbersAllowed;
                Log.d(logTag, "parseCallbackOptions: endUserPhoneNumber=" + endUserPhoneNumber
                        + ", callbacksOnOtherNumbersAllowed=" + LiveFragment.uiOptions.phoneFieldEnabled);

                // Callbacks count as configured when the service offers PSTN or in-app callbacks
                // and a number is known or other numbers are allowed. Example: PSTNAvailable true,
                // inAppAvailable false, no phone and phoneFieldEnabled false gives false.
                LiveFragment.uiOptions.callbacksConfigured = (pstnAvailable || inAppAvailable) && phoneNumberSet;
                Log.d(logTag,"parseCallbackOptions: callbacksConfigured=" + LiveFragment.uiOptions.callbacksConfigured);

            } catch (JSONException exc) {
                // The previous callbacksConfigured value stays in place.
                Log.d(logTag, "Cannot parse callback options result: " + result);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(logTag, "Parsing callback options");
            parseCallbackOptions(result);   // does not throw
            // The sequence is done: from now on a refresh that flips availability is told.
            if (SessionState2.GETTING_CALLBACK_OPTIONS.equals(state)) {
                state = SessionState2.NONE;
            }
        }
    }

    /**
     * POSTs the device info as JSON and passes the returned configuration to ChatUtils and the
     * listener.
     */
    private class MetaScenarioTask extends AsyncTask<Void, Void, String> {
        private final String logTag = MetaScenarioTask.class.getCanonicalName();

        @Override
        protected String doInBackground(final Void... param) {
            BufferedReader reader = null;
            OutputStreamWriter writer = null;

            try {
                URL url = new URL(metaScenarioUrl());
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                // setDoOutput allows the request body written after connect.
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken());
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30000);
                connection.connect();
                writer = new OutputStreamWriter(connection.getOutputStream());
                // The whole deviceInfo is sent; the appLocation property is logged only to show
                // which location is matched.
                final String content = LiveFragment.deviceInfo.toJson().toString();
                Log.i(logTag, "Get MetaScenario for: " + LiveFragment.deviceInfo.getProperty("appLocation"));
                writer.write(content);
                writer.flush();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Get MetaScenario: Get response code = " + responseCode);


                if (responseCode == 200) {    // read the output from the server
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    return body.toString();
                } else {    // server didn't return 200
                    Log.e(logTag, "Failed to get Meta-Scenario, get error code: " + responseCode);
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get Meta-Scenario");
                // Set on the worker thread; onPostExecute then finds NONE and only logs the
                // failure.
                state = SessionState2.NONE;

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;    // standard operating procedure was not successful
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.i(logTag, "Get MetaScenario RESULT = " + result);

            if (result != null && SessionState2.GETTING_META_SCENARIO.equals(state)) {
                // The response is applied first; only if that returns true is it passed to the
                // listener and the sequence continued.
                final boolean status = ChatUtils.applyConfiguration(result);
                if (status) {
                    Log.i(logTag, "GetConfiguration Success.");

                    applyMetaScenario(result);

                    fetchCallbackOptions();
                } else {
                    Log.i(logTag, "Parse MetaScenario failed. RESULT = " + result);
                    // A configuration that cannot be applied ends the sequence without a listener
                    // call.
                    state = SessionState2.NONE;
                }
                return;
            }
            Log.i(logTag, "Get MetaScenario failed. RESULT = " + result + "; state: " + state);
            // Ending in NONE silently; the listener is not told about a failed meta-scenario.
            if (state != SessionState2.NONE) {
                state = SessionState2.NONE;
                Log.e(logTag, "Failed to download scenario.");
            }

        }
    }

    /**
     * Downloads the translations for the locale chosen by localeService.
     */
    private class LocaleTask extends AsyncTask<Void, Void, String> {
        private final String logTag = LocaleTask.class.getCanonicalName();

        public LocaleTask() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            BufferedReader reader = null;

            try {
                // The URL comes from localeService, which also receives the body in onPostExecute.
                URL url = new URL(localeService.buildLocaleUrl());

                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Always uses the configured token, not bearerToken.
                connection.setRequestProperty("Authorization", "Bearer " + LiveFragment.liveConfig.getToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Get Locale info: Get response code = " + responseCode);

                if (responseCode == 200) {    // read the output from the server
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    return body.toString();
                } else {    // server didn't return 200
                    Log.e(logTag, "Failed to get locale info, get error code: " + responseCode);
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get locale info");
                //finally block below should get called

            } finally {    // runs regardless what happens within try-catch block
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;    // standard operating procedure was not successful
        }

        @Override
        protected void onPostExecute(String s) {
            localeService.onLocaleInfoReceived(s);
            if (s != null) {
                fetchMetaScenario();

            } else {
                retryLocale();
            }
        }
    }

    /**
     * Validates the meeting code in deviceInfo with the temporary token; a success sets jwt and
     * starts the availability step.
     */
    private class MeetingInfoTask extends AsyncTask<Void, Void, String> {
        private final String logTag = MeetingInfoTask.class.getCanonicalName();

        /**
         * The temporary token from MeetingTokenTask, kept apart from jwt, which this task's result
         * replaces.
         */
        private String token;

        MeetingInfoTask(final String token) {
            this.token = token;
        }

        @Override
        protected String doInBackground(final Void... param) {
            BufferedReader reader = null;

            try {
                URL url = new URL(validateMeetingUrl());
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Get Meeting info: Get response code = " + responseCode);

                if (responseCode == 200) {    // read the output from the server
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    return body.toString();
                } else {    // server didn't return 200
                    Log.e(logTag, "Failed to get meeting info, get error code: " + responseCode);
                    return null;
                }

            } catch (IOException e) {
                // After the posted call the method still returns null, so onPostExecute calls
                // handleTokenError again; the second call does nothing because the state is
                // already NONE.
                e.printStackTrace();
                Log.i(logTag, "Failed to get meeting info");
                // Told on the main thread, where the state and the listener are used.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleTokenError(StringResourceIds.application_meeting_message_invalid_url);
                    }
                });

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // the shared connection, not the local one above
                if (CallController.this.connection != null) {
                    CallController.this.connection.disconnect();
                }
            }
            return null;    // standard operating procedure was not successful
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result != null) {
                final boolean status = parseMeetingInfo(result);
                if (status) {
                    Log.i(logTag, "Get meeting info Success.");

                    // The jwt goes to the listener even when the state has changed; only the move
                    // to availability is guarded.
                    deliverMeetingInfo();

                    // Follows start's configured branch: unknown availability, full retry budget,
                    // then the first availability request.
                    if (SessionState2.VALIDATING_MEETING_INFO.equals(state)) {
                        state = SessionState2.GETTING_AVAILABILITY;
                        availability = null;
                        availabilityRetries = 0;
                        fetchAvailability();
                    }
                    return;
                } else
                    // the result may carry the meeting jwt, so it is not logged
                    Log.i(logTag, "Parse Meeting info failed.");
            } else
                Log.i(logTag, "Get Meeting info failed. RESULT is NULL.");

            handleTokenError(StringResourceIds.application_meeting_message_invalid_url);
        }

    }

    /**
     * First step for unconfigured apps: fetches a temporary access token without authentication.
     */
    private class MeetingTokenTask extends AsyncTask<Void, Void, String> {
        private final String logTag = MeetingTokenTask.class.getCanonicalName();

        @Override
        protected String doInBackground(final Void... param) {
            BufferedReader reader = null;

            try {
                URL url = new URL(meetingTokenUrl());
                // No Authorization header; this request needs only the host.
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Get Meeting token: Get response code = " + responseCode);

                if (responseCode == 200) {    // read the output from the server
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    return body.toString();
                } else // server returned an error
                {
                    // A non-200 code falls through to return null, which onPostExecute reports as
                    // a failure.
                    Log.e(logTag, "Failed to get meeting token, get error code: " + responseCode);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get meeting token");
                // Told on the main thread, where the state and the listener are used.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleTokenError(StringResourceIds.application_meeting_message_invalid_url);
                    }
                });

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // the shared connection, not the local one above
                if (CallController.this.connection != null) {
                    CallController.this.connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result != null) {
                final String token = parseMeetingToken(result);
                // An empty token is treated like a missing one, so validation never starts with a
                // blank bearer token.
                if (token != null && !"".equals(token)) {
                    Log.i(logTag, "Get temp token Success.");

                    // A token arriving after cancelRequests or a new start is dropped here.
                    if (SessionState2.GETTING_MEETING_TOKEN.equals(state)) {
                        validateMeeting(token);
                    }
                    return;
                } else
                    Log.i(logTag, "Parse Meeting token failed. RESULT = " + result);
            } else
                Log.i(logTag, "Get Meeting token failed. RESULT is NULL.");

            handleTokenError(StringResourceIds.application_meeting_message_invalid_url);
        }
    }
}
