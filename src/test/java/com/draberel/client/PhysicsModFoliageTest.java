/*
 * Checks that a wind set through the loaded physics mod reaches the cutout shaders' foliage
 * uniforms, with its direction and strength as given. Turning the bridge's config off drops the
 * strength to almost zero.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class PhysicsModFoliageTest {
    @Test
    void thePhysicsModsWindFeedsTheFoliageWind() {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod physicsmod"); // before the first tick: the bridge reads the flag once
        host.run("cutoutuniforms FoliageWindVector FoliageWindStrength");
        host.run("time 6000");
        // The checks below read the first two numbers back as the wind vector [0.0, -1.0] and the
        // third as the strength 0.9.
        host.run("physicswind 0 -1 0.9");
        List<String> frame = host.run("tick 40");
        String line = FrameLines.line(frame, "shader minecraft:rendertype_cutout ");
        assertTrue(line.contains("FoliageWindVector=[0.0, -1.0]"), line);
        assertEquals(0.9, FrameLines.number(frame, "shader minecraft:rendertype_cutout ", "FoliageWindStrength=\\[([\\d.]+)]"), 0.02);
        host.run("config visuals.foliageWindUsePhysicsMod false");
        assertTrue(FrameLines.number(host.run("tick 40"), "shader minecraft:rendertype_cutout ", "FoliageWindStrength=\\[([\\d.]+)]") < 0.01);
    }
}
