/*
 * Stand-in for Godot's plugin signal description (the engine is not rebuilt here).
 */
package org.godotengine.godot.plugin;

public final class SignalInfo {

    private final String name;

    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }
}
