package client.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.signaling2.HibernatedState;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persists hibernated session state in SharedPreferences. Per-session keys are the session id
 * joined directly to a suffix, so id "s1" gives "s1wsc_ts". Cookie names are kept comma-separated
 * under "<id>wsc_ckall".
 */
final class AndroidSessionStore implements SessionStore {

  private static final String tag = "l.b.a.d.a";
  private final SharedPreferences preferences;
  private final Context context;

  public AndroidSessionStore(
      Object contextObject, final SharedPreferences sharedPreferences) {

    // On Android the given SharedPreferences is ignored and the private "wsc.preferences" file is
    // used instead.
    if (contextObject instanceof Context) {
      context = (Context)contextObject;
      this.preferences =
          context.getSharedPreferences("wsc.preferences", Context.MODE_PRIVATE);
    } else {
      context = null;
      this.preferences = sharedPreferences;
      Log.w(tag, "Not running on Android platform. Storage support is not enabled.");
    }
  }

  // Removes an entry from a comma separated list value.
  private String removeEntry(final String key, final String entry) {
    // Returns the list without the entry (unchanged when the entry is missing), or null. Removing
    // "a" from "a,b" gives "b"; removing the sole entry "a" gives null, and writeEntries then
    // deletes the key.
    final String entries = getString(key);
    if (null != entries  && !entries.equals(key)) {
      final int index = ("," + entries + ",").indexOf("," + entry + ",");
      if (index < 0) {  // Entry not found
        return entries;
      } else {
        // end skips the entry and its trailing comma: "b" in "a,b,c" has index 2 and end 4, giving
        // "a,c".
        final int end = index + entry.length() + 1;
        if (index == 0) {
          return (end < entries.length()) ? entries.substring(end) : null;
        } else {
          return (end <= entries.length()) ?
              entries.substring(0, index) + entries.substring(end) :
              entries.substring(0, index - 1);
        }
      }
    }
    return null;
  }

  // Sets either the set of provided keys to the specified value or removes them if value is null
  private void writeEntries(
      final String value, final String prefix, final String... keys) {

    // One editor collects every key so all changes are applied together; apply() writes
    // asynchronously.
    final SharedPreferences.Editor editor = preferences.edit();
    final String prefixToUse = prefix != null ? prefix : "";

    if (keys != null) {
      for (String key: keys) {
        // A null value removes each prefixed key instead of storing it.
        if (value == null) {
          editor.remove(prefixToUse + key);
        } else {
          editor.putString(prefixToUse + key, value);
        }
      }
    }
    editor.apply();
  }

  //*** Storage utility functions

  public String getString(final String name) {
    return preferences.getString(name, null);
  }

  private void clearCookies(final String sessionId) {
    final String allCookieNames = getString(sessionId + "wsc_ckall");
    if (null != allCookieNames) {
      final String[] cookieNames = allCookieNames.split(",");
      // Let's do potential remove in one shot rather than one remove per key
      writeEntries(null, sessionId + "wsc_ck_", cookieNames);
    }
  }

  private Map<String,List<String>> loadCookies(final String sessionId) {
    final Map<String, List<String>> cookieMap = new HashMap<>();
    final String allCookieNames = getString(sessionId + "wsc_ckall");
    if (null != allCookieNames) {
      final String[] cookieNames = allCookieNames.split(",");
      for (final String name : cookieNames) {
        final String value = getString(sessionId + "wsc_ck_" + name);
        // Each cookie becomes a one-element list; a listed name with no stored value yields a list
        // holding null.
        cookieMap.put(name, Arrays.asList(value));
      }
    }
    Log.d(tag, "Retrieved cookies " + cookieMap);
    return cookieMap;
  }

  //*** Interface implementation

  @Override
  public ClientCapability getCapability() {
    ClientCapability capability = null;
    // Without an Android context this returns null.
    if (context != null) {
      capability =
          ClientCapability.create(
              "Android", Integer.toString(Build.VERSION.SDK_INT), context.getPackageName());

      try {
        final PackageManager packageManager = context.getPackageManager();
        final PackageInfo packageInfo =
            packageManager.getPackageInfo(context.getPackageName(), 0);
        // If the package lookup fails, the app version stays null.
        capability.setAppVersion(packageInfo.versionName);
      } catch (PackageManager.NameNotFoundException e) {
        // Smile and walk on!
      }
    }
    return capability;
  }

  /**
   * Cookies must be cleared before "wsc_ckall" is removed, because their names are read from it.
   */
  @Override
  public void clearSession(final String sessionId) {

    // Remove from list of session ids keyed by this session.
    writeEntries(removeEntry("wsc_sid", sessionId), null, "wsc_sid");

    // Set associated cookie keys to null if they exist
    clearCookies(sessionId);

    // Set other session keys to null if they exist
    writeEntries(
        null, sessionId,
        "wsc_ts",
        "wsc_ttl",
        "wsc_ckall",
        "wsc_user",
        "wsc_ltinseq",
        "wsc_upseq");
  }

  //*** Interface implementation

  @Override
  public HibernatedState getSession(final String sessionId) {
    // "wsc_ts" holds an expiry instant in epoch milliseconds. A missing value reads as 0, so the
    // session counts as expired.
    final long lifeline = preferences.getLong(sessionId + "wsc_ts", 0);
    Log.d(
        tag,
        "Timestamp: " + lifeline + " AllSessionKeys: " + getString("wsc_sid"));
    final long currentTimeStamp = System.currentTimeMillis();
    // Only a session whose expiry is still in the future is restored; otherwise null is returned.
    if (lifeline > currentTimeStamp) {
      final HibernatedState hibernatedSessionState = new HibernatedState(sessionId);
      hibernatedSessionState.setLastInboundSeq(
          preferences.getInt(sessionId + "wsc_ltinseq", 0));
      hibernatedSessionState.setUnAckedUpperSeq(
          preferences.getInt(sessionId + "wsc_upseq", 0));
      hibernatedSessionState.setUserId(getString(sessionId + "wsc_user"));
      hibernatedSessionState.setCookies(loadCookies(sessionId));
      hibernatedSessionState.setTimeToLive(
          preferences.getInt(sessionId + "wsc_ttl", 0));
      Log.d(
          tag, "Retrieved valid hibernatedSessionState " + hibernatedSessionState);
      return hibernatedSessionState;
    } else {
      Log.w(tag, "Session data expired at: " + (new Date(lifeline)));
    }

    return null;
  }
}
