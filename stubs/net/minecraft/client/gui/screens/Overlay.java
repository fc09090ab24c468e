// Stand-in for Minecraft 1.21.1's Overlay: the loading overlay, never shown here.
package net.minecraft.client.gui.screens;

public abstract class Overlay {}
