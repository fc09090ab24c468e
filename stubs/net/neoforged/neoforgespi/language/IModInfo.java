// Stand-in for NeoForge SPI's IModInfo: a mod's id and version from its mods.toml (the version as a JDK version).
package net.neoforged.neoforgespi.language;

import java.lang.module.ModuleDescriptor;

public interface IModInfo {
    String getModId();
    ModuleDescriptor.Version getVersion();
}
