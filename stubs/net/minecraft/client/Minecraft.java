// Stand-in for Minecraft 1.21.1's client: the open screen, player, level and window; the tick.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    public final File gameDirectory = new File(".");
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resources = new ResourceManager() {};
    private boolean running = true;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    /**
     * Always null in this stub, unlike Minecraft, which returns the loading overlay while one is
     * shown.
     */
    public Overlay getOverlay() { return null; }
    /**
     * A new target on each call here, unlike Minecraft, which returns its one main target.
     */
    public RenderTarget getMainRenderTarget() { return new RenderTarget(); }
    public EntityModelSet getEntityModels() { return new EntityModelSet(); }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ResourceManager getResourceManager() { return resources; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }

    /**
     * Setting null leaves no screen here, unlike Minecraft, which opens the title screen when no
     * level is loaded.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Option 0 picks the largest scale that leaves at least 320×240. */
    public void resizeDisplay() {
        int scale = options.guiScale().get();
        if (scale == 0) for (scale = 1; window.getWidth() / (scale + 1) >= 320 && window.getHeight() / (scale + 1) >= 240; scale++) {}
        window.setGuiScale(scale);
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (getConnection() != null) getConnection().tick();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
