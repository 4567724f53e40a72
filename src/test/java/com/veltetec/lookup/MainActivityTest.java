/*
 * Opens the app through a Phone and checks that launch registers both plugins on the bridge and
 * pushes exactly one dynamic shortcut, whose intent carries the voice action to MainActivity, the
 * same intent Phone's shortcut command fires.
 */
package com.veltetec.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.getcapacitor.Bridge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBringsUpBothPluginsAndPushesTheVoiceShortcut() throws Exception {
        Phone phone = new Phone();
        phone.type("open");
        Bridge bridge = phone.app.get().getBridge();
        assertNotNull(bridge.getPlugin("LookupVoice"));
        assertNotNull(bridge.getPlugin("LookupNative"));

        // The count of one shows that launch pushes no dynamic shortcut besides voice.
        List<ShortcutInfo> shortcuts = phone.application.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        ShortcutInfo voice = shortcuts.get(0);
        assertEquals("voice", voice.getId());
        assertEquals("Voice", voice.getShortLabel().toString());
        assertEquals("Voice search", voice.getLongLabel().toString());
        assertEquals(R.drawable.ic_shortcut_voice, voice.getIcon().getResId());
        Intent intent = voice.getIntent();
        assertEquals(LookupVoicePlugin.ACTION_VOICE, intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
