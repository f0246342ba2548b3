/*
 * Acts as the entry point that sets up the recording SDK and forwards later calls to the handlers
 * given to the constructor. setup2 does its work only while the static initialized flag is false:
 * it checks the API key, wipes stored data left by an old SDK version, writes the setup options
 * into configuration storage and the video encoder's static fields, registers the lifecycle
 * handlers and activity callbacks, and sets the flag last. Most other public methods test that
 * flag first and, while it is false, only log a mandatory warning and return null or nothing.
 * createMiddleware, buildSetupOptions and setLogAspects do not test the flag and work before
 * setup.
 */
package smartlook.core;

import base.CoroutineScopes;
import base.ThreadContext;
import base.internal.sdk.core.integration.segment.SegmentMiddleware;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.segment.analytics.Middleware;
import com.smartlook.sdk.smartlook.SetupOptions;
import com.smartlook.sdk.smartlook.Smartlook;
import com.smartlook.sdk.smartlook.analytic.api.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytic.automatic.annotation.ViewType;
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingMode;
import com.smartlook.sdk.smartlook.core.api.annotation.RenderingModeOption;
import com.smartlook.sdk.smartlook.core.renderingdata.annotation.WebGLRecordingMode;
import com.smartlook.sdk.smartlook.integration.segment.SegmentMiddlewareOption;
import com.smartlook.sdk.smartlook.util.logging.annotation.LogAspect;
import com.smartlook.sdk.smartlook.util.logging.annotation.LogSeverity;

import messages.MessageBuilder;

import util.JsonUtils;
import util.KotlinHelpers;

import screenshot.ScreenshotHandler;

import log.WireframeLogger;

import checks.ParameterChecks;

import text.StringUtils;

import storage.Storage;
import storage.StorageImpl;

import sensitivity.SensitivityHandler;

import app.media.VideoEncoder;
import video.VideoEncodingMessages;

import helpers.LogActivityFormatter;
import helpers.LogMessageFormatter;
import helpers.SessionHandler;

import bridge.BridgeInterfaceHandler;

import configuration.ConfigurationHandler;
import configuration.ConfigurationHandlerImpl;

import integration.AutoIntegrationHandler;

import consistency.ConsistencyHandler;
import consistency.LegacyDataWiper;

import di.DependencyContainer;
import di.ServerEnvironment;

import segment.SegmentIntegrationHandler;

import lazy.LazyValue;

import lifecycle.ActivityEvent;
import lifecycle.DataHandler;
import lifecycle.EventDispatcher;
import lifecycle.HandlerEntry;
import lifecycle.SdkActivityCallbacks;
import lifecycle.SdkLifecycleHandler;
import lifecycle.SetupEvent;
import lifecycle.StartRecordingEvent;

import collections.CollectionExtensions;

import org.json.JSONObject;

import referrer.ReferrerHandler;

import app.AppContextProvider;

import tracking.Tracker;

import session.IdentifyHandler;
import session.SessionEventHandler;
import session.SessionManager;

import ui.UiHandler;

import activity.ActivityUtils;

