/*
 * Finds a loaded plugin by any of several names, then finds a public instance method on it whose
 * parameters can all be built from a player and a text, and calls that method reflectively.
 * findHook accepts only methods that fillable approves, and invoke fills parameters using the same
 * three tests in the same order. Errors from the call are logged through the caller's logger, not
 * thrown.
 */
package dev.example.supportextender.integration.shared;

import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Lookup and reflective calls shared by the base and advanced bridges.
 */
public final class PluginRuntimeCompat {
    private PluginRuntimeCompat() {
    }

    public static String pluginVersion(Plugin target) {
        String version = target.getDescription().getVersion();
        return version == null || version.isBlank() ? "unknown" : version;
    }

    /**
     * Both sides go through normalizedPluginKey before an exact equals. The first match in the
     * loaded array wins, and null means no candidate matched.
     */
    public static Plugin findPlugin(Plugin[] loaded, List<String> candidates) {
        for (Plugin plugin : loaded) {
            String key = BridgeProfileLoader.normalizedPluginKey(plugin.getName());
            if (candidates.stream().map(BridgeProfileLoader::normalizedPluginKey).anyMatch(key::equals)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Methods declared in org.bukkit (JavaPlugin's own getCommand, for example) never count, and
     * every parameter must be one that invoke can fill.
     */
    public static Method findHook(Class<?> pluginClass, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // getMethods returns public methods, inherited ones included, in no fixed order. If two
        // overloads of one name both fit, either one may be returned.
        for (Method method : pluginClass.getMethods()) {
            if (method.getName().equals(name)
                    && !Modifier.isStatic(method.getModifiers())
                    && !method.getDeclaringClass().getName().startsWith("org.bukkit.")
                    && fillable(method.getParameterTypes())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Player parameters get the player, UUID the player's id and String the text. A throw from
     * the target is logged and stops here.
     */
    public static void invoke(Plugin target, Method method, Player player, String text, Logger logger) {
        Class<?>[] parameters = method.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // isAssignableFrom is true for Player and for each of its supertypes, so an Object or
            // CommandSender parameter also gets the player. This test runs first, so it takes
            // precedence over the UUID and String branches.
            if (parameters[i].isAssignableFrom(Player.class)) {
                arguments[i] = player;
            } else if (parameters[i] == UUID.class) {
                // This runs before the try, so a method with a UUID parameter needs a non-null
                // player.
                arguments[i] = player.getUniqueId();
            } else {
                arguments[i] = text;
            }
        }
        try {
            method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            logger.warning("Bridge call " + target.getName() + "#" + method.getName() + " failed: " + exception.getCause());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.warning("Bridge call " + target.getName() + "#" + method.getName() + " failed: " + exception);
        }
    }

    /**
     * An empty parameter list passes, so a no-argument method is accepted and is called with an
     * empty argument array.
     */
    private static boolean fillable(Class<?>[] parameters) {
        for (Class<?> parameter : parameters) {
            if (!parameter.isAssignableFrom(Player.class) && parameter != UUID.class && parameter != String.class) {
                return false;
            }
        }
        return true;
    }
}
