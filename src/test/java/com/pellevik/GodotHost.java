package com.pellevik;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.signin.SignInWithGoogleProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part for the plugins under Robolectric, then runs the calls given in
 * -Dcalls ("Plugin.method arg ...", separated by ';') and prints each answer and each signal.
 * -Daccount names the Google account on the device. Tests load the plugins through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHost {

    private static final String PLUGIN_ENTRY_PREFIX = "org.godotengine.plugin.v2.";

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Each signal as {plugin name, signal name, args...}, in the order they came. */
    public final List<Object[]> signals = new ArrayList<>();

    public final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

    /** Prepares the device, then loads every plugin that the manifest's Godot v2 entries name. */
    public GodotHost start(String account) throws Exception {
        ((ShadowContextImpl) Shadow.extract(activity.getApplication().getBaseContext()))
                .removeSystemService("credential");
        useSignInProvider(SignInWithGoogleProvider.class.getName());
        if (account != null) {
            shadowOf(AccountManager.get(activity)).addAccount(new Account(account, "com.google"));
        }
        Godot godot = new Godot(activity, (plugin, signal, args) -> {
            List<Object> signalWithArgs = new ArrayList<>(List.of(plugin, signal));
            signalWithArgs.addAll(Arrays.asList(args));
            signals.add(signalWithArgs.toArray());
        });
        Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : metaData.keySet()) {
            if (key.startsWith(PLUGIN_ENTRY_PREFIX)) {
                GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                        .getConstructor(Godot.class)
                        .newInstance(godot);
                plugins.put(plugin.getPluginName(), plugin);
            }
        }
        return this;
    }

    /** Installs the credential provider that androidx.credentials finds by its manifest key. */
    public void useSignInProvider(String providerClassName) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = activity.getPackageName();
        service.name = "SignInProviderService";
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", providerClassName);
        shadowOf(activity.getPackageManager()).addOrUpdateService(service);
    }

    /** Calls the @UsedByGodot method that "Plugin.method" names, then runs what the main looper holds. */
    public Object call(String pluginMethod, Object... args) throws Exception {
        String[] names = pluginMethod.split("\\.", 2);
        GodotPlugin plugin = plugins.get(names[0]);
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(names[1])
                    && method.isAnnotationPresent(UsedByGodot.class)
                    && method.getParameterCount() == args.length) {
                Object answer = method.invoke(plugin, args);
                shadowOf(Looper.getMainLooper()).idle();
                return answer;
            }
        }
        throw new NoSuchMethodException(pluginMethod);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        start(System.getProperty("account"));
        System.out.println("loaded " + plugins.keySet());
        for (String line : System.getProperty("calls", "").split(";")) {
            if (line.isBlank()) {
                continue;
            }
            String[] words = line.trim().split("\\s+");
            Object answer = call(words[0], (Object[]) Arrays.copyOfRange(words, 1, words.length));
            System.out.println(line.trim() + " -> " + answer);
            for (Object[] signal : signals) {
                System.out.println("  signal " + Arrays.toString(signal));
            }
            signals.clear();
        }
    }
}
