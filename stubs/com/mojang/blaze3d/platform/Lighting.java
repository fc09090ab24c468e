// Stand-in for blaze3d's Lighting: drawing state, nothing to do here.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}
    public static void setupForEntityInInventory() {}
    public static void setupFor3DItems() {}
}
