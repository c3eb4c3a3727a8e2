/*
 * Runs an identity verification exchange over HTTPS, where each request is an AsyncTask whose
 * doInBackground makes the call and reports to the KycListener given at construction.
 * startInitiate creates the clientKey and passes the returned credentials to the listener.
 * startPolling asks for the image status every ten seconds until a READY or failed outcome or a
 * ten-minute deadline, and either outcome triggers the update POSTs. fetchResult asks for a
 * session's result, and a 404 answer is retried from the main looper. All tasks share one
 * connection field and read host, tenant, token and call ids from the static values in
 * CommunicationFragment.
 */
package oracle.live.ui;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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

import oracle.live.api.CommunicationFragment;
import oracle.live.api.CallEvents.CallEndReason;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener callbacks run on the thread that finished the work: an AsyncTask worker thread or the
 * Timer thread for the deadline. A listener that touches views has to post to the main thread
 * itself.
 */
class Verification {

    private final String logTag = Verification.class.getCanonicalName();

    /**
     * pollTask is also read by the polling timer, so a new status request starts only after the
     * previous one has finished.
     */
    private PollStatusTask pollTask = null;
    private UpdateResultTask updateResultTask = null;
    private UpdateStatusTask statusTask = null;
    private InitiateTask initiateTask = null;
    /**
     * retryFetchResult reads the session id from this handle, and every status and result handler
     * sets it to null.
     */
    private FetchResultTask fetchResultTask = null;

    /**
     * Each task stores its own connection here when it starts and disconnects it in its finally
     * block.
     */
    private HttpURLConnection connection = null;
    private KycListener listener;
    /**
     * Random UUID made by InitiateTask; it is sent in the initiate body and forms the client
     * segment of the update and result URLs.
     */
    private String clientKey;
    /**
     * Counts the 404 retries made for the current result fetch; it is cleared when a fetch ends by
     * any path other than 404, or when the retries run out.
     */
    private volatile int retryCount;
    /**
     * Consecutive status-poll I/O failures. Because it is static, the count is shared by every
     * Verification instance, and it is cleared once a poll connects.
     */
    private static volatile int pollFailures = 0;
    /**
     * Holds both the ten-second poll and the ten-minute deadline, so cancelling it stops both.
     */
    private Timer timer;

    public enum KycStage {
        NONE,
        INITIATED,
        VERIFIED_STATUS,
        VERIFIED_RESULT
    }

    //Private methods

    private void retryFetchResult() {
        // Allows three retries after the first 404. With four 404 answers in a row the counter
        // goes 1, 2, 3, and the fourth answer ends the fetch as incomplete after four requests in
        // total.
        if (retryCount < 3) {
            retryCount++;
            fetchResult(fetchResultTask.sessionId);
        } else {
            retryCount = 0;
            handleResultFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
        }
    }

    /**
     * Called by a poll task when lxImageStatus is READY. It cancels the timer so no further polls
     * or deadline fire, tells the listener, then posts the status update.
     */
    private void handleStatusSuccess() {
        Log.d(logTag, "Invoke handleKycVerifyStatusSuccessEvent!");
        fetchResultTask = null;
        // Copied to a local so the null check and the cancel use the same reference even if
        // cancelTasks clears the field in between.
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        listener.onVerifyStatusSuccess();
        startUpdateStatus();
    }

    /**
     * Called for a non-200 poll, an unexpected or unreadable status, the fourth I/O failure in a
     * row, or the ten-minute deadline. Unlike success, it also posts the result update.
     */
    private void handleStatusFailure(CallEndReason reason) {
        Log.d(logTag, "Invoke handleKycVerifyStatusFailureEvent!");
        fetchResultTask = null;
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        listener.onVerifyStatusFailure(reason);

        startUpdateStatus();

        startUpdateResult();
    }

    /**
     * The token passed on is the whole JSON body from the result endpoint, not a single field from
     * it.
     */
    private void handleResultSuccess(String token) {
        Log.d(logTag, "Invoke handleKycVerifyResultSuccessEvent:" + token);
        fetchResultTask = null;
        listener.onVerifyResultSuccess(token);
    }

