// Stand-in for Minecraft 1.21.1's Options: the ones this mod touches.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public OptionInstance<Integer> guiScale() { return guiScale; }
}
