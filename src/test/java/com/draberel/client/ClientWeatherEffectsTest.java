/*
 * Runs a test host through a tornado and a waterspout and checks the client particles each one
 * leaves. It reads which particle kinds were spawned from the launcher's particle summary. It
 * takes heights from the pivoting particles still alive in the engine and compares them with the
 * storm's vortex centres or the spout's own y.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.weather.DustDevilEntity;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.TornadoWindField;

import extendedrenderer.particle.entity.PivotingParticle;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

import weather2.ClientTickHandler;
import weather2.weathersystem.storm.StormObject;

class ClientWeatherEffectsTest {
    @Test
    void aTornadoNearThePlayerSpawnsDebrisCloudsSticksAndHorizontalVortexTubesOnTheGround() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 0 60 7 7");
        // Keeps only the summary line for these 24 ticks; orElseThrow fails the test if the
        // launcher printed none.
        String added = host.run("tick 24").stream().filter(l -> l.startsWith("[particles] added over 24 ticks: ")).findFirst().orElseThrow();
        // Debris cloud and dust (cloud256), stick debris (vanilla item particles), the horizontal vortices' tubes (debris_2/3 only come from them).
        for (String kind : List.of("EntityRotFX cloud256 x", "vanilla minecraft:item minecraft:stick x", "PivotingParticle debris_2 x")) {
            assertTrue(added.contains(kind), kind + " in " + added);
        }
        // The tubes (placed without a pivot) float at their vortices' lifted centres, not on the ground.
        StormObject storm = (StormObject) ClientTickHandler.weatherManager.getStormObjects().get(0);
        double centreY = DynamicStormController.stateFor(storm).horizontalVortices().stream()
                .mapToDouble(v -> TornadoWindField.horizontalVortexGroundCenter(host.clientLevel, storm, v, storm.pos.y).y).average().orElseThrow();
        // Tubes are the pivoting particles whose pivot has zero length; their mean y may sit up to
        // 0.6 below the vortices' mean centre.
        double tubeY = pivoting(host).stream().filter(p -> p.getPivot().lengthSqr() == 0.0D).mapToDouble(PivotingParticle::getPosY).average().orElseThrow();
        assertTrue(tubeY > centreY - 0.6D, tubeY + " vs " + centreY);
    }

    @Test
    void aWaterspoutWithLongLifeLeftStandsOnTheWater() {
        HostLauncher host = HostLauncher.start();
        host.run("surface -40 10 40 60 minecraft:water");
        host.run("biome -40 10 40 60 ocean");
        host.run("/ewd spawn waterspout 60 10");
        host.run("tick 1");
        DustDevilEntity spout = (DustDevilEntity) host.level.getAllEntities().stream().filter(DustDevilEntity.class::isInstance).findFirst().orElseThrow();
        // Holds the height check to a spout with over 600 ticks left, before the lift the message
        // names.
        assertTrue(spout.lifeTicksRemaining() > 600, "no lift before its last 600 ticks: " + spout.lifeTicksRemaining());
        double low = pivoting(host).stream().mapToDouble(PivotingParticle::getPosY).min().orElseThrow();
        // One pivoting particle less than 2 blocks above the spout's feet is enough to pass.
        assertTrue(low < spout.getY() + 2.0D, low + " above " + spout.getY());
    }

    /**
     * Reads the engine's current list, so it sees only the particles present after the last tick,
     * not every one spawned.
     */
    private static List<PivotingParticle> pivoting(HostLauncher host) {
        return host.minecraft.particleEngine.getParticles().stream().filter(PivotingParticle.class::isInstance).map(PivotingParticle.class::cast).toList();
    }
}
