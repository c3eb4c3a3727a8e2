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
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.call.audio.CallUiHelper;
import app.call.audio.LocaleManager;
import app.res.ids.StringResourceIds;

import oracle.live.api.CommunicationFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the communication with the service backend.
 *
 * Supported operations include getting a meeting token and meeting info, checking the availability
 * of the service, downloading the locale translations, the meta-scenario and the callback options.
 */
class CallMediaController {
	private final String tag = CallMediaController.class.getCanonicalName();

	private MediaListener listener;
	private final static LocaleManager localeStore = LocaleManager.getInstance();

	private AvailabilityStatus availabilityStatus;
	private Timer refreshTimer;
	private State state = State.NONE;
	private AvailabilityTask availabilityTask = null;
	private MeetingTokenTask meetingTokenTask = null;
	private String jwt = null;
	private MeetingInfoTask meetingInfoTask = null;
	private MetaScenarioTask scenarioTask = null;
	private LocaleTask localeTask = null;
	private CallbackOptionsTask callbackTask = null;
	/**
	 * Written by the locale, meta-scenario and callback option tasks, and read by cancelPending to
	 * abort the current request.
	 */
	private HttpURLConnection connection = null;

	/**
	 * Static, so the counters are shared by every controller instance.
	 */
	private static volatile int retryCount;
	private static volatile int localeRetryCount;

