/*
 * Tracks whether the app is in the foreground by registering one shared instance as the
 * Application's activity lifecycle callbacks and telling registered listeners when that changes.
 * The instance is created lazily by init or getInstance. A pause posts a background check that
 * runs 500 ms later, and a resume cancels it, so a quick pause and resume between screens reports
 * nothing. Started and stopped callbacks keep a separate started-activity count and
 * configuration-change flag, which also drive listener calls. An exception from any listener is
 * logged and ends that notification pass for the listeners after it.
 */
package oracle.live.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class registers callbacks with the Android system to allow the applications
 * components to discover which task is in the foreground.
 */
public class ForegroundTracker extends Fragment implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = ForegroundTracker.class.getCanonicalName();
	/**
	 * Set true at the end of every resume; only the delayed pause check sets it back to false.
	 */
	private boolean inForeground = false;
	/**
	 * Starts true and is read by the delayed check, so a resume arriving within the delay leaves
	 * it false and the check does nothing.
	 */
	private boolean paused = true;

	/**
	 * Created with no Looper argument, so posted checks run on the looper of the thread that built
	 * the instance.
	 */
	private Handler handler = new Handler();
	private List<ForegroundListener> listeners = new ArrayList<ForegroundListener>();
	/**
	 * The single pending background check, kept so the next pause or resume can cancel it before
	 * anything else is posted.
	 */
	private Runnable pendingBackgroundTask;

	public interface ForegroundListener {
		public void onForeground();
		public void onBackground();
	}

	private static ForegroundTracker instance;
	/**
	 * Only the first call creates and registers the instance; later calls return it and ignore
	 * their argument.
	 */
	protected static ForegroundTracker init(Application application) {
		if (null == instance) {
			instance = new ForegroundTracker();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	/**
	 * Falls back to the application context to initialise lazily, and throws if that context is
	 * not an Application.
	 */
	protected static ForegroundTracker getInstance(Context myContext) {
		if (null == instance) {
			Context context = myContext.getApplicationContext();
			if (context instanceof Application) {
				init((Application)context);
			} else {
				throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
			}
		}
		return instance;
	}

	/**
	 * Starts true; it is set true on every start and replaced on every stop by whether the
	 * stopping activity is changing configurations.
	 */
	private volatile boolean changingConfigurations = true;
	private volatile int startedActivityCount;

	void clearListeners() {
		listeners.clear();
	}

	void removeListener(ForegroundListener listener) {
		listeners.remove(listener);
	}

	void addListener(ForegroundListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d(TAG, "onActivityPaused");
		paused = true;
		if (pendingBackgroundTask != null) {
			handler.removeCallbacks(pendingBackgroundTask);
		}

		// Example: a pause at 0 ms posts this check for 500 ms; a resume at 200 ms removes it, so
		// no listener hears anything. A resume at 600 ms comes after it has already run.
		handler.postDelayed(pendingBackgroundTask = new Runnable() {
			@Override
			public void run() {
				// Both flags are needed: paused alone could be left true from startup before any
				// resume has set inForeground.
				if (inForeground && paused) {
					inForeground = false;
					Log.i(TAG, "went background");
					try {
						for (ForegroundListener listener : listeners) {
							listener.onBackground();
						}
					} catch (Exception e) {
						Log.w(TAG, e.getMessage());
					}
				} else {
					Log.i(TAG, "still foreground");
				}
			}
		}, 500);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.d(TAG, "onActivityResumed");
		paused = false;
		// Captured before inForeground is set true at the end of this method.
		boolean wasBackground = !inForeground;

		if (pendingBackgroundTask != null) {
			handler.removeCallbacks(pendingBackgroundTask);
		}

		// Listeners get onForeground only when the tracker was in the background and either this
		// activity reports a configuration change or the flag last set by a start or stop is true.
		if (wasBackground && (activity.isChangingConfigurations() || changingConfigurations)) {
			Log.i(TAG, "went foreground");
			try {
				for (ForegroundListener listener : listeners) {
					listener.onForeground();
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}

		} else {
			Log.i(TAG, "still foreground");
		}

		inForeground = true;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Count and flag change together under the lock, matching the locked update in
		// onActivityStopped.
		synchronized (this) {
			startedActivityCount++;
			changingConfigurations = true;
		}
		if (startedActivityCount == 0) { // Coming back from background
			try {
				if (!changingConfigurations) {
					for (ForegroundListener listener : listeners) {
						listener.onForeground();
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.d(TAG, "onActivityStopped");
		// The notification runs before the locked decrement. Example: with a count of 1 a stop
		// notifies nobody and leaves 0; a stop at 0 clamps to 0, may notify, then leaves -1.
		if (startedActivityCount <= 0) {
			startedActivityCount = 0;
			try {
				if (!changingConfigurations) {
					for (ForegroundListener listener : listeners) {
						listener.onBackground();
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}
		synchronized (this) {
			// Stored for the next start or stop, which reads it before changing it.
			changingConfigurations = activity.isChangingConfigurations();
			startedActivityCount--;
		}
	}

}
