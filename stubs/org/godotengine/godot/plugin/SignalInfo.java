/*
 * Stand-in for Godot's plugin signal description (the engine is not rebuilt here).
 */
package org.godotengine.godot.plugin;

public final class SignalInfo {

    private final String name;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
