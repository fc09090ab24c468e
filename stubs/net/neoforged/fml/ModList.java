// Stand-in for FML's ModList: the mods named by every META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new HashMap<>();

    private ModList() throws IOException {
        Pattern mod = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"\\s*\\R\\s*version\\s*=\\s*\"([^\"]+)\"");
        for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher found = mod.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (found.find()) {
                    String id = found.group(1);
                    ModuleDescriptor.Version version = ModuleDescriptor.Version.parse(found.group(2));
                    mods.put(id, new ModContainer(new IModInfo() {
                        @Override public String getModId() { return id; }
                        @Override public ModuleDescriptor.Version getVersion() { return version; }
                    }));
                }
            }
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            try { instance = new ModList(); } catch (IOException failure) { throw new IllegalStateException(failure); }
        }
        return instance;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
