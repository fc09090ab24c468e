// Stand-in for FML's FMLEnvironment: the side. The stand-in runs client and server in one process,
// as single player does, so it is the client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
