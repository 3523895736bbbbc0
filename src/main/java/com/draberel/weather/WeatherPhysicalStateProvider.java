/*
 * Supplies one physical weather snapshot for a server level.
 */
package com.draberel.weather;

import net.minecraft.server.level.ServerLevel;

public interface WeatherPhysicalStateProvider {
  WeatherPhysicalSnapshot snapshot(ServerLevel level);
}
