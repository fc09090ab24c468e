// Stand-in host: does NeoForge's part for this mod on a stand-in dedicated server. It builds the mod
// bus, constructs the @Mod class, fires registration, starts a server on the world folder given as argument, fires
// command registration and server start, then runs each console line as a command and ticks the
// server until "stop" (or the end of input). The config folder is "config" beside the world folder.
package net.neoforged.fml;

import com.prilefen.zianmanager.ZianManager;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ExampleHost {
    private static IEventBus modBus;

    private ExampleHost() {}

    /** Mods are constructed once per process, as the loader does; registration events go on modBus. */
    public static synchronized IEventBus loadMods() {
        if (modBus == null) {
            // The bus library logs through log4j-api, which has no backend here: use its simple one.
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            modBus = BusBuilder.builder().build();
            new ZianManager(modBus);
            BuiltInRegistries.REGISTRY.forEach((key, registry) -> modBus.post(new RegisterEvent(key, registry)));
            modBus.post(new EntityAttributeCreationEvent());
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        return modBus;
    }

    public static MinecraftServer startServer(Path world) throws IOException {
        Files.createDirectories(world);
        FMLPaths.loadAbsolutePaths(world.toAbsolutePath().getParent());
        loadMods();
        MinecraftServer server = new MinecraftServer(world.toAbsolutePath());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: ExampleHost <world folder>");
            System.exit(2);
        }
        MinecraftServer server = startServer(Path.of(args[0]));
        System.out.println("Server started on " + server.getWorldPath(LevelResource.ROOT)
                + "; type commands, or stop");
        server.tickServer();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = console.readLine()) != null) {
            if (!line.isBlank()) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            if (server.isRunning()) server.tickServer();
        }
        stopServer(server);
        System.out.println("Server stopped");
    }
}
