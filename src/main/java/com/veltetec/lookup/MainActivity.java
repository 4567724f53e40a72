/*
 * Registers both plugins before super.onCreate starts the bridge, then publishes a dynamic "voice"
 * shortcut. Its intent carries ACTION_VOICE back to this activity, and LookupVoicePlugin turns
 * that into a listen request for the web layer.
 */
package com.veltetec.lookup;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LookupNativePlugin.class);
        registerPlugin(LookupVoicePlugin.class);
        super.onCreate(savedInstanceState);

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, "voice")
            .setShortLabel(getString(R.string.voice_shortcut_short))
            .setLongLabel(getString(R.string.voice_shortcut_long))
            .setIcon(IconCompat.createWithResource(this, R.drawable.ic_shortcut_voice))
            .setIntent(new Intent(LookupVoicePlugin.ACTION_VOICE, null, this, MainActivity.class))
            .build();
        // Pushing under the fixed id "voice" on every create updates the same shortcut instead of
        // adding duplicates.
        ShortcutManagerCompat.pushDynamicShortcut(this, shortcut);
    }
}
