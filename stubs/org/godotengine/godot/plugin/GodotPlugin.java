/*
 * Stand-in for Godot's Android plugin base class (the engine is not rebuilt here), written from the
 * plugins' calls only.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {

    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public abstract Set<SignalInfo> getPluginSignals();

    /** Hands the signal to the host; a signal that the plugin did not declare is refused. */
    protected void emitSignal(SignalInfo signal, Object... args) {
        if (!getPluginSignals().contains(signal)) {
            throw new IllegalArgumentException(
                    getPluginName() + " did not declare signal " + signal.getName());
        }
        godot.onPluginSignal(getPluginName(), signal.getName(), args);
    }
}
