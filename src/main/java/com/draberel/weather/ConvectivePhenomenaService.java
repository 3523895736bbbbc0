/*
 * Server tick entry point that only forwards each level tick to AddonWeatherEventService.
 */
package com.draberel.weather;

import net.minecraft.server.level.ServerLevel;

public final class ConvectivePhenomenaService {
    private ConvectivePhenomenaService() {
    }

    public static void tick(ServerLevel level) {
        AddonWeatherEventService.tick(level);
    }
}
