// Stand-in for FML's FMLPaths: the game folder and its config folder, set by the host at start.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths value : values()) value.path = gameDir.toAbsolutePath().resolve(value.relative).normalize();
    }

    public Path get() {
        if (path == null) throw new IllegalStateException("FMLPaths not loaded");
        return path;
    }
}