    private void handleResultFailure(CallEndReason reason) {
        Log.d(logTag, "Invoke handleKycVerifyResultFailureEvent!");
        fetchResultTask = null;
        listener.onVerifyResultFailure(reason);
    }

    private String getToken() {
        return CommunicationFragment.sessionConfig.getAccessToken();
    }

    private void handleConfigSuccess(String kycConfigurationData) {
        Log.d(logTag, "Invoke handleGetConfigurationSuccessEvent!");
        // Clearing the handle marks the initiate request as finished whether or not the JSON
        // parses.
        initiateTask = null;
        JSONObject kyc;
        JSONObject credentials;

        try {
            // Expects a body shaped like
            // {"credentials":{"apiBaseUrl":..,"apiToken":..,"apiSecret":..}}. If the object or any
            // of the three strings is missing, the get call throws and the listener receives
            // onConfigurationFailure instead.
            kyc = new JSONObject(kycConfigurationData);
            credentials = kyc.getJSONObject("credentials");
            String baseUrl = credentials.getString("apiBaseUrl");
            String token = credentials.getString("apiToken");
            String secret = credentials.getString("apiSecret");

            listener.onConfigurationReceived(baseUrl, token, secret);
        } catch (JSONException e) {
            Log.d(logTag, "Can't resolve JSON object for kycConfiguration");
            listener.onConfigurationFailure();
        }
    }

    private void handleConfigFailure() {
        Log.d(logTag, "Invoke handleGetKycConfigurationFailureEvent!");
        initiateTask = null;
        listener.onConfigurationFailure();
    }

    //URLs
    private String buildBaseUrl() {
        return new StringBuilder()
                .append("https://")
                .append(CommunicationFragment.sessionConfig.getHost())
                .append("/kyc/api/tenant/")
                .append(CommunicationFragment.sessionConfig.getTenantId())
                .append("/application/")
                .append(CommunicationFragment.sessionConfig.getClientId())
                .append("/")
                .toString();
    }

    private String buildInitiateUrl() {
        return new StringBuilder()
                .append(buildBaseUrl())
                .append("initiate")
                .toString();
    }

    /**
     * Keyed by the preCallCheckId from the call data rather than by clientKey, and it asks for
     * images=true on every poll.
     */
    private String buildStatusUrl() {
        return new StringBuilder()
                .append(buildBaseUrl())
                .append("transaction/")
                .append(CommunicationFragment.callData.getValue("preCallCheckId"))
                .append("/status?images=true")
                .toString();
    }

    /**
     * The attempt number is fixed at 1, matching the attemptNumber sent in the initiate body.
     * clientKey is set only by InitiateTask; before that, StringBuilder appends the text null in
     * its place.
     */
    private String buildClientBaseUrl() {
        return new StringBuilder()
                .append("https://")
                .append(CommunicationFragment.sessionConfig.getHost())
                .append("/sl/api/kyc/tenant/")
                .append(CommunicationFragment.sessionConfig.getTenantId())
                .append("/client/")
                .append(clientKey)
                .append("/attempt/1/")
                .toString();
    }

    private String buildClientResultUrl() {
        return new StringBuilder()
                .append(buildClientBaseUrl())
                .append("result")
                .toString();
    }

    private String buildUpdateVerifyUrl() {
        return new StringBuilder()
                .append(buildClientBaseUrl())
                .append("update/")
                .append(CommunicationFragment.callData.getValue("preCallCheckId"))
                .toString();
    }

    private String buildSessionUrl(final String sessionId) {
        return new StringBuilder()
                .append("https://")
                .append(CommunicationFragment.sessionConfig.getHost())
                .append("/sr/api/kyc/tenant/")
                .append(CommunicationFragment.sessionConfig.getTenantId())
                .append("/session/")
                .append(sessionId)
                .append("/")
                .toString();
    }

    private String buildSessionResultUrl(final String sessionId) {
        return new StringBuilder()
                .append(buildSessionUrl(sessionId))
                .append("id-verification/result")
                .toString();
    }

