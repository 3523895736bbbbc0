// Stand-in for Minecraft's LevelData: the level's own weather flags, raining and thundering.
package net.minecraft.world.level.storage;

public class LevelData {
    private final boolean raining;
    private final boolean thundering;

    public LevelData(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }
}
