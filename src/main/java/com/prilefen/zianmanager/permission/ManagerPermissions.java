package com.prilefen.zianmanager.permission;

import net.minecraft.commands.CommandSourceStack;

/** Permission checks for the nodes zianmanager.&lt;node&gt;. */
public final class ManagerPermissions {
    /** Operator rights, as vanilla's permission level 2 (game master). */
    public static final int ADMIN_LEVEL = 2;

    private ManagerPermissions() {}

    /**
     * Admin nodes need operator rights; the others are open to everyone. The node must be a plain
     * lowercase id, so "admin" stands for zianmanager.admin.
     */
    public static boolean allows(CommandSourceStack source, String node, boolean adminOnly) {
        if (node == null || !node.matches("[a-z0-9_]+(\\.[a-z0-9_]+)*")) {
            throw new IllegalArgumentException("Invalid permission node: zianmanager." + node);
        }
        return !adminOnly || source.hasPermission(ADMIN_LEVEL);
    }
}
