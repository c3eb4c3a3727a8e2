/*
 * Sends a call rejection as an authorized JSON POST to the tenant's conversation-reject endpoint,
 * and runs a registration step; each runs on its own AsyncTask. When a task ends with a null
 * result, onPostExecute on the UI thread calls retryReject or retryRegistration. That method
 * raises a counter and starts a fresh task with the stored arguments, until three retries are
 * used, and then resets the counter. The counters are static, so all instances share one budget
 * for each kind of task. rejectTask, registrationTask, callId and connection belong to the
 * instance and are replaced by each new task.
 */
package oracle.live.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.live.view.LiveFragment;
import app.live.view.PlaceholderText;

import app.signaling3.JsonUtils;

import org.json.JSONObject;

public class CallCancelSender {

    /**
     * Static and volatile: shared by every instance and visible across threads. They change only
     * in onPostExecute and the retry methods.
     */
    private static volatile int registrationRetries = 0;
    private static volatile int rejectRetries = 0;
    /**
     * Holds the connection of the latest reject request.
     */
    private HttpURLConnection connection;

    private RejectPoster rejectTask;
    private RegistrationPoster registrationTask;
    private String callId;

    private String buildTenantUrl(String tenantId) {
        StringBuilder sb = new StringBuilder();
        String assocServerHome = LiveFragment.liveConfig.getHost();
        sb.append("https://").append(assocServerHome).append("/assoc/api/tenant/")
                .append(tenantId).append("/");
        return sb.toString();
    }

    private String buildRejectUrl(String tenantId, String callId) {
        return new StringBuilder(buildTenantUrl(tenantId)).append("conversation/reject/")
                .append(callId).toString();
    }

    /**
     * Runs from onPostExecute, so on the UI thread. It starts a new reject for the conversation of
     * the failed task, which onPostExecute stores in rejectTask. Resetting the counter at the limit
     * ends the chain.
     */
    private void retryReject() {
        // Counts 0, 1 and 2 each allow one more try, so there are at most four attempts. The
        // fourth failure finds the count at 3, resets it to 0 and stops.
        if (rejectRetries < 3) {
            rejectRetries++;
            // do the job again, with the same reason
            postReject(rejectTask.conversationId, rejectTask.rejectReason);
        } else {
            // reset the rejectRetries
            rejectRetries = 0;
        }

    }

    /**
     * Reuses the call ID and data of the failed registration, which onPostExecute stores before
     * calling this. Resetting the counter at the limit ends the chain.
     */
    private void retryRegistration() {
        if (registrationRetries < 3) {
            registrationRetries++;
            // do the job again
            postRegistration(callId, registrationTask.registrationData);
        } else {
            //  reset the registrationRetries
            registrationRetries = 0;
        }
    }

    /**
     * Replaces rejectTask on every call. retryReject reads the conversation ID from the failed task,
     * which onPostExecute stores in rejectTask.
     */
    public void postReject(String callID, String reason) {
        rejectTask = new RejectPoster(callID, reason);
        rejectTask.execute();
    }

    public void postRegistration(String callID, PlaceholderText data) {
        // callId is set before the task is built, so the task's registrationCallId captures it.
        callId = callID;
        registrationTask = new RegistrationPoster(data);
        registrationTask.execute();
    }

    private class RejectPoster
            extends AsyncTask<Void, Void, String> {

        private final String TAG = RegistrationPoster.class.getCanonicalName();

        private String conversationId;
        private String rejectReason;

        public RejectPoster(String callID, String reason) {
            conversationId = callID;
            rejectReason = reason;
        }

        protected String doInBackground(Void... args) {

            BufferedReader br = null;
            OutputStreamWriter os = null;

            try {
                // The tenant ID and bearer token are read from LiveFragment.liveConfig at send
                // time, so every retry uses the current values.
                URL url = new URL(buildRejectUrl(LiveFragment.liveConfig.getTenantId(), conversationId));
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization",
                        "Bearer " + LiveFragment.liveConfig.getToken());
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30000);
                connection.connect();

                os = new OutputStreamWriter(connection.getOutputStream());

                JSONObject json = new JSONObject();
                // The body is a single JSON object holding the reason.
                JsonUtils.putValue(json, "reason", rejectReason);
                String out = json.toString();
                Log.i(TAG, "Post reject reason: " + out);
                os.write(out);
                os.flush();

                int responseCode = connection.getResponseCode();
                Log.i(TAG, "Post cancel in-app call: Get response code = " + responseCode);

                // Only a 2xx response reads the body. Its lines are joined without separators and
                // returned, and even an empty body counts as success because it is non-null. Any
                // other code, or an IOException, falls through to null.
                if (responseCode >= 200 && responseCode < 300) {
                    br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                } else {
                    Log.e(TAG, "Failed to post cancel in-app call, get error code: "
                            + responseCode);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to post cancel in-app call");
            } finally {
                // The reader and the writer are closed separately, so a failure closing one still
                // closes the other and disconnects.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. Only a null result schedules a retry; a success ends the chain, so
         * the next reject gets the whole budget again.
         */
        protected void onPostExecute(String result) {
            if (result == null) {
                rejectTask = this;
                retryReject();
            } else {
                rejectRetries = 0;
            }
        }
    }

    private class RegistrationPoster
            extends AsyncTask<Void, Void, String> {

        private final String TAG = RegistrationPoster.class.getCanonicalName();

        private PlaceholderText registrationData;
        /**
         * Captured when the task is created, right after postRegistration sets callId.
         * onPostExecute puts it back so a retry reuses this call ID.
         */
        private final String registrationCallId = callId;

        public RegistrationPoster(PlaceholderText data) {
            registrationData = data;
        }

        protected String doInBackground(Void... args) {
            try {
                // Success means getDescription returned without an IOException, and the task then
                // returns an empty, non-null string.
                registrationData.getDescription();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to post registration");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if (result == null) {
                registrationTask = this;
                callId = registrationCallId;
                retryRegistration();
            } else {
                // A success resets the shared registration budget.
                registrationRetries = 0;
            }
        }
    }
}