import version.SdkVersion;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class SmartlookFacade {

    /**
     * Static, so every facade instance shares it. Only the last step of a successful setup2 sets
     * it to true, and each guarded method reads it; nothing in this class sets it back to false.
     */
    public static boolean initialized;

    /**
     * Receives the handler registrations and SetupEvent in setup2, and the recording flag and
     * StartRecordingEvent in startRecording2.
     */
    public final SdkLifecycleHandler sdkLifecycleHandler;
    public final Tracker tracker;
    /**
     * Holds a SessionManager despite the field name; it builds the dashboard session and visitor
     * URLs.
     */
    public final SessionManager sessionHandler;
    public final IdentifyHandler identifyHandler;
    public final AutoIntegrationHandler autoIntegrationHandler;
    /**
     * Records navigation events for both the typed and the string-based tracking methods.
     */
    public final SessionEventHandler sessionEventHandler;
    public final SegmentIntegrationHandler segmentIntegrationHandler;
    public final SensitivityHandler sensitivityHandler;
    /**
     * Declared as the interface, but setup2 casts it to ConfigurationHandlerImpl, so any other
     * implementation makes setup2 throw ClassCastException.
     */
    public final ConfigurationHandler configurationHandler;
    public final ReferrerHandler referrerHandler;
    /**
     * Read only by setup2, for the stored-version check and the legacy data wipe.
     */
    public final ConsistencyHandler consistencyHandler;
    public final BridgeInterfaceHandler bridgeInterfaceHandler;

    public SmartlookFacade(SdkLifecycleHandler sdkLifecycleHandler, Tracker tracker, SessionManager sessionHandler,
                           IdentifyHandler identifyHandler, AutoIntegrationHandler autoIntegrationHandler,
                           SessionEventHandler sessionEventHandler,
                           SegmentIntegrationHandler segmentIntegrationHandler,
                           SensitivityHandler sensitivityHandler, ConfigurationHandler configurationHandler,
                           ReferrerHandler referrerHandler, ConsistencyHandler consistencyHandler,
                           BridgeInterfaceHandler bridgeInterfaceHandler) {
        // Every dependency is checked, together with its parameter name, before any field is
        // assigned.
        ParameterChecks.checkParameterIsNotNull(sdkLifecycleHandler, "sdkLifecycleHandler");
        ParameterChecks.checkParameterIsNotNull(tracker, "tracker");
        ParameterChecks.checkParameterIsNotNull(sessionHandler, "sessionHandler");
        ParameterChecks.checkParameterIsNotNull(identifyHandler, "identifyHandler");
        ParameterChecks.checkParameterIsNotNull(autoIntegrationHandler, "autoIntegrationHandler");
        ParameterChecks.checkParameterIsNotNull(sessionEventHandler, "sessionEventHandler");
        ParameterChecks.checkParameterIsNotNull(segmentIntegrationHandler, "segmentIntegrationHandler");
        ParameterChecks.checkParameterIsNotNull(sensitivityHandler, "sensitivityHandler");
        ParameterChecks.checkParameterIsNotNull(configurationHandler, "configurationHandler");
        ParameterChecks.checkParameterIsNotNull(referrerHandler, "referrerHandler");
        ParameterChecks.checkParameterIsNotNull(consistencyHandler, "consistencyHandler");
        ParameterChecks.checkParameterIsNotNull(bridgeInterfaceHandler, "bridgeInterfaceHandler");
        this.sdkLifecycleHandler = sdkLifecycleHandler;
        this.tracker = tracker;
        this.sessionHandler = sessionHandler;
        this.identifyHandler = identifyHandler;
        this.autoIntegrationHandler = autoIntegrationHandler;
        this.sessionEventHandler = sessionEventHandler;
        this.segmentIntegrationHandler = segmentIntegrationHandler;
        this.sensitivityHandler = sensitivityHandler;
        this.configurationHandler = configurationHandler;
        this.referrerHandler = referrerHandler;
        this.consistencyHandler = consistencyHandler;
        this.bridgeInterfaceHandler = bridgeInterfaceHandler;
    }

    /**
     * Returns a middleware bound to the segment integration handler and to the codes of the given
     * options, combined. A null option list stands for ENABLE_DEFAULT.
     */
    public final Middleware createMiddleware(List<? extends SegmentMiddlewareOption> optionList) {
        SegmentIntegrationHandler handler = segmentIntegrationHandler;
        Objects.requireNonNull(handler);
        // Option codes are merged with bitwise OR: for example, options with codes 1 and 4 give 5,
        // and listing an option twice changes nothing. An empty list leaves the value at 0, unlike
        // the null case.
        int optionCodes = 0;
        if (optionList != null) {
            Iterator<? extends SegmentMiddlewareOption> iterator = optionList.iterator();
            while (iterator.hasNext()) {
                optionCodes |= iterator.next().getCode();
            }
        } else {
            optionCodes = SegmentMiddlewareOption.ENABLE_DEFAULT.getCode();
        }
        // The handler and the merged code value are the only state the middleware receives from
        // this method.
        return new SegmentMiddleware(handler, optionCodes);
    }

    /**
     * Parses a JSON settings string into a SetupOptionsBuilder. org.json throws JSONException for
     * malformed text or a missing Fps, StartNewSession or StartNewSessionAndUser field;
     * UseAdaptiveFramerate is optional and defaults to true.
     */
    public final Smartlook.SetupOptionsBuilder buildSetupOptions(String optionsString) throws Exception {
        ParameterChecks.checkParameterIsNotNull(optionsString, "options");

        JSONObject ob = new JSONObject(optionsString);

        String key = JsonUtils.getString(ob, "ApiKey");
        int fps = ob.getInt("Fps");
        boolean startNewSession = ob.getBoolean("StartNewSession");
        boolean startNewSessionAndUser = ob.getBoolean("StartNewSessionAndUser");
        boolean useAdaptiveFramerate = ob.optBoolean("UseAdaptiveFramerate", true);

        // The key is tested only after every field has been read, so a missing required field
        // fails first with JSONException, and only then does a null or empty ApiKey reach the
        // IllegalArgumentException at the end.
        boolean isNotNullOrEmpty = key != null && !ParameterChecks.areEqual(key, "");
        if (isNotNullOrEmpty) {
            Smartlook.SetupOptionsBuilder optionsBuilder = new Smartlook.SetupOptionsBuilder(key)
                    .useAdaptiveFramerate(useAdaptiveFramerate)
                    .setFps(fps);

            // When both flags are true, only startNewSession is applied; startNewSessionAndUser is
            // used only when startNewSession is false.
            if (startNewSession) {
                optionsBuilder.startNewSession();
            } else if (startNewSessionAndUser) {
                optionsBuilder.startNewSessionAndUser();
            }
            ParameterChecks.checkExpressionValueIsNotNull(optionsBuilder, "optionsBuilder");
            return optionsBuilder;
        }
        // Reached only for a null or empty ApiKey; the message carries no detail about which field
        // failed.
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Once initialized is true, every further call does nothing. An empty key only logs a warning
     * and leaves initialized false, so setup can be called again with a valid key.
     */
    public final void setup2(SetupOptions setupOptions) {
        ParameterChecks.checkParameterIsNotNull(setupOptions, "setupOptions");
        if (!initialized) {
            String smartlookApiKey = setupOptions.getSmartlookAPIKey();
            ParameterChecks.checkExpressionValueIsNotNull(smartlookApiKey, "setupOptions.smartlookAPIKey");
            boolean isNotNullOrEmpty;
            // TextUtils.isEmpty is true for both null and the empty string, so either case takes
            // the warning branch.
            if (TextUtils.isEmpty(smartlookApiKey)) {
                WireframeLogger logger = WireframeLogger.logger;
                LogAspect logAspect = LogAspect.MANDATORY;
                LogSeverity severity = LogSeverity.WARN;
                // The message is built and logged only when isLoggable returns the constant with
                // ordinal 0; the same test guards each logger.log call in this class.
                if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                    logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("Smartlook api key cannot be empty!", ", [logAspect: ", logAspect, ']'));
                }
                isNotNullOrEmpty = false;
            } else {
                isNotNullOrEmpty = true;
            }

            if (isNotNullOrEmpty) {
                // Consistency check: wipe legacy data when the stored SDK version is missing or too old
                ConsistencyHandler consistency = this.consistencyHandler;
                Objects.requireNonNull(consistency);
                WireframeLogger logger = WireframeLogger.logger;
                LogAspect logAspect = LogAspect.CONSISTENCY;
                LogSeverity severity = LogSeverity.DEBUG;
                if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                    logger.log(logAspect, severity, "ConsistencyHandler", LogMessageFormatter.format("checkConsistency() called", ", [logAspect: ", logAspect, ']'));
                }
                SdkVersion lastKnownVersion;
                try {
                    // A missing value and a value that fails to parse or cast both end as a null
                    // version, and a null version triggers the wipe below.
                    String storedVersion = ((StorageImpl) consistency.storage).getString("LAST_KNOWN_SDK_VERSION");
                    if (storedVersion != null) {
                        lastKnownVersion = SdkVersion.parse(storedVersion);
                    } else {
                        lastKnownVersion = null;
                    }
                } catch (Exception e) {
                    lastKnownVersion = null;
                }
                // Logs the parsed version, or null, before the comparison decides whether to wipe.
                if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                    String message = "checkConsistency(): lastKnownVersion = " + lastKnownVersion + " ";
                    logger.log(logAspect, severity, "ConsistencyHandler", message + ", [logAspect: " + logAspect + "]");
                }
                // The wipe runs when no version is known or the stored one sorts below
                // ConsistencyHandler.minimalSupportedVersion; an equal or newer version leaves the
                // stored data alone.
                if (lastKnownVersion == null || lastKnownVersion.compareTo(ConsistencyHandler.minimalSupportedVersion) < 0) {
                    LogSeverity infoSeverity = LogSeverity.INFO;
                    if (logger.isLoggable(logAspect, false, infoSeverity).ordinal() == 0) {
                        logger.log(logAspect, infoSeverity, "ConsistencyHandler", LogMessageFormatter.format("checkConsistency() old version going to wipe all legacy data", ", [logAspect: ", logAspect, ']'));
                    }
                    if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                        logger.log(logAspect, severity, "ConsistencyHandler", LogMessageFormatter.format("wipeAllSDKData() called", ", [logAspect: ", logAspect, ']'));
                    }
                    ((StorageImpl) consistency.storage).getPreferences().edit().clear().apply();
                    // LegacyDataWiper is launched on the global coroutine scope and its result is
                    // discarded, so its cleanup can overlap the rest of setup. The version string
                    // written next is what the stored-version check reads on a later setup.
                    KotlinHelpers.launch(CoroutineScopes.global, ThreadContext.dispatcher, null, new LegacyDataWiper(null), 2);
                    ((StorageImpl) consistency.storage).putString("1.8.7-native", "LAST_KNOWN_SDK_VERSION");
                }

                // Apply the setup options to the configuration
                ConfigurationHandlerImpl configuration = (ConfigurationHandlerImpl) this.configurationHandler;
                Objects.requireNonNull(configuration);
                ParameterChecks.checkParameterIsNotNull(setupOptions, "setupOptions");
                // The options supply the event tracking modes that the configuration keeps from
                // now on.
                Collection<EventTrackingMode> eventTrackingModes = setupOptions.getEventTrackingModes();
                ParameterChecks.checkExpressionValueIsNotNull(eventTrackingModes, "setupOptions.eventTrackingModes");
                // An empty mode list falls back to FULL_TRACKING alone, so setup itself never
                // stores an empty list.
                if (!eventTrackingModes.isEmpty()) {
                    List<EventTrackingMode> modes = setupOptions.getEventTrackingModes();
                    ParameterChecks.checkExpressionValueIsNotNull(modes, "setupOptions.eventTrackingModes");
                    configuration.setEventTrackingModes(modes);
                } else {
                    configuration.setEventTrackingModes(KotlinHelpers.listOf(EventTrackingMode.FULL_TRACKING));
                }
                boolean adaptiveFramerateEnabled = setupOptions.isAdaptiveFramerateEnabled();
                ((StorageImpl) configuration.storage).putBoolean(adaptiveFramerateEnabled, "ADAPTIVE_FRAMERATE_ENABLED");
                boolean experimental = setupOptions.isExperimental();
                Objects.requireNonNull(configuration.sdkInfo);
                boolean isFrameworkSdk = ParameterChecks.areEqual("nativeapp", "unreal")
                        || ParameterChecks.areEqual("nativeapp", "unity")
                        || ParameterChecks.areEqual("nativeapp", "unityLite")
                        || ParameterChecks.areEqual("nativeapp", "cocos")
                        || ParameterChecks.areEqual("nativeapp", "flutter");
                ((StorageImpl) configuration.storage).putBoolean(experimental, "SDK_EXPERIMENTAL");
                Storage storage = configuration.storage;
                boolean glSurfaceCapture = isFrameworkSdk || experimental;
                ((StorageImpl) storage).putBoolean(glSurfaceCapture, "GL_SURFACE_CAPTURE");
                Integer fps;
                // A valid fps is persisted as SDK_FRAME_RATE (a null fps that passes the check
                // removes the key instead) and is kept for the encoder; an invalid fps leaves
                // storage unchanged and sets fps to null.
                if (configuration.isValidFps(setupOptions.getFps())) {
                    Integer setupFps = setupOptions.getFps();
                    if (setupFps != null) {
                        int fpsValue = setupFps.intValue();
                        ((StorageImpl) configuration.storage).putInt(fpsValue, "SDK_FRAME_RATE");
                    } else {
                        ((StorageImpl) configuration.storage).remove("SDK_FRAME_RATE");
                    }
                    fps = setupOptions.getFps();
                } else {
                    fps = null;
                }
                // Read after the storage update above, so a valid fps just written is already
                // reflected here.
                Integer storedFramerate = configuration.getFramerate();
                // With no usable fps the encoder runs adaptively at the stored framerate;
                // otherwise it is fixed. For example, if an fps of 2 passes isValidFps,
                // adaptiveFramerate becomes false and framerate 2. VideoEncoder.adaptiveFramerate
                // depends only on fps here, not on the ADAPTIVE_FRAMERATE_ENABLED value stored
                // above.
                if (fps == null) {
                    VideoEncoder.adaptiveFramerate = true;
                    VideoEncoder.framerate = storedFramerate;
                } else {
                    VideoEncoder.adaptiveFramerate = false;
                    VideoEncoder.framerate = fps;
                }
                // Logs the framerate message through the lazy variant, unlike the guarded
                // logger.log calls elsewhere.
                WireframeLogger.logLazily(LogAspect.VIDEO_ENCODING, "a", VideoEncodingMessages.framerateMessage);
                // Without a rendering mode in the options, NATIVE is applied with no option.
                if (setupOptions.getRenderingMode() != null) {
                    configuration.applyRenderingMode(setupOptions.getRenderingMode(), setupOptions.getRenderingModeOption());
                } else {
                    configuration.applyRenderingMode(RenderingMode.NATIVE, null);
                }
                WebGLRecordingMode webGLRecordingMode = setupOptions.getWebGLRecordingMode();
                if (webGLRecordingMode != null) {
                    // WEBGL_ONLY is applied after the rendering-mode step, so it replaces whatever
                    // mode was chosen above with NO_RENDERING. Every non-null WebGL mode is also
                    // stored under its enum name.
                    if (webGLRecordingMode == WebGLRecordingMode.WEBGL_ONLY) {
                        configuration.applyRenderingMode(RenderingMode.NO_RENDERING, null);
                    }
                    ((StorageImpl) configuration.storage).putString(webGLRecordingMode.name(), "WEBGL_RECORDING_MODE");
                }
                // Stored as the enum's ordinal, so the stored number depends on the order of that
                // enum's constants.
                int crashTrackingMode = setupOptions.getCrashTrackingMode().ordinal();
                ((StorageImpl) configuration.storage).putInt(crashTrackingMode, "CRASH_TRACKING_MODE");
                String apiKey = setupOptions.getSmartlookAPIKey();
                ParameterChecks.checkExpressionValueIsNotNull(apiKey, "setupOptions.smartlookAPIKey");
                // Read before the new key is written, so the old and new keys can be compared
                // below.
                String previousSettingKey = configuration.getSettingKey();
                // Keys prefixed alfa_ or beta_ are stored with the prefix removed and switch
                // ServerEnvironment to mode 0 or 1; any other key is stored unchanged and leaves
                // the environment mode as it was. For example, beta_abc stores abc and sets mode
                // 1.
                if (StringUtils.startsWith(apiKey, "alfa_", false, 2)) {
                    String settingKey = StringUtils.replace(apiKey, "alfa_", "", false, 4);
                    ((StorageImpl) configuration.storage).putString(settingKey, "SDK_SETTING_KEY");
                    ServerEnvironment.Companion.getInstance().setMode(0);
                } else if (StringUtils.startsWith(apiKey, "beta_", false, 2)) {
                    String settingKey = StringUtils.replace(apiKey, "beta_", "", false, 4);
                    ((StorageImpl) configuration.storage).putString(settingKey, "SDK_SETTING_KEY");
                    ServerEnvironment.Companion.getInstance().setMode(1);
                } else {
                    ((StorageImpl) configuration.storage).putString(apiKey, "SDK_SETTING_KEY");
                }
                // A different key invalidates the settings received from the server
                if (!ParameterChecks.areEqual(previousSettingKey, configuration.getSettingKey())) {
                    ((StorageImpl) configuration.storage).remove("SERVER_INTERNAL_RENDERING_MODE");
                    ((StorageImpl) configuration.storage).remove("LAST_CHECK_FRAMERATE");
                    ((StorageImpl) configuration.storage).remove("LAST_CHECK_BITRATE");
                    ((StorageImpl) configuration.storage).remove("SERVER_ANALYTICS");
                    ((StorageImpl) configuration.storage).remove("SERVER_IS_ALLOWED_RECORDING");
                    ((StorageImpl) configuration.storage).remove("SERVER_IS_SENSITIVE");
                    ((StorageImpl) configuration.storage).remove("SERVER_MAX_RECORD_DURATION");
                    ((StorageImpl) configuration.storage).remove("SERVER_MAX_SESSION_DURATION");
                    ((StorageImpl) configuration.storage).remove("SERVER_MOBILE_DATA");
                    ((StorageImpl) configuration.storage).remove("SERVER_CAN_SWITCH_RENDERING_MODE");
                    ((StorageImpl) configuration.storage).remove("SERVER_STORE_GROUP");
                    ((StorageImpl) configuration.storage).remove("SERVER_WRITER_HOST");
                    ((StorageImpl) configuration.storage).remove("SERVER_SESSION_TIMEOUT");
                    ((StorageImpl) configuration.storage).remove("SERVER_RECORD_NETWORK");
                    // This block runs only when the stored setting key changed. The comparison
                    // uses the stripped key, so alfa_abc after an earlier abc counts as unchanged
                    // and keeps the cached server values.
                    configuration.resetServerSettings();
                }

                // Register the handlers and start the SDK lifecycle
                SdkLifecycleHandler lifecycleHandler = this.sdkLifecycleHandler;
                Objects.requireNonNull(lifecycleHandler);
                ParameterChecks.checkParameterIsNotNull(setupOptions, "setupOptions");
                EventDispatcher dispatcher = lifecycleHandler.eventDispatcher;
                // Six handlers are gathered in a fixed order: two come from DependencyContainer
                // getters and four are read through LazyValue.getValue.
                HandlerEntry[] entries = new HandlerEntry[6];
                DependencyContainer container = DependencyContainer.INSTANCE;
                entries[0] = container.getPrimaryHandler();
                entries[1] = (DataHandler) ((LazyValue) DependencyContainer.dataHandler).getValue();
                entries[2] = (SessionHandler) ((LazyValue) DependencyContainer.sessionHandler).getValue();
                entries[3] = container.getSecondaryHandler();
                entries[4] = (ScreenshotHandler) ((LazyValue) DependencyContainer.screenshotHandler).getValue();
                entries[5] = (UiHandler) ((LazyValue) DependencyContainer.uiHandler).getValue();
                Iterable<HandlerEntry> handlers = KotlinHelpers.listOfAll(entries);
                Objects.requireNonNull(dispatcher);
                ParameterChecks.checkParameterIsNotNull(handlers, "handlers");
                // Each listener goes into the dispatcher under its handler's key before SetupEvent
                // is dispatched, so all six are registered when the event is sent.
                for (HandlerEntry entry : handlers) {
                    ParameterChecks.checkParameterIsNotNull(entry, "handler");
                    dispatcher.handlers.put(entry.getKey(), entry.getListener());
                }
                // SetupEvent carries the options to the registered handlers. After it, the
                // application context is cast to Application to register the activity callbacks,
                // and that cast throws ClassCastException if the context is any other type.
                EventDispatcher.dispatch(lifecycleHandler.eventDispatcher, KotlinHelpers.listOf(SessionManager.class), null, new SetupEvent(setupOptions), 2);
                ((Application) AppContextProvider.instance.getContext()).registerActivityLifecycleCallbacks(new SdkActivityCallbacks(lifecycleHandler));
                // When the options carry an activity, it is attached, its state recorded, kept in
                // a WeakReference that does not stop garbage collection, announced with an
                // ActivityEvent and finally passed to onActivityReady, in that order.
                Activity activity = setupOptions.getActivity();
                if (activity != null) {
                    LogAspect lifecycleAspect = LogAspect.LIFECYCLE;
                    LogSeverity debugSeverity = LogSeverity.DEBUG;
                    if (logger.isLoggable(lifecycleAspect, false, debugSeverity).ordinal() == 0) {
                        StringBuilder builder = new StringBuilder();
                        logger.log(lifecycleAspect, debugSeverity, "SDKLifecycleHandler",
                                LogActivityFormatter.format(activity, false, 2, MessageBuilder.create("setup(): irregular setup called: activity = "),
                                        builder, ", [logAspect: ", lifecycleAspect, ']'));
                    }
                    lifecycleHandler.attachActivity(activity);
                    lifecycleHandler.updateActivityState(ActivityUtils.stateOf(activity));
                    // startRecording2 later reads this reference to refresh the activity state.
                    lifecycleHandler.activityReference = new WeakReference<>(activity);
                    EventDispatcher.dispatch(lifecycleHandler.eventDispatcher, KotlinHelpers.listOf(SessionManager.class), null, new ActivityEvent(activity), 2);
                    lifecycleHandler.onActivityReady(activity);
                }

                // Set last, so an exception anywhere above leaves the facade uninitialized and the
                // guarded methods still refuse to act; another setup2 call then repeats every
                // step.
                initialized = true;
            }
        }
    }

    /**
     * Before setup the mode is neither applied nor kept for later; the call only logs a warning.
     */
    public final void setRenderingMode2(RenderingMode renderingMode, RenderingModeOption renderingModeOption) {
        if (initialized) {
            configurationHandler.applyRenderingMode(renderingMode, renderingModeOption);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("setRenderingMode() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
    }

    /**
     * All three arguments are checked before the initialized test, so a null argument fails even
     * before setup.
     */
    public final void trackNavigationEvent2(String viewName, ViewType viewType, ViewState viewState) {
        ParameterChecks.checkParameterIsNotNull(viewName, "name");
        ParameterChecks.checkParameterIsNotNull(viewType, "viewType");
        ParameterChecks.checkParameterIsNotNull(viewState, "viewState");

        if (initialized) {
            // The final true is passed unchanged here and by trackBridgeNavigationEvent2.
            sessionEventHandler.trackNavigation(viewName, viewType, viewState, true);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("trackNavigationEvent() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
    }

    /**
     * Works with or without setup and replaces the logger's static settings outright instead of
     * merging them with earlier ones.
     */
    public final void setLogAspects(List<LogAspect> aspects, LogSeverity minimalSeverity) {
        ParameterChecks.checkParameterIsNotNull(aspects, "aspects");
        ParameterChecks.checkParameterIsNotNull(minimalSeverity, "minimalSeverity");

        ParameterChecks.checkParameterIsNotNull(aspects, "$this$distinct");
        // Duplicates collapse in the first set; the result is copied into a new mutable set, which
        // the logger keeps as its enabled aspects.
        Set<LogAspect> aspectSet = CollectionExtensions.toMutableSet(CollectionExtensions.toList(CollectionExtensions.toMutableSet(aspects)));
        ParameterChecks.checkParameterIsNotNull(aspectSet, "aspects");
        ParameterChecks.checkParameterIsNotNull(minimalSeverity, "minimalSeverity");
        boolean allAspectsEnabled = false;
        if (!aspectSet.isEmpty()) {
            for (LogAspect aspect : aspectSet) {
                // Matched by code, so any aspect whose code equals ALL's counts; the loop stops at
                // the first match, and an empty set leaves the flag false.
                if (aspect.getCode() == LogAspect.ALL.getCode()) {
                    allAspectsEnabled = true;
                    break;
                }
            }
        }
        WireframeLogger.allAspectsEnabled = allAspectsEnabled;
        // MANDATORY is added whatever the caller passed, so an empty list still yields the set
        // {MANDATORY}.
        aspectSet.add(LogAspect.MANDATORY);
        WireframeLogger.enabledAspects = aspectSet;
        WireframeLogger.minimalSeverity = minimalSeverity;
    }

    /**
     * The name is checked for null even before setup. After setup, the mode name and option name
     * are converted with RenderingMode.a_2.a and RenderingModeOption.a_2.a; a null option name
     * skips conversion and passes null.
     */
    public final void setRenderingModeByName(String renderingModeName, String renderingModeOption) {
        ParameterChecks.checkParameterIsNotNull(renderingModeName, "renderingMode");
        if (initialized) {
            configurationHandler.applyRenderingMode(
                    RenderingMode.a_2.a(RenderingMode.Companion, renderingModeName, null, 2, null),
                    renderingModeOption != null ? RenderingModeOption.a_2.a(RenderingModeOption.Companion, renderingModeOption, null, 2, null) : null);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("setRenderingMode() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
    }

    /**
     * Returns null before setup. After setup, withoutSecret is passed to
     * SessionManager.getDashboardSessionUrl unchanged.
     */
    public final String getDashboardSessionUrl2(boolean withoutSecret) {
        String dashboardSessionUrl = null;
        if (initialized) {
            dashboardSessionUrl = SessionManager.getDashboardSessionUrl(sessionHandler, null, withoutSecret, 1);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("getDashboardSessionUrl() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
        return dashboardSessionUrl;
    }

    /**
     * Takes the view type and state as strings and converts them with ViewType.a_2.a and
     * ViewState.a_2.a before the same trackNavigation call as trackNavigationEvent2. Only the name
     * and state are null-checked here, not viewType.
     */
    public final void trackBridgeNavigationEvent2(String viewName, String viewType, String viewState) {
        ParameterChecks.checkParameterIsNotNull(viewName, "name");
        ParameterChecks.checkParameterIsNotNull(viewState, "viewState");
        if (initialized) {
            sessionEventHandler.trackNavigation(viewName, ViewType.a_2.a(ViewType.Companion, viewType, null, 2, null),
                    ViewState.a_2.a(ViewState.Companion, viewState, null, 2, null), true);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("trackBridgeNavigationEvent() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
    }

    /**
     * Returns null before setup. After setup, the URL is built for the visitor id currently held
     * by the session manager's visitorStore.
     */
    public final String getDashboardVisitorUrl2() {
        String dashboardVisitorUrl = null;
        if (initialized) {
            SessionManager manager = sessionHandler;
            dashboardVisitorUrl = manager.getDashboardVisitorUrl(manager.visitorStore.getVisitorId());
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("getDashboardVisitorUrl() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
        return dashboardVisitorUrl;
    }

    /**
     * Unlike setup2, this passes the list to the configuration as given, so an empty list is not
     * replaced by FULL_TRACKING.
     */
    public final void setEventTrackingModes(List<? extends EventTrackingMode> eventTrackingMode) {
        ParameterChecks.checkParameterIsNotNull(eventTrackingMode, "eventTrackingMode");
        if (initialized) {
            configurationHandler.setEventTrackingModes(eventTrackingMode);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("setEventTrackingMode() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
    }

    /**
     * After setup, refreshes the state of the activity held in lifecycleHandler.activityReference,
     * then enables recording and dispatches StartRecordingEvent. Before setup nothing changes
     * except the warning.
     */
    public final void startRecording2() {
        if (initialized) {
            SdkLifecycleHandler lifecycleHandler = this.sdkLifecycleHandler;
            Objects.requireNonNull(lifecycleHandler);
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.LIFECYCLE;
            LogSeverity severity = LogSeverity.DEBUG;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "SDKLifecycleHandler", LogMessageFormatter.format("startRecording() called", ", [logAspect: ", logAspect, ']'));
            }
            WeakReference<Activity> activityReference = lifecycleHandler.activityReference;
            // Either the reference or the activity it held may be null; both cases skip the state
            // update, but recording is still enabled.
            if (activityReference != null) {
                Activity activity = activityReference.get();
                if (activity != null) {
                    lifecycleHandler.updateActivityState(ActivityUtils.stateOf(activity));
                }
            }
            // The flag is set before the event is dispatched, so it is already true when
            // StartRecordingEvent goes out.
            lifecycleHandler.recordingEnabled.set(true);
            EventDispatcher.dispatch(lifecycleHandler.eventDispatcher, KotlinHelpers.listOf(SessionManager.class), null, StartRecordingEvent.INSTANCE, 2);
        } else {
            WireframeLogger logger = WireframeLogger.logger;
            LogAspect logAspect = LogAspect.MANDATORY;
            LogSeverity severity = LogSeverity.WARN;
            if (logger.isLoggable(logAspect, false, severity).ordinal() == 0) {
                logger.log(logAspect, severity, "Smartlook", LogMessageFormatter.format("startRecording() cannot be called before SDK setup!", ", [logAspect: ", logAspect, ']'));
            }
        }
    }
}
