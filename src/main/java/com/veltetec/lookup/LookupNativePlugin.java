package com.veltetec.lookup;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered by MainActivity as "LookupNative"; no caller uses a member of it yet.
@CapacitorPlugin(name = "LookupNative")
public class LookupNativePlugin extends Plugin {}
