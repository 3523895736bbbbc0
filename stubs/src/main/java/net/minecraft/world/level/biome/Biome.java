// Stand-in for Minecraft's Biome: base temperature, downfall and whether it has precipitation;
// rain or snow at a position follows vanilla's rule (snow below 0.15 after the height drop).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float temperature;
    private final float downfall;
    private final boolean hasPrecipitation;

    // host: builds a biome with vanilla climate values (see Biomes for the vanilla ones).
    public Biome(float temperature, float downfall, boolean hasPrecipitation) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /** Temperature at a position: drops by 0.05 per 40 blocks above Y 80 (vanilla, without the noise). */
    public float getTemperature(BlockPos pos) {
        if (pos.getY() > 80) {
            return temperature - (pos.getY() - 80) * 0.05F / 40.0F;
        }
        return temperature;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return getTemperature(pos) >= 0.15F;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return !warmEnoughToRain(pos);
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
