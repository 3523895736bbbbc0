/*
 * Runs the severe-weather services once per server tick in a fixed order; null levels and
 * client-side levels are ignored.
 */
package com.draberel.weather;

import net.minecraft.server.level.ServerLevel;

public final class SevereWeatherManager {
    private SevereWeatherManager() {
    }

    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide()) return;
        DailySpcOutlookService.tick(level);
        ConvectivePhenomenaService.tick(level);
        FloodingService.tick(level);
        WeatherDataStreamService.tick(level);
    }
}