    //payload
    private JSONObject buildInitiateBody() {
        // All values are strings, attemptNumber included, and the locale is fixed. It is built
        // twice per initiate request, once to log and once to send, and both builds read the same
        // clientKey.
        JSONObject bodyJsonObj = new JSONObject();
        JsonUtils.putValue(bodyJsonObj, "deviceType", "mobile");
        JsonUtils.putValue(bodyJsonObj, "clientKey", clientKey);
        JsonUtils.putValue(bodyJsonObj, "clientId", CommunicationFragment.sessionConfig.getClientId());
        JsonUtils.putValue(bodyJsonObj, "userId", CommunicationFragment.sessionConfig.getUserId());
        JsonUtils.putValue(bodyJsonObj, "attemptNumber", "1");
        JsonUtils.putValue(bodyJsonObj, "locale", "en-GB");
        return bodyJsonObj;
    }

    //General constructor
    public Verification(KycListener kycListener) {
        listener = kycListener;
    }

    //Classes

    private class InitiateTask extends AsyncTask<Void, Void, String> {
        private final String logTag = InitiateTask.class.getCanonicalName();

        /**
         * POSTs the initiate body, then calls handleConfigSuccess with the response text or
         * handleConfigFailure. Every path returns null, so results reach callers only through the
         * listener.
         */
        @Override
        protected String doInBackground(Void... params) {
            OutputStreamWriter out = null;
            BufferedReader input = null;

            try {
                URL initiateUrl = new URL(buildInitiateUrl());
                Log.i(logTag, "Request url for Kyc initiate: " + initiateUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(initiateUrl.openConnection());
                //prepare to send data
                connection.setDoInput(true);
                // setDoOutput must be set before getOutputStream can be used to send the JSON
                // body.
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                //set the property
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + getToken());

                //set the method
                connection.setRequestMethod("POST");

                //set timeout time to 30s
                connection.setConnectTimeout(30 * 1000);

                // connect to the server
                connection.connect();

                //init client key
                clientKey = UUID.randomUUID().toString();

                //write the request params
                out = new OutputStreamWriter(connection.getOutputStream());
                // clientKey is assigned just above, before the body is built, because the body
                // embeds it. Each initiate request therefore makes a new key, and the update URLs
                // use the latest one.
                Log.i(logTag, "Request body for Kyc initiate: " + buildInitiateBody().toString());
                out.write(buildInitiateBody().toString());
                out.flush();

                //receive the response
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc initiate response code = " + responseCode);

                // Any code other than 200, including other 2xx codes, is treated as a
                // configuration failure.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(logTag, "Failed to get KYC configuration, get error code: " + responseCode);
                    handleConfigFailure();
                    return null;
                } else {
                    input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = input.readLine()) != null) {
                        response.append(inputLine);
                    }
                    String kycConfigurationData = response.toString();

                    if (kycConfigurationData != null) {
                        handleConfigSuccess(kycConfigurationData);
                    }
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get KYC configuration");
                // Reached for URL, connect, write or read errors, which are reported to the
                // listener the same way as a non-200 answer.
                handleConfigFailure();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // This runs on every exit path, including the early returns inside the try block.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }
    }

    private class PollStatusTask extends AsyncTask<Void, Void, String> {
        private final String logTag = PollStatusTask.class.getCanonicalName();

