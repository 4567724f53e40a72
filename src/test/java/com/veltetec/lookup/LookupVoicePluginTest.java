/*
 * Drives the voice plugin end to end through a Phone, writing each step as the command lines
 * Phone.type accepts and checking the bridge replies, spoken text and recognizer starts it prints.
 * JUnit builds a new test instance, and so a new Phone, for every test. A call that waits on a
 * later event shows up only in the output of the line that completes it, which is why many
 * assertions cover a batch of lines.
 */
package com.veltetec.lookup;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Matcher;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The web layer's calls through the bridge of the app that Phone runs. */
@RunWith(RobolectricTestRunner.class)
public class LookupVoicePluginTest {
    private final Phone phone = new Phone();

    /** Types each line (' for ") and returns all that the phone printed, with ' for ". */
    private String type(String... lines) throws Exception {
        // Each printed item ends with a newline, so a batch of lines can be matched with
        // containsString or counted as one string.
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            for (String printed : phone.type(line.replace('\'', '"'))) out.append(printed).append('\n');
        }
        // Swapping back lets the expected JSON in assertions be written with ' inside Java
        // strings.
        return out.toString().replace('"', '\'');
    }

    /** Opens the app with the microphone allowed, listening for "partial" and "level" events. */
    private void openWithMicrophone() throws Exception {
        // Granted before opening, so listen never waits on the permission dialog; the two
        // listeners let partial and level events reach the output.
        shadowOf(phone.application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        type("open", "LookupVoice.addListener {'eventName':'partial'}", "LookupVoice.addListener {'eventName':'level'}");
    }

    private static int count(String out, String part) {
        // The -1 limit keeps trailing empty pieces, so every match counts: "a,a" split on "a"
        // gives three pieces, hence two.
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    private static Matcher<String> listenResolves(String text) {
        return containsString("'listen','success':true,'data':{'text':'" + text + "'}");
    }

    private static SpeechRecognizer recognizer() {
        // The newest recognizer the plugin created, which after an on-device fallback is the
        // regular one.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void voiceShortcutTapsBecomeOneRequestEachHeldUntilReadyThenSentAtOnce() throws Exception {
        // Opening once lets the app push its voice shortcut; closing makes the first shortcut
        // below a cold launch.
        type("open", "close");
        // A cold start, whose intent load() and BridgeActivity's onNewIntent both read, then a tap
        // while the app runs: one request each, held until ready.
        assertEquals("", type("shortcut", "shortcut", "LookupVoice.addListener {'eventName':'request'}"));
        // Both held taps are sent together once the web layer says it is ready.
        assertEquals(2, count(type("LookupVoice.ready"), "'listen':true"));
        // With the app ready, a tap is sent at once as a single request.
        assertEquals(1, count(type("shortcut"), "'listen':true"));
    }

    @Test
    public void statusFollowsTheRecognizersOnThePhone() throws Exception {
        type("open");
        assertThat(type("LookupVoice.status"), containsString("{'speech':true,'onDevice':true,'intelligence':false}"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertThat(type("LookupVoice.status"), containsString("{'speech':true,'onDevice':false,"));
        // With the registered service gone and on-device recognition off, no recognizer is left,
        // so speech turns false too.
        shadowOf(phone.application.getPackageManager()).removeService(Phone.RECOGNIZER);
        assertThat(type("LookupVoice.status"), containsString("{'speech':false,'onDevice':false,"));
    }

    @Test
    public void permissionIsAskedOnceAndADenialExplainsWhereToAllowIt() throws Exception {
        type("open");
        assertThat(type("LookupVoice.requestPermission", "allow"), containsString("{'granted':true}"));
        // Already granted, so no dialog opens: the allow line finds none to answer, yet the call
        // still resolves granted.
        String again = type("LookupVoice.requestPermission", "allow");
        assertThat(again, containsString("{'granted':true}"));
        assertThat(again, containsString("no permission dialog is open"));

        // Denied in the shadow, the next request opens the dialog again, and answering deny
        // resolves with a message pointing to Settings.
        shadowOf(phone.application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertThat(type("LookupVoice.requestPermission", "deny"), containsString("{'granted':false,'message':'Allow the microphone for Tallyfern Search in Settings"));
    }

    @Test
    public void listenSendsHintsAndPartialsAndResolvesWithTheResult() throws Exception {
        openWithMicrophone();
        // 101 copies plus an empty hint in front make 102; the intent carries 100 and no empty
        // one, so empty hints are dropped and the list capped.
        List<String> hints = new ArrayList<>(Collections.nCopies(101, "pasta"));
        hints.add(0, "");
        phone.type("LookupVoice.listen {\"contextualStrings\":" + new JSONArray(hints) + "}");
        List<String> biasing = shadowOf(recognizer()).getLastRecognizerIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS);
        assertEquals(100, biasing.size());
        assertFalse(biasing.contains(""));
        assertThat(type("partial pasta"), containsString("'addListener','success':true,'data':{'text':'pasta'}"));
        // An empty partial sends no event.
        assertEquals("", type("partial "));
        assertThat(type("result pasta salad"), listenResolves("pasta salad"));
    }

    @Test
    public void listenNeedsTheMicrophoneAndARecognizer() throws Exception {
        type("open");
        assertThat(type("LookupVoice.listen"), containsString("'code':'permission'"));
        shadowOf(phone.application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        shadowOf(phone.application.getPackageManager()).removeService(Phone.RECOGNIZER);
        assertThat(type("LookupVoice.listen"), containsString("'code':'unavailable'"));
    }

    @Test
    public void levelsMapMinus2To10DbOntoZeroToOneAtMostEvery100Ms() throws Exception {
        openWithMicrophone();
        // 4 dB lies half way along the 12 dB span from -2 to 10, giving 0.5; the 20 right after
        // falls within the same 100 ms and is dropped.
        String out = type("LookupVoice.listen", "rms 4", "rms 20");
        assertThat(out, containsString("{'level':0.5}"));
        assertEquals(1, count(out, "'level'"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // After 100 ms a level goes out again; 20 dB is above the span and clamps to 1.
        assertThat(type("rms 20"), containsString("{'level':1}"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertThat(type("rms -5"), containsString("{'level':0}"));
    }

    @Test
    public void endingsKeepTheTextHeardSoFar() throws Exception {
        openWithMicrophone();
        assertThat(type("LookupVoice.listen", "partial pasta", "result "), listenResolves("pasta"));
        // A new listen starts with nothing heard, so no-match resolves empty rather than with the
        // earlier pasta.
        assertThat(type("LookupVoice.listen", "error " + SpeechRecognizer.ERROR_NO_MATCH), listenResolves(""));
        // A network error after a partial resolves with that text; with nothing heard it rejects,
        // as the next test shows.
        assertThat(type("LookupVoice.listen", "partial pasta", "error " + SpeechRecognizer.ERROR_NETWORK), listenResolves("pasta"));
    }

    @Test
    public void otherErrorsRejectWithTheirMessageAndCode() throws Exception {
        openWithMicrophone();
        assertThat(type("LookupVoice.listen", "error " + SpeechRecognizer.ERROR_NETWORK),
            containsString("'error':{'message':'Speech recognition needs a connection on this phone. Type the command instead.','code':'speech'}"));
        assertThat(type("LookupVoice.listen", "error " + SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS),
            containsString("'error':{'message':'Allow the microphone for Tallyfern Search.','code':'permission'}"));
    }

    @Test
    public void onDeviceLanguageErrorRetriesOnTheRegularRecognizerForGood() throws Exception {
        openWithMicrophone();
        type("LookupVoice.listen");
        SpeechRecognizer onDevice = recognizer();
        // The language error on the on-device recognizer starts a regular one in its place instead
        // of ending the call.
        String out = type("error " + SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertThat(out, containsString("recognizer listens"));
        assertThat(out, not(containsString("'listen'")));
        assertTrue(shadowOf(onDevice).isDestroyed());
        // The same pending listen resolves from the replacement recognizer.
        assertThat(type("result pasta"), listenResolves("pasta"));
        assertThat(type("LookupVoice.status"), containsString("'onDevice':false"));
    }

    @Test
    public void aNewListenResolvesThePendingOneEmpty() throws Exception {
        openWithMicrophone();
        // The first listen resolves empty although pasta was heard, making way for the second.
        assertThat(type("LookupVoice.listen", "partial pasta", "LookupVoice.listen"), listenResolves(""));
    }

    @Test
    public void stopWaitsForTheResultAndCancelResolvesEmpty() throws Exception {
        openWithMicrophone();
        // stopListening resolves at once, while listen waits for the recognizer's final result.
        String out = type("LookupVoice.listen", "LookupVoice.stopListening");
        assertThat(out, containsString("'stopListening','success':true"));
        assertThat(out, not(containsString("'listen'")));
        assertThat(type("result pasta"), listenResolves("pasta"));

        out = type("LookupVoice.listen", "LookupVoice.cancelListening");
        assertThat(out, listenResolves(""));
        assertTrue(shadowOf(recognizer()).isDestroyed());
    }

    @Test
    public void speakResolvesOnceWhenTheUtteranceEndsOrIsStopped() throws Exception {
        type("open");
        String out = type("LookupVoice.speak {'text':'Three results'}");
        assertThat(out, containsString("speaks: Three results"));
        assertThat(out, containsString("'speak','success':true"));
        assertThat(type("LookupVoice.speak {'text':''}"), not(containsString("speaks:")));

        // Posted without settling, so this speak is still pending when stopSpeaking runs, and its
        // reply appears in that line's output.
        phone.post("LookupVoice", "speak", "{\"text\":\"Two results\"}");
        out = type("LookupVoice.stopSpeaking");
        // The pending speak resolves exactly once, alongside stopSpeaking's own reply.
        assertEquals(1, count(out, "'speak','success':true"));
        assertThat(out, containsString("'stopSpeaking','success':true"));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(engine).isStopped());

        // After the engine reports a failed start, speak still resolves but nothing is spoken.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);
        out = type("LookupVoice.speak {'text':'One result'}");
        assertThat(out, containsString("'speak','success':true"));
        assertThat(out, not(containsString("speaks:")));
    }

    @Test
    public void interpretIsUnavailableAndReplyResolves() throws Exception {
        type("open");
        assertThat(type("LookupVoice.interpret"), containsString("'interpret','success':false,'error':{'message':'Apple Intelligence is only on iPhone.','code':'unavailable'}"));
        assertThat(type("LookupVoice.reply"), containsString("'reply','success':true"));
    }

    @Test
    public void closingDestroysTheRecognizerAndShutsSpeechDown() throws Exception {
        openWithMicrophone();
        // Closing while a listen is pending must release both the recognizer and the speech
        // engine.
        type("LookupVoice.listen", "close");
        assertTrue(shadowOf(recognizer()).isDestroyed());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
