/*
 * Entry point of the mod that runs on every side. The constructor puts content registration,
 * network registration and common setup on the mod event bus. It hooks weather, forecast-readout
 * and command handlers onto the game event bus, then registers the common config spec. commonSetup
 * only logs whether the two companion mods are loaded.
 */
package com.draberel;

import com.draberel.command.EwdCommand;
import com.draberel.network.ModNetworking;
import com.draberel.registry.ModContent;
import com.draberel.weather.ForecastReadout;
import com.draberel.weather.WeatherRuntimeEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(ExpandedWeather2Dynamics.MODID)
public final class ExpandedWeather2Dynamics {
    public static final String MODID = "expandedweather2dynamics";
    public static final String WEATHER2_MODID = "weather2";
    public static final String COROUTIL_MODID = "coroutil";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ExpandedWeather2Dynamics(IEventBus modEventBus, ModContainer modContainer) {
        ModContent.register(modEventBus);
        modEventBus.addListener(ModNetworking::register);
        modEventBus.addListener(this::commonSetup);
        // Game-bus listeners: NeoForge routes each method reference by the event type of its
        // single parameter.
        NeoForge.EVENT_BUS.addListener(WeatherRuntimeEvents::onLevelTick);
        NeoForge.EVENT_BUS.addListener(WeatherRuntimeEvents::onBlockPlaced);
        NeoForge.EVENT_BUS.addListener(WeatherRuntimeEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(ForecastReadout::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EwdCommand::register);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // When startup logging is off this returns before querying ModList, so nothing is logged.
        if (!Config.LOG_STARTUP.getAsBoolean()) {
            return;
        }
        LOGGER.info("Expanded Weather2 Dynamics loaded. Weather2 present: {}, CoroUtil present: {}",
                ModList.get().isLoaded(WEATHER2_MODID),
                ModList.get().isLoaded(COROUTIL_MODID));
    }
}
