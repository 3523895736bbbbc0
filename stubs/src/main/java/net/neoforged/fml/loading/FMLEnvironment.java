// Stand-in for FML's FMLEnvironment: the physical side, set by the host launcher.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    // host: the launcher plays both sides in one process, so CLIENT by default; set DEDICATED_SERVER to play a server only.
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
