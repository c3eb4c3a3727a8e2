/*
 * Static helpers for an Android call screen. They read system bar sizes and style the call
 * buttons, parse a server configuration JSON into shared static state, format durations and names,
 * build media direction settings and create the signalling SessionClient. The styling helpers are
 * gated by CommunicationFragmentImpl.layoutConfig.visible. While it is true, the plain tint
 * helpers do nothing. applyCustomization sets it to false and fills layoutConfig with the colors
 * those helpers then use. applyConfiguration fills LiveFragment.uiOptions,
 * LiveFragment.uiEvents.count and AppSettings.messagePair, which createLocalMediaState,
 * createRemoteMediaState and the message UI later read. createClient combines buildWebSocketUrl
 * with an SSLContext whose trust managers hold one certificate from the app's raw resources.
 */
package app.call.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.live.call.Call2;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import listener.ResponseListener;
import app.live.view.AppSettings;
import app.live.view.LiveFragment;
import app.res.ids.DrawableResources;
import app.res.ids.RawResources;
import app.res.ids.StringResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import oracle.live.ui.CallCapabilities;
import oracle.live.ui.CallMode;
import oracle.live.ui.CommunicationFragmentImpl;
import oracle.live.ui.CommunicationService;
import oracle.live.ui.Counter;
import oracle.live.ui.LayoutConfig;
import oracle.live.ui.StringPair;
import oracle.live.api.LiveConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. All mutable state these helpers change lives in static fields of
 * LiveFragment, AppSettings and CommunicationFragmentImpl, not in this class.
 */
public final class ChatUtils {
    /**
     * getName gives the package-qualified class name, so log lines are tagged with the full name.
     */
    private static final String TAG = ChatUtils.class.getName();
    /**
     * Fetched once when the class initialises. applyMessages uses it both for fallback strings and
     * for translating server-supplied messages.
     */
    private static final Localisation translator = Localisation.getInstance();

    /**
     * Returns the navigation bar height in pixels, or 0 when the device is judged to have no
     * navigation bar or the system dimension is missing.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        boolean hasMenuKey = false;
        // getIdentifier returns 0 when the named system resource does not exist, so id > 0 tests
        // whether the platform defines this flag.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasMenuKey = resources.getBoolean(id);
        } else {
            // no system setting: assume a navigation bar when neither menu nor back key is physical
             hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // From here on hasMenuKey means "has a navigation bar". For example, no permanent menu
            // key and no back key gives !false && !false = true.
            hasMenuKey = !hasMenuKey && !hasBackKey;
        }

        id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // The height is only read when a bar is present, so a device with hardware keys reports 0
        // even though the dimension resource exists.
        if (id > 0 && hasMenuKey) {
            result = resources.getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Pixel height of the status bar from the platform's status_bar_height dimension, or 0 when
     * the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0 ) {
            result = resources.getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Applies the same decision as getNavigationBarHeight but returns the flag instead of a
     * height.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            // no system setting: assume a navigation bar when neither menu nor back key is physical
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * A null activity drops the runnable without running it. Otherwise Activity.runOnUiThread runs
     * it at once when already on the UI thread, or posts it.
     */
    public static void runOnUiThread(Activity activity, Runnable runnable){
        if(activity!=null) {
            activity.runOnUiThread(runnable);
        }
    }

    public static String buildWebSocketUrl() {
        final LiveConfig config = LiveFragment.liveConfig;
        StringBuilder url = new StringBuilder("wss").append("://").append(config.getHost()).append("/ws/webrtc/cloud");
        if (config.getToken().length() > 0) {
            url.append("?").append("tenant_profile_key=").append(config.getToken());
        }

        return url.toString();
    }

