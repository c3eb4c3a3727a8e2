/*
 * Runs a remote identity-verification flow over HTTPS as a chain of AsyncTasks and reports each
 * stage to an AnnotationCallback. startInitiate posts a new client session id; a 200 reply
 * carrying credentials is passed to the listener's startAuthCallPolling. startPolling then sends a
 * status GET every ten seconds until the image status settles or ten minutes pass, and a settled
 * status fires the update POSTs. startVerifyResultTask fetches the final result for a session id
 * and retries 404 replies up to three times. Every URL is built from the static
 * LiveFragment.liveConfig and deviceInfo, and each task stores its connection in the one shared
 * connection field; handlers run on the task's worker thread, the Timer thread or, for 404
 * retries, the main looper.
 */
package oracle.live.ui;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.live.view.LiveFragment;
import app.live.view.StatusProvider;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.signaling3.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-flow state (client session id, running tasks, poll timer, counters), so one
 * instance should drive one verification attempt at a time.
 */
class KycVerifier {

    public enum VerificationState {

        NONE,
        INITIATED,
        VERIFIED_STATUS,
        VERIFIED_RESULT
    }
    /**
     * Tag of the outer class; each inner task declares its own logTag, which shadows this one
     * inside that task.
     */
    private final String logTag = KycVerifier.class.getCanonicalName();
    /**
     * Set to a fresh random UUID inside InitiateTask and then reused as clientKey in the initiate
     * body and as a path segment in buildClientUrl, so the update tasks depend on an earlier
     * initiate; until then StringBuilder appends the text "null" in its place.
     */
    private String clientSessionId;
    private AnnotationCallback listener = null;
    /**
     * Each task field holds the latest instance started; an AsyncTask runs only once, so every
     * start method makes a new one and overwrites the field.
     */
    private InitiateTask initiateTask = null;
    /**
     * Checked by the poll timer so that a new status request starts only after the previous one
     * has FINISHED.
     */
    private VerifyStatusTask verifyStatusTask = null;
    private UpdateVerifyStatusTask updateVerifyStatusTask = null;
    private UpdateResultTask updateResultTask = null;
    /**
     * Keeps the session id for retryVerifyStatus, which reads it back from this field before
     * starting the next attempt.
     */
    private VerifyResultTask verifyResultTask = null;
    /**
     * One Timer carries both the ten-second status tick and the ten-minute deadline, so cancelling
     * it stops both at once.
     */
    private Timer pollTimer;
    /**
     * Shared by every task: each task overwrites it when it opens a connection and disconnects
     * whatever it holds in its finally block.
     */
    private HttpURLConnection connection = null;
    /**
     * Counts 404 retries of the result fetch; any other outcome resets it to 0, so the limit
     * applies to consecutive not-found replies only.
     */
    private volatile int retryCount;
    /**
     * Static, so the count of consecutive I/O failures during status polling is shared by all
     * instances; every status request that gets as far as connect() resets it.
     */
    private static volatile int pollFailures;

    /**
     * The handlers call the listener without a null check, so a non-null callback is expected.
     */
    public KycVerifier(AnnotationCallback listener) {
        this.listener = listener;
    }

    private String buildInitiateUrl() {
        StringBuilder builder = new StringBuilder().append(buildApplicationUrl());
        builder.append("initiate");
        return builder.toString();
    }

    /**
     * Uses the preCallCheckId property of deviceInfo; with id p the URL ends in
     * application/a/transaction/p/status?images=true.
     */
    private String buildVerifyStatusUrl() {
        StringBuilder builder = new StringBuilder().append(buildApplicationUrl());
        builder.append("transaction/").append(LiveFragment.deviceInfo.getProperty("preCallCheckId")).append("/status?images=true");
        return builder.toString();
    }

    /**
     * With client id c and check id p this gives .../client/c/attempt/1/update/p.
     */
    private String buildUpdateVerifyStatusUrl() {
        StringBuilder builder = new StringBuilder().append(buildClientUrl());
        builder.append("update/").append(LiveFragment.deviceInfo.getProperty("preCallCheckId"));
        return builder.toString();
    }

    private String buildUpdateResultUrl() {
        StringBuilder builder = new StringBuilder().append(buildClientUrl());
        builder.append("result");
        return builder.toString();
    }

    private String buildVerifyResultUrl(String sessionId) {
        StringBuilder builder = new StringBuilder().append(buildSessionUrl(sessionId));
        builder.append("id-verification/result");
        return builder.toString();
    }

