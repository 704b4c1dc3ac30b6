/*
 * Stand-in for the Godot engine's Android host (the engine is not rebuilt here). It holds the host's
 * Activity and hands the signals that plugins emit to the host.
 */
package org.godotengine.godot;

import android.app.Activity;

public class Godot {

    /** Receives each signal a plugin emits, with the plugin's name. */
    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object... args);
    }

    private final Activity activity;

    private final SignalListener signalListener;

    public Godot(Activity activity, SignalListener signalListener) {
        this.activity = activity;
        this.signalListener = signalListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onPluginSignal(String pluginName, String signalName, Object... args) {
        signalListener.onSignal(pluginName, signalName, args);
    }
}
