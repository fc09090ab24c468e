// Stand-in for Minecraft 1.21.1's Screenshot: nothing is drawn, so only the message is given.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File directory, String name, RenderTarget target, Consumer<Component> message) {
        message.accept(Component.literal("Saved screenshot as " + name));
    }
}
