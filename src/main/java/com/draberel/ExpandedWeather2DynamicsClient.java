/*
 * Client-only entry point for the same mod id, loaded only on the client. The constructor exposes
 * a generated config screen and attaches client tick, camera, FOV, fog, world-render-stage and
 * screen/HUD overlay listeners to the game event bus. The static @SubscribeEvent methods are found
 * through the EventBusSubscriber annotation and receive mod-bus registration events. Those
 * handlers bind the radar menu type to its screen, attach renderers to block entity and entity
 * types taken from ModContent, and register the radar shader.
 */
package com.draberel;

import com.draberel.client.AnemometerRenderer;
import com.draberel.client.ClientWeatherEffects;
import com.draberel.client.DustDevilRenderer;
import com.draberel.client.FoliageWindController;
import com.draberel.client.ForecastIconRenderer;
import com.draberel.client.FrontRenderer;
import com.draberel.client.MorningFogClient;
import com.draberel.client.RadarPanelRenderer;
import com.draberel.client.RadarScreen;
import com.draberel.client.RadarShader;
import com.draberel.client.SpcRiskPanelRenderer;
import com.draberel.client.TornadoFearClient;
import com.draberel.client.VolumetricPrecipitationRenderer;
import com.draberel.client.XaeroWeatherOverlayRenderer;
import com.draberel.radar.RadarMenu;
import com.draberel.registry.ModContent;

import java.io.IOException;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = ExpandedWeather2Dynamics.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = ExpandedWeather2Dynamics.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ExpandedWeather2DynamicsClient {
    public ExpandedWeather2DynamicsClient(ModContainer container) {
        // ConfigurationScreen::new lets the mod list open an editor built from the registered
        // config specs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        NeoForge.EVENT_BUS.addListener(ClientWeatherEffects::onClientTick);
        // Several classes contribute more than one listener, such as a tick handler plus render,
        // camera or fog handlers. They share state only through their own classes, so each method
        // reference here is registered independently.
        NeoForge.EVENT_BUS.addListener(FoliageWindController::onClientTick);
        NeoForge.EVENT_BUS.addListener(FoliageWindController::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(TornadoFearClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(TornadoFearClient::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(TornadoFearClient::onFov);
        NeoForge.EVENT_BUS.addListener(TornadoFearClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(TornadoFearClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(MorningFogClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MorningFogClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(MorningFogClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(VolumetricPrecipitationRenderer::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(ForecastIconRenderer::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(FrontRenderer::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(XaeroWeatherOverlayRenderer::onScreenRenderPost);
        NeoForge.EVENT_BUS.addListener(XaeroWeatherOverlayRenderer::onHudRenderPost);
    }

    /**
     * Runs once on the mod bus after client setup and only logs, using the same startup flag as
     * the common entry.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        if (Config.LOG_STARTUP.getAsBoolean()) {
            ExpandedWeather2Dynamics.LOGGER.info("Expanded Weather2 Dynamics client setup complete.");
        }
    }

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        // The explicit lambda parameter types tie RadarMenu to RadarScreen's constructor, so the
        // screen factory matches the registered menu type.
        event.register(ModContent.RADAR_MENU.get(),
                (RadarMenu menu, Inventory inventory, Component title) ->
                        new RadarScreen(menu, inventory, title));
    }

    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each block entity type gets its own renderer constructor, called with the renderer
        // context supplied by the event.
        event.registerBlockEntityRenderer(ModContent.RADAR_BLOCK_ENTITY.get(), RadarPanelRenderer::new);
        event.registerBlockEntityRenderer(ModContent.ANEMOMETER_BLOCK_ENTITY.get(), AnemometerRenderer::new);
        event.registerBlockEntityRenderer(ModContent.SPC_RISK_BLOCK_ENTITY.get(), SpcRiskPanelRenderer::new);
        // One renderer class, DustDevilRenderer, is attached to all four vortex entity types.
        event.registerEntityRenderer(ModContent.DUST_DEVIL_ENTITY.get(), DustDevilRenderer::new);
        event.registerEntityRenderer(ModContent.LANDSPOUT_ENTITY.get(), DustDevilRenderer::new);
        event.registerEntityRenderer(ModContent.WATERSPOUT_ENTITY.get(), DustDevilRenderer::new);
        event.registerEntityRenderer(ModContent.GUSTNADO_ENTITY.get(), DustDevilRenderer::new);
    }

    @SubscribeEvent
    static void registerShaders(RegisterShadersEvent event) throws IOException {
        // An IOException from loading the radar shader is declared rather than caught, so it
        // leaves this handler.
        RadarShader.register(event);
    }
}
