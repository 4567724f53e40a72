/*
 * Connects Android speech recognition and text-to-speech to the web layer as a Capacitor plugin.
 * Launches through the voice shortcut action become "request" events, which are held in a queue
 * until the web side calls ready. listen creates a recognizer on the UI thread, preferring
 * on-device recognition and falling back to the regular service after an on-device language or
 * service error. While listening it streams throttled "level" and "partial" events, then resolves
 * the call with the last text heard. speak keys each pending call by utterance id so the progress
 * listener can resolve it however the utterance ends.
 */
package com.veltetec.lookup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(
    name = "LookupVoice",
    permissions = { @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO) }
)
public class LookupVoicePlugin extends Plugin {
    // MainActivity's shortcut carries this action, and handleVoiceIntent ignores intents with any
    // other action.
    static final String ACTION_VOICE = "com.veltetec.lookup.VOICE";

    private SpeechRecognizer recognizer;
    private TextToSpeech speech;
    // The single active listen session; recognizer callbacks compare their own call against it, so
    // events from a replaced or finished session are dropped.
    private PluginCall listenCall;
    // Updated by partial and final results and returned on a successful finish; once it is
    // non-empty, a later recognizer error still resolves with this text instead of rejecting.
    private String heard = "";
    // Time in elapsedRealtime milliseconds of the last "level" event, so at most one level event
    // is sent per 100 ms.
    private long levelSent = 0;
    // Set to false after the first on-device failure and never reset, so every later listen uses
    // the regular recognizer and status reports onDevice as false.
    private boolean onDeviceWorks = true;
    private boolean speechReady = false;
    // Guarded by its own lock because utterance progress callbacks can arrive off the thread that
    // calls speak.
    private final Map<String, PluginCall> speakCalls = new HashMap<>();
    // Read and written only while holding the lock on queued, together with that list.
    private boolean webReady = false;
    private final List<JSObject> queued = new ArrayList<>();