    /**
     * Either layoutConfig.visible is off or tintIconWithoutCheckingType is true inside this
     * block. In both cases the gated helpers it calls apply their changes. With the flag on and
     * tintIconWithoutCheckingType false, nothing changes.
     */
    public static void applyIconStyle(ImageView imageView, int backgroundResource, int iconResource, int backgroundColor, int iconColor, boolean tintIconWithoutCheckingType, boolean tintBackgroundWithoutCheckingType) {
        // When visible is true, this outer test only passes with tintIconWithoutCheckingType set.
        // In that case the icon resource is left as it is and only the background and tint change.
        if (tintIconWithoutCheckingType || !CommunicationFragmentImpl.layoutConfig.visible) {
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                // The icon drawable is swapped only in the custom palette. The default palette
                // keeps whatever image the view already shows.
                imageView.setImageResource(iconResource);
            }

            // A backgroundResource of 0 keeps the current background. The resource is set before
            // the color so that a GradientDrawable loaded from it is the one that gets recoloured.
            if (backgroundResource != 0) {
                imageView.setBackgroundResource(backgroundResource);
            }

            if (tintBackgroundWithoutCheckingType || !CommunicationFragmentImpl.layoutConfig.visible) {
                // The icon flag is passed as the force flag. Either it is true, or visible is
                // false and the gated helper applies the color anyway.
                applyBackgroundColor(imageView, backgroundColor, tintIconWithoutCheckingType);
            }

            applyImageTint(imageView, iconColor, tintIconWithoutCheckingType);
        }
    }

    /**
     * iconPadding and buttonSpacing hold the default button background and icon colors parsed in
     * applyCustomization, not sizes.
     */
    public static void applyButtonIconStyle(ImageView imageView, int backgroundResource, int iconResource, boolean tintIconWithoutCheckingType, boolean tintBackgroundWithoutCheckingType) {
        // Shortcut for the default button palette. applyCustomization fills these two fields from
        // buttonBar.buttons.default.colors.
        applyIconStyle(imageView,
                backgroundResource,
                iconResource,
                CommunicationFragmentImpl.layoutConfig.iconPadding,
                CommunicationFragmentImpl.layoutConfig.buttonSpacing,
                tintIconWithoutCheckingType, tintBackgroundWithoutCheckingType);
    }

    /**
     * Sets a color filter only while the custom palette is active, that is, when visible is false.
     * A null view is ignored.
     */
    public static void tintImage(ImageView imageView, int color) {
        if (imageView != null) {
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                imageView.setColorFilter(color);
            }
        }
    }

    /**
     * With applyWithoutCheckingDefault true the filter is set whatever the palette. Otherwise the
     * call is routed through the gated tintImage.
     */
    public static void applyImageTint(ImageView imageView, int color, boolean applyWithoutCheckingDefault) {
        if (imageView != null) {
            if (applyWithoutCheckingDefault) {
                imageView.setColorFilter(color);
            } else {
                tintImage(imageView, color);
            }
        }
    }

    /**
     * Changes the background color only in the custom palette. A GradientDrawable background is
     * recoloured in place. Any other background is replaced.
     */
    public static void setViewBackgroundColor(View container, int backgroundColor) {
        if (container != null) {
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                Drawable bgDrawable = container.getBackground();
                if (bgDrawable instanceof GradientDrawable) {
                    ((GradientDrawable) bgDrawable).setColor(backgroundColor); // keeps the drawable's shape
                } else {
                    // other backgrounds are replaced by a plain color
                    container.setBackgroundColor(backgroundColor);
                }
            }
        }
    }

    /**
     * Same recolouring as setViewBackgroundColor, but with applyWithoutCheckingDefault true the
     * visible gate is bypassed.
     */
    public static void applyBackgroundColor(View container, int backgroundColor, boolean applyWithoutCheckingDefault) {
        if (container != null) {
            if (applyWithoutCheckingDefault) {
                Drawable bgDrawable = container.getBackground();
                if (bgDrawable instanceof GradientDrawable) {
                    ((GradientDrawable) bgDrawable).setColor(backgroundColor); // keeps the drawable's shape
                } else {
                    // other backgrounds are replaced by a plain color
                    container.setBackgroundColor(backgroundColor);
                }
            } else {
                setViewBackgroundColor(container, backgroundColor);
            }
        }
    }

    /**
     * Recolours a gradient only in the custom palette. A null gradient is ignored.
     */
    public static void tintGradient(GradientDrawable gradient, int backgroundColor) {
        if (gradient != null) {
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                gradient.setColor(backgroundColor);
            }
        }
    }

    /**
     * Tints a vector drawable only in the custom palette. A null drawable is ignored.
     */
    public static void tintVector(VectorDrawable vector, int backgroundColor) {
        if (vector != null) {
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                vector.setTint(backgroundColor);
            }
        }
    }

    /**
     * Sets text color only in the custom palette. A null view is ignored.
     */
    public static void tintText(TextView view, int color) {
        if (view != null) {
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                view.setTextColor(color);
            }
        }
    }

    /**
     * Uses tintIcon false and tintBackground true. With visible true the outer test in
     * applyIconStyle fails and nothing changes. With visible false the icon, background resource,
     * background color and icon tint are all applied.
     */
    public static void applyIconStyleDefault(ImageView imageView, int backgroundResource, int iconResource, int backgroundColor, int iconColor) {
        applyIconStyle(imageView, backgroundResource, iconResource, backgroundColor, iconColor, false, true);
    }

    /**
     * Same gating as applyIconStyleDefault, but the colors come from the default button palette
     * through applyButtonIconStyle.
     */
    public static void applyIconDefault(ImageView imageView, int backgroundResource, int iconResource) {
        applyButtonIconStyle(imageView, backgroundResource, iconResource, false, true);
    }

    /**
     * The enabled state is set in every mode. Disabled takes precedence over lastAudio. In the
     * custom palette, bodySize/dialogHeight are the disabled colors and
     * titleSize/dialogWidth are the inverse colors.
     */
    public static void styleAudioButton(ImageView audioButton, boolean lastAudio, boolean audioDisabled) {
        audioButton.setEnabled(!audioDisabled);
        // In the default palette fixed drawables are used, and each branch clears any color filter
        // a previous custom tint left on the view.
        if (CommunicationFragmentImpl.layoutConfig.visible) {
            if (audioDisabled) {
                audioButton.setImageResource(DrawableResources.ic_microphone_mute);
                audioButton.setBackgroundResource(DrawableResources.round_disabled);
                audioButton.clearColorFilter();
            } else if (lastAudio){
                audioButton.setImageResource(DrawableResources.ic_microphone_muted);
                audioButton.clearColorFilter();
                audioButton.setBackgroundResource(DrawableResources.round_white_with_border);
            } else {
                audioButton.setImageResource(DrawableResources.ic_microphone_mute);
                audioButton.clearColorFilter();
                audioButton.setBackgroundResource(DrawableResources.round_blue);
            }
        } else {
            if (audioDisabled) {
                // In the custom palette, passing true for the icon flag forces the tint. The
                // background color still applies because visible is false on this branch.
                applyIconStyle(audioButton, DrawableResources.round_grey, DrawableResources.mce_custom_microphone_mute, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            } else {
                if (lastAudio ){
                    // The inverse palette (titleSize background, dialogWidth icon) marks the
                    // lastAudio state.
                    applyIconStyle(audioButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_microphone_mute, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
                } else {
                    // Neither disabled nor lastAudio: the default button palette, applied through
                    // the gated helpers, which act here because visible is false.
                    applyIconDefault(audioButton, DrawableResources.round_blue, DrawableResources.mce_custom_microphone_mute);
                }
            }
        }
    }

    /**
     * Follows the same palette and precedence rules as styleAudioButton, using loudspeaker
     * drawables. Disabled wins over lastVideo.
     */
    public static void styleVideoButton(ImageView view, 
                                  boolean lastVideo,
                                  boolean videoDisabled) {
        view.setEnabled(!videoDisabled);

        if (CommunicationFragmentImpl.layoutConfig.visible) {
            if (videoDisabled) {
                view.setImageResource(DrawableResources.ic_loudspeaker_disabled);
                view.setBackgroundResource(DrawableResources.round_disabled);
            } else {
                if (lastVideo){
                    view.setImageResource(DrawableResources.ic_loudspeaker);
                    view.setBackgroundResource(DrawableResources.round_white_with_border);
                } else {
                    view.setImageResource(DrawableResources.ic_loudspeaker_disabled);
                    view.setBackgroundResource(DrawableResources.round_blue);
                }
            }
            // A single clearColorFilter after the branches covers all three default-palette
            // states.
            view.clearColorFilter();
        } else {
            if (videoDisabled) {
                // Disabled custom state: grey round background with the disabled palette colors.
                // The icon tint is forced on.
                applyIconStyle(view, DrawableResources.round_grey, DrawableResources.mce_custom_loudspeaker, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            } else {
                if (lastVideo){
                    applyIconStyle(view, DrawableResources.round_white_with_border, DrawableResources.mce_custom_loudspeaker, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
                } else {
                    // Enabled and not lastVideo: default palette colors on the round_blue
                    // background.
                    applyIconDefault(view, DrawableResources.round_blue, DrawableResources.mce_custom_loudspeaker);
                }
            }
        }
    }

    /**
     * Writes the visible clock text and a spoken description. A null view or null resources makes
     * this a no-op.
     */
    public static void showDuration(TextView durationView, long elapsedSeconds, Resources resources) {
        if (durationView == null || resources == null) {
            return;
        }

        // Splits seconds into parts. For example, 3725 gives 1 hour, (3725 % 3600) / 60 = 2
        // minutes and 3725 % 60 = 5 seconds, shown as 1:02:05.
        long hours = elapsedSeconds / 3600;
        long minutes = (elapsedSeconds % 3600) / 60;
        long seconds = elapsedSeconds % 60;

        durationView.setText(formatTime(hours, minutes, seconds));
        durationView.setContentDescription(buildDurationDescription(hours, minutes, seconds, resources));
    }

    /**
     * Expects an outer JSON object whose Configuration value holds a JSON object with behaviours
     * and messages. Returns true only when behaviours validate. State written before a
     * JSONException is not rolled back. An IllegalArgumentException from Color.parseColor in
     * applyCustomization is not caught here.
     */
    public static boolean applyConfiguration(String conf) {
        try {
            JSONObject fullInfo = new JSONObject(conf);
            String configInfo = fullInfo.optString("Configuration");
            // optString returns an empty string for a missing key, and parsing that throws
            // JSONException, so the method returns false without touching any state.
            JSONObject config = new JSONObject(configInfo);
            String serverVersion = config.optString("serverVersion");
            // A missing server version is only logged. Parsing continues.
            if (serverVersion == null || serverVersion.isEmpty()) {
                Log.i(TAG, "No server version");
            }
            // The stored pre-call check id is cleared before behaviours are validated, so it is gone
            // even when this method then returns false.
            LiveFragment.deviceInfo.removeProperty("preCallCheckId");
            String behaviours = config.optString("behaviours");
            // applyBehaviours has already reset and partly rewritten LiveFragment.uiOptions before
            // it can return false, so a rejected configuration still changes those options.
            if (applyBehaviours(new JSONObject(behaviours))) {
                // The raw behaviours text is kept on deviceInfo only after it validates.
                LiveFragment.deviceInfo.setBehaviours(behaviours);
                String messages = config.optString("messages");
                // messages is required: a missing key throws JSONException here, after behaviours
                // were already stored.
                applyMessages(new JSONObject(messages));

                String qualityText = config.optString("quality");
                // Quality is optional. When it is absent, LiveFragment.uiEvents.count keeps its
                // previous value.
                if (qualityText != null && !qualityText.isEmpty()) {
                    applyQuality(new JSONObject(qualityText));
                }

                // Components and its customization entry are both optional. Without them the
                // layout palette and the visible flag are left unchanged.
                String componentsText = fullInfo.optString("Components");
                if (componentsText != null && !componentsText.isEmpty()) {
                    config = new JSONObject(componentsText);
                    String customization = config.optString("customization");
                    if (customization != null && !customization.isEmpty()) {
                        applyCustomization(new JSONObject(customization));
                    }
                }

                String application = fullInfo.optString("Application");
                if (application != null && !application.isEmpty()) {
                    JSONObject appInfo = new JSONObject(application);
                    // getString throws when clientId or name is missing, and the method then
                    // returns false even though behaviours, messages and customization were
                    // already applied.
                    storeSetting("clientId", appInfo.getString("clientId"));
                    storeSetting("appName", appInfo.getString("name"));
                }

                // The library version is recorded on every successful parse, and storeSetting
                // skips the write when it is unchanged.
                storeSetting("clientVersion", CommunicationService.VERSION);
                return true;

            } else {
                return false;
            }

        } catch (JSONException ex) {
            // Any JSON failure ends in a false result through the return below.
            Log.e(TAG, "Failed to parse behaviours");
        }
        return false;
    }

    /**
     * True when any window manager other than the conversation's primary one (compared by title)
     * has a window sending video.
     */
    public static boolean hasRemoteMedia(Conversation conversation) {
        for (WindowManager2 display : conversation.getWindowManagers()) {
            if (!isSameIdentity(conversation, display) && hasVideo(display)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the property only when the stored value is missing or differs, which avoids redundant
     * writes to deviceInfo.
     */
    private static void storeSetting(String key, String value) {
        String storedValue = LiveFragment.deviceInfo.getProperty(key);
        if (storedValue == null || !storedValue.equals(value)) {
            LiveFragment.deviceInfo.setProperty(key, value);
        }
    }

    /**
     * key holds the greeting and value holds the connecting message. Each is the server text, else
     * a localized default, and a non-null translation of the raw server text replaces either.
     */
    public static void applyMessages(JSONObject messages) {
        StringPair messagePair = AppSettings.messagePair;
        messagePair.key = getJsonString(messages, "greetingMessage");

        if (messagePair.key == null || messagePair.key.isEmpty()) {
            messagePair.key = translator.getString(StringResourceIds.application_universal_message_greeting);
        }
        // check if there is translation available
        String translated = translator.translate(getJsonString(messages, "greetingMessage"));
        if (translated != null) {
            messagePair.key = translated;
        }

        messagePair.value = getJsonString(messages, "connectingMessage");
        if (messagePair.value == null || messagePair.value.isEmpty()) {
            messagePair.value = translator.getString(StringResourceIds.application_universal_message_connecting);
        }

        // check if there is translation available
        translated = translator.translate(getJsonString(messages, "connectingMessage"));
        if (translated != null) {
            messagePair.value = translated;
        }
    }

    /**
     * A missing or non-integer video entry stores 0, so an earlier value is never kept once a
     * quality object is given.
     */
    public static void applyQuality(JSONObject quality) {
        Counter count = LiveFragment.uiEvents;
        // The count stored here is passed as the third MediaConfig argument by
        // createLocalMediaState and createRemoteMediaState.
        Integer video = getJsonInt(quality, "video");
        count.count = (video != null) ? video : 0;
    }

    /**
     * Returns false when either initial media entry is missing or is not a CallMode constant name.
     * The booleans assigned before that point stay set.
     */
    public static boolean applyBehaviours(JSONObject behaviours) {
        resetCallOptions();
        CallCapabilities options = LiveFragment.uiOptions;
        // getJsonBoolean yields false for a missing or non-boolean key, so an empty behaviours
        // object leaves every capability off.
        options.audioEnabled = getJsonBoolean(behaviours, "endUserCanAddAudio");
        options.videoEnabled = getJsonBoolean(behaviours, "endUserCanAddVideo");
        options.screenShareEnabled = getJsonBoolean(behaviours, "endUserCanAddScreenShare");

        options.audioRequested = getJsonBoolean(behaviours, "associateCanAddAudio");
        options.videoRequested = getJsonBoolean(behaviours, "associateCanAddVideo");
        options.screenShareRequested = getJsonBoolean(behaviours, "associateCanAddScreenShare");

        options.audioLocked = getJsonBoolean(behaviours, "associateCanRequestEndUserAudio");
        options.videoLocked = getJsonBoolean(behaviours, "associateCanRequestEndUserVideo");
        options.screenShareLocked = getJsonBoolean(behaviours, "associateCanRequestEndUserScreenShare");

        options.screenShareHeld = getJsonBoolean(behaviours, "preCallIDCheck");
        options.audioOverride = getJsonBoolean(behaviours, "usingExternalAudio");
        options.phoneFieldEnabled = getJsonBoolean(behaviours, "allowCallbackAlternateNumber");
        try {
            // getString throws JSONException when the key is missing, and valueOf throws
            // IllegalArgumentException for an unknown name. Both end in a false result.
            options.currentMode = CallMode.valueOf(behaviours.getString("endUserInitialMedia"));
            options.requestedMode = CallMode.valueOf(behaviours.getString("associateInitialMedia"));
            // An absent callback counts as "NONE", so both flags are false. "CALLBACK_ONLY" sets
            // both flags, and any other value sets only callbacksAllowed.
            String callback = behaviours.has("callback") ?
                    behaviours.getString("callback") : "NONE";
            options.callbacksAllowed = !"NONE".equals(callback);
            options.callbackOnly = "CALLBACK_ONLY".equals(callback);
        } catch (IllegalArgumentException | JSONException ex) {
            return false;
        }
        options.videoHeld = getJsonBoolean(behaviours, "meetingsEnabled");
        // For example, meetingsEnabled true with meetings not blocked forces audioHeld to false.
        // In every other case audioHeld follows shortCodeEnabled.
        options.audioHeld = ((options.videoHeld && !AppSettings.isMeetingBlocked())
                ? false : getJsonBoolean(behaviours, "shortCodeEnabled"));
        // Always called on success, after every other field is set.
        options.setAudioEnabled(false);
        return true;
    }

    /**
     * Zeroes the value applyQuality sets, so later MediaConfig objects get 0 as their third
     * argument.
     */
    public static void resetVideoSetting() {
        LiveFragment.uiEvents.count = 0;
    }

    /**
     * Empties both message strings. applyMessages is what fills them again.
     */
    public static void clearMessages() {
        StringPair messagePair = AppSettings.messagePair;
        messagePair.key = "";
        messagePair.value = "";
    }

    /**
     * Only the fields listed here are reset. audioOverride, phoneFieldEnabled, callbacksAllowed and
     * callbackOnly keep their previous values.
     */
    public static void resetCallOptions() {
        CallCapabilities options = LiveFragment.uiOptions;
        options.audioEnabled = options.videoEnabled = options.screenShareEnabled = false;
        options.audioRequested = options.videoRequested = options.screenShareRequested = false;

        options.audioLocked = options.videoLocked = options.screenShareLocked = false;
        // After a reset both modes are AUDIO_ONLY until applyBehaviours reads the server modes.
        options.currentMode = options.requestedMode = CallMode.AUDIO_ONLY;
        options.audioHeld = options.videoHeld = options.screenShareHeld = false;
    }

    /**
     * A null display returns false. Otherwise the result is true as soon as one window's media
     * config is sending video.
     */
    public static boolean hasVideo(WindowManager2 display) {
        if (display != null) {
            for (Window2 window : display.getWindows()) {
                if (window.getMediaConfig().isSendingVideo()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSameIdentity(Conversation conversation, WindowManager2 display) {
        // Identity is decided by equal titles with the conversation's primary manager. A null
        // display or null conversation yields false.
        return display != null && conversation != null ?
            (display.getTitle().equals(conversation.getPrimaryManager().getTitle())) : false;
    }

    /**
     * True for a participant other than the conversation's own user: in a call with an agent, the
     * associate.
     */
    public static boolean isAssociate(WindowManager2 participant) {
        // A participant whose getConversation returns null gets false from isSameIdentity, so it
        // counts as an associate.
        return participant != null && !isSameIdentity(participant.getConversation(), participant);
    }

    /**
     * True when the conversation's audio video stream is gone or has ended, failed or errored.
     */
    public static boolean isEnded(Conversation conversation) {
        // A missing call is treated as ended, so callers can stop call handling without a separate
        // null check.
        Call2 call = conversation.getCall(null);
        return call == null || call.getCallState() == Call2.CallState2.ENDED
                || call.getCallState() == Call2.CallState2.FAILED || call.getCallState() == Call2.CallState2.ERROR;
    }

    /**
     * Uses the system resources' display metrics, not those of any particular context.
     */
    public static float getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The name returned here is the tag findFragment looks up.
     */
    public static String getClassName(Class clazz) {
        return clazz.getName();
    }

    /**
     * The result is truncated toward zero. For example, 10 dp at density 2.625 is 26.25, which
     * becomes 26 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Uses the first letters of the first word and of the text after the first space. For example,
     * "  ab  cd ef " trims to "ab  cd ef", pos is 2, "cd ef" gives c, and the result is AC. The
     * name needs at least one non-space character.
     */
    public static String getInitials(String name) {
        if (name == null) {
            return null;
        }
        name = name.trim();
        int pos = name.indexOf(" ");
        String initials;
        if (pos == -1) {
            initials = name.substring(0, 1);
        } else {
            initials = name.substring(0, 1) + name.substring(pos).trim().substring(0, 1);
        }
        return initials.toUpperCase();
    }

    public static String truncateName(String name) {
        if (name == null) {
            return null;
        }

        // Split by space and take first word
        String firstName = name.split(" ")[0].trim();

        // If first name is more than 8 characters, return up to 6 characters plus "..."
        if (firstName.length() > 8) {
            // A 10-character first word such as "abcdefghij" becomes "abcdef...". A word of
            // exactly 8 characters is returned unchanged.
            return firstName.substring(0, 6) + "...";
        }

        return firstName;
    }

    /**
     * Finds a fragment only if it was added with its class name as the tag. Returns null when none
     * is found. The cast is unchecked, so a type mismatch surfaces in the caller.
     */
    public static <E> E findFragment(FragmentManager fragmentManager, Class<E> clazz) {
        return ((E) fragmentManager.findFragmentByTag(getClassName(clazz)));
    }

    /**
     * For example, 59 gives 00:59 and 3600 gives 1:00:00. Hours are shown only when at least one
     * full hour has passed.
     */
    public static String formatDuration(long seconds) {
        long hours = seconds / 3600,
            minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return formatTime(hours, minutes, seconds);
    }

    /**
     * Hours are unpadded while minutes and seconds use two digits. String.format uses the default
     * locale.
     */
    private static String formatTime(long hours, long minutes, long seconds) {
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Minutes and seconds are always spoken, and hours only when above 0. Each unit picks the
     * singular string when its count is exactly 1. For example, 1 h 0 m 1 s reads as label, 1
     * hour, 0 minutes, 1 second.
     */
    private static String buildDurationDescription(long hours, long minutes, long seconds, Resources resources) {
        StringBuilder output = new StringBuilder(resources.getString(StringResourceIds.application_universal_label_duration));
        output.append(" ");
        if (hours > 0) {
            output.append(hours).append(" ")
                  .append(resources.getString(hours == 1 ? StringResourceIds.application_universal_label_hour : StringResourceIds.application_universal_label_hours))
                  .append(" ");
        }

        output.append(minutes).append(" ")
              .append(resources.getString(minutes == 1 ? StringResourceIds.application_universal_label_minute : StringResourceIds.application_universal_label_minutes))
              .append(" ").append(seconds)
              .append(" ").append(resources.getString(seconds == 1 ? StringResourceIds.application_universal_label_second : StringResourceIds.application_universal_label_seconds));

        return output.toString();
    }

    public static String withOrdinalSuffix(int number) {
        String suffix;

        // Checks the last two digits first so that 11, 12 and 13 (and 111, 212, and so on) get th.
        // Examples: 21 gives 21st, 112 gives 112th and 23 gives 23rd.
        if (number % 100 >= 11 && number % 100 <= 13) {
            suffix = "th";
        } else {
            int lastDigit = number % 10;

            switch (lastDigit) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
            }
        }

        return number + suffix;
    }

    /**
     * Builds a context with no client key managers and the pinned trust managers. Any exception is
     * logged and the value reached so far is returned. Per SSLContext.init, a null trust manager
     * array means the installed defaults are used.
     */
    private static SSLContext createSslContext(Resources res) {
        Log.d(TAG, "SEC: Establishing SSL context");
        SSLContext cryptContext = null;
        try {
            cryptContext = SSLContext.getInstance("SSL");
            cryptContext.init(null, createTrustManagers(res), new SecureRandom());
        }
        catch(Exception ex) {
            Log.d(TAG, ex.toString());
        }
        Log.d(TAG, "SEC: getSSLContext exiting normally: " + cryptContext);
        return cryptContext;
    }

    /**
     * Loads one X.509 certificate from a raw resource chosen by the configured host, puts it into
     * an empty default-type KeyStore and returns the trust managers of a factory built over that
     * store. Any listed failure returns null.
     */
    private static TrustManager[] createTrustManagers(Resources res) {
        // look for any pinned certificates
        Log.d(TAG, "SEC: getTrustOnlyLXManager entered");
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int cert_rids = 0;

            final LiveConfig config = LiveFragment.liveConfig;
            // Without a live config, the built-in host name is used for choosing the certificate.
            String cloudAddressSource = (config != null) ? config.getHost() : "live.service.example";
            // Strips a port. For example, host:443 becomes host before the suffix test.
            String cloudAddress = cloudAddressSource.contains(":") ?
                cloudAddressSource.substring(0, cloudAddressSource.indexOf(':')) : cloudAddressSource;
            // Only hosts ending in one of the two built-in suffixes get the certificate resource.
            // Otherwise the id stays 0, openRawResource throws Resources.NotFoundException and the
            // method returns null.
            if (cloudAddress.endsWith("live.service.example") || cloudAddress.endsWith("ignite.service.example")) {
                cert_rids = RawResources.lx;
            }

            Log.d(TAG, "SEC: getTrustOnlyLXManager: for cloud address " + cloudAddress
                    + " we have chosen to use certificate chain with resource id="+cert_rids);
            InputStream is = res.openRawResource(cert_rids);
            Certificate ca;
            try {
                ca = cf.generateCertificate(is);
                Log.d("TAG", "SEC: getTrustOnlyLXManager: We have a certificate with ca="
                        + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // The stream is closed even when certificate parsing throws.
                is.close();
            }
            Log.d(TAG, "SEC: getTrustOnlyLXManager: certificate authority="+ca.toString());

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null stream and password creates an empty store that then holds only
            // the one entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            Log.d(TAG, "SEC: getTrustOnlyLXManager: we have a key store, now making trust manager factory");

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            Log.d(TAG, "SEC: getTrustOnlyLXManager: returning list of trust managers of size "+tmf.getTrustManagers().length);
            return tmf.getTrustManagers();
        } catch (Resources.NotFoundException x) {
            Log.d(TAG, "SEC: getTrustOnlyLXManager: exception: "+x.getMessage());
            x.printStackTrace();
        } catch (CertificateException x) {
            Log.d(TAG, "SEC: getTrustOnlyLXManager: exception: "+x.getMessage());
            x.printStackTrace();
        } catch (NoSuchAlgorithmException x) {
            Log.d(TAG, "SEC: getTrustOnlyLXManager: exception: "+x.getMessage());
            x.printStackTrace();
        } catch (KeyStoreException x) {
            Log.d(TAG, "SEC: getTrustOnlyLXManager: exception: "+x.getMessage());
            x.printStackTrace();
        } catch (IOException x) {
            Log.d(TAG, "SEC: getTrustOnlyLXManager: exception: "+x.getMessage());
            x.printStackTrace();
        }
        // Reached after any of the caught exceptions.
        Log.d(TAG, "SEC: getTrustOnlyLXManager: something failed - returning null");

        return null;
    }

    /**
     * Returns null when the key is missing or the value cannot be read as an int. Android's
     * JSONObject coerces numeric strings and doubles, so "5" and 5.9 both give 5.
     */
    protected static Integer getJsonInt(JSONObject obj, String key) {
        Integer value = null;
        try {
            value = Integer.valueOf(obj.getInt(key));
        } catch (JSONException ex) { }
        return value;
    }

    /**
     * Null when the key is missing or its value is not a JSON object.
     */
    protected static JSONObject getJsonObject(JSONObject obj, String key) {
        JSONObject value = null;
        try {
            value = obj.getJSONObject(key);
        } catch (JSONException ex) { }
        return value;
    }

    /**
     * False when the key is missing or the value is not a boolean, so absent flags read as off.
     */
    protected static boolean getJsonBoolean(JSONObject obj, String key) {
        boolean value = false;
        try {
            value = obj.getBoolean(key);
        } catch (JSONException ex) { }
        return value;
    }

    /**
     * The empty string means missing. Callers test isEmpty, not null.
     */
    protected static String getJsonString(JSONObject obj, String key) {
        String value = "";
        try {
            value = obj.getString(key);
        } catch (JSONException ex) { }
        return value;
    }

    protected static String getJsonColor(JSONObject obj, String key) {
        String value = getJsonString(obj, key);
        // Reorders an 8-digit hex color with alpha last into the alpha-first form Color.parseColor
        // expects. For example, #11223344 becomes #44112233. Other lengths, such as #112233, pass
        // through unchanged.
        if (value.length() == 9 && value.charAt(0) == '#') {
            // value is #rrggbbaa, move aa to the front for #aarrggbb
            value = "#" + value.substring(7, 9) + value.substring(1, 7);
        }

        return value;
    }

    /**
     * Clearing layoutConfig.visible first switches every tint helper in this class to apply
     * colors. A key that is absent or empty leaves the previous value in place. Color.parseColor
     * throws IllegalArgumentException for an unparseable string, and that exception propagates to
     * the caller.
     */
    public static void applyCustomization(JSONObject customization) {
        LayoutConfig options = CommunicationFragmentImpl.layoutConfig;
        options.visible = false;

        JSONObject position = getJsonObject(customization, "position");
        if (position != null) {
            String pinned = getJsonString(position, "pinnedTo");
            if ("bottom-right".equals(pinned)) {
                // An unrecognised or missing pinnedTo leaves flags at its previous value.
                options.flags = 12;
            } else if ("bottom-left".equals(pinned)) {
                options.flags = 9;
            } else if ("top-right".equals(pinned)) {
                options.flags = 6;
            } else if ("top-left".equals(pinned)) {
                options.flags = 3;
            }

            // Margins are plain integers stored as given. A missing or non-integer entry keeps the
            // previous value.
            Integer margin = getJsonInt(position, "horizontalMargin");
            if (margin != null) {
                options.innerPadding = margin;
            }

            margin = getJsonInt(position, "verticalMargin");
            if (margin != null) {
                options.outerPadding = margin;
            }
        }

        // Each color lands in the LayoutConfig field assigned here. Any code reading the palette
        // must use the same field, whatever its name.
        JSONObject initial = getJsonObject(customization, "initialMessage");
        if (initial != null) {
            JSONObject colors = getJsonObject(initial, "colors");
            if (colors != null) {
                String color = getJsonColor(colors, "background");
                if (color != null && !"".equals(color)) {
                    options.leftMargin = Color.parseColor(color);
                }

                color = getJsonColor(colors, "font");
                if (color != null && !"".equals(color)) {
                    options.rightMargin = Color.parseColor(color);
                }
            }
        }

        // infoPanel colors fill topMargin (background) and bottomMargin (font).
        JSONObject infoPanel = getJsonObject(customization, "infoPanel");
        if (infoPanel != null) {
            JSONObject colors = getJsonObject(infoPanel, "colors");
            if (colors != null) {
                String color = getJsonColor(colors, "background");
                if (color != null && !"".equals(color)) {
                    options.topMargin = Color.parseColor(color);
                }

                color = getJsonColor(colors, "font");
                if (color != null && !"".equals(color)) {
                    options.bottomMargin = Color.parseColor(color);
                }
            }
        }

        // The main button has three groups: initial colors, initial inverse colors and inline
        // colors. Each key is optional on its own.
        JSONObject mainButton = getJsonObject(customization, "mainButton");
        if (mainButton != null) {
            JSONObject initialMain = getJsonObject(mainButton, "initial");
            if (initialMain != null) {
                JSONObject colors = getJsonObject(initialMain, "colors");
                if (colors != null) {
                    String color = getJsonColor(colors, "background");
                    if (color != null && !"".equals(color)) {
                        options.cornerRadius = Color.parseColor(color);
                    }

                    color = getJsonColor(colors, "icon");
                    if (color != null && !"".equals(color)) {
                        options.minHeight = Color.parseColor(color);
                    }
                }

                JSONObject inverse = getJsonObject(initialMain, "inverse");
                if (inverse != null) {
                    String color = getJsonColor(inverse, "background");
                    if (color != null && !"".equals(color)) {
                        options.minWidth = Color.parseColor(color);
                    }

                    color = getJsonColor(inverse, "icon");
                    if (color != null && !"".equals(color)) {
                        options.outerWidth = Color.parseColor(color);
                    }
                }
            }

            JSONObject inline = getJsonObject(mainButton, "inline");
            if (inline != null) {
                JSONObject colors = getJsonObject(inline, "colors");
                if (colors != null) {
                    String color = getJsonColor(colors, "background");
                    if (color != null && !"".equals(color)) {
                        options.startOffset = Color.parseColor(color);
                    }

                    color = getJsonColor(colors, "font");
                    if (color != null && !"".equals(color)) {
                        options.endOffset = Color.parseColor(color);
                    }

                    color = getJsonColor(colors, "icon");
                    if (color != null && !"".equals(color)) {
                        options.centerOffset = Color.parseColor(color);
                    }
                }
            }
        }

        // The maximised view's background, font and icon colors go to maxWidth, maxHeight and
        // strokeWidth.
        JSONObject maximisedComponent = getJsonObject(customization, "maximisedComponent");
        if (maximisedComponent != null) {
            JSONObject colors = getJsonObject(maximisedComponent, "colors");
            if (colors != null) {
                String color = getJsonColor(colors, "background");
                if (color != null && !"".equals(color)) {
                    options.maxWidth = Color.parseColor(color);
                }

                color = getJsonColor(colors, "font");
                if (color != null && !"".equals(color)) {
                    options.maxHeight = Color.parseColor(color);
                }

                color = getJsonColor(colors, "icon");
                if (color != null && !"".equals(color)) {
                    options.strokeWidth = Color.parseColor(color);
                }
            }
        }

        // buttonBar fills the bar background and the default, inverse, disabled and end button
        // palettes. styleAudioButton and styleVideoButton read the default, inverse and disabled
        // palettes.
        JSONObject buttonBar = getJsonObject(customization, "buttonBar");
        if (buttonBar != null) {
            JSONObject bar = getJsonObject(buttonBar, "bar");
            if (bar != null) {
                JSONObject colors = getJsonObject(bar, "colors");
                if (colors != null) {
                    String color = getJsonColor(colors, "background");
                    if (color != null && !"".equals(color)) {
                        options.iconSize = Color.parseColor(color);
                    }
                }
            }

            JSONObject buttons = getJsonObject(buttonBar, "buttons");
            if (buttons != null) {
                JSONObject defaultB = getJsonObject(buttons, "default");
                if (defaultB != null) {
                    JSONObject colors = getJsonObject(defaultB, "colors");
                    if (colors != null) {
                        String color = getJsonColor(colors, "background");
                        if (color != null && !"".equals(color)) {
                            options.iconPadding = Color.parseColor(color);
                        }

                        color = getJsonColor(colors, "icon");
                        if (color != null && !"".equals(color)) {
                            options.buttonSpacing = Color.parseColor(color);
                        }
                    }
                }

                JSONObject inverse = getJsonObject(buttons, "inverse");
                if (inverse != null) {
                    JSONObject colors = getJsonObject(inverse, "colors");
                    if (colors != null) {
                        String color = getJsonColor(colors, "background");
                        if (color != null && !"".equals(color)) {
                            options.titleSize = Color.parseColor(color);
                        }

                        color = getJsonColor(colors, "icon");
                        if (color != null && !"".equals(color)) {
                            options.dialogWidth = Color.parseColor(color);
                        }
                    }
                }

                JSONObject disabled = getJsonObject(buttons, "disabled");
                if (disabled != null) {
                    JSONObject colors = getJsonObject(disabled, "colors");
                    if (colors != null) {
                        String color = getJsonColor(colors, "background");
                        if (color != null && !"".equals(color)) {
                            options.bodySize = Color.parseColor(color);
                        }

                        color = getJsonColor(colors, "icon");
                        if (color != null && !"".equals(color)) {
                            options.dialogHeight = Color.parseColor(color);
                        }
                    }
                }

                // End-call colors, plus an optional inverse pair nested directly under end rather
                // than under a colors object.
                JSONObject endCall = getJsonObject(buttons, "end");
                if (endCall != null) {
                    JSONObject colors = getJsonObject(endCall, "colors");
                    if (colors != null) {
                        String color = getJsonColor(colors, "background");
                        if (color != null && !"".equals(color)) {
                            options.buttonWidth = Color.parseColor(color);
                        }

                        color = getJsonColor(colors, "icon");
                        if (color != null && !"".equals(color)) {
                            options.dialogPadding = Color.parseColor(color);
                        }
                    }

                    JSONObject endInverse = getJsonObject(endCall, "inverse");
                    if (endInverse != null) {
                        String color = getJsonColor(endInverse, "background");
                        if (color != null && !"".equals(color)) {
                            options.buttonHeight = Color.parseColor(color);
                        }

                        color = getJsonColor(endInverse, "icon");
                        if (color != null && !"".equals(color)) {
                            options.dialogMargin = Color.parseColor(color);
                        }
                    }
                }
            }
        }
    }

    /**
     * Video direction: allowed and capable gives sendrecv, allowed only gives recvonly, capable
     * only gives sendonly, and neither gives inactive. Audio is sendrecv unless audioOverride is
     * set.
     */
    public static MediaConfig createLocalMediaState() {
        MediaConfig.Direction dOut = MediaConfig.Direction.inactive,
            vOut = dOut;

        if (LiveFragment.uiOptions.isVideoAllowed()) {
            if (LiveFragment.uiOptions.isVideoCapable()) {
                vOut = MediaConfig.Direction.sendrecv;
            } else {
                vOut = MediaConfig.Direction.recvonly;
            }
        } else if (LiveFragment.uiOptions.isVideoCapable()) {
            vOut = MediaConfig.Direction.sendonly;
        }

        if (!LiveFragment.uiOptions.audioOverride) {
            dOut = MediaConfig.Direction.sendrecv;
        }

        // The third argument is the count set by applyQuality, or 0 after resetVideoSetting.
        MediaConfig config = new MediaConfig(dOut, vOut, LiveFragment.uiEvents.count);
        return config;
    }

    /**
     * Video direction mirrors the local case: allowed only gives sendonly and capable only gives
     * recvonly. In SCREEN_SHARE mode, video is recvonly whatever the flags are.
     */
    public static MediaConfig createRemoteMediaState() {
        MediaConfig.Direction dOut = MediaConfig.Direction.inactive,
            vOut = dOut;

        if (LiveFragment.uiOptions.currentMode == CallMode.SCREEN_SHARE) {
            // audio stays inactive while screen sharing
            vOut = MediaConfig.Direction.recvonly;
        } else {
            if (LiveFragment.uiOptions.isVideoAllowed()) {
                if (LiveFragment.uiOptions.isVideoCapable()) {
                    vOut = MediaConfig.Direction.sendrecv;
                } else {
                    vOut = MediaConfig.Direction.sendonly;
                }
            } else if (LiveFragment.uiOptions.isVideoCapable()) {
                vOut = MediaConfig.Direction.recvonly;
            }

            if (!LiveFragment.uiOptions.audioOverride) {
                dOut = MediaConfig.Direction.sendrecv;
            }
        }

        MediaConfig config = new MediaConfig(dOut, vOut, LiveFragment.uiEvents.count);
        return config;
    }

    /**
     * If video is received: sending gives sendrecv, otherwise recvonly. If video is not received:
     * sending gives sendonly, otherwise inactive.
     */
    public static MediaConfig.Direction getDirectionFor(MediaConfig config, boolean sending) {
        if (config.isReceivingVideo()) {
            if (sending) {
                return MediaConfig.Direction.sendrecv;
            } else {
                return MediaConfig.Direction.recvonly;
            }

        } else if (sending) {
            return MediaConfig.Direction.sendonly;
        }

        return MediaConfig.Direction.inactive;
    }

    /**
     * Strips brackets, quotes and every space, then splits on commas. For example, ["a", "b c"]
     * gives a and bc. Null or empty input gives an empty array, and [] gives one empty token.
     */
    public static String[] parseArray(String message) {
        String[] separatedTokens = new String[0];
        if (message != null && !message.isEmpty()) {
            message = message.replace("[", "").replace("]", "")
                .replace("\"", "").replace(" ", "");

            separatedTokens = message.split(",");
        }

        return separatedTokens;
    }

    /**
     * The SSLContext is created only when LiveFragment.liveConfig is set. A null context is passed
     * to HttpOptions otherwise. All with calls configure the client before build().
     */
    public static SessionClient createClient(Context context,
                                              ResponseListener listener,
                                              String authorization,
                                              Resources resources) {
        SSLContext cryptContext = null;

        if (LiveFragment.liveConfig != null) {
            cryptContext = createSslContext(resources);
        }
        SessionClient.HttpOptions httpOptions = new SessionClient.HttpOptions(cryptContext);
        // The header value is the literal prefix "Bearer: " followed by the given authorization
        // string.
        httpOptions.addHeader("Authorization", "Bearer: " + authorization);

        String baseUrl = buildWebSocketUrl();
        SessionClient client = new SessionClient(LiveFragment.liveConfig.getUserName(), baseUrl);
        client.withHttpContext(httpOptions);
        client.withConnectionCallback(listener);
        client.withContext(context);
        // The interval values are passed to the client unchanged. Their units are whatever
        // SessionClient defines.
        client.withProperty(SessionClient.ConfigKey.idle_ping_interval, 3000);
        client.withProperty(SessionClient.ConfigKey.busy_ping_interval, 2000);
        client.withProperty(SessionClient.ConfigKey.reconnect_interval, 2000);
        client.withProperty(SessionClient.ConfigKey.force_new_peerconnection, Boolean.TRUE);
        // Sets the ping and pong message strings the client uses for keep-alive.
        client.withPingPongMessage("Q", "A");

        client.setVolumeLevel(Call2.VolumeLevel.FULL);
        client.build();

        return client;
    }

    /**
     * Returns a new list and leaves the input points as they were. For example, point (10, 20)
     * with scale (2, 2) and translation (5, 5) becomes (15, 35).
     */
    public static List<CommunicationService.AnnotationPoint> transformPoints(float scaleX, float scaleY,
                                                        float translateX, float translateY,
                                                        List<CommunicationService.AnnotationPoint> points) {
        List<CommunicationService.AnnotationPoint> transformedPoints = new ArrayList<>();
        for (CommunicationService.AnnotationPoint point : points) {
            // scale each point, then shift it by the translation
            float newX = (point.x * scaleX - translateX);
            float newY = (point.y * scaleY - translateY);

            transformedPoints.add(new CommunicationService.AnnotationPoint(newX, newY));
        }

        return transformedPoints;
    }
}
