package com.veltetec.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.getcapacitor.Bridge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBringsUpBothPluginsAndPushesTheVoiceShortcut() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertNotNull(bridge.getPlugin("LookupVoice"));
        assertNotNull(bridge.getPlugin("LookupNative"));

        Application application = RuntimeEnvironment.getApplication();
        List<ShortcutInfo> shortcuts = application.getSystemService(ShortcutManager.class).getDynamicShortcuts();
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
