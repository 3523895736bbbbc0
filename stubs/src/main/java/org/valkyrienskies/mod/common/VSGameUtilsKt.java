// Stand-in for Valkyrien Skies' VSGameUtilsKt (Kotlin file facade): getShipObjectManagingPos answers the ship that
// manages a block position in a level, or null. Here a ship manages a box of blocks placed by the host.
package org.valkyrienskies.mod.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.valkyrienskies.core.api.ships.Ship;

public final class VSGameUtilsKt {
    private static final Map<Level, List<Ship>> SHIPS = new WeakHashMap<>();

    private VSGameUtilsKt() {
    }

    public static Ship getShipObjectManagingPos(Level level, BlockPos pos) {
        for (Ship ship : SHIPS.getOrDefault(level, List.of())) {
            if (ship.manages(pos)) {
                return ship;
            }
        }
        return null;
    }

    /** host: a ship managing the blocks from min to max. */
    public static Ship addShipForHost(Level level, BlockPos min, BlockPos max) {
        List<Ship> ships = SHIPS.computeIfAbsent(level, ignored -> new ArrayList<>());
        Ship ship = new Ship(ships.size() + 1, min, max);
        ships.add(ship);
        return ship;
    }
}