	CallMediaController(MediaListener listener) {
		this.listener = listener;
	}
	/**
	 * Calculate the number of milliseconds until the next change.
	 * @param nextChangeSecs
	 * @return the number of milliseconds the the next known change to the availability status.
	 * A result of 0 means there is no known change.
	 */
	private long computeDelayMillis(long nextChangeSecs) {
		// Zero is what parseAvailability leaves when the response has no nextChange, so no refresh
		// is scheduled.
		if(nextChangeSecs == 0) {
			return 0;
		}
		Calendar cal = Calendar.getInstance();
		// nextChangeSecs is in epoch seconds. For example, a change 90 seconds after now gives a
		// delay of about 90000 ms. A change already in the past gives a negative delay, which
		// applyAvailability treats like no known change.
		long millis = nextChangeSecs * 1000;
		cal.setTimeInMillis(millis);
		Date nxtDate = cal.getTime();

		Date date = new Date();
		long delay = nxtDate.getTime() - date.getTime();

        Log.i (tag, "Next change Date:" + nxtDate.toString());
        Log.i (tag, "Current Date:    " + date.toString());

		return delay;
	}
	/**
	 * Report the results of the meta-scenario API to the registered listener.
	 * @param scenarioData
	 */
	private void onMetaScenario(String scenarioData) {
		scenarioTask = null;
		listener.onMetaScenario(scenarioData);
	}
	/**
	 * Apply the status determined from the results of the availability call.
	 * Schedules a refresh for the next known change and notifies the listener when the availability changed.
	 * @param newStatus
	 */
	private void applyAvailability(AvailabilityStatus newStatus) {
		availabilityTask = null;
		// A previous refresh must not fire alongside the new one, so its Timer is cancelled first.
		// A cancelled Timer cannot take new tasks, which is why scheduleRefresh always creates a
		// fresh Timer.
		if(refreshTimer != null) {
			refreshTimer.cancel();
		}
		long delay = computeDelayMillis(newStatus.nextChangeTime);
		if(delay > 0) {
			scheduleRefresh(delay);
		}

		// Notifies only when idle, when an earlier status exists and the available flag has
		// flipped. start() clears availabilityStatus to null, so the first result of a sequence is
		// stored without a notification; later timer refreshes are the ones that can trigger
		// onAvailabilityChanged.
		if(State.NONE.equals(state) && availabilityStatus != null && availabilityStatus.available != newStatus.available) {
			availabilityStatus = newStatus;
			listener.onAvailabilityChanged();
		} else {
			availabilityStatus = newStatus;
		}
		Log.i(tag, "Current Availability: " + availabilityStatus.available);
	}
	/**
	 * Parse the JSON results of an availability query to determine the current status.
	 * @param responseString
	 * @return the Availability status, or null if response could not be read.
	 */
	private AvailabilityStatus parseAvailability(String responseString) {
		// available is required, and a response without it counts as unreadable. nextChange is
		// optional.
		AvailabilityStatus status = new AvailabilityStatus();
		JSONObject response;
		try {
			response = new JSONObject(responseString);
			status.available = response.getBoolean("available");
		} catch (JSONException je) {
			Log.e(tag, "Failed to parse Availability Status");
			return null;
		}
		try {
			status.nextChangeTime = response.getLong("nextChange");
		} catch (JSONException je) {
			Log.e(tag, "No NEXT_CHANGE for Availability Status");
		}

		return status;
	}
	/**
	 * Launch a timer to refresh the status based on an expiry date.
	 * @param expireTime (milliseconds)
	 */
	private void scheduleRefresh(long expireTime) {
		Log.w(tag, "Schedule a refresh timer: expireTime = " + (expireTime / 1000) + " seconds");
		refreshTimer = new Timer();
		RefreshTimerTask refreshTask = new RefreshTimerTask();
		refreshTimer.schedule(refreshTask, expireTime);
	}
	/**
	 * This class is used for scheduling a refresh of the availability status.
	 */
	private class RefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread. Resetting the counter gives each refresh the full set of
			// retries.
			retryCount = 0;
			startAvailabilityCheck();
		}
	}
	/**
	 * Structure to store result of availability query.
	 */
	private final class AvailabilityStatus {
		/**
		 * Defaults apply when the response omits nextChange; 0 means no known change.
		 */
		private boolean available = false;
		private long nextChangeTime = 0;
	}
	/**
	 * Get the service status.
	 */
	private class AvailabilityTask extends AsyncTask<Void, Void, String> {
		private final String tag = AvailabilityTask.class.getCanonicalName();

		@Override
		protected String doInBackground(Void... params) {
			URL url;
			BufferedReader reader = null;
			try {
				url = new URL(availabilityUrl());
				HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
				connection.setRequestProperty("Authorization", "Bearer " + accessToken());
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestMethod("GET");
				connection.connect();

				int respCode = connection.getResponseCode();
				Log.i(tag, "Get Availability Status: Get response code = " + respCode);

				if(respCode == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
					String line = null;
					StringBuilder builder = new StringBuilder();
					// readLine drops line breaks, so the body is joined into one line; JSON
					// parsing is unaffected.
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}
	
					return builder.toString();
				} else {
					Log.e(tag, "Failed to get Availability, get error code: " + respCode);
					return null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				Log.i(tag, "Failed to get Availability");
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// the shared connection field is released here, not the local connection
				if(CallMediaController.this.connection != null) {
					CallMediaController.this.connection.disconnect();
				}
			}
		}
	
		@Override
		protected void onPostExecute(String result) {
			Log.i(tag, "Get Availability RESULT = " + result);
			if(result != null) {
				AvailabilityStatus status = parseAvailability(result);
				if(status != null) {
					Log.i(tag, "Get Availability Status Success.");
					applyAvailability (status);

					// Timer refreshes also land here. Only the start sequence, still in
					// GETTING_AVAILABILITY, moves on to the locale step; in any other state the
					// result just updates availabilityStatus.
					if(State.GETTING_AVAILABILITY.equals(state)) {
						if(status.available) {
							// get locale and translations
							localeRetryCount = 0;
							startLocaleQuery();
						} else {
							// service not available, so notify the listener
							state = State.NONE;
							// Zero tells the listener there is no specific message resource.
							notifyError(0);
						}
					}
					return;
				} else {
					Log.e(tag, "Parse Availability Status failed. RESULT = " + result);
				}
			} else {
				Log.e(tag, "Get Availability Status failed. RESULT is NULL.");
			}
			retryAvailability();
		}

	}

	/**
	 * Allow fixed number of retries (asynchronously) then give up.
	 */
	private void retryAvailability () {
		// The first failure plus up to three retries makes at most four attempts. After the last
		// one the counter is reset, and a start sequence still waiting on availability ends with
		// error 0, as for an unavailable service.
		if(retryCount < 3) {
			retryCount++;
			startAvailabilityCheck();
		} else {
			retryCount = 0;
			if(State.GETTING_AVAILABILITY.equals(state)) {
				state = State.NONE;
				notifyError(0);
			}
		}
	}
	/**
	 * Allow fixed number of retries (asynchronously) then give up.
	 */
	private void retryLocale () {
		// Same limit as availability. When it is exhausted, the sequence continues without
		// translations rather than stopping.
		if(localeRetryCount < 3) {
			localeRetryCount++;
			startLocaleQuery();
		} else {
			localeRetryCount = 0;
			// attempt meta-scenario download with default settings.
			startScenarioQuery();
		}
	}

	/**
	 * Fetch the locale translations.
	 */
	private class LocaleTask extends AsyncTask<Void, Void, String> {
		private final String tag = LocaleTask.class.getCanonicalName();

		@Override
		protected String doInBackground(Void... params) {
			URL url;
			BufferedReader reader = null;
			try {
				url = new URL(localeStore.getLocaleUrl());
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
				connection.setRequestProperty("Authorization", "Bearer " + CommunicationFragment.config.getAccessToken());
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestMethod("GET");
				// timeout after 30 seconds
			    connection.setConnectTimeout(30000);
				connection.connect();

				int respCode = connection.getResponseCode();
				Log.i(tag, "Get Locale info: Get response code = " + respCode);

				if(respCode == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
					String line = null;
					StringBuilder builder = new StringBuilder();
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}
	
					return builder.toString();
				} else {
					Log.e(tag, "Failed to get locale info, get error code: " + respCode);
					return null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				Log.i(tag, "Failed to get locale info");
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// Stored before the null check, so a failed download also passes null to the locale
			// store before retrying.
			localeStore.setTranslations(result);
			if(result != null) {
				// retrieve Scenario in next step
				startScenarioQuery();
			} else {
				// locale download failed, so retry
				retryLocale();
				return;
			}
		}
	}

	/**
	 * Fetch the meta-scenario for the current parameters.
	 */
	private class MetaScenarioTask extends AsyncTask<Void, Void, String> {
		private final String tag = MetaScenarioTask.class.getCanonicalName();

		@Override
		protected String doInBackground(Void... params) {
			URL url;
			OutputStreamWriter wr = null;
			BufferedReader reader = null;

			try {
				url = new URL(metaScenarioUrl());
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
				connection.setDoInput(true);
				// Output is enabled so the request carries a body. The parameters are written
				// after connect, and the response code is read only after flush.
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("Authorization", "Bearer " + accessToken());
				connection.setRequestMethod("POST");
				// timeout after 30 seconds
			    connection.setConnectTimeout(30000);
				connection.connect();

				wr = new OutputStreamWriter(connection.getOutputStream());
				// The request body is the full parameter set as JSON.
				String answer = CommunicationFragment.params.toJson().toString();

				Log.i(tag, "Get MetaScenario for: " + CommunicationFragment.params.get("appLocation"));
				wr.write(answer);
				wr.flush();

				int respCode = connection.getResponseCode();
				Log.i(tag, "Get MetaScenario: Get response code = " + respCode);

				if(respCode == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
					String line = null;
					StringBuilder builder = new StringBuilder();
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}

					return builder.toString();
				} else {
					Log.e(tag, "Failed to get Meta-Scenario, get error code: " + respCode);
					return null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				Log.i(tag, "Failed to get Meta-Scenario");
				// Reset here on the background thread, so onPostExecute sees NONE and skips its
				// second error log.
				state = State.NONE;
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(wr != null) {
					try {
						wr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(tag, "Get MetaScenario RESULT = " + result);
			// A result arriving after the state moved on is discarded, for instance after
			// cancelPending reset it to NONE.
			if(result != null && State.GETTING_META_SCENARIO.equals(state)) {
				if(CallUiHelper.applyConfiguration(result)) {
					Log.i(tag, "GetConfiguration Success.");
					onMetaScenario(result);
				
					startCallbackOptionsQuery();
					return;
				} else {
					Log.i(tag, "Parse MetaScenario failed. RESULT = " + result);
					state = State.NONE;
					return;
				}
			} else {
				Log.i(tag, "Get MetaScenario failed. RESULT = " + result + "; state: " + state);
				// Logs the download failure only once per sequence.
				if(state != State.NONE) {
					state = State.NONE;
					Log.e(tag, "Failed to download scenario.");
				}
				return;
			}
		}
	}

	private class CallbackOptionsTask extends AsyncTask<Void, Void, String> {
		private final String tag = CallbackOptionsTask.class.getCanonicalName();
		BufferedReader reader;
		CallbackOptionsTask() {
			super();
			reader = null;
		}

		@Override
		protected String doInBackground(Void... params) {
			URL url;
			try {
				url = new URL(callbackOptionsUrl());
				Log.d(tag, "GetCallbackOptionsTask invoking " + url);
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
				connection.setRequestProperty("Authorization", "Bearer " + CommunicationFragment.config.getAccessToken());
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestMethod("GET");
				// timeout after 30 seconds
			    connection.setConnectTimeout(30000);
				connection.connect();

				int respCode = connection.getResponseCode();
				Log.i(tag, "GetCallbackOptionsTask: Get response code = " + respCode);

				if(respCode != HttpURLConnection.HTTP_OK) {
					Log.e(tag, "Failed to get callback options, get error code: " + respCode);
					return null;
				}
	
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
				String line = null;
				StringBuilder builder = new StringBuilder();
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String result = builder.toString();
	
				return result;

			} catch(IOException e) {
				e.printStackTrace();
				Log.i(tag, "Failed to get callback options");
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(connection != null) {
					connection.disconnect();
				}
			}
		}

		private void parseCallbackOptions(String callbackOptions) {
			Log.d(tag, "Parsing callback options");
			try {
				if (CommunicationFragment.behaviours == null) {
					Log.d(tag, "Behaviours not available, so skipping");
				} else {
					if (callbackOptions == null) {
						// No result, for example after a non-200 response or an I/O error, means
						// callbacks are not configured.
						CommunicationFragment.behaviours.pendingAudio = false;

						Log.d(tag, "No result, so setting callbacksConfigured=false");
					} else {
						Log.d(tag, "Parsing callback options, result=" + callbackOptions);

						JSONObject parentNode = new JSONObject(callbackOptions);

						// Can we do a call back: PSTN
						boolean pstnAvailable = parentNode.optBoolean("PSTNAvailable", false);
						// Can we do a call back: In-App
						boolean inAppAvailable = parentNode.optBoolean("inAppAvailable", false);
						Log.d(tag, "parseCallbackOptions: pstnAvailable=" + pstnAvailable + ", inAppAvailable=" + inAppAvailable);

						// Either the user provided a phone number at pre-call, or they can still provide one post-call
						String phoneNumberStr = CommunicationFragment.params.get("phone");
						// A callback is possible if the user gave a non-empty phone number, or may
						// still give one later.
						boolean result = (phoneNumberStr != null && !phoneNumberStr.isEmpty())
								|| CommunicationFragment.behaviours.callbacksOnOtherNumbersAllowed;
						Log.d(tag, "parseCallbackOptions: endUserPhoneNumber=" + phoneNumberStr + ", callbacksOnOtherNumbersAllowed=" + CommunicationFragment.behaviours.callbacksOnOtherNumbersAllowed);

						// configure
						CommunicationFragment.behaviours.pendingAudio = ((pstnAvailable || inAppAvailable) && result);
						Log.d(tag, "parseCallbackOptions: callbacksConfigured=" + CommunicationFragment.behaviours.pendingAudio);
					}
				}
			} catch(JSONException e) {
				Log.d(tag, "Cannot parse callback options result: " + callbackOptions);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			parseCallbackOptions (result);
			// The sequence is done, so a later refresh that flips availability is told.
			if(State.GETTING_CALLBACK_OPTIONS.equals(state)) {
				state = State.NONE;
			}
		}

	}

	/**
	 * Notify that an error occurred during the communication with the service.
	 * @param error string resource id of the message, or 0
	 */
	private void notifyError (int error) {
		scenarioTask = null;
		listener.onError(error);
	}

	private void startLocaleQuery () {
		availabilityTask = null;
		// Each step starts only from the state the previous step left; otherwise the sequence ends
		// here.
		if(State.GETTING_AVAILABILITY.equals(state)) {
			state = State.GETTING_LOCALE_TRANSLATION;
			Log.d (tag, "Querying Locale");
			localeStore.updateLocale();
			localeTask = new LocaleTask();
			localeTask.execute();
		} else {
			Log.e(tag, "Failed to download locale.");
			state = State.NONE;
			return;
		}
	}
	private void startScenarioQuery () {
		localeTask = null;
		// Reached both after a locale download and after locale retries are exhausted. Either way,
		// state must still be GETTING_LOCALE_TRANSLATION.
		if(State.GETTING_LOCALE_TRANSLATION.equals(state)) {
			state = State.GETTING_META_SCENARIO;
			scenarioTask = new MetaScenarioTask();
			scenarioTask.execute();
		} else {
			Log.e(tag, "Failed to download scenario.");
			return;
		}
	}


	private void startCallbackOptionsQuery() {
		Log.d(tag, "queryCallbackOptions entered...");
		scenarioTask = null;
		// Runs only right after a meta-scenario was applied in the same sequence.
		if(State.GETTING_META_SCENARIO.equals(state)) {
			state = State.GETTING_CALLBACK_OPTIONS;
			callbackTask = new CallbackOptionsTask();
			callbackTask.execute();
		} else {
			Log.e(tag, "Failed to download callback options.");
		}
	}


	/*
	 * ======================
	 * Standard URL Operations
	 * ======================
	 */
	/**
	 * Build the URL used for getting the callback options of a particular tenant/application.
	 * @return the URL for the query
	 */
	private static String callbackOptionsUrl() {
		String appString = CommunicationFragment.config.getApplicationId();
		return "https://" + CommunicationFragment.config.getHost() +
			   "/tenant/api/apps/" + CommunicationFragment.config.getTenantId() +
			   "/application/" + appString +
			   "/callbackOptions?version=" + CommunicationService.SERVICE_NAME;
	}

	private String availabilityUrl() {
		return new StringBuilder(tenantBaseUrl())
				.append("application")
				.append("/?version=" + CommunicationService.SERVICE_NAME).toString();
	}

	private String diagnosticsTokenUrl() {
		return "https://" + CommunicationFragment.config.getHost() + "/auth/apps/api/diagnostics-access-token?version=" + CommunicationService.SERVICE_NAME;
	}

	private String metaScenarioUrl() {
		return new StringBuilder(tenantBaseUrl())
				.append("match-meta-scenario")
				.append("/?version=" + CommunicationService.SERVICE_NAME).toString();
	}

	private String appsBaseUrl() {
		return "https://" + CommunicationFragment.config.getHost() +
			"/tenant/api/apps/";
	}

	private String tenantBaseUrl() {
		return "https://" + CommunicationFragment.config.getHost() + "/tenant/api/tenants/" + CommunicationFragment.config.getTenantId() + "/";
	}

	private String validateMeetingUrl() {
		String meetingCodeStr = CommunicationFragment.params.get("meetingCode");
		// The code is inserted as is. If no meetingCode is set, the path contains the text "null".
		return appsBaseUrl() + "validate-meeting/" +
				meetingCodeStr +
				 "?version=" + CommunicationService.SERVICE_NAME;
	}
	/*
	 * ==============================
	 * END Standard URL Operations
	 * ==============================
	 */

	private String accessToken() {
		// With no configured access token the meeting jwt is used. It stays null until meeting
		// info has been parsed.
		return (CommunicationFragmentImpl.hasAccessToken())?CommunicationFragment.config.getAccessToken():jwt;
	}

	/**
	 * Report result of meeting info retrieval to registered listener.
	 * The scenario must be retrieved by another component.
	 */
	private void onMeetingReady() {
		meetingInfoTask = null;
		listener.onMeetingReady(jwt);
	}
	/**
	 * Handle error during generation of meeting-specific token or retrieving meeting info.
	 * @param errReason string for display
	 */
	private void handleMeetingError(int errReason) {
		// Acts only while the meeting token is being fetched or the meeting info validated; in
		// every other state the call is ignored.
		if(State.GETTING_MEETING_TOKEN.equals(state) || State.VALIDATING_MEETING_INFO.equals(state)) {
			state = State.NONE;
			meetingTokenTask = null;
			meetingInfoTask = null;
			notifyError(errReason);
		}
	}
	/**
	 * Update the model based on retrieved meeting info.
	 */
	private boolean parseMeetingInfo(String responseString) {
		JSONObject response;
		String meetingString;
		try {
			response = new JSONObject(responseString);
			// jwt is assigned before the meeting fields are read. A response missing one of them
			// still replaces jwt even though false is returned.
			jwt = response.getString("jwt");
			meetingString = response.getString("meeting");
			JSONObject meetingObj = new JSONObject(meetingString);
			// These overwrite the caller's params, including meetingCode, with the server's
			// values.
			CommunicationFragment.params.put("participants", meetingObj.getString("participants"));
			CommunicationFragment.params.put("title", meetingObj.getString("title"));
			CommunicationFragment.params.put("meetingCode", meetingObj.getString("meetingCode"));

			return true;
		} catch (JSONException je) {
			Log.e(tag, "Failed to parse Meeting Info");
			return false;
		}
	}
	/**
	 * Parse out the meeting-specific access token from the JSON sent over the wire.
	 * @param responseString
	 * @return the access token, or null if the JSON wasn't parsed properly.
	 */
	private String parseMeetingToken(String responseString) {
		JSONObject response;
		String token = null;
		try {
			response = new JSONObject(responseString);
			// A missing access_token yields "" rather than null, and onPostExecute rejects both. A
			// null return means the body was not valid JSON.
			token = response.optString ("access_token", "");
			return token;
		} catch (JSONException je) {
			Log.e(tag, "Failed to parse Meeting Token");
			return null;
		}
	}
	/**
	 * Get the Meeting Token.
	 */
	private class MeetingTokenTask extends AsyncTask<Void, Void, String> {
		private final String tag = MeetingTokenTask.class.getCanonicalName();

		@Override
		protected String doInBackground(Void... params) {
			URL url;
			BufferedReader reader = null;
			try {
				url = new URL(diagnosticsTokenUrl());
				HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
				// This request carries no Authorization header.
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestMethod("GET");
				connection.connect();

				int respCode = connection.getResponseCode();
				Log.i(tag, "Get Meeting token: Get response code = " + respCode);

				if(respCode == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
					String line = null;
					StringBuilder builder = new StringBuilder();
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}
	
					return builder.toString();
				} else {
					Log.e(tag, "Failed to get meeting token, get error code: " + respCode);
					return null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				Log.i(tag, "Failed to get meeting token");
				// Reported on the main thread, where the state and the listener are used. The null
				// result then reaches onPostExecute, where handleMeetingError finds state already
				// NONE and does nothing, so the listener is told once.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handleMeetingError(StringResourceIds.application_meeting_message_invalid_url);
					}
				});
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// the shared connection field is released here, not the local connection
				if(CallMediaController.this.connection != null) {
					CallMediaController.this.connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null) {
				String tempToken = parseMeetingToken(result);
				if(tempToken != null && !"".equals(tempToken)) {
					Log.i(tag, "Get temp token Success.");
					// The token is used only if the sequence was not cancelled or restarted in the
					// meantime.
					if(State.GETTING_MEETING_TOKEN.equals(state)) {
						startMeetingInfoValidation(tempToken);
					}
					return;
				} else {
					Log.i(tag, "Parse Meeting token failed. RESULT = " + result);
				}
			} else {
				Log.i(tag, "Get Meeting token failed. RESULT is NULL.");
			}
			handleMeetingError(StringResourceIds.application_meeting_message_invalid_url);
		}
	}

	private void startMeetingInfoValidation(String temp) {
		state = State.VALIDATING_MEETING_INFO;
		meetingInfoTask = new MeetingInfoTask(temp);
		meetingInfoTask.execute();
	}

	private class MeetingInfoTask extends AsyncTask<Void, Void, String> {
		private final String tag = MeetingInfoTask.class.getCanonicalName();
		private String token;

		MeetingInfoTask(String token) {
			this.token = token;
		}

		@Override
		protected String doInBackground(Void... params) {
			URL url;
			BufferedReader reader = null;
			try {
				url = new URL(validateMeetingUrl());
				HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
				connection.setRequestProperty("Authorization", "Bearer " + token);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestMethod("GET");
				connection.connect();

				int respCode = connection.getResponseCode();
				Log.i(tag, "Get Meeting info: Get response code = " + respCode);

				if(respCode == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
					String line = null;
					StringBuilder builder = new StringBuilder();
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}
	
					return builder.toString();
				} else {
					Log.e(tag, "Failed to get meeting info, get error code: " + respCode);
					return null;
				}
			} catch(IOException e) {
				e.printStackTrace();
				Log.i(tag, "Failed to get meeting info");
				// Reported on the main thread, where the state and the listener are used.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handleMeetingError(StringResourceIds.application_meeting_message_invalid_url);
					}
				});
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// the shared connection field is released here, not the local connection
				if(CallMediaController.this.connection != null) {
					CallMediaController.this.connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null) {
				if(parseMeetingInfo(result)) {
					Log.i(tag, "Get meeting info Success.");
					// The listener gets the jwt before the state check. Only the follow-up
					// availability step depends on the state.
					onMeetingReady();
					if(State.VALIDATING_MEETING_INFO.equals(state)) {
						state = State.GETTING_AVAILABILITY;
						availabilityStatus = null;
						retryCount = 0;
						startAvailabilityCheck (); // note that this is asynchronous
					}
					return;
				} else {
					Log.i(tag, "Parse Meeting info failed. RESULT = " + result);
				}
			} else {
				Log.i(tag, "Get Meeting info failed. RESULT is NULL.");
			}
			handleMeetingError(StringResourceIds.application_meeting_message_invalid_url);
		}
	}

	/**
	 * Start the asynchronous requests: the meeting token and info first when there is no access
	 * token, otherwise the availability status directly.
	 */
	void start() {
		// Restarting while busy first stops the running step; cancelPending leaves state at NONE.
		if (state != State.NONE) {
			cancelPending();
		}

		// Without an access token the sequence is meeting token, then meeting info, then
		// availability; with one, it starts at availability. Either way it goes on to locale,
		// meta-scenario and callback options.
		if (!CommunicationFragmentImpl.hasAccessToken()) {
			jwt = null;
			state = State.GETTING_MEETING_TOKEN;
			meetingTokenTask = new MeetingTokenTask();
			meetingTokenTask.execute();
		} else {
			state = State.GETTING_AVAILABILITY;
			availabilityStatus = null;
			retryCount = 0;
			startAvailabilityCheck (); // note that this is asynchronous
		}
	}

	private void startAvailabilityCheck () {
		availabilityTask = new AvailabilityTask();
		availabilityTask.execute();
	}

	/**
	 * Allow download of scenario to be cancelled.
	 */
	protected void cancelPending () {
		// Only these three steps have their connection and task stopped. In other states only the
		// state is reset, and the running task's own state checks drop its result.
		if(State.GETTING_AVAILABILITY.equals(state)) {
			if (connection!=null) {
				connection.disconnect();
			}
			if (availabilityTask!=null) {
				// After cancel(true), AsyncTask does not call onPostExecute, so no follow-up step
				// starts.
				availabilityTask.cancel(true);
			}
		} else if(State.GETTING_LOCALE_TRANSLATION.equals(state)) {
			if (connection!=null) {
				connection.disconnect();
			}
			if (localeTask!=null) {
				localeTask.cancel(true);
			}
		} else if(State.GETTING_META_SCENARIO.equals(state)) {
			if (connection!=null) {
				connection.disconnect();
			}
			if (scenarioTask!=null) {
				scenarioTask.cancel(true);
			}
		}
		state = State.NONE;
	}
	/**
	 * Determine whether the service can be used.
	 * @return false if callbacks are mandatory but not configured, or if the availability is unknown or false
	 */
	boolean isServiceAvailable() {
		// pendingAudio is false when callback options could not be fetched, so mandatory callbacks
		// make the service unavailable in that case.
		if(CommunicationFragment.behaviours.callbacksMandatory && !CommunicationFragment.behaviours.pendingAudio) {
			Log.d(tag, "isServiceAvailable returning false because callbacks mandatory but impossible");
			return false;
		} else if (availabilityStatus==null || !availabilityStatus.available) {
			Log.d(tag, "isServiceAvailable returning false because availability is unknown or false");
			return false;
		} else {
			return true;
		}
	}
	/**
	 * State machine for processing asynchronous requests.
	**/
	enum State {
		/**
		 * States are compared only by identity, so declaration order carries no meaning. In the
		 * actual sequence, locale translation comes before meta-scenario.
		 */
		NONE,
		GETTING_MEETING_TOKEN,
		VALIDATING_MEETING_INFO,
		GETTING_AVAILABILITY,
		GETTING_META_SCENARIO,
		GETTING_LOCALE_TRANSLATION,
		GETTING_CALLBACK_OPTIONS
	}
}
