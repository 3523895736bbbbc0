/*
 * Checks client-side drawing through the scripted host's screen and frame logs. The portable radar
 * must open its screen with the range and the stored storm's texts. Placed radar, anemometer and
 * SPC blocks must draw their panels. The config screen must open from the registered factory. Two
 * helpers pull a block entity's draw line from a frame log and read its quad count for one render
 * type.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.Config;
import com.draberel.radar.ClientRadarStore;
import com.draberel.radar.RadarStormSnapshot;
import com.draberel.spc.SpcRiskBlockEntity;
import com.draberel.weather.SpcRisk;

import host.HostLauncher;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;

class ClientJobsTest {
    @Test
    void portableRadarOpensTheRadarScreenWithItsRangeAndTheStoredStorms() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 60 40 2 2");
        // One tick lets the storm exist before the radar is used.
        host.run("tick 1");
        host.run("give expandedweather2dynamics:portable_radar");
        assertTrue(host.run("use").contains("[screen] client shows RadarScreen \"Portable Radar\""));
        RadarScreen screen = assertInstanceOf(RadarScreen.class, host.minecraft.screen);
        List<String> frame = host.run("tick 1");
        // The client store is looked up by the menu's radar position, so the snapshot must be
        // filed under that position.
        List<RadarStormSnapshot> storms = ClientRadarStore.stormsFor(screen.getMenu().radarPos());
        assertEquals(1, storms.size());
        // Each of the range line, the storm's label and its risk must appear as drawn screen text
        // in the next frame.
        for (String text : List.of("Range " + Config.RADAR_RANGE_BLOCKS.get() + " blocks", storms.get(0).label(), storms.get(0).risk())) {
            assertTrue(frame.stream().anyMatch(line -> line.startsWith("[frame] screen RadarScreen text \"" + text + "\"")), text + " in " + frame);
        }
    }

    @Test
    void radarAnemometerAndSpcPanelsDrawForPlacedBlocks() {
        HostLauncher host = HostLauncher.start();
        // A fixed wind is set before placing blocks, so the anemometer has wind to turn in.
        ServerTickHandler.getWeatherManagerFor(host.level).getWindManager().setWindForHost(90.0F, 1.0F, true);
        host.run("setblock 0 64 4 expandedweather2dynamics:radar_block");
        host.run("setblock 2 64 4 expandedweather2dynamics:anemometer");
        host.run("setblock -2 64 4 expandedweather2dynamics:spc_risk_block");
        // This frame, taken before any storm exists, is the baseline for the comparisons below.
        List<String> bare = host.run("tick 1");
        host.run("storm 30 40 2 2");
        List<String> withStorm = host.run("tick 20");
        // The panel draws the storm's pixels once the radar's snapshot reaches the client store.
        assertTrue(quads(withStorm, "radar_block at 0,64,4", "expandedweather2dynamics_radar_panel") > quads(bare, "radar_block at 0,64,4", "expandedweather2dynamics_radar_panel"));
        // A mast, four arms and four cups, turned further each frame by the wind.
        assertEquals(9, quads(withStorm, "anemometer at 2,64,4", "lightning"));
        // The whole draw line is compared because the quad count alone stays 9 while the cups
        // move.
        assertNotEquals(line(bare, "anemometer at 2,64,4"), line(withStorm, "anemometer at 2,64,4"));
        // Backing, title strip and the six risk bars, the current one underlined, then the two labels.
        SpcRisk risk = ((SpcRiskBlockEntity) host.level.getBlockEntity(new BlockPos(-2, 64, 4))).currentRisk();
        // One backing, one title strip and six bars give 8 quads; a current risk other than NONE
        // adds the underline for 9.
        assertEquals(risk == SpcRisk.NONE ? 8 : 9, quads(withStorm, "spc_risk_block at -2,64,4", "expandedweather2dynamics_radar_panel"));
        for (String text : List.of("SPC CAT", risk.label())) {
            assertTrue(withStorm.stream().anyMatch(l -> l.startsWith("[frame] block entity expandedweather2dynamics:spc_risk_block at -2,64,4 text \"" + text + "\"")), text);
        }
    }

    @Test
    void configScreenOpensFromTheRegisteredFactory() {
        HostLauncher host = HostLauncher.start();
        assertEquals(List.of("[screen] client shows ConfigurationScreen \"expandedweather2dynamics Configuration\""), host.run("configscreen"));
        assertInstanceOf(ConfigurationScreen.class, host.minecraft.screen);
    }

    /**
     * Returns the first draw line for the named block entity, or fails with the whole frame
     * output.
     */
    private static String line(List<String> out, String blockEntity) {
        return out.stream().filter(l -> l.startsWith("[frame] block entity expandedweather2dynamics:" + blockEntity + " drew ")).findFirst()
                .orElseThrow(() -> new AssertionError(blockEntity + " drew nothing in " + out));
    }

    private static int quads(List<String> out, String blockEntity, String renderType) {
        // The count is read from the first match of the render type's quads entry on that line.
        Matcher matcher = Pattern.compile(" drew " + renderType + ": (\\d+) quads").matcher(line(out, blockEntity));
        assertTrue(matcher.find(), renderType);
        return Integer.parseInt(matcher.group(1));
    }
}
