/*
 * Checks that GodotHost.start with no account loads exactly the two plugins, keyed by
 * getPluginName, and that each declares exactly its two expected signals.
 */
package com.pellevik;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadingTest {

    @Test
    public void hostLoadsBothPluginsFromTheManifestWithTheirSignals() throws Exception {
        GodotHost host = new GodotHost().start(null);

        assertEquals(Set.of("World1GoogleIdentity", "World1PlayIntegrity"), host.plugins.keySet());
        assertEquals(Set.of("sign_in_succeeded", "sign_in_failed"), signalNames(host, "World1GoogleIdentity"));
        assertEquals(Set.of("token_received", "integrity_error"), signalNames(host, "World1PlayIntegrity"));
    }

    /**
     * Reduces a plugin's SignalInfo set to names, so order and parameter types play no part; an
     * unknown pluginName gets null from the map and fails here with a NullPointerException.
     */
    private static Set<String> signalNames(GodotHost host, String pluginName) {
        return host.plugins.get(pluginName).getPluginSignals().stream()
                .map(SignalInfo::getName)
                .collect(Collectors.toSet());
    }
}
