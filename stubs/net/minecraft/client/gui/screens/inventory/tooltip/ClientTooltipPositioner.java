// Stand-in for Minecraft 1.21.1's ClientTooltipPositioner: where a tooltip goes.
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipPositioner {}