    /**
     * Ends with a slash because the callers append their path segment directly after it.
     */
    private String buildApplicationUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/kyc/api/tenant/").append(LiveFragment.liveConfig.getTenantId()).append("/application/").append(LiveFragment.liveConfig.getApplicationId()).append("/");
        return builder.toString();
    }

    private String buildSessionUrl(String sessionId) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/sr/api/kyc/tenant/").append(LiveFragment.liveConfig.getTenantId()).append("/session/").append(sessionId).append("/");
        return builder.toString();
    }

    /**
     * The attempt segment is fixed at 1, matching the attemptNumber value sent in the initiate
     * body.
     */
    private String buildClientUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://").append(LiveFragment.liveConfig.getHost()).append("/sl/api/kyc/tenant/").append(LiveFragment.liveConfig.getTenantId()).append("/client/").append(clientSessionId).append("/attempt/1/");
        return builder.toString();
    }

    /**
     * Called twice by InitiateTask, once for the log and once for the write; both calls give the
     * same JSON because clientSessionId is already set by then. attemptNumber is sent as the
     * string "1", not as a number.
     */
    private JSONObject buildInitiateBody() {
        JSONObject requestBody = new JSONObject();
        JsonUtils.putValue(requestBody, "deviceType", "mobile");
        JsonUtils.putValue(requestBody, "clientKey", clientSessionId);
        JsonUtils.putValue(requestBody, "clientId", LiveFragment.liveConfig.getApplicationId());
        JsonUtils.putValue(requestBody, "userId", LiveFragment.liveConfig.getUserName());
        JsonUtils.putValue(requestBody, "attemptNumber", "1");
        JsonUtils.putValue(requestBody, "locale", "en-GB");

        return requestBody;
    }

    /**
     * The token is read from liveConfig on every request, so a token replaced there is used by the
     * next request.
     */
    private String getAuthToken() {
        Log.d(logTag, "token requested");
        return LiveFragment.liveConfig.getToken();
    }

    /**
     * execute() queues the task on AsyncTask's default serial executor, so this request waits
     * behind any task of this class that is still running.
     */
    public void startInitiate() {
        initiateTask = new InitiateTask();
        initiateTask.execute();
    }

    /**
     * All three credential keys must be present under "credentials"; a missing key or malformed
     * body throws JSONException, which reports onVerificationIncomplete in place of starting auth
     * polling.
     */
    private void handleConfigurationSuccess (String inputStreamString) {
        Log.d(logTag, "Invoke handleGetConfigurationSuccessEvent!");
        initiateTask = null;
        String apiBaseUrl = null;
        String imageApiToken = null;
        String formApiKey = null;
        try {
            JSONObject jsonBody = new JSONObject(inputStreamString);
            JSONObject KycConfiguration = jsonBody.getJSONObject("credentials");
            apiBaseUrl = KycConfiguration.getString("apiBaseUrl");
            imageApiToken = KycConfiguration.getString("apiToken");
            formApiKey = KycConfiguration.getString("apiSecret");
            listener.startAuthCallPolling(apiBaseUrl, imageApiToken, formApiKey);
        } catch (JSONException e) {
            Log.d(logTag, "Can't resolve JSON object for kycConfiguration");
            listener.onVerificationIncomplete();

        }
    }

    /**
     * Reached for any non-200 reply or I/O failure of the initiate request.
     */
    private void handleConfigurationFailure() {
        Log.d(logTag, "Invoke handleGetKycConfigurationFailureEvent!");
        initiateTask = null;
        listener.onVerificationIncomplete();
    }

    /**
     * A READY image status ends polling: cancelling the timer also drops the ten-minute deadline,
     * and then the listener is told before the update-status POST is queued.
     */
    private void handleVerifyStatusSuccess() {
        Log.d(logTag, "Invoke handleKycVerifyStatusSuccessEvent!");
        verifyResultTask = null;
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        listener.onVerifyStatus();
        startUpdateVerifyStatus();
    }

    /**
     * Every failing poll outcome ends here: a status other than READY or PENDING, an unparsable
     * body, a non-200 code, more than three I/O failures in a row, or the deadline. It stops the
     * timer, reports the state and then queues both update POSTs.
     */
    private void handleVerifyStatusFailure(StatusProvider.LiveState state) {
        Log.d(logTag, "Invoke handleKycVerifyStatusFailureEvent!");
        verifyResultTask = null;
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        listener.onVerifyResult(state);
        startUpdateVerifyStatus();
        startUpdateResult();
    }

    /**
     * The raw response body goes to the listener unchanged; no parsing beyond the result check
     * happens here.
     */
    private void handleVerifyResultSuccess(String inputStreamString) {
        Log.d(logTag, "Invoke handleKycVerifyResultSuccessEvent:" + inputStreamString);
        verifyResultTask = null;
        listener.onVerificationCompleted(inputStreamString);
    }

    private void handleVerifyResultFailure(StatusProvider.LiveState state) {
        Log.d(logTag, "Invoke handleKycVerifyResultFailureEvent!");
        verifyResultTask = null;
        listener.onVerificationResult(state);
    }

    /**
     * Allows three retries after the first 404, so at most four requests: retryCount goes 0 to 1,
     * 2, 3, and the next 404 finds 3 not below 3, resets it and reports incomplete.
     */
    private void retryVerifyStatus() {
        if (retryCount < 3) {
            retryCount++;
            startVerifyResultTask(verifyResultTask.sessionId);
        } else {
            retryCount = 0;
            handleVerifyResultFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
        }
    }

    /**
     * Public entry and also the retry path; a retry passes the same session id again.
     */
    public void startVerifyResultTask(String sessionId) {
        verifyResultTask = new VerifyResultTask(sessionId);
        verifyResultTask.execute();
    }

    /**
     * Starts the first status request at once and repeats every 10000 ms; the one-shot deadline at
     * 600000 ms (ten minutes) gives room for about sixty ticks before polling is declared
     * incomplete.
     */
    public void startPolling() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips this tick while the last status task is pending or running, so at most one
                // status request is in flight.
                if (verifyStatusTask != null && verifyStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                verifyStatusTask = new VerifyStatusTask();
                verifyStatusTask.execute();
            }
        }, 0, 10000L);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // pollTimer is null only after cancelTasks; in that case the deadline reports
                // nothing.
                if (pollTimer != null) {
                    handleVerifyStatusFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                }
            }
        }, 600000L);
    }

    /**
     * Cancels only the polling side (status task and timer); initiate, result and update tasks
     * already queued still run.
     */
    public void cancelTasks() {
        if (verifyStatusTask != null) {
            // cancel(true) may interrupt the worker thread that is blocked in the request.
            verifyStatusTask.cancel(true);
            verifyStatusTask = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Fire-and-forget; the outcome is only logged by UpdateResultTask.
     */
    public void startUpdateResult() {
        updateResultTask = new UpdateResultTask();
        updateResultTask.execute();
    }

    /**
     * Fire-and-forget; the outcome is only logged by UpdateVerifyStatusTask.
     */
    public void startUpdateVerifyStatus() {
        updateVerifyStatusTask = new UpdateVerifyStatusTask();
        updateVerifyStatusTask.execute();
    }

    /**
     * Posts the initiate body and turns the reply into the configuration success or failure
     * handler; doInBackground calls the handlers directly on the worker thread.
     */
    private class InitiateTask extends AsyncTask<Void, Void, String> {

        private final String logTag = InitiateTask.class.getCanonicalName();

        @Override
        protected String doInBackground(Void... params) {
            URL url;
            BufferedReader inReader = null;
            OutputStreamWriter out = null;
            try {
                url = new URL(buildInitiateUrl());
                Log.i(logTag, "Request url for Kyc initiate: " + url);
                // Wrapped by Firebase Performance so the request is measured; the wrapper is
                // stored in the shared connection field.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                // Output must be enabled before getOutputStream can be used to send the JSON body.
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + getAuthToken());
                connection.setRequestMethod("POST");
                // Limits only how long it takes to establish the connection, to 30 seconds.
                connection.setConnectTimeout(30000);
                connection.connect();

                // A new id for each initiate call; it has to be assigned before buildInitiateBody
                // runs, since the body carries it as clientKey.
                clientSessionId = UUID.randomUUID().toString();
                out = new OutputStreamWriter(connection.getOutputStream());
                Log.i(logTag, "Request body for Kyc initiate: " + buildInitiateBody().toString());
                out.write(buildInitiateBody().toString());
                // Flushing pushes the buffered body to the stream before getResponseCode waits for
                // the reply; the writer is closed only in finally.
                out.flush();

                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc initiate response code = " + responseCode);
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // goes to the failure handler.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder contents = new StringBuilder();
                        String line = "";
                        // Lines are joined without separators, which is enough for a JSON body.
                        while ((line = inReader.readLine()) != null) {
                            contents.append(line);
                        }
                        String inputStreamString = contents.toString();
                        // toString never returns null, so this branch always runs; an empty body
                        // then fails JSON parsing in handleConfigurationSuccess and is reported as
                        // incomplete.
                        if (inputStreamString != null) {
                            handleConfigurationSuccess(inputStreamString);
                        }
                        break;
                    default:
                        Log.e(logTag, "Failed to get KYC configuration, get error code: " + responseCode);
                        handleConfigurationFailure();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get KYC configuration");
                handleConfigurationFailure();
            } finally {
                if (inReader != null) {
                    try {
                        inReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Results go out through the handlers called above, so nothing is passed to
            // onPostExecute.
            return null;
        }
    }

    /**
     * Fetches the final verification result for one session and maps the "result" field to the
     * listener callbacks, with delayed retries on 404.
     */
    private class VerifyResultTask extends AsyncTask<Void, Void, String> {

        private final String logTag = VerifyResultTask.class.getCanonicalName();
        /**
         * Read by retryVerifyStatus through verifyResultTask to repeat the request for the same
         * session.
         */
        private String sessionId;

        public VerifyResultTask(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        protected String doInBackground(Void... params) {
            URL url;
            BufferedReader inReader = null;
            try {
                url = new URL(buildVerifyResultUrl(sessionId));
                Log.i(logTag, "Request url for Kyc verify result: " + url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + getAuthToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");

                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc verify result response code = " + responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder contents = new StringBuilder();
                        String line = "";
                        while ((line = inReader.readLine()) != null) {
                            contents.append(line);
                        }
                        String inputStreamString = contents.toString();
                        Log.i(logTag, "Get KYC Verify RESULT = " + inputStreamString);
                        if (inputStreamString != null) {
                            try {
                                JSONObject jsonBody = new JSONObject(inputStreamString);
                                String verifyResult = jsonBody.getString("result");
                                Log.i(logTag, "Get KYC Verify status = " + verifyResult);
                                // Comparison is exact and case-sensitive: "Success" completes,
                                // "INCOMPLETE" reports incomplete, and any other value such as
                                // "Failed" reports LIVE_VERIFICATION_FAILED.
                                if (verifyResult.equals("Success")) {
                                    handleVerifyResultSuccess(inputStreamString);
                                } else if (verifyResult.equals("INCOMPLETE")) {
                                    handleVerifyResultFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                                } else {
                                    handleVerifyResultFailure(StatusProvider.LiveState.LIVE_VERIFICATION_FAILED);
                                }
                            } catch (JSONException e) {
                                Log.i(logTag, "Get KYC Verify Result failed. RESULT = " + inputStreamString);
                                handleVerifyResultFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                            }
                        }
                        // Any 200 reply ends the retry sequence, whatever its result value.
                        retryCount = 0;
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // Result not available yet: retry on the main thread after a short delay
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                retryVerifyStatus();
                            }
                        }, 1000);
                        break;
                    // Any code other than 200 or 404 is reported as incomplete without a retry.
                    default:
                        Log.e(logTag, "Failed to get KYC verify result, get error code: " + responseCode);
                        handleVerifyResultFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                        retryCount = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get KYC verify result");
                // I/O failures are not retried here; they report incomplete and reset the counter.
                handleVerifyResultFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                retryCount = 0;
            } finally {
                if (inReader != null) {
                    try {
                        inReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Performs one status poll; each timer tick runs a fresh instance, and a PENDING status simply
     * waits for the next tick.
     */
    private class VerifyStatusTask extends AsyncTask<Void, Void, String> {

        private final String logTag = VerifyStatusTask.class.getCanonicalName();

        @Override
        protected String doInBackground(Void... params) {
            URL url;
            BufferedReader inReader = null;
            try {
                url = new URL(buildVerifyStatusUrl());
                Log.i(logTag, "Request url for Kyc verify status: " + url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Authorization", "Bearer " + getAuthToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("GET");
                connection.connect();

                // Reached only when connect() succeeds, so pollFailures counts consecutive
                // failures to connect or read; an error from getResponseCode below still
                // increments it.
                pollFailures = 0;

                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc verify status response code = " + responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder contents = new StringBuilder();
                        String line = "";
                        while ((line = inReader.readLine()) != null) {
                            contents.append(line);
                        }
                        String inputStreamString = contents.toString();
                        if (inputStreamString != null) {
                            Log.d(logTag, "Received the get status result!" + inputStreamString);
                            try {
                                JSONObject jsonBody = new JSONObject(inputStreamString);
                                // A missing lxImageStatus key throws JSONException and ends
                                // polling as incomplete.
                                String lxImageStatus = jsonBody.getString("lxImageStatus");
                                if (lxImageStatus.equals("READY")) {
                                    handleVerifyStatusSuccess();
                                } else if (!lxImageStatus.equals("PENDING")) {
                                    handleVerifyStatusFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                                }
                            } catch (JSONException e) {
                                Log.i(logTag, "Get KYC Verify Status failed. RESULT = " + inputStreamString);
                                handleVerifyStatusFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                            }
                        } else {
                            Log.i(logTag, "Get KYC Verify Status failed. RESULT = " + inputStreamString);
                        }
                        break;

                    // Unlike I/O errors, a single non-200 code ends polling at once.
                    default:
                        Log.e(logTag, "Failed to get KYC verify status, get error code: " + responseCode);
                        handleVerifyStatusFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get KYC verify status");
                // With a ten-second tick, four failures in a row (counter 1, 2, 3, then 4 > 3) end
                // polling as incomplete roughly thirty seconds after the first one.
                pollFailures++;
                if (pollFailures > 3) {
                    pollFailures = 0;
                    handleVerifyStatusFailure(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
                }
            } finally {
                if (inReader != null) {
                    try {
                        inReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Sends the update-status POST for the current client and check id; the reply is only logged
     * and no listener callback follows.
     */
    private class UpdateVerifyStatusTask extends AsyncTask<Void, Void, String> {

        private final String logTag = UpdateVerifyStatusTask.class.getCanonicalName();

        @Override
        protected String doInBackground(Void... params) {
            URL url;
            BufferedReader inReader = null;

            try {
                url = new URL(buildUpdateVerifyStatusUrl());
                Log.i(logTag, "Request url for Kyc update verify status: " + url);

                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Authorization", "Bearer " + getAuthToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Output is never enabled and nothing is written, so the POST carries no request
                // body.
                connection.setRequestMethod("POST");

                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc update verify status response code = " + responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder contents = new StringBuilder();
                        String line = "";
                        while ((line = inReader.readLine()) != null) {
                            contents.append(line);
                        }
                        String inputStreamString = contents.toString();
                        if (inputStreamString != null) {
                            Log.d(logTag, "Received the update verify status result!" + inputStreamString);
                        } else {
                            Log.i(logTag, "Update KYC Verify Status failed. RESULT = " + inputStreamString);
                        }
                        break;
                    default:
                        Log.e(logTag, "Failed to update KYC verify status, get error code: " + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to update KYC verify status");
            } finally {
                if (inReader != null) {
                    try {
                        inReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Sends the result POST for the current client; as with the status update, the outcome is only
     * logged.
     */
    private class UpdateResultTask extends AsyncTask<Void, Void, String> {

        private final String logTag = UpdateResultTask.class.getCanonicalName();

        @Override
        protected String doInBackground(Void... params) {
            URL url;
            BufferedReader inReader = null;
            try {
                url = new URL(buildUpdateResultUrl());
                Log.i(logTag, "Request url for Kyc update result: " + url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Authorization", "Bearer " + getAuthToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Like the status update, this POST is sent without a request body.
                connection.setRequestMethod("POST");

                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc update result response code = " + responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder contents = new StringBuilder();
                        String line = "";
                        while ((line = inReader.readLine()) != null) {
                            contents.append(line);
                        }
                        String inputStreamString = contents.toString();
                        if (inputStreamString != null) {
                            Log.d(logTag, "Received the update result!" + inputStreamString);
                        } else {
                            Log.i(logTag, "Update KYC Result failed. RESULT = " + inputStreamString);
                        }
                        break;
                    default:
                        // A non-200 code is logged only; the flow does not report it to the
                        // listener.
                        Log.e(logTag, "Failed to update KYC result, get error code: " + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to update KYC result");
            } finally {
                if (inReader != null) {
                    try {
                        inReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }
}
