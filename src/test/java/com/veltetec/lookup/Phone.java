/*
 * Acts out a phone under Robolectric: each text command launches, reopens or closes MainActivity,
 * fires the voice shortcut, answers a permission dialog, posts a plugin call over the bridge, or
 * feeds an event to the newest speech recognizer. After every command except an empty line, type
 * lets the bridge thread and main looper drain, then reports what changed: scripts the bridge
 * evaluated to deliver replies and events, new spoken text, and a newly created recognizer. Run as
 * a test it reads commands from standard input; other tests create one and call type directly. The
 * scripts list, spoken index and last-seen recognizer carry across commands so each item is
 * reported once.
 */
package com.veltetec.lookup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric stands in for the phone, and each line of standard input is one thing that
 * the user, the system, the web layer or the speech recognizer does (see README.md). After each
 * line it prints what the app sent to the web layer, spoke, or asked the recognizer to listen for.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** ShadowWebView keeps only the last script; this keeps every one (registered in robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because the shadow is not tied to a Phone; the constructor clears it so a new
         * Phone starts empty.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the parent shadow still keeps its own last script.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The recognition service registered in the constructor; tests remove it through this name to
     * leave no regular recognizer.
     */
    static final ComponentName RECOGNIZER = new ComponentName("com.android.speech", "com.android.speech.Recognizer");
    /**
     * "LookupVoice.listen {...}" gives plugin, method and options text; "LookupVoice.status" gives
     * an empty third group, which post turns into {}.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");
    /**
     * Prefix of the scripts that carry replies and events to the web layer; report strips it and
     * the closing parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final Application application = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> app;
    /**
     * Source of callbackIds, counting up from 1 for each Phone.
     */
    private int calls = 0;
    private TextToSpeech engine;
    /**
     * How many of the current engine's spoken texts were already reported.
     */
    private int spoken = 0;
    /**
     * The last recognizer reported, so a new instance is announced only once.
     */
    private SpeechRecognizer recognizer;

    public Phone() {
        RecordingWebView.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Set before any launch so a query for the current WebView package during start-up finds
        // one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A speech recognition service, so that the regular recognizer exists beside the on-device one.
        PackageManager pm = application.getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(RECOGNIZER);
        // The intent filter on the service interface is what makes the package manager resolve
        // this as a recognition service.
        shadowOf(pm).addIntentFilterForService(RECOGNIZER, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test
    public void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println(); // ends the line of JUnit's progress dot
        // Reads until end of input; each line is trimmed before use.
        for (String line; (line = in.readLine()) != null; ) {
            for (String out : type(line.trim())) System.out.println(out);
        }
    }

    /** Does what one line says, lets the app finish its work, and returns what it sent, spoke and started. */
    List<String> type(String line) throws Exception {
        // Splits only at the first space: "result pasta salad" gives the command "result" and the
        // text "pasta salad".
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Matcher call = CALL.matcher(line);
        List<String> out = new ArrayList<>();
        switch (words[0]) {
            // Returns before settling or reporting, so an empty line prints nothing.
            case "" -> { return out; }
            case "open" -> {
                // A second open while running launches nothing but still settles and reports.
                if (app == null) launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            }
            case "shortcut" -> {
                Intent intent = null;
                for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(application)) {
                    // Takes the intent of the dynamic shortcut with id voice, the same one a
                    // user's tap would send.
                    if (shortcut.getId().equals("voice")) intent = shortcut.getIntent();
                }
                if (intent == null) out.add("the app has pushed no voice shortcut");
                else if (app == null) launch(intent);
                else app.newIntent(intent);
            }
            case "close" -> {
                // Runs the lifecycle in the order the system would before clearing app, so the
                // next open or shortcut launches anew.
                if (app != null) app.pause().stop().destroy();
                app = null;
            }
            case "allow", "deny" -> {
                Activity activity = app == null ? null : app.get();
                // Robolectric records a permission request as a started activity for result;
                // taking it here consumes it, so a second allow finds none.
                var dialog = activity == null ? null : shadowOf(activity).getNextStartedActivityForResult();
                if (dialog == null) {
                    out.add("no permission dialog is open");
                } else {
                    String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    // A new int array holds zeros, which is PERMISSION_GRANTED, so allow needs no
                    // fill.
                    int[] results = new int[names.length];
                    // Allow also grants in the shadow so later permission checks pass; deny marks
                    // every name denied without revoking anything.
                    if (words[0].equals("allow")) shadowOf(application).grantPermissions(names);
                    else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                }
            }
            case "partial", "result", "error", "rms" -> {
                SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                if (latest == null) {
                    out.add("no recognizer has started");
                } else {
                    Bundle results = new Bundle();
                    // Every event gets the text after the command as a single result; "partial "
                    // gives one empty string, while error and rms ignore the bundle.
                    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(rest)));
                    switch (words[0]) {
                        case "partial" -> shadowOf(latest).triggerOnPartialResults(results);
                        case "result" -> shadowOf(latest).triggerOnResults(results);
                        // The code and dB value must be numbers, or parsing throws.
                        case "error" -> shadowOf(latest).triggerOnError(Integer.parseInt(rest));
                        default -> shadowOf(latest).triggerOnRmsChanged(Float.parseFloat(rest));
                    }
                }
            }
            default -> {
                if (!call.matches()) {
                    out.add("unknown command: " + line);
                } else if (app == null) {
                    out.add("the app isn't running: open it first");
                } else {
                    // Plugin calls need a running app because post reaches the bridge through its
                    // WebView.
                    post(call.group(1), call.group(2), call.group(3));
                }
            }
        }
        settle();
        return report(out);
    }

    private void launch(Intent intent) {
        // setup runs the activity through creation, start and resume, which starts the bridge and
        // loads the plugins.
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts a call to the bridge exactly as Capacitor's JavaScript does, without waiting for it. */
    void post(String plugin, String method, String options) throws Exception {
        // Empty options become {}; text that is not valid JSON throws before anything is posted.
        JSONObject message = new JSONObject()
            .put("callbackId", String.valueOf(++calls))
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", new JSONObject(options.isEmpty() ? "{}" : options));
        WebView webView = app.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }

    /** Lets the plugin thread and the main looper run until both are idle; the TTS engine comes up when created. */
    private void settle() throws InterruptedException {
        // Three rounds, because plugin-thread work may post to the main looper and main-looper
        // work back to the plugin thread.
        for (int round = 0; round < 3; round++) {
            if (app != null) {
                Bridge bridge = app.get().getBridge();
                CountDownLatch done = new CountDownLatch(1);
                // The countdown queued behind any pending plugin work returns once that work is
                // done, or after 5 s regardless.
                bridge.execute(done::countDown);
                done.await(5, TimeUnit.SECONDS);
            }
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Only a newly created engine gets onInit(SUCCESS), so a test that sends its own
            // result to an existing engine keeps it.
            if (tts != null && tts != engine) {
                engine = tts;
                // A new engine's spoken list starts empty, so the index restarts at 0.
                spoken = 0;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        }
    }

    private List<String> report(List<String> out) {
        for (String script : RecordingWebView.scripts) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            // Drops the prefix and the final ")" so only the arguments sent to the web layer
            // print.
            out.add("web <- " + script.substring(FROM_NATIVE.length(), script.length() - 1));
        }
        // Cleared so the next command reports only its own scripts.
        RecordingWebView.scripts.clear();
        if (engine != null) {
            List<String> texts = shadowOf(engine).getSpokenTextList();
            for (; spoken < texts.size(); spoken++) out.add("speaks: " + texts.get(spoken));
        }
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (latest != null && latest != recognizer) {
            recognizer = latest;
            Intent intent = shadowOf(latest).getLastRecognizerIntent();
            // Prints null when the recognizer has no intent yet or no biasing list was set.
            out.add("recognizer listens, biasing strings: "
                + (intent == null ? null : intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS)));
        }
        return out;
    }
}
