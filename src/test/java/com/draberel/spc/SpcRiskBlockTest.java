/*
 * Checks that the SPC risk block computes an outlook from a nearby storm and puts it in the
 * block's update tag for clients. It also checks that the block powers redstone from whichever
 * risk layer its mode shows. Each use advances the mode, changes the signal and resends the tag.
 */
package com.draberel.spc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostLauncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class SpcRiskBlockTest {
    private static final BlockPos SPC = new BlockPos(6, 64, 3);

    @Test
    void computesTheOutlookAndSendsItToClientsInTheUpdateTag() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 6 64 3 expandedweather2dynamics:spc_risk_block");
        host.run("storm 60 60 9 9");
        host.run("tick 20");
        CompoundTag tag = host.level.getLastUpdateTag(SPC);
        assertEquals("HIGH", tag.getString("Categorical"));
        assertEquals("ENHANCED", tag.getString("Tornado"));
        assertEquals(1, tag.getInt("StormCount"));
        assertEquals(15, host.level.getSignal(SPC, Direction.NORTH));
    }

    @Test
    void modesCyclePowerFromTheirLayerAndResync() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 6 64 3 expandedweather2dynamics:spc_risk_block");
        host.run("storm 60 60 9 9");
        host.run("tick 20");
        String[] labels = {"Tornado", "Wind", "Hail", "Categorical"};
        // Expected signal for each label in order: the ENHANCED tornado layer gives 11, while the
        // other layers give 13 or 15.
        int[] powers = {11, 15, 13, 15};
        for (int i = 0; i < labels.length; i++) {
            assertEquals("[actionbar] Dev: SPC mode: " + labels[i], host.run("useon 6 64 3").get(0));
            assertEquals(powers[i], host.level.getSignal(SPC, Direction.NORTH));
            // The mode starts at 0 (Categorical), so use number i+1 reads (i+1) mod 4. The fourth
            // use wraps back to 0.
            assertEquals((i + 1) % 4, host.level.getLastUpdateTag(SPC).getInt("Mode"));
        }
    }
}
