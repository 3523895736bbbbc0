// Stand-in for Minecraft's Direction: the six block faces with their unit steps and planes.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import net.minecraft.util.Mth;

public enum Direction {
    DOWN(1, 0, -1, 0),
    UP(0, 0, 1, 0),
    NORTH(3, 0, 0, -1),
    SOUTH(2, 0, 0, 1),
    WEST(5, -1, 0, 0),
    EAST(4, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int oppositeIndex;
    private final Vec3i normal;

    Direction(int oppositeIndex, int sx, int sy, int sz) {
        this.oppositeIndex = oppositeIndex;
        this.normal = new Vec3i(sx, sy, sz);
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Direction getOpposite() {
        return values()[oppositeIndex];
    }

    public static Direction from2DDataValue(int v) {
        return BY_2D[Math.abs(v % 4)];
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3);
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }
    }
}
