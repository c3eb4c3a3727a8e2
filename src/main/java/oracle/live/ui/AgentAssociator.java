/*
 * Drives a caller through reaching an associate. It posts device context to the association
 * service, then either goes straight to a given address or joins a queue over a server-sent event
 * stream. Queue events lead to reporting queue position, success, upgrade or failure, or to
 * offering a phone callback. The callState field gates each step: startPushContext moves NONE or
 * DONE to PUSHING_CONTEXT, proceedAfterContextPush moves it to QUERYING_AGENT, success events set
 * DONE, and failures or cancels reset it to NONE. Network work runs in AsyncTask subclasses, a
 * HandlerThread posts a queue keep-alive every 5 seconds, and a Timer schedules delayed callback
 * offers, with every outcome sent to the SessionListener.
 */
package oracle.live.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.call.audio.ChatUtils;
import app.call.audio.DialogHelper;
import app.call.audio.Localisation;
import app.call.audio.PhoneUtils;
import app.live.view.AppSettings;
import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is read and written from several threads: AsyncTask workers, the UI thread, the
 * keep-alive HandlerThread and the callback Timer thread. Fields such as callState,
 * activeConnection and callbackOffered are shared by all of them.
 */
class AgentAssociator
{
    /**
     * Uses the fully qualified class name, so log lines from this class and from its inner tasks'
     * tags can be told apart.
     */
    private static final String TAG = AgentAssociator.class.getName();
    /**
     * Supplies all user-facing text for the callback dialog and the success and failure notices.
     */
    private static final Localisation localisation = Localisation.getInstance();

    /**
     * Receives every outcome (failure, assignment, upgrade, queue position, avatar, name, callback
     * results) and also supplies the JWT and client key used to build requests.
     */
    private SessionListener listener;

    /**
     * Gates each step of the flow; most failure paths report only when this is not already NONE,
     * so the first path to set NONE is the one that reports.
     */
    private CallState2 callState = CallState2.NONE;

    /**
     * The context push in flight; handlePushContextResult copies its attemptCount into a
     * replacement task when retrying.
     */
    private PushContextTask pushContextTask;
    /**
     * Non-null while the event stream is being read; cancelCallbackAndQueue and leaveQueue cancel
     * it, and resetQueueState and the success paths clear it.
     */
    private QueueJoinTask queueJoinTask = null;
    /**
     * Cleared only when a max wait time response is parsed, so after a failed fetch it still
     * points at the finished task.
     */
    private MaxWaitTimeTask maxWaitTask = null;    

    /**
     * A cancelled java.util.Timer cannot schedule again, and schedule on it throws
     * IllegalStateException; startKeepAliveTimer therefore replaces it, while the other cancel
     * sites leave the cancelled instance in place until the next queue join.
     */
    private Timer callbackTimer = new Timer();
    /**
     * Recreated by each startKeepAliveTimer call and quit by stopKeepAliveTimer; keepAliveRunnable
     * runs on its looper, keeping network calls off the UI thread.
     */
    private HandlerThread timerThread;
    /**
     * Bound to timerThread's looper; keepAliveRunnable reposts itself through this handler, so
     * removing its callbacks ends the loop.
     */
    private Handler timerHandler;

    /**
     * One-shot guard for the callback dialog: offerCallback sets it, and only startKeepAliveTimer
     * resets it, which lets each queue join offer a callback at most once.
     */
    private boolean callbackOffered = false;

    /**
     * The dialog built by the most recent offerCallback; it is never reset to null, so
     * dismissCallbackDialog acts on the last one created.
     */
    private CallBackDialog callbackDialog = null;
    /**
     * Set just before the dialog is shown, cleared by either button or by dismissCallbackDialog;
     * isDialogShowing reports it.
     */
    private boolean dialogShowing = false;

    /**
     * Holds the last callback request; it runs on the thread pool executor.
     */
    private CallbackRequestTask callbackRequestTask = null;

    /**
     * Written by the dialog's positive button before CallbackRequestTask starts, then read in that
     * task's doInBackground to build the request body.
     */
    private String callbackNumber = null;

    private String pendingAddress; // we have been told to contact this address
    /**
     * Read by AssociateInfoTask in the background and set to null in its finally block, so each
     * assignment must set it before starting that task.
     */
    private String associateAddress; // we have been told which associate we have been transferred to

    /**
     * Shared by every request task except AvatarFetchTask and CallbackRequestTask, which use their
     * own. It holds whichever connection was
     * opened last, so disconnect() here stops only that one request, and a later task overwrites
     * the reference.
     */
    private HttpURLConnection activeConnection = null;
    /**
     * Kept apart from activeConnection so cancelPending can stop an avatar download even after
     * another task has taken over the shared reference.
     */
    private HttpURLConnection avatarConnection = null;

    /**
     * Stores the listener only; nothing runs until startWithAddress, fetchMaxWaitTime or
     * handleTransfer is called.
     */
    AgentAssociator(SessionListener listener){
        this.listener = listener;
    }

    /**
     * Runs on the UI thread from PushContextTask.onPostExecute once the context is accepted. The
     * callbackOnly check comes first, so in that mode neither the pending address nor the queue is
     * used. A non-empty pendingAddress skips the queue entirely. Otherwise the queue is joined
     * only if the state is still PUSHING_CONTEXT, which stops being true if cancelPending ran
     * while the push was in flight.
     */
    private void proceedAfterContextPush() {

        if ( LiveFragment.uiOptions.callbackOnly) {
            Log.d(TAG, "Callback is the only means by which the end user "
                    + "can contact an associate");
            offerCallback(false);

        }
        else if (pendingAddress != null && pendingAddress.length() != 0){
            // DONE is set before handleAssociateSuccess because AvatarFetchTask only broadcasts
            // the avatar while callState is not NONE.
            callState = CallState2.DONE;
            handleAssociateSuccess(pendingAddress);
        }
        else {
            if (CallState2.PUSHING_CONTEXT.equals(callState)) {
                // The state must be QUERYING_AGENT before the task starts, because
                // startKeepAliveTimer, called from the task after connecting, does nothing in any
                // other state.
                callState = CallState2.QUERYING_AGENT;
                queueJoinTask = new QueueJoinTask();
                queueJoinTask.execute();
            } else {
                // Reached when the state moved away from PUSHING_CONTEXT during the push, for
                // example to NONE through cancelPending.
                failWithReason(StringResourceIds.application_universal_message_failed_to_connect);
            }
        }
    }
    /**
     * Sends a blocking DELETE on the pending conversation with the given bearer token, on the
     * calling thread. The outcome is only logged: non-200 codes and IOExceptions are not reported
     * to anyone, and the connection is disconnected in every case.
     */
    static void removeFromQueue(String accessToken, String clientKey) {
        HttpURLConnection conn = null;

        try {
            String removeUrl = getPendingUrl();

            // The pending URL carries no query yet, so version opens it with '?' and
            // appendClientKey can then add '&clientKey=…'.
            removeUrl += "?version=" + CommunicationService.VERSION;

            removeUrl = appendClientKey(removeUrl, clientKey);
            URL url = new URL(removeUrl);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("DELETE");
            conn.connect();
            if (conn.getResponseCode() == 200) {
                Log.d(TAG, "Removed from queue");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "Failed to remove from queue");
        } finally {
            if (conn != null) conn.disconnect();
        }

    }

