/*
 * Puts the player near a strong tornado at noon and compares the frames with a calm one. The roar
 * loops, debris sounds play, the camera rolls and its FOV drops below 70, and the fog darkens and
 * closes in. With reduced motion the camera keeps roll 0 and FOV 70, while the fog still closes.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The fear state is static: the first test sees the first world's ticks (its debris sound timer included).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TornadoFearClientTest {
    /**
     * Order 1 runs this test first; the unannotated test gets JUnit's default order value and
     * sorts after it.
     */
    @Test
    @Order(1)
    void nearATornadoTheCameraShakesFovNarrowsFogDarkensAndClosesAndItRoars() {
        HostLauncher host = HostLauncher.start();
        host.run("time 6000");
        // A frame taken before any storm, used as the baseline for fog colour and distance.
        List<String> calm = host.run("tick 1");
        host.run("storm 30 0 9 9");
        List<String> near = host.run("tick 30");
        near.addAll(host.run("tick 30"));
        assertTrue(near.stream().anyMatch(l -> l.matches("\\[sound] client plays expandedweather2dynamics:tornado_roar at .* looping")), near.toString());
        assertTrue(near.stream().anyMatch(l -> l.matches("\\[sound] minecraft:block\\.(wood\\.hit|gravel\\.hit|grass\\.break|crop\\.break) .*")), "debris sounds");
        // FrameLines reads the first matching line, so these values come from the earliest camera
        // and fog lines across both 30-tick runs.
        assertTrue(Math.abs(FrameLines.number(near, "camera", "roll (-?[\\d.]+)")) > 0.0);
        assertTrue(FrameLines.number(near, "camera", "fov ([\\d.]+)") < 70.0);
        double[] before = FrameLines.fogColour(calm);
        double[] after = FrameLines.fogColour(near);
        for (int i = 0; i < 3; i++) {
            assertTrue(after[i] < before[i] - 0.05, "darker fog " + i);
        }
        assertEquals(192.0, FrameLines.fogFar(calm));
        assertTrue(FrameLines.fogFar(near) < 40.0, FrameLines.line(near, "fog colour"));
    }

    @Test
    void reducedMotionKeepsTheCameraStillButNotTheFog() {
        HostLauncher host = HostLauncher.start();
        host.run("time 6000");
        host.run("config tornado_immersion.accessibilityReducedMotion true");
        host.run("storm 30 0 9 9");
        List<String> near = host.run("tick 30");
        assertEquals(0.0, FrameLines.number(near, "camera", "roll (-?[\\d.]+)"));
        assertEquals(70.0, FrameLines.number(near, "camera", "fov ([\\d.]+)"));
        assertTrue(FrameLines.fogFar(near) < 100.0);
    }
}
