// Stand-in for Minecraft 1.21.1's ServerLevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {
    private long gameTime;

    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
}