    /**
     * Called from QueueJoinTask's worker thread right after the stream connects, so the first
     * keep-alive goes out 5000 ms after connection and every 5000 ms after that. Each call starts
     * a fresh HandlerThread named Timers; only the one held in timerThread is quit by
     * stopKeepAliveTimer.
     */
    private void startKeepAliveTimer() {
        if (CallState2.QUERYING_AGENT.equals(callState)) {
            Log.i(TAG, "Starting timer to send queueKeepAlive request");
            // A new queue join may offer a callback again, even if the previous one already did.
            callbackOffered = false;
            // Replacing the Timer after cancelling it drops any pending 15-second callback offer
            // from an earlier join and gives later KeepAlive events a Timer that still accepts
            // schedules.
            callbackTimer.cancel();
            callbackTimer = new Timer();
            timerThread = new HandlerThread("Timers");
            timerThread.start();
            timerHandler = new Handler(timerThread.getLooper());
            timerHandler.postDelayed(keepAliveRunnable, 5000);
        }
    }

    /**
     * Tolerates being called before any start, since both fields may still be null. Removing the
     * callbacks stops the repost chain, and quitting the thread discards any message already
     * queued on it.
     */
    private void stopKeepAliveTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(keepAliveRunnable);
        }
        if (timerThread != null) {
            timerThread.quit();
        }
        Log.i(TAG, "Stop sending queueKeepAlive request");
    }

    // sends a keepAlive every 5 seconds until removed from the handler
    Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendKeepAlive();
            } finally {
                timerHandler.postDelayed(keepAliveRunnable, 5000);
            }
        }
    };

    /**
     * Assumes the URL already has a query string, because it joins with '&'. Example:
     * ".../conversation/keepAlive?version=V" with key "k" becomes
     * ".../conversation/keepAlive?version=V&clientKey=k". A null or empty key returns the URL
     * unchanged.
     */
    private static String appendClientKey(String url, String clientKey) {
        if(clientKey != null && !clientKey.isEmpty()) {
            StringBuilder urlBuilder = new StringBuilder(url);
            urlBuilder.append("&clientKey=" + clientKey);
            return urlBuilder.toString();
        }
        return url;
    }


    /**
     * Parses the whole SSE data text as JSON. Invalid JSON, a missing key or a non-boolean value
     * all give false, so no callback timer is started for that event.
     */
    private boolean parseAssociatesBusy(String event) {
        try{
            JSONObject eventBodyJSON = new JSONObject(event);
            return eventBodyJSON.getBoolean("associatesBusy");

        }catch(JSONException e){
            return false;
        }
    }

    private static String getAssocBaseUrl() {

        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(LiveFragment.liveConfig.getHost());
        sb.append("/assoc/api/");
        sb.append("tenant/");
        sb.append(LiveFragment.liveConfig.getTenantId());
        sb.append("/");

        Log.d(TAG, "Assoc MS URL=" + sb.toString());
        return sb.toString();
    }

    private static String getAvatarUrl(String address) {
        return "https://" + LiveFragment.liveConfig.getHost() + "/auth/user/api/users/avatar/" 
                + LiveFragment.liveConfig.getTenantId() + "/" + address + "/?version=" 
                + CommunicationService.VERSION;
    }

    /**
     * Builds the same "/assoc/api/tenant/<tenantId>/" prefix as getAssocBaseUrl by hand, then adds
     * "assoc/<address>/?version=V".
     */
    private static String getAssociateInfoUrl(String associateAddress) {
        return "https://" + LiveFragment.liveConfig.getHost() + "/assoc/api" + "/tenant/" 
                + LiveFragment.liveConfig.getTenantId() + "/assoc/" + associateAddress + "/?version=" 
                + CommunicationService.VERSION;   
    }

    /**
     * Carries a fixed mediaType list and, unlike the other assoc URLs, no version or client key.
     */
    private String getTeamConfigUrl() {
        StringBuilder url = new StringBuilder(getAssocBaseUrl());
        url.append("assoc/teamconfig");
        url.append("/");
        url.append("?mediaType=audio,video,screenshare");
        return  url.toString();
    }
    /**
     * Lists only the media the UI options allow, comma-separated in the order audio, video,
     * screenshare. Example: audio and screenshare allowed but not video gives
     * "?mediaType=audio,screenshare". With nothing allowed the parameter is empty. The JWT goes in
     * the query here and also in the bearer header added by openAuthorizedConnection.
     */
    private String getQueueJoinUrl() {
        StringBuilder url = new StringBuilder(getPendingUrl());
        url.append("?mediaType=");

        String modes = "";
        if ( LiveFragment.uiOptions.isAudioAllowed() )
        {
            modes += "audio";
        }
        if ( LiveFragment.uiOptions.isVideoAllowed() )
        {
            // A comma is added only when an earlier mode is already present, so the list never
            // starts with a separator.
            if ( !modes.isEmpty() )
            {
                modes += ",";
            }
            modes += "video";
        }
        if ( LiveFragment.uiOptions.isScreenShareAllowed() )
          {
              if ( !modes.isEmpty() )
              {
                  modes += ",";
              }
              modes += "screenshare";
          }

        url.append(modes );        
        url.append("&jwt=").append(this.listener.getJwt());
        url.append("&version=").append(CommunicationService.VERSION);

        String urlString = url.toString();
        // The client key comes last, after version, as on the other URLs that carry it.
        urlString = appendClientKey(urlString, listener.getClientKey());
        return urlString;
    }

    /**
     * Left without the client key; sendKeepAlive appends it when the request is made.
     */
    private static String getKeepAliveUrl() {
        StringBuilder url = new StringBuilder(getAssocBaseUrl());
        url.append("conversation/keepAlive");
        url.append("?version=").append(CommunicationService.VERSION);

        return url.toString();
    }
    /**
     * Ends without a query so each caller opens it with '?': removeFromQueue adds version, and
     * getQueueJoinUrl adds mediaType.
     */
    private static String getPendingUrl() {
        StringBuilder url = new StringBuilder(getAssocBaseUrl());
        url.append("conversation/pending");

        return url.toString();
    }

    /**
     * The path is "context/" with a slash before the query, unlike pending and keepAlive.
     */
    private String getContextUrl() {
        StringBuilder url = new StringBuilder(getAssocBaseUrl());
        url.append("context");
        url.append("/?version=").append(CommunicationService.VERSION);

        String urlString = url.toString();
        urlString = appendClientKey(urlString, listener.getClientKey());
        return urlString;
    }

    /**
     * CallbackRequestTask appends the version and client key itself.
     */
    private String getCallbackUrl() {
        StringBuilder url = new StringBuilder(getAssocBaseUrl());
        url.append("conversation/callback");

        return url.toString();
    }

    /**
     * Tears the queue down in an order that matters. Keep-alives stop first so none fire during
     * removal. Disconnecting the shared connection unblocks the stream read in QueueJoinTask.
     * Cancelling with interrupt stops the task, and the DELETE then runs on the calling thread.
     * The callback Timer is cancelled without a replacement.
     */
    private void cancelCallbackAndQueue() {
        stopKeepAliveTimer();
        Log.d(TAG, "Cancelling callback timer");
        callbackTimer.cancel();
        Log.d(TAG, "Going to remove from queue and cancel join queue task");
        if(activeConnection != null) {
            activeConnection.disconnect();
        }
        if(queueJoinTask != null) {
            queueJoinTask.cancel(true);
        }
        removeFromQueue(this.listener.getJwt(),this.listener.getClientKey());
    }
    /**
     * Called from CallbackRequestTask.onPostExecute on the UI thread; the activity comes from the
     * active layout of the CommunicationService singleton.
     */
    private void showCallbackFailureNotice()
    {
        Log.i(TAG, "displayCallbackFailureNotice..");
        FragmentActivity activity = CommunicationService.getInstance().getActiveLayout().getActivity();

        LiveAlertDialog confirm = new LiveAlertDialog(activity,
                null,
                localisation.getString(StringResourceIds.application_universal_call_message_callback_error_message),
                localisation.getString(StringResourceIds.application_universal_button_ok),
                null);
        confirm.show();
    }
    /**
     * Same as the failure notice but with the success text; it also passes one extra argument to
     * LiveAlertDialog.
     */
    private void showCallbackSuccessNotice()
    {
        Log.i(TAG, "displayCallbackSuccessNotice");
        FragmentActivity activity = CommunicationService.getInstance().getActiveLayout().getActivity();

        LiveAlertDialog confirm = new LiveAlertDialog(activity,
                null,
                localisation.getString(StringResourceIds.application_universal_call_message_confirm_callback_success),
                localisation.getString(StringResourceIds.application_universal_button_ok),
                null,
                10);
        confirm.show();
    }

    /**
     * Sets only auth and content-type headers, using the listener's JWT at call time; callers set
     * the method and any other headers and must call connect themselves.
     */
    private HttpURLConnection openAuthorizedConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        connection.setRequestProperty("Authorization", "Bearer " + this.listener.getJwt());
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return connection;
    }

    /**
     * Normal path is NONE, PUSHING_CONTEXT, QUERYING_AGENT, DONE; failures and cancelPending
     * return it to NONE, and DONE is also reached directly when an address is given or a success
     * event arrives.
     */
    private enum CallState2 {NONE, VALIDATING_MEETING_INFO, PUSHING_CONTEXT, QUERYING_AGENT, DONE}
    // constant names are matched against the SSE event names
    private enum SseEventType {KeepAlive, Success, None, NoTeam, ServerBusy, Error, Upgrade, TeamBusy; };
    /**
     * Pairs an event name with its data line; the one-argument form is used when a second event
     * line arrives before any data, and leaves the data empty.
     */
    class SseEvent
    {

        private String event = "";
        private String data = "";

        public SseEvent(String event)
        {
            this.event = event;
            this.data = "";
        }

        public SseEvent(String event, String data) {
            this.event = event;
            this.data = data;
        }
    }
    /**
     * POSTs the device info JSON to the context endpoint. It returns the body on 2xx,
     * GATEWAY_ERROR on 502 or 503, and null on other codes or an IOException. attemptCount counts
     * responses received, and handlePushContextResult carries it into a retry task so the retry
     * limit holds across tasks.
     */
    private class PushContextTask extends AsyncTask<Void, Void, String> {
        private final String tag = PushContextTask.class.getCanonicalName();
        private int attemptCount = 0;
        @Override
        protected String doInBackground(Void... voids) {
            BufferedReader contextInfoReader = null;
            OutputStreamWriter payloadWriter = null;
            try {
                URL url = new URL(getContextUrl());
                // Stored in the shared field so cancelPending can disconnect this request while
                // the state is PUSHING_CONTEXT.
                activeConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                activeConnection.setDoInput(true);
                activeConnection.setDoOutput(true);
                activeConnection.setUseCaches(false);
                activeConnection.setRequestProperty("Content-Type", "application/json");
                activeConnection.setRequestProperty("Accept", "application/json");
                activeConnection.setRequestProperty("Authorization", "Bearer " + listener.getJwt());
                activeConnection.setRequestMethod("POST");
                activeConnection.setConnectTimeout(30000);
                activeConnection.connect();

                // With doOutput set, the body can still be written after connect(); the request
                // completes when getResponseCode is read.
                payloadWriter = new OutputStreamWriter(activeConnection.getOutputStream());
                String contextAttributes = LiveFragment.deviceInfo.toJson().toString();
                payloadWriter.write(contextAttributes);
                payloadWriter.flush();
                Log.d(tag, "Context attributes: " + contextAttributes);

                int responseCode = activeConnection.getResponseCode();
                Log.i(tag, "PUSH CONTEXT: Get response code = " + responseCode);
                // Incremented only when a response code arrives, so a push that fails with an
                // IOException does not count toward the retry limit.
                this.attemptCount++;

                if (responseCode >= 200 && responseCode < 300) {
                    contextInfoReader = new BufferedReader(new InputStreamReader(
                            activeConnection.getInputStream()));
                }else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_BAD_GATEWAY){
                    InputStream errorStream = activeConnection.getErrorStream();
                    if (errorStream == null) {
                        return GATEWAY_ERROR;
                    }
                    contextInfoReader = new BufferedReader(new InputStreamReader(
                            errorStream));
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                    // A 401 clears the stored token in liveConfig before the task returns null,
                    // and onPostExecute then reports failure.
                    LiveFragment.liveConfig.setToken(null);
                    Log.e(tag, "Failed to push context, get error code: " + responseCode);
                    return null;
                } else {
                    Log.e(tag, "Failed to push context, get error code: " + responseCode);
                    return null;
                }
                StringBuilder reponse = new StringBuilder();
                String line;
                while ((line = contextInfoReader.readLine()) != null) {
                    reponse.append(line);
                }
                // Only the 502 and 503 paths reach this check, since other non-2xx codes have
                // already returned; the body is logged and the retry sentinel returned.
                if (responseCode < 200 || responseCode >= 300){
                    Log.e(tag, "Get error {" + responseCode + "} when push context, reason is: \r\n" + reponse.toString());
                    return GATEWAY_ERROR;
                }

                return reponse.toString();

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "Failed to push context");
                // This path fails right away from the worker thread and sets NONE. doInBackground
                // then returns null, and handlePushContextResult(false) sees NONE and does not
                // report a second time.
                if(!CallState2.NONE.equals(callState)) {
                    callState = CallState2.NONE;
                    failWithReason(StringResourceIds.application_universal_message_failed_to_connect);
                }
            } finally {
                if (contextInfoReader != null) {
                    try {
                        contextInfoReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (payloadWriter != null) {
                    try {
                        payloadWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. The first response sets attemptCount to 1, so a first
            // GATEWAY_ERROR retries; the retry task starts with 1 and counts to 2, so a second
            // GATEWAY_ERROR falls through to failure. That allows at most two pushes per start.
            if (GATEWAY_ERROR.equals(result)) {
                // attempt to resend context at most once
                if (this.attemptCount <= 1) {
                    handlePushContextResult(true);
                    return;
                }
            } else if (result != null && CallState2.PUSHING_CONTEXT.equals(callState)) {
                storeClientKey(result);
                this.attemptCount = 0;
                // The task reference is cleared before proceeding, so a later cancelPending has no
                // finished task to cancel.
                pushContextTask = null;
                proceedAfterContextPush();
                return;
            } else {
                Log.d(tag, "PushContext Attributes Result is invalid: " + result + ". Or state is invalid: " + callState);
            }
            this.attemptCount = 0;
            handlePushContextResult(false);
        }
    }

    /**
     * optString returns an empty string when the key is absent, so the listener keeps its previous
     * client key. Invalid JSON is only logged.
     */
    private void storeClientKey(String pushContextAttributesResult) {
        try {
            JSONObject bodyJSON = new JSONObject(pushContextAttributesResult);
            String clientKey = bodyJSON.optString(PUSH_CONTEXT_CLIENT_KEY_RETURN_VALUE);
            if(clientKey != null && !clientKey.isEmpty()) {
                listener.setClientKey(clientKey);
            }
        }catch(JSONException e){
            Log.d(TAG, "PushContext Attributes Result does not include valid client key.");
        }
    }

    /**
     * The server value is in minutes and is stored in milliseconds: "5" becomes 5*60*1000 =
     * 300000. A missing key leaves the listener unchanged, and invalid JSON sets the default of
     * 180000 ms.
     */
    private void storeMaxWaitTime(String maxWaitTimeResult) {
        try {
            JSONObject bodyJSON = new JSONObject(maxWaitTimeResult);
            String maxWaitTimeValue = bodyJSON.optString(MAX_WAIT_TIME_RETURN_VALUE);
            if(maxWaitTimeValue != null && !maxWaitTimeValue.isEmpty()) {
                listener.setMaxWaitTime(Integer.parseInt(maxWaitTimeValue) * 60 * 1000);
            }
        }catch(JSONException e){
            Log.d(TAG, "Get max wait time response does not include maxWaitTime.");
            listener.setMaxWaitTime(180 * 1000);
        }
    }

    /**
     * Returned in place of a body to mean 502 or 503; callers compare it with equals to tell it
     * apart from real response text.
     */
    private static final String GATEWAY_ERROR = "GATEWAY_ERROR";

    /**
     * POSTs the same device info JSON to the team config endpoint to learn the maximum queue wait.
     * It never touches callState, and every failure path ends with the listener set to 180000 ms.
     */
    private class MaxWaitTimeTask extends AsyncTask<Void, Void, String>
    {
        private final String tag = PushContextTask.class.getCanonicalName();
        @Override
        protected String doInBackground(Void... voids) {
            BufferedReader initReader = null;
            OutputStreamWriter payloadWriter = null;
            try {
                URL url = new URL(getTeamConfigUrl());
                activeConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                activeConnection.setDoInput(true);
                activeConnection.setDoOutput(true);
                activeConnection.setUseCaches(false);
                activeConnection.setRequestProperty("Content-Type", "application/json");
                activeConnection.setRequestProperty("Accept", "application/json");
                activeConnection.setRequestProperty("Authorization", "Bearer " + listener.getJwt());
                activeConnection.setRequestMethod("POST");
                activeConnection.setConnectTimeout(30000);
                activeConnection.connect();

                payloadWriter = new OutputStreamWriter(activeConnection.getOutputStream());
                String contextAttributes = LiveFragment.deviceInfo.toJson().toString();
                payloadWriter.write(contextAttributes);
                payloadWriter.flush();
                Log.d(tag, "Context attributes: " + contextAttributes);

                int responseCode = activeConnection.getResponseCode();
                Log.i(tag, "Get max wait time: Get response code = " + responseCode);
                if (responseCode >= 200 && responseCode < 300) {
                    initReader = new BufferedReader(new InputStreamReader(
                            activeConnection.getInputStream()));
                }else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_BAD_GATEWAY){
                    initReader = new BufferedReader(new InputStreamReader(
                            activeConnection.getInputStream()));
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                    LiveFragment.liveConfig.setToken(null);
                    Log.e(tag, "Failed to get max wait time, get error code: " + responseCode);
                    return null;
                } else {
                    Log.e(tag, "Failed to get max wait time, get error code: " + responseCode);
                    return null;
                }

                StringBuilder reponse = new StringBuilder();

                String line;
                while ((line = initReader.readLine()) != null) {
                    reponse.append(line);
                }

                if (responseCode < 200 || responseCode >= 300){
                    Log.e(tag, "Get error {" + responseCode + "} when get max wait time, reason is: \r\n" + reponse.toString());
                    return GATEWAY_ERROR;
                }
                return reponse.toString();

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "Failed to get max wait time");
            } finally {
                if (initReader != null) {
                    try {
                        initReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (payloadWriter != null) {
                    try {
                        payloadWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Both GATEWAY_ERROR and null fall back to 180000 ms (3 minutes); only a real body is
            // parsed, and only then is the task reference cleared.
            if (GATEWAY_ERROR.equals(result)){
                Log.i(tag, "Post failed to get max wait time");
                listener.setMaxWaitTime(180 * 1000);
            } else if (result == null) {
                Log.d(tag, "Get max wait time is invalid: " + result + ". Or state is invalid: " + callState);
                listener.setMaxWaitTime(180 * 1000);
            } else {
                storeMaxWaitTime(result);
                maxWaitTask = null;
            }
        }
    }

    /**
     * Independent of callState and of the push and queue flow; each call starts a new task and
     * replaces the reference.
     */
    public void fetchMaxWaitTime(){
        maxWaitTask = new MaxWaitTimeTask();
        maxWaitTask.execute();
    }

    /**
     * Drops everything up to and including the first "data" plus one character, then trims.
     * Example: "data: {\"a\":1}" gives index 0+4+1 = 5, and " {\"a\":1}" trims to "{\"a\":1}".
     * Text without "data" is returned unchanged and untrimmed.
     */
    private String stripDataPrefix(String event) {
        String result = event;
        if ( event.contains("data")) {
            int dataIndex = event.indexOf("data");
            dataIndex += 4;     // go past the data text
            dataIndex += 1;     // skip the ':' character
            result = event.substring(dataIndex);
            result = result.trim();
        }
        return result;
    }

    /**
     * Cuts the value straight out of the JSON text. It skips the 13 characters of the key plus the
     * closing quote and colon, then stops at the next comma when associatesBusy follows and
     * otherwise at the next '}'. Example: {"queuePosition":3,"associatesBusy":true} gives "3", and
     * {"queuePosition":7} gives "7". This relies on no space after the colon.
     */
    private String parseQueuePosition(String event) {
        int queuePositionIndex = event.indexOf("queuePosition");
        queuePositionIndex += 13;   // go past the queuePosition text
        queuePositionIndex += 2;    // skip the closing quote and the ':'
        String queuePositionString = event.substring(queuePositionIndex);
        int closingQuote;
        if (event.contains(",\"associatesBusy")) {
            closingQuote = queuePositionString.indexOf(',');
        } else {
            closingQuote = queuePositionString.indexOf('}');
        }

        queuePositionString = queuePositionString.substring(0, closingQuote);

        return queuePositionString;
    }

    /**
     * Records the failure timing only when the listener is a CommunicationService with a live
     * session client, then clears the queue task and stops keep-alives. It leaves callState alone;
     * callers set it.
     */
    private void resetQueueState() {
        if ( listener instanceof CommunicationService && (((CommunicationService) listener).session != null) && (((CommunicationService) listener).session.sessionClient != null)) {
            ((CommunicationService) listener).session.sessionClient.recordTime("availableAgentFailResponseGot");
        }
        queueJoinTask = null;
        stopKeepAliveTimer();
    }
    /**
     * Cleans up the queue before telling the listener, so keep-alives have stopped by the time the
     * failure is handled.
     */
    private void failWithReason(int resourceId) {
        resetQueueState();
        this.listener.onFailure(resourceId);
    }

    /**
     * Shared by the Success event, the direct-address path and handleTransfer. Timers stop and the
     * callback dialog closes before the listener hears of the assignment. associateAddress is set
     * before AssociateInfoTask starts, because that task reads the field in the background. The
     * name and avatar arrive later through onAssociateName and onAvatarReceived, and no avatar is
     * fetched for direct sessions.
     */
    private void handleAssociateSuccess(String associateAddress) {
        Log.d(TAG, "TRANSFER: handleAssociateSuccessEvent: address=" + associateAddress);
        if ( listener instanceof CommunicationService && (((CommunicationService) listener).session != null) && (((CommunicationService) listener).session.sessionClient != null)) {
            ((CommunicationService) listener).session.sessionClient.recordTime("availableAgentSuccessResponseGot");
        }
        queueJoinTask = null;
        stopKeepAliveTimer();
        Log.d(TAG, "Cancelling callback timer");
        // Cancels without replacing, so no pending 15-second callback offer can fire after an
        // associate is found.
        callbackTimer.cancel();

        // dismiss any callback dialog that is still showing
        dismissCallbackDialog();

        this.listener.onAssociateAssigned(associateAddress);
        this.associateAddress = associateAddress;
        new AssociateInfoTask().execute();
        if ( !LiveFragment.sessionConfig.isDirectSession)
        {
            new AvatarFetchTask(associateAddress).execute();
        }
        Log.d(TAG, "TRANSFER: handleAssociateSuccessEvent exiting normally");
    }

    /**
     * Expects JSON with assignedAgent and conversationKey. If parsing fails, both end up as empty
     * strings, yet the listener is still told of the upgrade and the info and avatar tasks still
     * start with the empty address.
     */
    private void handleUpgradeEvent( String result )
    {
        String assignedAgent = "";
        String conversationKey;
        try {
            JSONObject eventBodyJSON = new JSONObject(result);
            String agent = eventBodyJSON.getString("assignedAgent");
            conversationKey = eventBodyJSON.getString("conversationKey");
            Log.i(TAG, "handle upgrade event with conversation key : " + conversationKey);
            if ( agent == null )
            {
                throw new JSONException("Invalid Assigned agent");
            }
            assignedAgent = agent;
        }catch(JSONException e){
            Log.e(TAG, "Exception Parsing Upgrade Message");
            // assignedAgent is set only after both keys are read, so on any exception here it
            // stays empty along with conversationKey.
            conversationKey = "";
        }
        if ( listener instanceof CommunicationService && (((CommunicationService) listener).session != null) && (((CommunicationService) listener).session.sessionClient != null)) {
            ((CommunicationService) listener).session.sessionClient.recordTime("availableAgentSuccessResponseGot");
        }
        queueJoinTask = null;
        stopKeepAliveTimer();        
        Log.i(TAG, "Conversation key : " + conversationKey);
        this.listener.onUpgrade(assignedAgent, conversationKey);
        this.associateAddress = assignedAgent;
        
        new AssociateInfoTask().execute();

        if ( !LiveFragment.sessionConfig.isDirectSession)
        {
            new AvatarFetchTask(assignedAgent).execute();
        }
    }
    
    /**
     * Opens a long-lived GET for text/event-stream and reads events until the server closes the
     * stream or the connection is disconnected. Events are handled on this worker thread, so
     * listener callbacks made from here run off the UI thread. No onPostExecute is defined, and
     * the task always returns null.
     */
    private class QueueJoinTask extends AsyncTask<Void, Void, String> {
        private final String tag = QueueJoinTask.class.getCanonicalName();
        @Override
        protected String doInBackground(Void... voids) {
            BufferedInputStream in = null;
            try {
                URL url = new URL(getQueueJoinUrl());
                activeConnection = openAuthorizedConnection(url);
                activeConnection.setRequestProperty("Accept", "text/event-stream");
                activeConnection.setRequestProperty("Cache-Control", "no-cache");
                activeConnection.setRequestMethod("GET");

                if ( listener instanceof CommunicationService && (((CommunicationService) listener).session != null) && (((CommunicationService) listener).session.sessionClient != null)) {
                    ((CommunicationService) listener).session.sessionClient.recordTime("availableAgentRequestSent");
                }
                // Connecting before starting keep-alives means the first one follows an
                // established connection by 5 seconds.
                activeConnection.connect();

                startKeepAliveTimer();

                in = new BufferedInputStream(activeConnection.getInputStream());
                // Blocks until the stream ends; cancelCallbackAndQueue, leaveQueue and a 404
                // keep-alive end it early by disconnecting activeConnection.
                readSseStream(in);

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "Failed to join queue");
                // Reports failure only if the state is not already NONE, so a join that a guarded
                // path already failed is not reported a second time.
                if(!CallState2.NONE.equals(callState)) {
                    callState = CallState2.NONE;
                    failWithReason(StringResourceIds.application_universal_message_failed_to_connect);

                }
            } finally {
                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * A line-based event parser. An "event:" line stores the name, and the next "data:" line
         * pairs with it and dispatches. A second event line before any data dispatches the pending
         * name with empty data. Data lines with no pending name and blank lines are ignored, and a
         * name still pending when the stream ends is dropped. Example: "event: KeepAlive" then
         * "data: {...}" yields SseEvent("KeepAlive", "{...}").
         */
        private void readSseStream(InputStream inputStream) {

            String sseEvent = null;
            BufferedReader inputStreamReader = null;
            try {
                inputStreamReader = new BufferedReader(new InputStreamReader(
                        inputStream));
                String bufferLine ;
                while ((bufferLine = inputStreamReader.readLine()) != null) {
                    Log.i(tag, "Receive SSE event: '" + bufferLine + "'");

                    if ( bufferLine.contains("event:")) {
                        if ( sseEvent == null ) {
                            int eventIndex = bufferLine.indexOf("event:");
                            eventIndex += 6; // go past the event text
                            // One separator character after "event:" is skipped, normally the
                            // space in "event: Name".
                            eventIndex += 1; // skip the character after "event:"
                            sseEvent = bufferLine.substring(eventIndex);
                        }
                        else {
                            Log.i(tag, "Received event (no data):");
                            Log.i(tag, "  event: " + sseEvent);
                            processSseEvent(new SseEvent(sseEvent));
                            // The same offset as above, 6 for "event:" plus 1 separator, written
                            // as 7.
                            sseEvent = bufferLine.substring(bufferLine.indexOf("event:") + 7);
                        }
                    }

                    // Checked after the event branch, so a single line containing both "event:"
                    // and "data:" dispatches at once.
                    if ( bufferLine.contains("data:") && sseEvent != null) {
                        int dataIndex = bufferLine.indexOf("data:");
                        dataIndex += 5; // go past the data text
                        dataIndex += 1; // skip the character after "data:"
                        String sseData = bufferLine.substring(dataIndex);
                        Log.i(tag, "Received event:");
                        Log.i(tag, "  event: " + sseEvent);
                        Log.i(tag, "   data: " + sseData);
                        processSseEvent(new SseEvent(sseEvent, sseData));
                        sseEvent = null;
                    }
                }
                // A normal end of stream changes no state and reports nothing; only events or an
                // IOException on connect drive failure.
                Log.d(tag, "Done receiving SSE's");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if ( inputStreamReader != null ) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * valueOf throws IllegalArgumentException for unknown names; catching it logs the name and
         * lets the stream keep being read.
         */
        private void processSseEvent(SseEvent sseEvent) {
            try {
                Log.i(tag, "About to process event:");
                Log.i(tag, "  event: " + sseEvent.event);
                Log.i(tag, "   data: " + sseEvent.data);
                handleSseEvent(SseEventType.valueOf(sseEvent.event), sseEvent.data);
            } catch (IllegalArgumentException e) {
                Log.e(tag, "Unrecognized Agent Event Type " + sseEvent.event);
            }
        }

        /**
         * Runs on the queue worker thread. Failure cases all use the same NONE guard, so once one
         * has reported, later events of those kinds are silent. Success and Upgrade set DONE
         * without any guard.
         */
        private void handleSseEvent(SseEventType sseEventType, String sseEventData) {
            Log.i(tag, "handleSSEEEvent: EventType = " + sseEventType + " RESULT = '" + sseEventData + "'");
            Log.d(tag, "- callbacks allowed: " + LiveFragment.uiOptions.callbacksAllowed);
            Log.d(tag, "- callbacks configured: " + LiveFragment.uiOptions.callbacksConfigured);
            Log.d(tag, "- callback already offered: " + callbackOffered);
            switch (sseEventType) {

                case None:
                    // A callback is offered only when callbacks are both allowed and configured
                    // and none has been offered in this join. After the offer, the queue is torn
                    // down and the call ended without any failure message.
                    if ( LiveFragment.uiOptions.callbacksAllowed && !callbackOffered && LiveFragment.uiOptions.callbacksConfigured)
                    {
                        Log.i(tag, "handleSSEEEvent: None: no associate or team is available, but we're allowed callbacks");
                        // The flag only chooses which dialog message is shown; it is found by
                        // matching a fixed server message inside the data text.
                        boolean outOfBusinessHours = sseEventData.contains("No team is available to take your call at the moment");

                        offerCallback(outOfBusinessHours);
                        
                        Log.i(tag, "Call state is: " + callState);

                        if(!CallState2.NONE.equals(callState)) {
                            resetQueueState();
                            // endCall is reached only when the listener is a CommunicationService;
                            // other listener types keep their call.
                            if (listener instanceof CommunicationService) ((CommunicationService) listener).endCall();
                            callState = CallState2.NONE;
                        }
                    }
                    else
                    {
                        // With no callback possible, None is treated as a plain connection
                        // failure.
                        if(!CallState2.NONE.equals(callState)) {
                            callState = CallState2.NONE;
                            failWithReason(StringResourceIds.application_universal_message_failed_to_connect);
                        }
                    }
                    break;
                // Gets its own team-busy message instead of the generic connection failure.
                case TeamBusy:
                    if(!CallState2.NONE.equals(callState)) {
                        callState = CallState2.NONE;
                        failWithReason(StringResourceIds.application_universal_message_team_busy);
                    }
                    break;
                case ServerBusy:
                case Error:
                    if(!CallState2.NONE.equals(callState)) {
                        callState = CallState2.NONE;
                        failWithReason(StringResourceIds.application_universal_message_failed_to_connect);
                    }
                    break;
                case Success:
                    // The data, stripped of any leading "data" text, becomes the associate
                    // address. DONE is set first so the avatar task will broadcast.
                    sseEventData = stripDataPrefix(sseEventData);
                    callState = CallState2.DONE;
                    handleAssociateSuccess(sseEventData);
                    break;
                case Upgrade:
                    // The stripped data is the JSON body that handleUpgradeEvent parses.
                    String assignedAgent = sseEventData;
                    assignedAgent = stripDataPrefix(assignedAgent);
                    callState = CallState2.DONE;
                    handleUpgradeEvent(assignedAgent);
                    break;
                case KeepAlive:
                    // The position string goes to the listener unparsed. While no callback has
                    // been offered, each KeepAlive reporting busy associates schedules another
                    // 15-second offer; offerCallback's callbackOffered check makes every offer
                    // after the first return early.
                    String queuePosition = parseQueuePosition(sseEventData);
                    Log.i(tag, "handleSSEEEvent: KeepAlive: queuePosition = " + queuePosition);
                    listener.onQueuePosition(queuePosition);
                    if (LiveFragment.uiOptions.callbacksAllowed && !callbackOffered && LiveFragment.uiOptions.callbacksConfigured)
                    {
                        if ( parseAssociatesBusy(sseEventData))
                        {
                            Log.i(tag, "KeepAlive: we've been told associates are busy, and we're allowed callbacks");
                            // we have a 15 second timer
                            Log.i(tag, "Starting callback timer: Will offering callback after 15 seconds (associates are busy)");

                            // Runs on the Timer's own thread 15*1000 = 15000 ms later;
                            // offerCallback moves the dialog work to the UI thread.
                            callbackTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i(tag, "Callback timer (15 seconds passed): Offering callback as associates are busy");
                                    offerCallback(false);
                                }
                            }, 15*1000);
                        }
                    }
                    break;
                // Reached for NoTeam, the only constant without its own case here besides the ones
                // handled above.
                default:
                    Log.d(tag, "No special handling for SSE event type = " + sseEventType);
                    if(!CallState2.NONE.equals(callState)) {
                        callState = CallState2.NONE;
                        failWithReason(StringResourceIds.application_universal_message_failed_to_connect);
                    }
            }
        }
    }
    /**
     * JSON key read from the context push response.
     */
    private static final String PUSH_CONTEXT_CLIENT_KEY_RETURN_VALUE = "clientKey";
    /**
     * JSON key read from the team config response; its value is in minutes.
     */
    private static final String MAX_WAIT_TIME_RETURN_VALUE = "maxWaitTime";
    /**
     * With true, restarts the push as a retry, carrying attemptCount into the new task. It reads
     * pushContextTask, which is set when a push starts and cleared only on the success path, so it
     * is non-null when reached from a GATEWAY_ERROR result. With false, it reports failure once
     * unless the state is already NONE.
     */
    private void handlePushContextResult(boolean pushContextStarted) {
        if (pushContextStarted) {
            if (!(CallState2.NONE.equals(callState) || CallState2.DONE.equals(callState))) {
                // Disconnects the shared connection, cancels the finished task and resets the
                // state to NONE before the new push starts.
                cancelPending();
            }
            callState = CallState2.PUSHING_CONTEXT ;
            int attempts = pushContextTask.attemptCount;
            pushContextTask = new PushContextTask();
            pushContextTask.attemptCount = attempts;
            pushContextTask.execute();

        } else if(!CallState2.NONE.equals(callState)) {
            callState = CallState2.NONE;
            pushContextTask = null;
            Log.i(TAG, "Failed to push context: Current state is NOT NONE");
            // Calls the listener directly rather than failWithReason, so no queue cleanup or
            // timing record happens, since no queue was joined yet.
            listener.onFailure(StringResourceIds.application_universal_message_failed_to_connect);
        }
    }

    /**
     * Downloads the associate's avatar, decodes it, stores it in the static
     * AppSettings.avatarBitmap and broadcasts it while the state is not NONE.
     * BitmapFactory.decodeStream returns null for undecodable data, and that null is stored and
     * broadcast the same way.
     */
    private class AvatarFetchTask extends  AsyncTask<Void, Void, String> {
        private final String tag = AvatarFetchTask.class.getCanonicalName();
        private final String address;

        private AvatarFetchTask(String associateAddress) {
            address = associateAddress;
        }
         @Override
        protected String doInBackground(Void... noArgs) {
            try {
                URL url = new URL(getAvatarUrl(address));
                Log.d(tag, "TRANSFER: GetAssociateAvatarTask invoking " + url );
                // Uses its own field so cancelPending can stop it; the JSON content type set by
                // openAuthorizedConnection is overwritten on the next line.
                avatarConnection = openAuthorizedConnection(url);
                avatarConnection.setRequestProperty("Content-Type", "application/octet-stream");                
                avatarConnection.setRequestProperty("Accept", "application/octet-stream");                
                avatarConnection.setRequestMethod("GET");
                avatarConnection.connect();
                
                Bitmap avatarBitmap = BitmapFactory.decodeStream(avatarConnection.getInputStream());
                AppSettings.avatarBitmap = avatarBitmap;
                // The broadcast happens on the worker thread, and is skipped if the flow was
                // cancelled or failed during the download.
                if (!CallState2.NONE.equals(callState)) {                   
                    Log.d(tag, "TRANSFER: GetAssociateAvatarTask broadcasting onAssociateAvatar");
                    listener.onAvatarReceived(LiveFragment.liveConfig.getTenantId(), address, avatarBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "Failed to get associate information!");
            } finally {
                if (avatarConnection != null) {
                    avatarConnection.disconnect();
                }
            }
            return null;
        }

       
    }

    /**
     * Fetches the associate's display name and passes it to the listener. It reads
     * associateAddress when doInBackground runs, not when the task is created, and clears the
     * field in finally.
     */
    private class AssociateInfoTask extends  AsyncTask<Void, Void, String> {
        private final String tag = AssociateInfoTask.class.getCanonicalName();

        /**
         * optString gives an empty string for a missing name, so nothing is broadcast then;
         * invalid JSON is only logged.
         */
        private void parseAssociateInfo(String associateInfoJsonString) {
            try {
                JSONObject associateInfo = new JSONObject(associateInfoJsonString);
                String displayName =  associateInfo.optString("name");
                if ( displayName != null && !displayName.isEmpty() )  {
                    Log.d(tag, "TRANSFER: parseAssociateInfo broadcasting associate full name " + displayName);
                    listener.onAssociateName(displayName);
                }
            } catch (JSONException e) {
                Log.d(tag, "Cant parse associate information : " + associateInfoJsonString);
            }
        }

        /**
         * Reads only the first line, so the JSON must arrive on one line; a body split over lines
         * fails to parse and is only logged.
         */
        private void readAssociateInfo(InputStream inputStream) {
            BufferedReader inputStreamReader = null;
            try {
                inputStreamReader = new BufferedReader(new InputStreamReader(
                        inputStream));
                String bufferLine = inputStreamReader.readLine();
                if (bufferLine != null) {
                    Log.d(tag, "Receive associate information: " + bufferLine);
                    parseAssociateInfo(bufferLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(Void... noArgs) {
            try {
                URL url = new URL(getAssociateInfoUrl(associateAddress));
                Log.d(tag, "TRANSFER: GetAssociateInfoTask invoking " + url );
                activeConnection = openAuthorizedConnection(url);
                activeConnection.setRequestProperty("Content-Type", "application/json");                
                activeConnection.setRequestProperty("Accept", "application/json");               
                activeConnection.setRequestMethod("GET");
                activeConnection.connect();
                BufferedInputStream inputStream = new BufferedInputStream(activeConnection.getInputStream());
                Log.d(tag, "TRANSFER: GetAssociateInfoTask processing response stream" );
                readAssociateInfo(inputStream);                
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "TRANSFER: Failed to get associate information!");
            } finally {
                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
                // Cleared whatever the outcome, so the next AssociateInfoTask depends on a fresh
                // assignment setting the field again.
                associateAddress = null;
            }
            return null;
        }
    }

    /**
     * PUTs the callback number. This field shadows the outer activeConnection, so cancelPending,
     * leaveQueue and keep-alive failures never disconnect this request. It runs on
     * THREAD_POOL_EXECUTOR because the default serial executor can be held by QueueJoinTask while
     * it blocks on the event stream.
     */
    private class CallbackRequestTask extends AsyncTask<Void, Void, String>
    {
        private final String tag = CallbackRequestTask.class.getCanonicalName();
        BufferedReader responseReader = null;
        OutputStreamWriter payloadWriter = null;
        private HttpURLConnection activeConnection = null;

        @Override
        protected void onPreExecute() // invoked on UI thread before task is executed
        {
            super.onPreExecute();
            Log.d(tag, "About to execute RequestCallbackTask...");
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            Log.d(tag, "Executing RequestCallbackTask...");
            try {
                String callbackUrl = getCallbackUrl();
                callbackUrl += "?version=";
                callbackUrl += CommunicationService.VERSION;

                callbackUrl = appendClientKey(callbackUrl, listener.getClientKey());
                URL url = new URL(callbackUrl);
                Log.d(tag, "RequestCallbackTask invoking " + url);

                activeConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                // the PUT carries the number as its body
                activeConnection.setDoOutput(true);
                activeConnection.setUseCaches(false);
                // Authenticates with the token stored in liveConfig, not the listener's JWT used
                // by the other requests.
                activeConnection.setRequestProperty("Authorization", "Bearer " + LiveFragment.liveConfig.getToken());
                activeConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                activeConnection.setRequestMethod("PUT");
                activeConnection.setConnectTimeout(30 * 1000);
                activeConnection.connect();

                payloadWriter = new OutputStreamWriter(activeConnection.getOutputStream());
                // JSONObject.quote adds the quotes and escapes the number, so a value such as
                // 12345 is sent as { "callbackNumber": "12345" }.
                String payLoad = "{ \"callbackNumber\": " + JSONObject.quote(callbackNumber) + " }";
                Log.i(tag, "RequestCallbackTask: writing payload:" + payLoad);

                payloadWriter.write(payLoad);
                payloadWriter.flush();
                // Closing the writer closes the request body before the response code is read.
                payloadWriter.close();

                int responseCode = activeConnection.getResponseCode();
                Log.i(tag, "RequestCallbackTask: Got response code = "+responseCode);

                // Only 200 counts as success; any other code, including other 2xx codes, leaves
                // the result null and shows the failure notice.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    responseReader = new BufferedReader(new InputStreamReader(
                            activeConnection.getInputStream()));
                    String line;
                    StringBuilder reponse = new StringBuilder();

                    while ((line = responseReader.readLine()) != null) {
                        reponse.append(line);
                    }
                    return reponse.toString();
                }
                else {
                    Log.e(tag, "Failed to request callback, error code: " + responseCode);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(tag, "Failed to request callback");
            } finally {
                if (responseReader != null)
                {
                    try {
                        responseReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (activeConnection != null) {
                    activeConnection.disconnect();
                }

            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {  // invoked on UI thread after background computation
            Log.d(tag, "Executed RequestCallbackTask");
            Log.d(tag, "We have callback request result: " + result);

            // Any non-null result, even an empty body, counts as success.
            if ( result == null )
            {
                showCallbackFailureNotice();
            }
            else
            {
                showCallbackSuccessNotice();
            }
            Log.d(tag, "Calling listener.onCallbackInitiated...");
            // Called after either notice, so the listener learns the request finished whatever its
            // result.
            listener.onCallbackInitiated();
            
        }

    }

    /**
     * Sets callbackOffered before posting to the UI thread, so calls from the SSE thread or the
     * Timer that arrive before the dialog appears return early. If there is no activity, the flag
     * stays set and no dialog is shown for the rest of this queue join.
     */
    private void offerCallback( final boolean outOfBusinessHours )
    {
        Log.d(TAG, "Offering a callback to the end user.. outOfBusinessHours=" + outOfBusinessHours );
        
        if ( callbackOffered )
        {
            Log.d(TAG, "Callback already offered, so not offerring again" );
            return;
        }

        callbackOffered = true;
        
        final Activity activity = CommunicationService.getInstance().getActiveLayout().getActivity();

        if (activity != null)
        {
            ChatUtils.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    // can only update UI from the UI thread

                    callbackDialog = new CallBackDialog(activity);

                    if (outOfBusinessHours) {
                        callbackDialog.getDescriptionView().setText(localisation.getString(StringResourceIds.application_universal_call_message_offer_callback_message_no_team));
                    } else {
                        callbackDialog.getDescriptionView().setText(localisation.getString(StringResourceIds.application_universal_call_message_offer_callback_message));
                    }

                    // setFocusable(int) exists only from API 26, hence the version check alongside
                    // the TalkBack test.
                    if (callbackDialog.isTalkBackEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        callbackDialog.getDescriptionView().setFocusable(View.FOCUSABLE);
                    }

                    callbackDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An invalid number leaves the dialog open so the user can correct it.
                            if (!callbackDialog.validatePhoneNumber()) {
                                return;
                            }
                            dialogShowing = false;
                            callbackDialog.dismiss();

                            Log.d(TAG, "Not disconnecting call because we want the RequestCallbackTask to run");

                            // The number must be stored before the task starts, because the task
                            // reads the field in the background.
                            callbackNumber = callbackDialog.getPhoneNumber();

                            Log.d(TAG, "Creating requestCallbackTask...");
                            callbackRequestTask = new CallbackRequestTask();
                            callbackRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            Log.d(TAG, "Done offerCallbackOption.onClick");
                        }
                    });

                    callbackDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "End user does not want a callback..");

                            dialogShowing = false;
                            callbackDialog.dismiss();

                            // Declining only tells the listener; the queue and the call are left
                            // as they are.
                            listener.onCallbackDeclined();
                        }
                    });

                    final Spinner spinner = callbackDialog.getCountryCodeSpinner();
                    // The spinner's collapsed view shows the dialling code of the selected country
                    // rather than its name, while the drop-down list still shows country names.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, PhoneUtils.getCountryNames())
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView view = (TextView) super.getView(position, convertView, parent);
                            view.setText(PhoneUtils.getCountryCode(spinner.getSelectedItem().toString()));
                            return view;
                        }
                    };
                    spinner.setAdapter(adapter);

                    // Pre-fills from the device info "phone" property, and the UI options decide
                    // whether the field can be edited.
                    callbackDialog.setPhoneNumberFields(LiveFragment.deviceInfo.getProperty("phone"), LiveFragment.uiOptions.phoneFieldEnabled);
                    callbackDialog.setButtonVisibility(true,true, false,true, true, false);

                    DialogHelper.dismissDialog(callbackDialog);
                    // The flag is set just before show so isDialogShowing is true as soon as the
                    // dialog appears.
                    dialogShowing = true;
                    callbackDialog.show();

                }
            });
        }

    }

    /**
     * Runs on timerThread and POSTs an empty keep-alive. A 404 means the queue entry is gone: the
     * state goes to NONE, the stream connection is dropped so QueueJoinTask stops reading, and
     * team busy is reported. Other codes and IOExceptions are only logged, and the keep-alive loop
     * continues.
     */
    private void sendKeepAlive() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(appendClientKey(getKeepAliveUrl(), listener.getClientKey()));
            urlConnection = openAuthorizedConnection(url);
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();
            Log.i(TAG, "Send queueKeepAlive request " + url);
            Log.i(TAG, "Send queueKeepAlive request request successfully");
            int responseCode = urlConnection.getResponseCode();
            Log.i(TAG, "queueKeepAlive responding code " + responseCode);
            // The NONE guard means a 404 arriving after another path has already failed does not
            // report a second failure.
            if(responseCode == 404 && !CallState2.NONE.equals(callState)){
                callState = CallState2.NONE;
                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
                failWithReason(StringResourceIds.application_universal_message_team_busy);            	
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "Failed to send keepAlive queue request" );
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Neither checks nor changes callState; it reuses the success path for the new associate.
     */
    void handleTransfer(String assignedAgent) {
        Log.d(TAG, "TRANSFER: AgentAssociator has been told about a transfer to " + assignedAgent);
        handleAssociateSuccess(assignedAgent);
    }

    /**
     * Ignored while a push or queue join is in progress. With audio held, an existing shortCode is
     * kept or a new one generated; otherwise it is removed, so the context JSON posted next
     * carries it only in that mode. The state is set before the task starts, because onPostExecute
     * proceeds only in PUSHING_CONTEXT.
     */
    private void startPushContext() {

        if (CallState2.NONE.equals(callState) || CallState2.DONE.equals(callState)) {
            if (LiveFragment.uiOptions.audioHeld) {
                if (LiveFragment.deviceInfo.getProperty("shortCode") == null || LiveFragment.deviceInfo.getProperty("shortCode").isEmpty()) {
                    LiveFragment.deviceInfo.setProperty("shortCode", new CodeGenerator().generate());
                }
            } else {
                LiveFragment.deviceInfo.removeProperty("shortCode");
            }

            callState = CallState2.PUSHING_CONTEXT;

            pushContextTask = new PushContextTask() ;

            pushContextTask.execute();

        }
    }

    void startWithAddress(String address)
    {
        // Stored even if startPushContext ignores the call; a null or empty address means the
        // queue is joined after the push.
        pendingAddress = address;
        startPushContext();
    }

    /**
     * Teardown depends on the state. During a push it disconnects the shared and avatar
     * connections and cancels the push task. In QUERYING_AGENT or DONE it runs the full queue
     * teardown, including the blocking DELETE. In NONE it does nothing else. It always ends in
     * NONE.
     */
    protected void cancelPending() {
        if (CallState2.PUSHING_CONTEXT.equals(callState)) {
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
            if( avatarConnection != null )
            {
                avatarConnection.disconnect();
            }
            if (pushContextTask != null) {
                pushContextTask.cancel(true);
            }
        } else if (CallState2.QUERYING_AGENT.equals(callState) ||
                   CallState2.DONE.equals(callState)) {
            cancelCallbackAndQueue();
        }
        callState = CallState2.NONE;
    }

    /**
     * Uses the same three conditions as the SSE paths. True means offerCallback was invoked, even
     * if no activity was available to show the dialog.
     */
    boolean offerCallbackOnTimeout()
    {
        Log.i(TAG, "handleWaitingForAgentTimeOutOfferCallback");
        if (LiveFragment.uiOptions.callbacksAllowed && !callbackOffered && LiveFragment.uiOptions.callbacksConfigured )
        {
            Log.i(TAG, "handleWaitingForAgentTimeOutOfferCallback: can offer callbacks");
            offerCallback(false);
            return true;
        }
        Log.i(TAG, "handleWaitingForAgentTimeOutOfferCallback: Not offering callbacks");
        return false;
    }
    /**
     * Reflects only the flag paths in this class: the dialog buttons, dismissCallbackDialog and
     * offerCallback's show.
     */
    public boolean isDialogShowing()
    {
        return dialogShowing;
    }

    /** Dismisses the callback offer if it is showing. */
    void dismissCallbackDialog()
    {
        // callbackDialog is never reset, so this dismisses the last dialog created, whether or not
        // it is still on screen.
        if ( callbackDialog != null )
        {
            dialogShowing = false;
            callbackDialog.dismiss();
        }
    }

    /**
     * Stops keep-alives, the callback Timer and the stream like cancelCallbackAndQueue, but sends
     * no DELETE and leaves callState unchanged.
     */
    public void leaveQueue()
    {
        Log.d(TAG, "Leaving queue and disconnecting");
        stopKeepAliveTimer();

        Log.d(TAG, "Cancelling callback timer");
        callbackTimer.cancel();

        Log.d(TAG, "Going to remove from queue and cancel join queue task");

        if(activeConnection != null) {
            activeConnection.disconnect();
        }
        if(queueJoinTask != null) {
            queueJoinTask.cancel(true);
        }
    }
}
