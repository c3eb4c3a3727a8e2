/*
 * Sends two kinds of background HTTP work: a rejection of a conversation, posted as JSON to the
 * tenant's reject endpoint, and a registration carried out by the RegistrationRequest's own send.
 * Each public post method stores a new AsyncTask in a field and runs it. A task returns null from
 * doInBackground on failure; onPostExecute then puts that task back in the field and calls the
 * matching retry method, which reposts through the same public method. The static counters cap the
 * retries for each kind, and both task kinds share the one HttpURLConnection field.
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
import java.net.URLConnection;

import oracle.live.api.CommunicationFragment;
import oracle.live.api.RegistrationRequest;

import app.signaling3.JsonUtils;

import org.json.JSONObject;

public class AssociationPoster {
    private RegistrationPoster registrationTask;
    private RejectPoster rejectTask;
    /**
     * Only RejectPoster assigns this when it opens a request, but both task kinds call disconnect
     * on it in their finally blocks.
     */
    private HttpURLConnection connection;
    /**
     * Both counters are static, so all instances share them. A success or running out of retries
     * sets a counter back to 0.
     */
    private static volatile int registerRetries = 0;
    private static volatile int rejectRetries = 0;
    /**
     * Kept from the last postRegistration so retryRegistration can repost for the same tenant;
     * reject requests read the tenant from the server config instead.
     */
    private String tenantId;

    private String buildBaseUrl(String tenantId) {
        // Build base url of the tenant's assoc api
        String host = CommunicationFragment.serverConfig.getHost();
        return "https://"+ host + "/assoc/api/tenant/" + tenantId + "/";
    }

    private String buildRejectUrl(String tenantId, String conversationId) {
        // Build url for rejecting a conversation
        String baseUrl = buildBaseUrl(tenantId);
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("conversation/").append("reject").append("/").append(conversationId);
        return url.toString();
    }

    /**
     * The check comes before the increment, so counts 0, 1 and 2 each allow one more post: three
     * retries after the first attempt, four posts in all. After that the counter drops back to 0
     * and the registration is given up.
     */
    private void retryRegistration() {
        if( registerRetries < 3 ) {
            registerRetries++;
            postRegistration(tenantId, registrationTask.listener);
        } else {
            registerRetries = 0;
        }
    }

    /**
     * Same cap as registration: up to three reposts, using the conversation and reason read back
     * from the failed task stored in rejectTask, then the counter resets.
     */
    private void retryReject() {
        if( rejectRetries < 3 ) {
            rejectRetries++;
            postReject(rejectTask.conversationId, rejectTask.reason);
        } else {
            rejectRetries = 0;
        }
    }

    /**
     * Each call replaces rejectTask; a failed task stores itself there again before its retry, so
     * the retry targets the failed conversation.
     */
    public void postReject(String conversationId, String reason) {
        rejectTask = new RejectPoster(conversationId, reason);
        rejectTask.execute();
    }

    public void postRegistration(String tenantId, RegistrationRequest listener) {
        this.tenantId = tenantId;
        registrationTask = new RegistrationPoster(listener);
        registrationTask.execute();
    }

    private class RejectPoster extends AsyncTask<Void, Void, String> {
        private final String tag = RegistrationPoster.class.getCanonicalName();
        private String conversationId;
        private String reason;

        public RejectPoster(String conversationId, String reason) {
            this.conversationId = conversationId;
            this.reason = reason;
        }

        @Override
        protected String doInBackground(Void... param) {
            String result = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedReader bufferedReader = null;
            try {
                // The tenant comes from the shared server config, not from the tenantId field.
                String tenantId = CommunicationFragment.serverConfig.getTenantId();
                URL url = new URL(buildRejectUrl(tenantId, conversationId));
                URLConnection tempConnection = url.openConnection();
                // Wraps the connection so Firebase Performance Monitoring can record it; the
                // wrapped result is still cast to HttpURLConnection.
                tempConnection = FirebasePerfUrlConnection.instrument(tempConnection);
                connection = (HttpURLConnection) tempConnection;
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.setRequestProperty("Authorization", "Bearer " + CommunicationFragment.serverConfig.getAuthToken());
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30 * 1000);
                // Headers, method and timeout must all be set before connect. No read timeout is
                // set, so only the connect step is bounded, at 30 seconds.
                connection.connect();
                outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());

                JSONObject jsonObject = new JSONObject();
                JsonUtils.put(jsonObject, "reason", reason);
                // This local shadows the field, so from here reason names the serialized JSON body
                // rather than the raw reason text.
                String reason = jsonObject.toString();
                Log.i(tag, "Post reject reason: " + reason);
                outputStreamWriter.write(reason);
                outputStreamWriter.flush();
                // Get the response code
                int responseCode = connection.getResponseCode();
                Log.i(tag, "Post cancel in-app call: Get response code = " + responseCode);
                // Only a 2xx reads the body. Even an empty body yields a non-null empty string and
                // counts as success, while any other code leaves result null and triggers a retry.
                if (responseCode >= 200 && responseCode < 300) {
                    // Read result
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                       sb.append(line);
                    }
                    result = sb.toString();
                } else {
                    Log.e(tag, "Failed to post cancel in-app call, get error code: " + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(tag, "Failed to post cancel in-app call");
            } finally {
                // Close and disconnect
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result marks failure. Storing this task back lets retryReject repost its own
            // conversation even if postReject has since replaced the field.
            if (null == result) {
                rejectTask = this;
                retryReject();
            } else {
                rejectRetries = 0;
            }
        }
    }

    private class RegistrationPoster extends AsyncTask<Void, Void, String> {
        private final String tag = RegistrationPoster.class.getCanonicalName();
        private RegistrationRequest listener;

        public RegistrationPoster(RegistrationRequest listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... param) {
            String result = null;
            try {
                // The request performs its own send. Reaching the next line means no IOException
                // was thrown, and the empty string marks success because only null counts as
                // failure.
                listener.send();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(tag, "Failed to post registration");
            } finally {
                // Disconnect
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure the task is stored back so retryRegistration reposts with this task's
            // listener.
            if (null == result) {
                registrationTask = this;
                retryRegistration();
            } else {
                registerRetries = 0;
            }
        }
    }
}
