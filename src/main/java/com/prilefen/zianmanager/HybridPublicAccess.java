/*
 * Gives the mod's command roots a default-true Bukkit permission on hybrid servers, using
 * reflection so that no Bukkit class is needed to load it. register hooks enable onto the
 * server-started event. enable finds the plugin manager, creates or updates one node per root, and
 * recalculates its defaults. It then refreshes online players. A missing Bukkit class ends the
 * work silently, and other reflective failures are logged as a warning.
 */
package com.prilefen.zianmanager;

import java.util.Collection;
import java.util.List;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Bukkit permission compatibility for hybrid servers. */
public final class HybridPublicAccess {
    /**
     * Each root becomes the node minecraft.command.<root>, so adding an entry extends the loop in
     * enable.
     */
    public static final List<String> ROOTS = List.of("zianmanager", "tiempos");

    public static void register() {
        // Deferred until the server has started, when the Bukkit plugin manager can exist; the
        // event object is unused.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent ignored) -> enable());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void enable() {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Class<?> permission = Class.forName("org.bukkit.permissions.Permission");
            // A raw enum class lets Enum.valueOf resolve the TRUE constant by name with no
            // compile-time Bukkit dependency.
            Class<? extends Enum> defaults = (Class<? extends Enum>) Class.forName("org.bukkit.permissions.PermissionDefault");
            Class<?> managerType = Class.forName("org.bukkit.plugin.PluginManager");
            Object manager = bukkit.getMethod("getPluginManager").invoke(null);
            // A null manager ends the method with nothing registered and nothing logged.
            if (manager == null) return;

            Object everyone = Enum.valueOf(defaults, "TRUE");
            for (String root : ROOTS) {
                String node = "minecraft.command." + root;
                Object existing = managerType.getMethod("getPermission", String.class).invoke(manager, node);
                if (existing == null) {
                    // New nodes are built with default TRUE and added; existing nodes keep their
                    // other settings and only have their default switched to TRUE.
                    existing = permission.getConstructor(String.class, defaults).newInstance(node, everyone);
                    managerType.getMethod("addPermission", permission).invoke(manager, existing);
                } else {
                    permission.getMethod("setDefault", defaults).invoke(existing, everyone);
                }
                // Runs after either branch so that permissibles see the changed default.
                managerType.getMethod("recalculatePermissionDefaults", permission).invoke(manager, existing);
            }

            // Refresh online players so they pick up the new defaults and command tree.
            Class<?> permissible = Class.forName("org.bukkit.permissions.Permissible");
            Class<?> player = Class.forName("org.bukkit.entity.Player");
            for (Object online : (Collection<?>) bukkit.getMethod("getOnlinePlayers").invoke(null)) {
                // Permissions are recalculated before updateCommands so the command tree sent to
                // each player reflects the new defaults.
                permissible.getMethod("recalculatePermissions").invoke(online);
                player.getMethod("updateCommands").invoke(online);
            }
            ZianManager.LOGGER.info("Public companion commands registered with Bukkit permission defaults; explicit permission denies remain respected.");
        } catch (ClassNotFoundException ignored) {
            // Normal NeoForge-only installation.
        } catch (ReflectiveOperationException exception) {
            ZianManager.LOGGER.warn("Could not register hybrid public companion permissions; allow minecraft.command.companions in your permission manager.", exception);
        }
    }

    private HybridPublicAccess() {}
}
