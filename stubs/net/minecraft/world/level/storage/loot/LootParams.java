// Stand-in for Minecraft 1.21.1's LootParams: the level and parameters a table rolls with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public record LootParams(ServerLevel level, Map<LootContextParam<?>, Object> parameters, LootContextParamSet set) {
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> parameters = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(LootContextParam<T> parameter, T value) { parameters.put(parameter, value); return this; }
        /**
         * Unlike Minecraft, this stub doesn't check the set's required parameters, so missing ones
         * don't throw.
         */
        public LootParams create(LootContextParamSet set) { return new LootParams(level, Map.copyOf(parameters), set); }
    }
}
