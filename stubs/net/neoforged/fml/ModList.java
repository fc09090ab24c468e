// Stand-in for FML's ModList: the mods of the META-INF/neoforge.mods.toml files on the class path.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.util.Collections;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    /**
     * The stub matches a modId line only when a version line comes right after it, unlike
     * NeoForge's full TOML parsing, so any other layout leaves the mod unfound.
     */
    private static final Pattern MOD = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"\\s*\\R\\s*version\\s*=\\s*\"([^\"]+)\"");

    public static ModList get() { return new ModList(); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml")))
                try (InputStream in = url.openStream()) {
                    Matcher mod = MOD.matcher(new String(in.readAllBytes()));
                    while (mod.find()) if (mod.group(1).equals(modId)) {
                        ModuleDescriptor.Version version = ModuleDescriptor.Version.parse(mod.group(2));
                        return Optional.of(new ModContainer(new IModInfo() {
                            @Override public String getModId() { return modId; }
                            @Override public ModuleDescriptor.Version getVersion() { return version; }
                        }));
                    }
                }
        } catch (IOException unreadable) {
            throw new IllegalStateException(unreadable);
        }
        return Optional.empty();
    }
}
