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

import androidx.fragment.app.k_2;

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

import app.callbacks.SessionListener;
import app.res.ids.DrawableResources;
import app.res.ids.RawResources;
import app.res.ids.StringResourceIds;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.SignalingConnection;
import app.signaling.StreamController;

import oracle.live.api.CommunicationFragment;
import oracle.live.ui.CallBehaviours;
import oracle.live.ui.CommunicationFragmentImpl;
import oracle.live.ui.CommunicationService;
import oracle.live.ui.LayoutConfig;
import oracle.live.ui.MediaType;
import oracle.live.ui.IndexHolder;
import oracle.live.ui.StringPair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper functions to interpret configuration
 */
public final class CallUiHelper {

    // tag used for logging
    private static final String logTag = CallUiHelper.class.getName();

    // used for getting translations of text
    private static final LocaleManager strings = LocaleManager.getInstance();

    /**
     * Multiplies the value by the screen density and truncates toward zero, so 10 at density 2.75
     * gives 27. Uses the system resources, not a Context.
     */
    public static int toDp(int px) {
        return (int) (px * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Writes only when the stored value differs or is absent, which skips redundant writes.
     */
    private static void storeSetting(final String key, final String value) {
        final String currentSetting = CommunicationFragment.settings.get(key);
        if ((currentSetting == null) || !currentSetting.equals(value)) {
            CommunicationFragment.settings.set(key, value);
        }
    }

    /**
     * Returns true if there is another active endpoint, false otherwise.
     *
     * @param session the session
     * @return true if there is another active endpoint
     */
    public static boolean hasActiveRemoteParticipant(final ConversationSession session) {
        // session must be non-null, since its endpoints are read without a check. Only a non-local
        // endpoint with at least one stream whose media is active counts.
        for (final StreamController endpoint : session.getEndpoints()) {
            if (!isLocalEndpoint(session, endpoint) && hasLiveStream(endpoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the endpoint the local endpoint?
     *
     * @param session the session
     * @param endpoint the endpoint
     * @return true if endpoint is local
     */
    public static boolean isLocalEndpoint(final ConversationSession session, final StreamController endpoint) {
        // Returns false for a null endpoint or session. Otherwise endpoints are compared by id,
        // and the session's local endpoint must be non-null.
        return (endpoint != null) && (session != null) && endpoint.getId().equals(session.getLocalEndpoint().getId());
    }

    public static boolean hasLiveStream(final StreamController endpoint) {
        if (endpoint != null) {
            // One stream with active media is enough. A null endpoint, or one with no streams,
            // gives false.
            for (final CallView stream : endpoint.getStreams()) {
                if (stream.getMedia().isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Load the behaviours of a session, turning on and off the main user interface elements
     * appropriately.
     *
     * @param theBehaviours the behaviours of this session
     * @return a success code, True or False.
     */
    public static boolean applyBehaviours(final JSONObject theBehaviours) {
        // set all of the flags to false, ready for when we turn on the ones specified
        // in the input
        resetBehaviours();
        // now interpret the behaviours
        final CallBehaviours mediaState = CommunicationFragment.behaviours;
        // Each flag is false when its key is missing or its value cannot be read as a boolean. The
        // fields and keys are paired as written, so changing either side changes which UI element
        // a key controls.
        mediaState.audioLocal = getBooleanOrFalse(theBehaviours, "endUserCanAddAudio");
        mediaState.videoLocal = getBooleanOrFalse(theBehaviours, "endUserCanAddVideo");
        mediaState.audioRemote = getBooleanOrFalse(theBehaviours, "endUserCanAddScreenShare");
        mediaState.videoRemote = getBooleanOrFalse(theBehaviours, "associateCanAddAudio");
        mediaState.muted = getBooleanOrFalse(theBehaviours, "associateCanAddVideo");
        mediaState.held = getBooleanOrFalse(theBehaviours, "associateCanAddScreenShare");
        mediaState.previewing = getBooleanOrFalse(theBehaviours, "associateCanRequestEndUserAudio");
        mediaState.sharingVideo = getBooleanOrFalse(theBehaviours, "associateCanRequestEndUserVideo");
        mediaState.screenSharing = getBooleanOrFalse(theBehaviours, "associateCanRequestEndUserScreenShare");
        mediaState.requestedScreen = getBooleanOrFalse(theBehaviours, "preCallIDCheck");
        mediaState.connecting = getBooleanOrFalse(theBehaviours, "usingExternalAudio");
        mediaState.pendingHold = getBooleanOrFalse(theBehaviours, "allowCallbackAlternateNumber");

        // MediaType.valueOf throws IllegalArgumentException for an unknown name, and getString
        // throws JSONException for a missing key. Both make the method return false, and fields
        // assigned before the failure keep their new values.
        try {
            // initial media of the end user
            mediaState.currentMode = MediaType.valueOf(theBehaviours.getString("endUserInitialMedia"));
            // initial media of the associate
            mediaState.pendingMode = MediaType.valueOf(theBehaviours.getString("associateInitialMedia"));
            final String requestedVideoMode;
            // the callback mode defaults to NONE when it is not given
            if (theBehaviours.has("callback")) {
                requestedVideoMode = theBehaviours.getString("callback");
            } else {
                requestedVideoMode = "NONE";
            }
            // "NONE" leaves both flags false and "CALLBACK_ONLY" sets both. Any other value sets
            // pendingVideo but not pendingScreen.
            mediaState.pendingVideo = !"NONE".equals(requestedVideoMode);
            mediaState.pendingScreen = "CALLBACK_ONLY".equals(requestedVideoMode);
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
        mediaState.requestedVideo = getBooleanOrFalse(theBehaviours, "meetingsEnabled");
        // requestedAudio can only become true when meetings are off, or when meetings are on and
        // supported.
        if (!mediaState.requestedVideo || CommunicationFragmentImpl.meetingsSupported()) {
            mediaState.requestedAudio = getBooleanOrFalse(theBehaviours, "shortCodeEnabled");
        } else {
            mediaState.requestedAudio = false;
        }
        mediaState.setAudioEnabled(false);
        return true;
    }

    /**
     * Returns "" instead of throwing when the key is missing.
     */
    protected static String getStringOrEmpty(final JSONObject object, final String key) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    protected static JSONObject getOptionalObject(final JSONObject object, final String key) {
        try {
            return object.getJSONObject(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the key is missing or the value cannot be read as an int, so callers can
     * tell this apart from 0.
     */
    protected static Integer getOptionalInt(final JSONObject object, final String key) {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    protected static boolean getBooleanOrFalse(final JSONObject object, final String key) {
        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Rewrites "#RRGGBBAA" into the "#AARRGGBB" form read by Color.parseColor, for example
     * "#11223344" becomes "#44112233". Any other string, including "#112233" or "", is returned
     * unchanged.
     */
    protected static String getColorHex(final JSONObject object, final String key) {
        final String rgb = getStringOrEmpty(object, key);
        // move the alpha of #RRGGBBAA to the front, as #AARRGGBB
        if ((rgb.length() == 9) && (rgb.charAt(0) == '#')) {
            return "#" + rgb.substring(7, 9) + rgb.substring(1, 7);
        } else {
            return rgb;
        }
    }

    public static void applyMessages(final JSONObject theMessages) {
        final StringPair uiMessageStore = CommunicationFragmentImpl.messages;
        uiMessageStore.key = getStringOrEmpty(theMessages, "greetingMessage");
        // The configured message wins over the resource default. A non-null translation then
        // replaces either of them.
        if ((uiMessageStore.key == null) || uiMessageStore.key.isEmpty()) {
            uiMessageStore.key = strings.getString(StringResourceIds.application_universal_message_greeting);
        }
        // now we have the default values, look up if we have translations of these defaults
        final String greetingString = strings.translate(getStringOrEmpty(theMessages, "greetingMessage"));
        if (greetingString != null) {
            uiMessageStore.key = greetingString;
        }
        uiMessageStore.value = getStringOrEmpty(theMessages, "connectingMessage");
        if ((uiMessageStore.value == null) || uiMessageStore.value.isEmpty()) {
            uiMessageStore.value = strings.getString(StringResourceIds.application_universal_message_connecting);
        }
        // now we have the default values, look up if we have translations of these defaults
        final String connectingString = strings.translate(getStringOrEmpty(theMessages, "connectingMessage"));
        if (connectingString != null) {
            uiMessageStore.value = connectingString;
        }
    }

    /**
     * Apply the video quality setting.
     *
     * @param theQuality the quality parameters to use in this session
     */
    public static void applyQuality(final JSONObject theQuality) {
        final IndexHolder videoIndex = CommunicationFragment.quality;
        final Integer videoValue = CallUiHelper.getOptionalInt(theQuality, "video");
        // A missing or unreadable "video" value resets the index to 0 instead of keeping the
        // previous one.
        videoIndex.index = (videoValue != null) ? videoValue : 0;
    }

    public static void clearGreeting() {
        final StringPair theStore = CommunicationFragmentImpl.messages;
        theStore.key = "";
        theStore.value = "";
    }

    /**
     * Reset the stored video quality index to the default value.
     */
    public static void resetVideoQuality() {
        CommunicationFragment.quality.index = 0;
    }

    /**
     * Apply the colour and position customisation.
     *
     * @param theCustomisation the customisation element from the configuration JSON file
     */
    public static void applyCustomization(final JSONObject theCustomisation) {
        final LayoutConfig settings = CommunicationFragmentImpl.layoutConfig;
        // Clearing visible switches to the custom look and feel. Every colour setter in this class
        // checks !visible before applying.
        settings.visible = false;
        // process the position information
        final JSONObject position = CallUiHelper.getOptionalObject(theCustomisation, "position");
        if (position != null) {
            // where on the screen the component is pinned
            final String location = CallUiHelper.getStringOrEmpty(position, "pinnedTo");
            // A pinnedTo value other than these four leaves flags unchanged.
            if ("bottom-right".equals(location)) {
                settings.flags = 12;
            } else if ("bottom-left".equals(location)) {
                settings.flags = 9;
            } else if ("top-right".equals(location)) {
                settings.flags = 6;
            } else if ("top-left".equals(location)) {
                settings.flags = 3;
            }
            // the horizontal margin of the pinned location
            final Integer x = CallUiHelper.getOptionalInt(position, "horizontalMargin");
            if (x != null) {
                settings.innerPadding = x;
            }
            // the vertical margin of the pinned location
            final Integer y = CallUiHelper.getOptionalInt(position, "verticalMargin");
            if (y != null) {
                settings.outerPadding = y;
            }
        }
        // process the initial message
        final JSONObject initial = CallUiHelper.getOptionalObject(theCustomisation, "initialMessage");
        if (initial != null) {
            final JSONObject colors = CallUiHelper.getOptionalObject(initial, "colors");
            if (colors != null) {
                final String background = CallUiHelper.getColorHex(colors, "background");
                // The parsed ARGB int is stored in leftMargin, and the branches below likewise
                // store colours in fields named after sizes and margins. Readers of layoutConfig
                // must take them from the same fields.
                if ((background != null) && !"".equals(background)) {
                    // the background color of the box displaying the initial message
                    settings.leftMargin = Color.parseColor(background);
                }
                final String font = CallUiHelper.getColorHex(colors, "font");
                if ((font != null) && !"".equals(font)) {
                    // the font color of the text display in the box displaying the initial message
                    settings.rightMargin = Color.parseColor(font);
                }
            }
        }

        // process the info panel
        final JSONObject infoPanel = CallUiHelper.getOptionalObject(theCustomisation, "infoPanel");
        if (infoPanel != null) {
            final JSONObject colors = CallUiHelper.getOptionalObject(infoPanel, "colors");
            if (colors != null) {
                final String background = CallUiHelper.getColorHex(colors, "background");
                if ((background != null) && !"".equals(background)) {
                    // the background color of the info panel
                    settings.topMargin = Color.parseColor(background);
                }
                final String font = CallUiHelper.getColorHex(colors, "font");
                if ((font != null) && !"".equals(font)) {
                    // the font color of the text in the info panel
                    settings.bottomMargin = Color.parseColor(font);
                }
            }
        }

        // process the end user main button
        final JSONObject mainButton = CallUiHelper.getOptionalObject(theCustomisation, "mainButton");
        if (mainButton != null) {
            final JSONObject initial1 = CallUiHelper.getOptionalObject(mainButton, "initial");
            if (initial1 != null) {
                final JSONObject colors = CallUiHelper.getOptionalObject(initial1, "colors");
                if (colors != null) {
                    // the background color of the main button in the initial state
                    final String background = CallUiHelper.getColorHex(colors, "background");
                    if ((background != null) && !"".equals(background)) {
                        settings.cornerRadius = Color.parseColor(background);
                    }
                    // the color of the icon of the main button in the initial state
                    final String icon = CallUiHelper.getColorHex(colors, "icon");
                    if ((icon != null) && !"".equals(icon)) {
                        settings.minHeight = Color.parseColor(icon);
                    }
                }
                final JSONObject inverse = CallUiHelper.getOptionalObject(initial1, "inverse");
                if (inverse != null) {
                    // the inverse background color of the main button in the initial state
                    final String background = CallUiHelper.getColorHex(inverse, "background");
                    if ((background != null) && !"".equals(background)) {
                        settings.minWidth = Color.parseColor(background);
                    }
                    // the inverse color of the icon of the main button in the initial state
                    final String icon = CallUiHelper.getColorHex(inverse, "icon");
                    if ((icon != null) && !"".equals(icon)) {
                        settings.outerWidth = Color.parseColor(icon);
                    }
                }
            }

            final JSONObject inline = CallUiHelper.getOptionalObject(mainButton, "inline");
            if (inline != null) {
                final JSONObject colors = CallUiHelper.getOptionalObject(inline, "colors");
                if (colors != null) {
                    // the background color of the inline main button
                    final String background = CallUiHelper.getColorHex(colors, "background");
                    if ((background != null) && !"".equals(background)) {
                        settings.startOffset = Color.parseColor(background);
                    }
                    // the font color of the text in the inline main button
                    final String font = CallUiHelper.getColorHex(colors, "font");
                    if ((font != null) && !"".equals(font)) {
                        settings.endOffset = Color.parseColor(font);
                    }
                    // the color of the icon of the inline main button
                    final String icon = CallUiHelper.getColorHex(colors, "icon");
                    if ((icon != null) && !"".equals(icon)) {
                        settings.centerOffset = Color.parseColor(icon);
                    }
                }
            }
        }

        // process the maximised component settings
        final JSONObject maximisedComponent = CallUiHelper.getOptionalObject(theCustomisation, "maximisedComponent");
        if (maximisedComponent != null) {
            final JSONObject colors = CallUiHelper.getOptionalObject(maximisedComponent, "colors");
            if (colors != null) {
                // the background color of the maximised component
                final String background = CallUiHelper.getColorHex(colors, "background");
                if ((background != null) && !"".equals(background)) {
                    settings.maxWidth = Color.parseColor(background);
                }
                // the font color of the text in the maximised component
                final String font = CallUiHelper.getColorHex(colors, "font");
                if ((font != null) && !"".equals(font)) {
                    settings.maxHeight = Color.parseColor(font);
                }
                // the color of the icon in the maximised component
                final String icon = CallUiHelper.getColorHex(colors, "icon");
                if ((icon != null) && !"".equals(icon)) {
                    settings.strokeWidth = Color.parseColor(icon);
                }
            }
        }

        final JSONObject buttonBar = CallUiHelper.getOptionalObject(theCustomisation, "buttonBar");
        if (buttonBar != null) {
            final JSONObject bar = CallUiHelper.getOptionalObject(buttonBar, "bar");
            if (bar != null) {
                final JSONObject colors = CallUiHelper.getOptionalObject(bar, "colors");
                if (colors != null) {
                    // the background color of the button bar
                    final String background = CallUiHelper.getColorHex(colors, "background");
                    if ((background != null) && !"".equals(background)) {
                        settings.iconSize = Color.parseColor(background);
                    }
                }
            }
            final JSONObject buttons = CallUiHelper.getOptionalObject(buttonBar, "buttons");
            if (buttons != null) {
                final JSONObject defaultButton = CallUiHelper.getOptionalObject(buttons, "default");
                if (defaultButton != null) {
                    final JSONObject colors = CallUiHelper.getOptionalObject(defaultButton, "colors");
                    if (colors != null) {
                        // the background color of the button bar buttons
                        final String background = CallUiHelper.getColorHex(colors, "background");
                        if ((background != null) && !"".equals(background)) {
                            settings.iconPadding = Color.parseColor(background);
                        }
                        // the color of the icon in the buttons on the button bar
                        final String icon = CallUiHelper.getColorHex(colors, "icon");
                        if ((icon != null) && !"".equals(icon)) {
                            settings.buttonSpacing = Color.parseColor(icon);
                        }
                    }
                }
                final JSONObject inverse = CallUiHelper.getOptionalObject(buttons, "inverse");
                if (inverse != null) {
                    final JSONObject colors = CallUiHelper.getOptionalObject(inverse, "colors");
                    if (colors != null) {
                        // the background color of the button bar inverse buttons
                        final String background = CallUiHelper.getColorHex(colors, "background");
                        if ((background != null) && !"".equals(background)) {
                            settings.titleSize = Color.parseColor(background);
                        }
                        // the color of the icon in the inverse buttons on the button bar
                        final String icon = CallUiHelper.getColorHex(colors, "icon");
                        if ((icon != null) && !"".equals(icon)) {
                            settings.dialogWidth = Color.parseColor(icon);
                        }
                    }
                }
                final JSONObject disabled = CallUiHelper.getOptionalObject(buttons, "disabled");
                if (disabled != null) {
                    final JSONObject colors = CallUiHelper.getOptionalObject(disabled, "colors");
                    if (colors != null) {
                        // the background color of the button bar disabled buttons
                        final String background = CallUiHelper.getColorHex(colors, "background");
                        if ((background != null) && !"".equals(background)) {
                            settings.bodySize = Color.parseColor(background);
                        }
                        // the color of the icon in the disabled buttons on the button bar
                        final String icon = CallUiHelper.getColorHex(colors, "icon");
                        if ((icon != null) && !"".equals(icon)) {
                            settings.dialogHeight = Color.parseColor(icon);
                        }
                    }
                }
                final JSONObject end = CallUiHelper.getOptionalObject(buttons, "end");
                if (end != null) {
                    final JSONObject colors = CallUiHelper.getOptionalObject(end, "colors");
                    if (colors != null) {
                        // the background color of the button bar end call button
                        final String background = CallUiHelper.getColorHex(colors, "background");
                        if ((background != null) && !"".equals(background)) {
                            settings.buttonWidth = Color.parseColor(background);
                        }
                        // the color of the icon in the end call buttons on the button bar
                        final String icon = CallUiHelper.getColorHex(colors, "icon");
                        if ((icon != null) && !"".equals(icon)) {
                            settings.dialogPadding = Color.parseColor(icon);
                        }
                    }
                    final JSONObject inverseColors = CallUiHelper.getOptionalObject(end, "inverse");
                    if (inverseColors != null) {
                        // the inverse background color of the button bar end call button
                        final String background = CallUiHelper.getColorHex(inverseColors, "background");
                        if ((background != null) && !"".equals(background)) {
                            settings.buttonHeight = Color.parseColor(background);
                        }
                        // the inverse color of the icon in the end call buttons on the button bar
                        final String icon = CallUiHelper.getColorHex(inverseColors, "icon");
                        if ((icon != null) && !"".equals(icon)) {
                            settings.dialogMargin = Color.parseColor(icon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set all of the properties used to turn on and off behaviours of the flows to false.
     */
    public static void resetBehaviours() {
        // connecting, pendingHold, pendingVideo and pendingScreen are not touched here.
        // applyBehaviours assigns them itself.
        final CallBehaviours mediaState = CommunicationFragment.behaviours;
        mediaState.audioLocal = false;
        mediaState.videoLocal = false;
        mediaState.audioRemote = false;
        mediaState.videoRemote = false;
        mediaState.muted = false;
        mediaState.held = false;
        mediaState.previewing = false;
        mediaState.sharingVideo = false;
        mediaState.screenSharing = false;
        // initial media of both sides
        mediaState.pendingMode = mediaState.currentMode = MediaType.AUDIO_ONLY;
        mediaState.requestedAudio = false;
        mediaState.requestedVideo = false;
        mediaState.requestedScreen = false;
    }

    /**************************************************************************
     * Utility functions to manage Android and non-Android classes and properties
     *************************************************************************/
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        boolean hasNavigationBar = false;

        // getIdentifier returns 0 when the platform does not define the resource. The fallback
        // then assumes a navigation bar only when there is neither a permanent menu key nor a back
        // key.
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            hasNavigationBar = resources.getBoolean(resourceId);
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            hasNavigationBar = !hasMenuKey && !hasBackKey;
        }

        // The height is 0 whenever no navigation bar is detected or the dimension is not defined.
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && hasNavigationBar) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Intended for days of the month 1 to 31. For example 1 gives "1st", 12 gives "12th", 22 gives
     * "22nd" and 23 gives "23rd".
     */
    public static String ordinalSuffix(int day) {
        // 11 - 13 are 'th'
        return day + ((day % 100 < 11 || day % 100 > 13) ? (day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th") : "th");
    }

    /**
     * Looks the service up by the fully qualified class name. The cast is unchecked, so an object
     * of another type only fails with ClassCastException where the caller uses it as E.
     */
    public static <E> E getService(final k_2 manager, final Class<E> theClass) {
        return (E)manager.b(getClassName(theClass));
    }

    /**
     * Get the fully qualified name of a class as a string.
     *
     * @param theClass the class
     * @return String
     */
    public static String getClassName(final Class theClass) {
        return theClass.getName();
    }

    /**
     * A null activity silently drops the action.
     */
    public static void runOnUiThread(final Activity activity, final Runnable theAction) {
        if (activity != null) {
            activity.runOnUiThread(theAction);
        }
    }

    /**************************************************************************
     * Utility functions to manage UI components
     *************************************************************************/

    /**
     * Update the color of a drawable, unless the default look and feel is in use.
     *
     * @param drawable the rounded button to update
     * @param color the color to set
     */
    public static void setBackgroundColor(final GradientDrawable drawable, final int color) {
        // This does nothing for a null drawable or while the default look and feel is active, and
        // the same holds for the other single-purpose colour setters.
        if ((drawable != null) && !CommunicationFragmentImpl.layoutConfig.visible) {
            drawable.setColor(color);
        }
    }
    public static void setTintColor(final VectorDrawable drawable, final int color) {
        if ((drawable != null) && !CommunicationFragmentImpl.layoutConfig.visible) {
            drawable.setTint(color);
        }
    }

    /**
     * Update the background color of a view, unless the default look and feel is in use.
     * A gradient drawable background is recoloured, otherwise the view background color is set.
     *
     * @param button the navigable button to update
     * @param color the color to set
     */
    public static void setViewBackgroundColor(final View button, final int color) {
        // A GradientDrawable background is recoloured in place, which keeps its shape. Any other
        // background is replaced by a plain colour.
        if ((button != null) && !CommunicationFragmentImpl.layoutConfig.visible) {
            final Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                final GradientDrawable bg = (GradientDrawable) background;
                bg.setColor(color);
            } else {
                button.setBackgroundColor(color);
            }
        }
    }
    /**
     * With onButton set, the colour is applied even under the default look and feel. Otherwise the
     * checked two-argument version is used.
     */
    public static void setViewBackgroundColor(final View theView, final int color, boolean onButton) {
        if (theView != null) {
            if (onButton) {
                final Drawable background = theView.getBackground();
                if (background instanceof GradientDrawable) {
                    final GradientDrawable bg = (GradientDrawable) background;
                    bg.setColor(color);
                } else {
                    theView.setBackgroundColor(color);
                }
            } else {
                setViewBackgroundColor(theView, color);
            }
        }
    }

    public static void setIconColor(final ImageView navigableIcon, final int color) {
        if ((navigableIcon != null) && !CommunicationFragmentImpl.layoutConfig.visible) {
            navigableIcon.setColorFilter(color);
        }
    }
    /**
     * With onButton set, the tint is applied even under the default look and feel.
     */
    public static void setIconColor(
            final ImageView theIcon,
            final int color,
            final boolean onButton
    ) {
        if (theIcon != null) {
            if (onButton) {
                theIcon.setColorFilter(color);
            } else {
                setIconColor(theIcon, color);
            }
        }
    }

    /**
     * ignore is false, so this does nothing while the default look and feel is in use.
     */
    public static void setIconResources(
            final ImageView button,
            final int background,
            final int foreground
    ) {
        applyIconStyle(button, background, foreground, false, true);
    }
    public static void setIconButton(
            final ImageView theButton,
            final int theIcon,
            final int theForeground,
            final int theBackground,
            final int theBorder
    ) {
        applyIconButtonStyle(theButton, theIcon, theForeground, theBackground, theBorder, false, true);
    }
    /**
     * Uses the configured default button colours, iconPadding as background and buttonSpacing as
     * icon tint. selector becomes the background resource and foregroundColor the image resource.
     */
    public static void applyIconStyle(
            final ImageView theButton,
            final int selector,
            final int foregroundColor,
            final boolean ignore, // apply the colors even when the default look and feel is in use
            final boolean showBorder
    ) {
        applyIconButtonStyle(
                theButton,
                selector,
                foregroundColor,
                CommunicationFragmentImpl.layoutConfig.iconPadding,
                CommunicationFragmentImpl.layoutConfig.buttonSpacing,
                ignore,
                showBorder
        );
    }
    /**
     * The parameters are used by position, whatever their names say. theIcon is the image
     * resource, theForeground becomes the background colour, and theBackground becomes the icon
     * tint. With ignore set under the default look, the image is left alone and the colours are
     * applied unconditionally. Under the custom look, every step is applied.
     */
    public static void applyIconButtonStyle(
            final ImageView theButton,
            final int selector,
            final int theIcon,
            final int theForeground,
            final int theBackground,
            final boolean ignore, // apply the colors even when the default look and feel is in use
            final boolean showBorder
    ) {
        if (ignore || !CommunicationFragmentImpl.layoutConfig.visible) {
            // first set the button icon background and state appropriately
            // or leave it at the current state
            if (!CommunicationFragmentImpl.layoutConfig.visible) {
                theButton.setImageResource(theIcon);
            }
            // A selector of 0 keeps the button's current background resource.
            if (selector != 0) {
                theButton.setBackgroundResource(selector);
            }
            // set the border appropriately
            if (showBorder || !CommunicationFragmentImpl.layoutConfig.visible) {
                setViewBackgroundColor(theButton, theForeground, ignore);
            }
            // set the color of the icon itself using the icon color
            setIconColor(theButton, theBackground, ignore);
        }
    }
    /**
     * theButton must be non-null, because setEnabled is called before any check. Under the default
     * look, clearColorFilter removes any tint left by the custom look.
     */
    public static void updateMicrophoneButton(
            final ImageView theButton,
            final boolean muted,
            final boolean disabled
    ) {
        theButton.setEnabled(!disabled);
        if (CommunicationFragmentImpl.layoutConfig.visible) {
            // default look and feel
            if (disabled) {
                theButton.setImageResource(DrawableResources.ic_microphone_mute);
                theButton.setBackgroundResource(DrawableResources.round_disabled);
                theButton.clearColorFilter();
            } else {
                if (muted) {
                    theButton.setImageResource(DrawableResources.ic_microphone_muted);
                    theButton.clearColorFilter();
                    theButton.setBackgroundResource(DrawableResources.round_white_with_border);
                } else {
                    theButton.setImageResource(DrawableResources.ic_microphone_mute);
                    theButton.clearColorFilter();
                    theButton.setBackgroundResource(DrawableResources.round_blue);
                }
            }
        } else {
            // custom look and feel
            if (disabled) {
                // Disabled buttons use the disabled colours, bodySize and dialogHeight. Muted
                // buttons use the inverse colours, titleSize and dialogWidth.
                CallUiHelper.applyIconButtonStyle(theButton, DrawableResources.round_grey, DrawableResources.mce_custom_microphone_mute,
                        CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            } else {
                if (muted) {
                    CallUiHelper.applyIconButtonStyle(theButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_microphone_mute,
                            CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
                } else {
                    CallUiHelper.setIconResources(
                            theButton,
                            DrawableResources.round_blue,
                            DrawableResources.mce_custom_microphone_mute
                    );
                }
            }
        }
    }
    public static void updateSpeakerButton(
            final ImageView theButton,
            final boolean speakerOn,
            final boolean disabled
    ) {
        theButton.setEnabled(!disabled);
        if (CommunicationFragmentImpl.layoutConfig.visible) {
            // default look and feel
            if (disabled) {
                theButton.setImageResource(DrawableResources.ic_loudspeaker_disabled);
                theButton.setBackgroundResource(DrawableResources.round_disabled);
            } else if (speakerOn) {
                theButton.setImageResource(DrawableResources.ic_loudspeaker);
                theButton.setBackgroundResource(DrawableResources.round_white_with_border);
            } else {
                theButton.setImageResource(DrawableResources.ic_loudspeaker_disabled);
                theButton.setBackgroundResource(DrawableResources.round_blue);
            }
            theButton.clearColorFilter();
        } else {
            // custom look and feel
            if (disabled) {
                // Uses the same colour pairs as the microphone button: disabled colours when
                // disabled, and inverse colours when the speaker is on.
                CallUiHelper.applyIconButtonStyle(theButton, DrawableResources.round_grey, DrawableResources.mce_custom_loudspeaker,
                        CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            } else {
                if (speakerOn) {
                    CallUiHelper.applyIconButtonStyle(theButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_loudspeaker,
                            CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
                } else {
                    CallUiHelper.setIconResources(
                            theButton,
                            DrawableResources.round_blue,
                            DrawableResources.mce_custom_loudspeaker
                    );
                }
            }
        }
    }
    public static void setTextColor(final TextView text, final int color) {
        if ((text != null) && !CommunicationFragmentImpl.layoutConfig.visible) {
            text.setTextColor(color);
        }
    }

    /**
     * Format a plain text string displaying the duration since the start of the call.
     *
     * @param durationTextView the call duration
     * @param duration the duration in seconds
     * @param resources the resources of the current context
     */
    public static void setDurationText(
            final TextView durationTextView,
            final long duration,
            final Resources resources) {
        // For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, displayed as
        // "1:02:05". The content description carries the same values in words for accessibility.
        if ((durationTextView != null) && (resources != null)) {
            long hours = duration / 3600;
            long minutes = (duration % 3600) / 60;
            long seconds = duration % 60;
            // update the on screen text
            durationTextView.setText(formatHms(hours, minutes, seconds));
            // update the accessibility text description
            durationTextView.setContentDescription(formatDurationText(hours, minutes, seconds, resources));
        }
    }

    /**
     * Format a duration in seconds as hours, minutes and seconds.
     *
     * @param duration the duration in seconds
     * @return the formatted duration string
     */
    public static String formatDuration(final long duration) {
        return formatHms(duration / 3600, (duration % 3600) / 60, duration % 60);
    }

    /**
     * Format a call duration string in Plain Text for accessibility clients.
     *
     * @param hours the number of hours
     * @param minutes the number of minutes
     * @param seconds the number of seconds
     * @param resources the resources of the current context
     * @return the formatted duration string
     */
    private static String formatDurationText(
            final long hours,
            final long minutes,
            final long seconds,
            final Resources resources) {
        StringBuilder sb = new StringBuilder(
                resources.getString(StringResourceIds.application_universal_label_duration)
        );
        sb.append(" ");
        // The hours part is left out when it is 0, while minutes are always included even when 0.
        // A unit is singular only when its value is exactly 1.
        if (hours > 0) {
            sb.append(hours);
            sb.append(" ");
            sb.append(resources.getString((hours == 1) ? StringResourceIds.application_universal_label_hour : StringResourceIds.application_universal_label_hours));
            sb.append(" ");
        }
        sb.append(minutes);
        sb.append(" ");
        sb.append(resources.getString((minutes == 1) ? StringResourceIds.application_universal_label_minute : StringResourceIds.application_universal_label_minutes));
        sb.append(" ");
        sb.append(seconds);
        sb.append(" ");
        sb.append(resources.getString((seconds == 1) ? StringResourceIds.application_universal_label_second : StringResourceIds.application_universal_label_seconds));
        return sb.toString();
    }

    public static int getStatusBarHeight(final Context context) {
        int result;
        final Resources resources = context.getResources();
        // The result is 0 when the platform defines no status bar height.
        final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            result = 0;
        }

        return result;
    }

    // format hours, minutes and seconds for the duration display
    private static String formatHms(final long hours, final long minutes, final long seconds) {
        final String result;
        // Hours are not zero-padded. Below one hour the result has two fields, so 65 seconds gives
        // "01:05".
        if (hours > 0) {
            result = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            result = String.format("%02d:%02d", minutes, seconds);
        }
        return result;
    }

    /**
    * Take a string and returns the part before the first space in the string.
    * If there is no space, the entire string is returned
    *
    * @return String
    */
    public static String abbreviateName(final String theString) {
        // For example "Christopher Smith" gives "Christ...", while "Jonathan" (8 characters) is
        // returned unchanged. A leading space makes the first fragment empty, so "" is returned.
        if (theString != null) {
            // split the whole name string on spaces
            final String[] fragments = theString.split(" ");
            final String abbreviated = fragments[0].trim();
            // if the first part of the name is more than 8 characters, abbreviate with ...
            return (abbreviated.length() > 8) ? abbreviated.substring(0, 6) + "..." : abbreviated;
        } else {
            return null;
        }
    }

    /**
     * Split a string in the form [ "one", "two", "three" ], or a comma separated string,
     * into its parts.
     *
     * @param theString the string to convert from JSON array format to list
     * @return the content between the outer [ ], split on commas
     */
    public static String[] splitList(final String theString) {
        // Brackets, quotes and spaces are removed everywhere, not only at the ends, so '["a b",
        // "c"]' gives ["ab", "c"]. "[]" gives one empty string, while null or "" gives a
        // zero-length array.
        final String[] results;
        if ((theString != null) && !theString.isEmpty()) {
            results = theString
                    .replace("[", "")
                    .replace("]", "")
                    .replace("\"", "")
                    .replace(" ", "")
                    .split(",");
        } else {
            results = new String[0];
        }
        return results;
    }

    /**
     * Uses the first letter and the first letter after the first space, so "ada lovelace" gives
     * "AL", "Mary Ann Lee" gives "MA" and "Cher" gives "C". Trimming first keeps leading spaces
     * from becoming the first letter.
     */
    public static String initials(final String theString) {
        if (theString != null) {
            final String fullName = theString.trim();
            int locationOfSpace = fullName.indexOf(" ");
            final String letters = (locationOfSpace == -1)
                    ? fullName.substring(0, 1)
                    : fullName.substring(0, 1) + fullName.substring(locationOfSpace).trim().substring(0, 1);
            return letters.toUpperCase();
        } else {
            return null;
        }
    }

    /**
     * Reads the system display metrics, so no Context is needed.
     */
    public static float getDisplayDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Uses the same detection as getNavigationBarHeight, so the two agree.
     */
    public static boolean hasNavigationBar(final Context context) {
        final Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            return resources.getBoolean(resourceId);
        }

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        return !hasMenuKey && !hasBackKey;
    }

    // scale each point and subtract the offset
    public static List<CommunicationService.AnnotationPoint> transformPoints(
            final float f,
            final float f2,
            final float f3,
            final float f4,
            final List<CommunicationService.AnnotationPoint> list
    ) {
        // Returns a new list of new points and does not modify the input list. For example, width
        // 100 with f 0.5 and f3 10 gives 40.
        List<CommunicationService.AnnotationPoint> dst = new ArrayList<>();
        for (CommunicationService.AnnotationPoint pt : list) {
            float f5 = (pt.width * f) - f3;
            float f6 = (pt.height * f2) - f4;
            dst.add(new CommunicationService.AnnotationPoint(f5, f6));
        }
        return dst;
    }

    /**************************************************************************
     * Utility functions to manage SSL security levels and certificates
     *************************************************************************/

    // the trust managers trusting only the bundled certificate of the cloud servers
    private static TrustManager[] createTrustManagers(
            final Resources resources
    ) {
        // Builds trust managers whose key store holds a single certificate, read from a raw
        // resource. Returns null if any of the caught exceptions occurs.
        Log.d(logTag, "SEC: getTrustOnlyLXManager entered");

        TrustManagerFactory lockdownLXTrustManagerFactory;
        try {
            final KeyStore keyStore;
            Certificate ca;
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final String theAddress = (CommunicationFragment.configuration != null) ? CommunicationFragment.configuration.getAddress() : "calls.service.example";
            String address = theAddress;
            // The port is dropped before the suffix match, for example "host:443" becomes "host".
            if (address.contains(":")) {
                address = address.substring(0, address.indexOf(':'));
            }
            // For addresses outside the two matched suffixes the id stays 0. openRawResource then
            // throws Resources.NotFoundException, which is caught, and null is returned.
            int resourceId = 0;
            if (address.endsWith("calls.service.example") || address.endsWith("meetings.service.example")) {
                resourceId = RawResources.lx;
            }
            Log.d(logTag, "SEC: getTrustOnlyLXManager: for cloud address "
                    + address + " we have chosen to use certificate chain with resource id=" + resourceId);

            InputStream caStream = resources.openRawResource(resourceId);
            try {
                ca = cf.generateCertificate(caStream);
                Log.d("TAG","SEC: getTrustOnlyLXManager: We have a certificate with ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caStream.close();
            }

            Log.d(logTag, "SEC: getTrustOnlyLXManager: certificate authority=" + ca.toString());
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty in-memory key store, so "ca" is its
            // only entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            Log.d(logTag, "SEC: getTrustOnlyLXManager: we have a key store, now making trust manager factory");
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            lockdownLXTrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
            lockdownLXTrustManagerFactory.init(keyStore);
            Log.d(logTag, "SEC: getTrustOnlyLXManager: returning list of trust managers of size "
                    + lockdownLXTrustManagerFactory.getTrustManagers().length);
            return lockdownLXTrustManagerFactory.getTrustManagers();
        } catch (Resources.NotFoundException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException exc) {
            Log.d(logTag, "SEC: getTrustOnlyLXManager: exception: " + exc.getMessage());
            exc.printStackTrace();
        }
        Log.d(logTag, "SEC: getTrustOnlyLXManager: something failed - returning null");
        return null;
    }

    // return a new SSL context to handle the provided trust manager
    private static SSLContext createSslContext(
            final Resources resources
    ) {
        // Any exception during creation or init is logged, and null is returned.
        Log.d(logTag, "SEC: Establishing SSL context");
        SSLContext result = null;
        try {
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, createTrustManagers(resources), new SecureRandom());

            result = sslContext;
        } catch (Exception ex) {
            Log.d(logTag, ex.toString());
        }
        Log.d(logTag, "SEC: getSSLContext exiting normally: " + result);

        return result;
    }

    /**************************************************************************
     * Connect to the signalling server
     *************************************************************************/
    public static SignalingConnection createConnection(
            final Context context,
            final SessionListener listener,
            final String token,
            final Resources resources
    ) {
        // Without a configuration no SSL context is built, and ClientConfig receives null.
        final SSLContext sslContext = ((CommunicationFragment.configuration != null)) ? createSslContext(resources) : null;
        final SignalingConnection.ClientConfig clientConfig = new SignalingConnection.ClientConfig(sslContext);
        clientConfig.addParameter("Authorization", "Bearer: " + token);
        final String serviceAdress = CallUiHelper.buildWebSocketUrl();
        final SignalingConnection conn = new SignalingConnection(CommunicationFragment.configuration.getIdentity(), serviceAdress);
        conn.withConfig(clientConfig);
        conn.withListener(listener);
        conn.withPayload(context);
        conn.withOption(SignalingConnection.SessionOption.idle_ping_interval, 3000);
        conn.withOption(SignalingConnection.SessionOption.busy_ping_interval, 2000);
        conn.withOption(SignalingConnection.SessionOption.reconnect_interval, 2000);
        conn.withOption(SignalingConnection.SessionOption.force_new_peerconnection, true);
        conn.withHeader("Q", "A");
        conn.setMode(MediaCall.VideoMode.FULL);
        conn.connect();
        return conn;
    }

    /**
     * Maps the audio-enabled state and the sharing flag to a direction. Enabled plus sharing gives
     * sendrecv, enabled alone gives recvonly, sharing alone gives sendonly, and neither gives
     * inactive.
     */
    public static MediaState.Direction directionFor(final MediaState state, final boolean sharing){
        if (state.isAudioEnabled()) {
            return sharing ? MediaState.Direction.sendrecv : MediaState.Direction.recvonly;
        } else {
            return sharing ? MediaState.Direction.sendonly : MediaState.Direction.inactive;
        }
    }

    /**
     * Builds the end user's directions from the behaviour flags. Video is sendrecv when both
     * canReceiveVideo and canSendVideo hold, sendonly or recvonly when only one holds, and
     * inactive when neither does. Audio depends only on the connecting flag, which applyBehaviours
     * reads from "usingExternalAudio".
     */
    public static MediaState buildMediaDirection() {
        MediaState.Direction audio = MediaState.Direction.sendrecv;
        MediaState.Direction video = MediaState.Direction.inactive;
        if (CommunicationFragment.behaviours.canReceiveVideo() && CommunicationFragment.behaviours.canSendVideo()) {
            video = MediaState.Direction.sendrecv;
        } else if (CommunicationFragment.behaviours.canSendVideo()) {
            video = MediaState.Direction.sendonly;
        } else if (CommunicationFragment.behaviours.canReceiveVideo()) {
            video = MediaState.Direction.recvonly;
        }
        if (CommunicationFragment.behaviours.connecting) {
            audio = MediaState.Direction.inactive;
        } else {
            audio = MediaState.Direction.sendrecv;
        }
        final MediaState mediaState = new MediaState(audio, video, CommunicationFragment.quality.index);
        return mediaState;
    }

    /**
     * Builds the associate's directions. For the single-capability cases they are the reverse of
     * buildMediaDirection: only canSendVideo gives recvonly, and only canReceiveVideo gives
     * sendonly. A currentMode of SCREEN_SHARE overrides every capability flag, giving inactive
     * audio and recvonly video.
     */
    public static MediaState buildAssociateMediaDirection() {
        MediaState.Direction audio = MediaState.Direction.sendrecv;
        MediaState.Direction video = MediaState.Direction.inactive;
        if (CommunicationFragment.behaviours.currentMode == MediaType.SCREEN_SHARE) {
            audio = MediaState.Direction.inactive;
            video = MediaState.Direction.recvonly;
        } else if (CommunicationFragment.behaviours.canReceiveVideo() && CommunicationFragment.behaviours.canSendVideo()) {
            video = MediaState.Direction.sendrecv;
        } else if (!CommunicationFragment.behaviours.canSendVideo()) {
            if (CommunicationFragment.behaviours.canReceiveVideo()) {
                video = MediaState.Direction.sendonly;
            }
        } else {
            video = MediaState.Direction.recvonly;
        }
        if (CommunicationFragment.behaviours.connecting) {
            audio = MediaState.Direction.inactive;
        }
        final MediaState mediaState = new MediaState(audio, video, CommunicationFragment.quality.index);
        return mediaState;
    }

    /**
     * Apply a configuration: behaviours, messages, quality, customisation and application details.
     *
     * @param theConfiguration the JSON string containing the state of interaction configuration
     * @return boolean indicating if the configuration is successfully applied
     */
    public static boolean applyConfiguration(final String theConfiguration) {
        // Each section value is read with optString and then parsed again. An embedded JSON string
        // and a nested object both work, because optString returns an object's JSON text. A
        // missing section yields "", and new JSONObject("") throws, so the method returns false.
        try {
            final JSONObject topLevel = new JSONObject(theConfiguration);
            final String config = topLevel.optString("Configuration");
            final JSONObject jsonConfig = new JSONObject(config);
            final String version = jsonConfig.optString("serverVersion");
            if ((version == null) || version.isEmpty()) {
                // A missing server version is only logged and does not stop the configuration.
                Log.i(logTag, "No server version");
            }
            // The stored pre-call check id is removed before anything is parsed, so it is gone
            // even when this method returns false.
            CommunicationFragment.settings.remove("preCallCheckId");

            final String behavioursConfiguration = jsonConfig.optString("behaviours");
            final JSONObject json = new JSONObject(behavioursConfiguration);
            final boolean success = CallUiHelper.applyBehaviours(json);
            if (success) {
                // Behaviours are stored only after they applied successfully. A later failure in
                // messages or Application still returns false, with the behaviours already applied
                // and stored.
                CommunicationFragment.settings.storeBehaviours(behavioursConfiguration);
                // load the messages described in the supplied JSON into the UI labels on the message bar
                final String messages = jsonConfig.optString("messages");
                // Messages are required. A missing "messages" section makes this throw and the
                // method return false.
                applyMessages(new JSONObject(messages));
                // load the quality described in the supplied JSON into the video quality settings
                final String quality = jsonConfig.optString("quality");
                if ((quality != null) && !quality.isEmpty()) {
                    applyQuality(new JSONObject(quality));
                }

                final String customisation = topLevel.optString("Components");
                if ((customisation != null) && !customisation.isEmpty()) {
                    final String colours = new JSONObject(customisation).optString("customization");
                    if ((colours != null) && !colours.isEmpty()) {
                        // Color.parseColor throws IllegalArgumentException for a colour it cannot
                        // read. That exception is not a JSONException, so it is not caught by this
                        // method.
                        applyCustomization(new JSONObject(colours));
                    }
                }

                final String appDetails = topLevel.optString("Application");
                if ((appDetails != null) && !appDetails.isEmpty()) {
                    final JSONObject jsonApplication = new JSONObject(appDetails);
                    // When "Application" is present, both "clientId" and "name" must exist,
                    // otherwise the method returns false after customisation has already been
                    // applied.
                    storeSetting("clientId", jsonApplication.getString("clientId"));
                    storeSetting("appName", jsonApplication.getString("name"));
                }
                // record once we have loaded a configuration, what version of the app is being used.
                storeSetting("clientVersion", CommunicationService.SERVICE_NAME);
            } else {
                return false;
            }
        } catch (final JSONException theException) {
            Log.e(logTag, "Failed to parse behaviours");
            return false;
        }
        return true;
    }

    /**
     * Returns the address of the cloud call flow service for signalling with web sockets.
     *
     * @return the address of the call flow server
     */
    public static String buildWebSocketUrl() {
        final StringBuilder builder = new StringBuilder();
        builder.append("wss");
        builder.append("://");
        builder.append(CommunicationFragment.configuration.getAddress());
        builder.append("/ws/webrtc/cloud");
        if (CommunicationFragment.configuration.getTenantProfileKey().length() > 0) {
            builder.append("?");
            builder.append("tenant_profile_key=");
            builder.append(CommunicationFragment.configuration.getTenantProfileKey());
        }
        return builder.toString();
    }
}
