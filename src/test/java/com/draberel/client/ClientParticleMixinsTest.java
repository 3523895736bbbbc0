/*
 * Uses a multi-vortex storm to check the client particle mixins. A funnel layer shrinks during the
 * episode and its rings are scaled only once from their base. Extra ring particles are drawn at
 * places of their own. While a pausing screen is open, Weather2's weather particles stop ageing
 * while others keep going.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.weather.DynamicStormController;

import extendedrenderer.particle.entity.EntityRotFX;
import extendedrenderer.particle.entity.PivotingParticle;

import host.HostLauncher;

import org.junit.jupiter.api.Test;

import weather2.ClientTickHandler;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.tornado.simple.Layer;
import weather2.weathersystem.tornado.simple.TornadoFunnelSimple;

class ClientParticleMixinsTest {
    @Test
    void funnelScaleHoldsRingsSpreadAndWeatherParticlesStopWhilePaused() {
        HostLauncher host = HostLauncher.start();
        // A chance of 1 makes the storm's multi-vortex episode certain to start.
        host.run("config multi_vortex.episodeChance 1");
        host.run("storm 0 60 9 9");
        host.run("tick 16");
        StormObject storm = (StormObject) ClientTickHandler.weatherManager.getStormObjects().get(0);
        TornadoFunnelSimple funnel = ClientTickHandler.weatherManager.getFunnelForHost(storm.ID);
        // Its multi-vortex episode narrows the parent funnel's lower layers.
        for (int n = 0; n < 20 && DynamicStormController.funnelParticleScale(storm, 8, funnel.listLayers.size()) > 0.95F; n++) {
            host.run("tick 1");
        }
        assertTrue(DynamicStormController.funnelParticleScale(storm, 8, funnel.listLayers.size()) < 0.95F);
        host.run("tick 10");
        Layer layer = funnel.listLayers.get(8);
        PivotingParticle ring = layer.getListParticles().get(0);
        float scale = ring.getScale();
        // Three more ticks must leave the ring's scale unchanged.
        host.run("tick 3");
        assertEquals(scale, ring.getScale(), 1.0E-4F, "scaled once from its base, not again each tick");
        // Sub-vortex and horizontal-vortex rings keep their extra particles apart: each is drawn at a place of its own.
        for (String line : host.run("particles")) {
            if (line.startsWith("[particles] PivotingParticle")) {
                String[] parts = line.split(": ")[1].split(" ");
                // The first and fourth fields of each PivotingParticle line must match.
                assertEquals(parts[0], parts[3], line);
            }
        }
        // A pausing screen: Weather2 ticks its particles, the weather ones stand still, others go on.
        EntityRotFX other = new EntityRotFX(host.clientLevel, 0.0D, 70.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        host.minecraft.particleEngine.add(other);
        EntityRotFX weather = (EntityRotFX) host.minecraft.particleEngine.getParticles().stream()
                .filter(p -> p instanceof EntityRotFX rot && rot.weatherEffect && !(p instanceof PivotingParticle)).findFirst().orElseThrow();
        int weatherAge = weather.getAge();
        int otherAge = other.getAge();
        // Opening the config screen pauses the game for the next ticks.
        host.run("configscreen");
        host.run("tick 2");
        // The weather particle's age is unchanged after two paused ticks.
        assertEquals(weatherAge, weather.getAge());
        // The control particle ages by exactly two over the same two ticks.
        assertEquals(otherAge + 2, other.getAge());
    }
}
