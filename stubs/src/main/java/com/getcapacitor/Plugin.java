// Stand-in for Capacitor's Plugin base class (Capacitor is not served here). The Bridge sets the
// context when it creates the plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    Context context;

    public Context getContext() {
        return context;
    }
}
