/*
 * Checks what the level render stages add per frame. It covers downfall sprites from precipitating
 * storms and their vertex budget, the debug quads for weather fronts and how a shorter render
 * range cuts them. It also covers the foliage wind uniforms, which are set only on cutout shaders
 * that declare them.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class LevelStageEffectsTest {
    @Test
    void precipitatingStormsDrawRainSheetsMistAndHailWithinTheBudget() {
        HostLauncher host = HostLauncher.start();
        host.run("time 6000");
        host.run("storm 100 0 1 1");
        host.run("storm -150 0 3 3");
        List<String> frame = host.run("tick 5");
        // One summary line lists each sprite added, as name=count, so the check looks for each
        // name followed by "=".
        String added = FrameLines.line(frame, "particles added to the engine by the level stages");
        for (String sprite : List.of("downfall3=", "cloud=", "hail=")) {
            assertTrue(added.contains(sprite), sprite + " in " + added);
        }
        // 1000 vertices a frame is a budget of 24 particles (its floor).
        host.run("config volumetric_downfall.maxVerticesPerFrame 1000");
        assertEquals(24, FrameLines.number(host.run("tick 1"), "particles added", "stages: (\\d+) "));
    }

    @Test
    void frontsOfTheClientStoreAreDrawnWithinTheirRange() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 0 60 3 3");
        host.run("storm 400 60 1 3");
        List<String> all = host.run("tick 101");
        // All quads drawn with both storms' fronts in range, kept as the baseline for the narrower
        // range.
        double quads = FrameLines.number(all, "level drew debug_quads", ": (\\d+) quads");
        assertTrue(quads > 0);
        host.run("config weather_fronts.renderRangeBlocks 128");
        List<String> near = host.run("tick 1");
        // Either no front is drawn, in which case no debug_quads line exists and number would
        // throw, or fewer quads are drawn than before.
        assertTrue(near.stream().noneMatch(l -> l.startsWith("[frame] level drew debug_quads"))
                || FrameLines.number(near, "level drew debug_quads", ": (\\d+) quads") < quads);
    }

    @Test
    void foliageWindUniformsAreSetOnTheCutoutShadersThatDeclareThem() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 60 0 9 9");
        assertFalse(host.run("tick 1").stream().anyMatch(l -> l.contains("uniforms set")), "vanilla cutout shaders declare none");
        // Makes the host's cutout shaders declare these five uniforms, so the stage now has
        // somewhere to set them.
        host.run("cutoutuniforms FoliageWindVector FoliageWindStrength FoliageWindTime FoliageWindMaxOffset FoliageWindGust");
        List<String> frame = host.run("tick 10");
        // The trailing space keeps the rendertype_cutout prefix from also matching the
        // rendertype_cutout_mipped line.
        for (String shader : List.of("rendertype_cutout ", "rendertype_cutout_mipped ")) {
            String line = FrameLines.line(frame, "shader minecraft:" + shader);
            assertTrue(line.contains("FoliageWindMaxOffset=[0.18]") && line.contains("FoliageWindTime=[0.575]"), line);
        }
        double x = FrameLines.number(frame, "shader minecraft:rendertype_cutout ", "FoliageWindVector=\\[(-?[\\d.]+),");
        double z = FrameLines.number(frame, "shader minecraft:rendertype_cutout ", "FoliageWindVector=\\[-?[\\d.]+, (-?[\\d.]+)]");
        // The vector holds only a direction, length 1 within 0.01; the strength is read separately
        // below.
        assertEquals(1.0, Math.hypot(x, z), 0.01);
        assertTrue(FrameLines.number(frame, "shader minecraft:rendertype_cutout ", "FoliageWindStrength=\\[([\\d.]+)]") > 0.2);
    }
}