    @Override
    public void load() {
        // Initialization completes asynchronously, so speak resolves without speaking until this
        // callback reports success; language and audio attributes are applied only on success.
        speech = new TextToSpeech(getContext(), status -> {
            speechReady = status == TextToSpeech.SUCCESS;
            if (!speechReady) return;
            speech.setLanguage(Locale.US);
            speech.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            );
        });
        // Done, error and stop all resolve the pending speak call, so its promise is settled
        // however the utterance ends.
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {}
            @Override
            public void onDone(String utteranceId) {
                finishSpeaking(utteranceId);
            }
            @Override
            public void onError(String utteranceId) {
                finishSpeaking(utteranceId);
            }
            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                finishSpeaking(utteranceId);
            }
        });

        // Covers a cold start from the shortcut, where the voice action arrives as the launching
        // intent rather than through handleOnNewIntent.
        handleVoiceIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleVoiceIntent(intent);
    }

    @Override
    protected void handleOnDestroy() {
        destroyRecognizer();
        if (speech != null) speech.shutdown();
        super.handleOnDestroy();
    }

    private void handleVoiceIntent(Intent intent) {
        if (intent == null || !ACTION_VOICE.equals(intent.getAction())) return;
        // Rewriting the action means a later check of this same intent object returns early, so it
        // cannot raise a second request.
        intent.setAction(Intent.ACTION_MAIN);
        JSObject event = new JSObject();
        event.put("id", UUID.randomUUID().toString());
        event.put("listen", true);
        // Checking webReady and queuing under the same lock that ready uses means an event cannot
        // slip in between the flush and the flag being set.
        synchronized (queued) {
            if (webReady) notifyListeners("request", event);
            else queued.add(event);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        // On-device recognition can only be queried on API 31 and later.
        boolean onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
        JSObject result = new JSObject();
        result.put("speech", onDevice || SpeechRecognizer.isRecognitionAvailable(context));
        // Reports on-device only while it has not already failed during this plugin's lifetime.
        result.put("onDevice", onDevice && onDeviceWorks);
        result.put("intelligence", false);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When access is already granted, the call resolves without showing a prompt.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            permissionResult(call);
            return;
        }
        // The system result is delivered to permissionResult, found by its method name.
        requestPermissionForAlias("microphone", call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject result = new JSObject();
        result.put("granted", granted);
        if (!granted) {
            result.put(
                "message",
                "Allow the microphone for Tallyfern Search in Settings \u203a Apps \u203a Tallyfern Search \u203a Permissions."
            );
        }
        call.resolve(result);
    }

    @PluginMethod
    public void listen(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Allow the microphone for Tallyfern Search first.", "permission");
            return;
        }

        ArrayList<String> hints = new ArrayList<>();
        JSArray contextual = call.getArray("contextualStrings", new JSArray());
        // Copies at most 100 non-empty strings; empty entries are skipped and do not count toward
        // the limit.
        for (int i = 0; i < contextual.length() && hints.size() < 100; i++) {
            String value = contextual.optString(i, "");
            if (!value.isEmpty()) hints.add(value);
        }

        // The current onDeviceWorks value is read here and passed along, and the recognizer itself
        // is created and driven on the main thread.
        getActivity().runOnUiThread(() -> start(call, hints, onDeviceWorks));
    }

    private void start(PluginCall call, ArrayList<String> hints, boolean preferOnDevice) {
        // Ends any earlier session first, resolving its call with empty text and destroying its
        // recognizer.
        finishListening(false);

        Context context = getContext();
        boolean onDevice = preferOnDevice
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
        if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(context)) {
            call.reject("Speech recognition isn't available on this phone.", "unavailable");
            return;
        }

        // Stops any speech that is playing; the stopped utterance's onStop resolves its own speak
        // call.
        if (speech != null) speech.stop();
        recognizer = onDevice
            ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            : SpeechRecognizer.createSpeechRecognizer(context);
        listenCall = call;
        heard = "";

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Recognition ends after 1400 ms of silence; biasing hints are attached only on API 33 and
        // later, and only when there are any.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1400L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hints.isEmpty()) {
            intent.putStringArrayListExtra(
                RecognizerIntent.EXTRA_BIASING_STRINGS,
                hints
            );
        }

        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {}

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onRmsChanged(float rmsdB) {
                long now = SystemClock.elapsedRealtime();
                // Drops callbacks from a stale session and any that arrive within 100 ms of the
                // previous level event.
                if (listenCall != call || now - levelSent < 100) return;
                levelSent = now;
                // Maps roughly -2..10 dB onto 0..1 and clamps the result: -2 gives 0, 4 gives 0.5,
                // and 13 gives 1.3, clamped to 1.
                float level = Math.min(Math.max((rmsdB + 2f) / 12f, 0f), 1f);
                JSObject data = new JSObject();
                data.put("level", level);
                notifyListeners("level", data);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEndOfSpeech() {}

            @Override
            public void onError(int error) {
                if (listenCall != call) return;
                // These errors mean the recognition service could not serve the language or
                // dropped its connection, as opposed to a failure caused by the audio.
                boolean deviceProblem = error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                    || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT
                    || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED;
                // The on-device recognizer couldn't serve this request; retry with the regular one.
                if (onDevice && deviceProblem && heard.isEmpty()) {
                    // listenCall is cleared before restarting, because otherwise start's
                    // finishListening would resolve the very call being retried with empty text.
                    onDeviceWorks = false;
                    listenCall = null;
                    destroyRecognizer();
                    start(call, hints, false);
                    return;
                }
                // No match or a speech timeout resolves with whatever was heard, possibly empty;
                // any other error also resolves if partial text already exists.
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || !heard.isEmpty()) {
                    finishListening(true);
                    return;
                }
                listenCall = null;
                destroyRecognizer();
                // Other errors reject, with code "permission" for missing microphone permission
                // and "speech" for everything else.
                call.reject(errorMessage(error), error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "permission" : "speech");
            }

            @Override
            public void onResults(Bundle results) {
                if (listenCall != call) return;
                String result = firstResult(results);
                // An empty final result keeps the last partial text instead of clearing it.
                if (!result.isEmpty()) heard = result;
                finishListening(true);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                String partial = firstResult(partialResults);
                if (partial.isEmpty() || listenCall != call) return;
                heard = partial;
                JSObject data = new JSObject();
                data.put("text", partial);
                notifyListeners("partial", data);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {}
        });

        recognizer.startListening(intent);
    }

    private static String firstResult(Bundle bundle) {
        // Yields "" for a null bundle, a missing or empty list, or a null first entry, so callers
        // only check isEmpty.
        ArrayList<String> values = bundle == null
            ? null
            : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
    }

    private static String errorMessage(int error) {
        // Only network, permission, audio and busy errors get specific messages; every other code
        // falls through to the generic retry text.
        if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            return "Speech recognition needs a connection on this phone. Type the command instead.";
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            return "Allow the microphone for Tallyfern Search.";
        }
        if (error == SpeechRecognizer.ERROR_AUDIO) return "The microphone couldn't record. Try again.";
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            return "The speech recognizer is busy. Try again in a moment.";
        }
        return "Speech recognition stopped. Try again.";
    }

    private void finishListening(boolean successful) {
        // The call and text are captured before listenCall is cleared, so each call resolves once;
        // with no active session this only destroys the recognizer. With successful false it
        // resolves with empty text even if something was heard.
        PluginCall call = listenCall;
        String result = successful ? heard : "";
        listenCall = null;
        destroyRecognizer();
        if (call == null) return;
        JSObject data = new JSObject();
        data.put("text", result);
        call.resolve(data);
    }

    private void destroyRecognizer() {
        if (recognizer == null) return;
        // Any in-flight recognition is cancelled before the recognizer is released, and the field
        // is nulled so repeated calls do nothing.
        recognizer.cancel();
        recognizer.destroy();
        recognizer = null;
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only ends audio capture; the listen call is resolved later by the recognizer's
            // onResults or onError, while this call resolves immediately.
            if (recognizer != null) recognizer.stopListening();
            call.resolve();
        });
    }

    @PluginMethod
    public void cancelListening(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The listen call resolves with empty text, discarding anything heard so far.
            finishListening(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Without a ready engine or any text, the call resolves right away and nothing is spoken.
        if (!speechReady || text.isEmpty()) {
            call.resolve();
            return;
        }
        String id = UUID.randomUUID().toString();
        synchronized (speakCalls) {
            // The call is registered before speak is invoked, so a fast onDone can already find
            // it.
            speakCalls.put(id, call);
        }
        // QUEUE_FLUSH drops whatever is playing or queued, and the stop callback for that earlier
        // utterance resolves its call.
        int result = speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        // When speak cannot even queue the utterance, the call resolves now because no progress
        // callback will follow.
        if (result != TextToSpeech.SUCCESS) finishSpeaking(id);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        if (speech != null) speech.stop();
        ArrayList<String> ids;
        synchronized (speakCalls) {
            // Ids are copied under the lock and the calls are resolved outside it, because
            // finishSpeaking takes the same lock.
            ids = new ArrayList<>(speakCalls.keySet());
        }
        for (String id : ids) finishSpeaking(id);
        call.resolve();
    }

    private void finishSpeaking(String id) {
        PluginCall call;
        synchronized (speakCalls) {
            // Removing the entry makes a second finish for the same id, for example from onStop
            // after stopSpeaking, a no-op.
            call = speakCalls.remove(id);
        }
        if (call != null) call.resolve();
    }

    @PluginMethod
    public void interpret(PluginCall call) {
        // Always rejects with code "unavailable" on this platform.
        call.reject("Apple Intelligence is only on iPhone.", "unavailable");
    }

    @PluginMethod
    public void ready(PluginCall call) {
        synchronized (queued) {
            // Flushes every event queued before the web layer was ready, in arrival order; later
            // voice intents are sent directly.
            webReady = true;
            for (JSObject event : queued) notifyListeners("request", event);
            queued.clear();
        }
        call.resolve();
    }

    @PluginMethod
    public void reply(PluginCall call) {
        // Resolves without reading anything from the call.
        call.resolve();
    }
}
