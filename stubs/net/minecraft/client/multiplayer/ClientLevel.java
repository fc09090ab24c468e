// Stand-in for Minecraft 1.21.1's ClientLevel: the dimension the client is in.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    @Override public long getGameTime() { return 0; }
}