        /**
         * Performs one status poll. A 200 body whose lxImageStatus is READY ends polling with
         * success, and PENDING leaves the timer to poll again. Any other value, a missing field or
         * an unparsable body ends polling with failure.
         */
        @Override
        protected String doInBackground(Void... params) {
            BufferedReader input = null;

            try {
                URL initiateUrl = new URL(buildStatusUrl());
                Log.i(logTag, "Request url for Kyc verify status: " + initiateUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(initiateUrl.openConnection());
                //set the property
                connection.setRequestProperty("Authorization", "Bearer " + getToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                //set the method
                connection.setRequestMethod("GET");

                // connect to the server
                connection.connect();

                //reset failure count
                pollFailures = 0;

                //receive the response
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc verify status response code = " + responseCode);

                // A non-200 code ends polling at once, without the allowance that I/O errors get.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(logTag, "Failed to get KYC verify status, get error code: " + responseCode);
                    handleStatusFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                    return null;
                } else {
                    input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = input.readLine()) != null) {
                        response.append(inputLine);
                    }
                    String kycVerifyStatusResult = response.toString();

                    if (kycVerifyStatusResult != null) {
                        Log.d(logTag, "Received the get status result!" + kycVerifyStatusResult);

                        try {
                            JSONObject statusObj = new JSONObject(kycVerifyStatusResult);
                            String readyState = statusObj.getString("lxImageStatus");

                            // The comparison is exact and case-sensitive, so a value such as ready
                            // falls into the failure branch.
                            if (readyState.equals("READY")) {
                                handleStatusSuccess();
                            } else if (readyState.equals("PENDING")) {
                                //do nothing
                            } else {
                                handleStatusFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                            }
                        } catch (JSONException e) {
                            Log.i(logTag, "Get KYC Verify Status failed. RESULT = " + kycVerifyStatusResult);
                            handleStatusFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                        }
                    } else {
                        Log.i(logTag, "Get KYC Verify Status failed. RESULT = " + kycVerifyStatusResult);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get KYC verify status");
                // The counter is cleared once connect succeeds, so only failures before connecting
                // build up across ticks. The first three are silently retried on the next tick,
                // and the fourth in a row makes the count 4 and ends verification.
                pollFailures++;
                if (pollFailures > 3) {
                    pollFailures = 0;
                    handleStatusFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    private class UpdateStatusTask extends AsyncTask<Void, Void, String> {
        private final String logTag = UpdateStatusTask.class.getCanonicalName();

        /**
         * POSTs to the update URL without writing a request body. The answer is only logged, and
         * neither a failed code nor an I/O error reaches the listener.
         */
        @Override
        protected String doInBackground(Void... params) {
            BufferedReader input = null;

            try {
                URL updateUrl = new URL(buildUpdateVerifyUrl());
                Log.i(logTag, "Request url for Kyc update verify status: " + updateUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(updateUrl.openConnection());
                //set the property
                connection.setRequestProperty("Authorization", "Bearer " + getToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                //set the method
                connection.setRequestMethod("POST");

                // connect to the server
                connection.connect();

                //receive the response
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc update verify status response code = " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(logTag, "Failed to update KYC verify status, get error code: " + responseCode);
                    return null;
                } else {
                    input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = input.readLine()) != null) {
                        response.append(inputLine);
                    }
                    String kycUpdateStatusResult = response.toString();

                    if (kycUpdateStatusResult != null) {
                        Log.d(logTag, "Received the update verify status result!" + kycUpdateStatusResult);
                    } else {
                        Log.i(logTag, "Update KYC Verify Status failed. RESULT = " + kycUpdateStatusResult);
                    }
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to update KYC verify status");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    private class UpdateResultTask extends AsyncTask<Void, Void, String> {
        private final String logTag = UpdateResultTask.class.getCanonicalName();

        /**
         * Follows the same pattern as UpdateStatusTask but uses the client result URL. Within this
         * class it is started only from handleStatusFailure.
         */
        @Override
        protected String doInBackground(Void... params) {
            BufferedReader input = null;

            try {
                URL updateUrl = new URL(buildClientResultUrl());
                Log.i(logTag, "Request url for Kyc update result: " + updateUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(updateUrl.openConnection());
                //set the property
                connection.setRequestProperty("Authorization", "Bearer " + getToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                //set the method
                connection.setRequestMethod("POST");

                // connect to the server
                connection.connect();

                //receive the response
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc update result response code = " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(logTag, "Failed to update KYC result, get error code: " + responseCode);
                    return null;
                } else {
                    input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = input.readLine()) != null) {
                        response.append(inputLine);
                    }
                    String kycUpdateStatusResult = response.toString();

                    if (kycUpdateStatusResult != null) {
                        Log.d(logTag, "Received the update result!" + kycUpdateStatusResult);
                    } else {
                        Log.i(logTag, "Update KYC Result failed. RESULT = " + kycUpdateStatusResult);
                    }
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to update KYC result");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    private class FetchResultTask extends AsyncTask<Void, Void, String> {
        private final String logTag = FetchResultTask.class.getCanonicalName();
        /**
         * Kept so that retryFetchResult can repeat the request for the same session.
         */
        private String sessionId;

        FetchResultTask(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * Requests the verification result for one session. A 200 body is judged by its result
         * field, and a 404 schedules a retry. Any other code, a body without a result field, or an
         * I/O error is reported as incomplete.
         */
        @Override
        protected String doInBackground(Void... params) {
            BufferedReader input = null;

            try {
                URL initiateUrl = new URL(buildSessionResultUrl(sessionId));
                Log.i(logTag, "Request url for Kyc verify result: " + initiateUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(initiateUrl.openConnection());
                //set the property
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + getToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                //set the method
                connection.setRequestMethod("GET");

                // connect to the server
                connection.connect();

                //receive the response
                int responseCode = connection.getResponseCode();
                Log.i(logTag, "Kyc verify result response code = " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // The return after this branch skips the reset at the end of the method, which
                    // lets the count carry into retryFetchResult. The retry itself runs on the
                    // main thread one second later and starts a new task.
                    if (responseCode == 404) {
                        // result not available yet, retry after a short delay (retry count is kept)
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        retryFetchResult();
                                    }
                                },
                                1000);
                    } else {
                        Log.e(logTag, "Failed to get KYC verify result, get error code: " + responseCode);
                        handleResultFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                        retryCount = 0;
                    }
                    return null;

                } else {
                    input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = input.readLine()) != null) {
                        response.append(inputLine);
                    }
                    String kycVerifyResult = response.toString();
                    Log.i(logTag, "Get KYC Verify RESULT = " + kycVerifyResult);

                    if (kycVerifyResult != null) {
                        JSONObject resultJsonObj = null;
                        try {
                            resultJsonObj = new JSONObject(kycVerifyResult);
                            String result = resultJsonObj.getString("result");
                            Log.i(logTag, "Get KYC Verify status = " + result);

                            // Only the exact string Success passes. INCOMPLETE maps to incomplete,
                            // and any other value, such as a lowercase success, maps to failed.
                            if (result.equals("Success")) {
                                handleResultSuccess(kycVerifyResult);
                            } else if (result.equals("INCOMPLETE")) {
                                handleResultFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                            } else {
                                handleResultFailure(CallEndReason.LIVE_VERIFICATION_FAILED);
                            }
                        } catch (JSONException e) {
                            Log.i(logTag, "Get KYC Verify Result failed. RESULT = " + kycVerifyResult);
                            handleResultFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(logTag, "Failed to get KYC verify result");
                handleResultFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached after a 200 answer or an I/O error, and it clears the retry counter so the
            // next fetch starts from zero.
            retryCount = 0;
            return null;
        }
    }

    //Public methods

    public void startInitiate() {
        // Each call creates a new task because an AsyncTask instance can be executed only once.
        initiateTask = new InitiateTask();
        initiateTask.execute();
    }

    /**
     * Also called again by retryFetchResult with the stored session id, each time with a new task.
     */
    public void fetchResult(String sessionId) {
        fetchResultTask = new FetchResultTask(sessionId);
        fetchResultTask.execute();
    }

    public void startPolling() {
        // A new Timer is made on each call and replaces the field.
        timer = new Timer();
        // The first poll runs immediately, then one every 10L * 1000 = 10000 ms. A tick is skipped
        // while the previous poll task is still pending or running, so polls never overlap.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (pollTask != null && pollTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                pollTask = new PollStatusTask();
                pollTask.execute();
            }
        }, 0L, 10L * 1000);

        // The deadline is 10 * 60 * 1000 = 600000 ms. If no status outcome has cancelled the timer
        // by then, verification ends as incomplete, and handleStatusFailure then cancels this same
        // timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timer != null) {
                    handleStatusFailure(CallEndReason.LIVE_VERIFICATION_INCOMPLETE);
                }
            }
        }, 10 * 60 * 1000);
    }

    /**
     * Stops only the poll task, with interruption, and the timer along with both of its scheduled
     * tasks. Initiate, result and update tasks keep running.
     */
    public void cancelTasks() {
        AsyncTask pollTask = this.pollTask;
        if (pollTask != null) {
            pollTask.cancel(true);
            this.pollTask = null;
        }
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
    }

    public void startUpdateResult() {
        updateResultTask = new UpdateResultTask();
        updateResultTask.execute();
    }

    /**
     * Called by both status handlers as well as by outside callers.
     */
    public void startUpdateStatus() {
        statusTask = new UpdateStatusTask();
        statusTask.execute();
    }
}
