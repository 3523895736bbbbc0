/*
 * Adds time-of-day morning fog on the client. Each client tick computes a target fog strength from
 * the time of day, how much water is near the player, rain and thunder, and the configured
 * density. It then eases the static fogIntensity toward that target. The fog-colour and
 * fog-distance handlers read only that shared value, so they do nothing until ticks have raised it
 * above their thresholds. When there is no level or player, or the feature is off, the value fades
 * back toward zero instead of vanishing at once.
 */
package com.draberel.client;

import com.draberel.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class MorningFogClient {
    /**
     * Shared between the tick handler, which writes it, and the two viewport handlers, which read
     * it; roughly 0 to the configured density.
     */
    private static float fogIntensity;
    private static float waterHumidity;
    /**
     * Game tick at which water is next sampled.
     */
    private static long nextHumiditySampleTick;

    private MorningFogClient() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;

        if (level == null || player == null || !Config.MORNING_FOG_ENABLED.get()) {
            // Fade out quickly when fog is unavailable or disabled.
            fogIntensity = Mth.lerp(0.12F, fogIntensity, 0.0F);
            waterHumidity = 0.0F;
            return;
        }

        long gameTime = level.getGameTime();
        // Resample nearby water once per second.
        if (gameTime >= nextHumiditySampleTick || nextHumiditySampleTick - gameTime > 20L) {
            nextHumiditySampleTick = gameTime + 20L;
            waterHumidity = nearbyWaterHumidity(level, player.blockPosition());
        }

        float morningWindow = morningWindow(level.getDayTime() % 24000L);
        // Thunder subtracts from rain, so full rain alone gives 0.45 but full rain with full
        // thunder gives only 0.10.
        float weatherMoisture = Mth.clamp(level.getRainLevel(1.0F) * 0.45F - level.getThunderLevel(1.0F) * 0.35F, 0.0F, 0.45F);
        // The 0.18 base keeps some fog on dry land; surroundings that are all water in full rain
        // give 0.18 + 0.68 + 0.45 = 1.31, which is clamped to 1.
        float humidity = Mth.clamp(0.18F + waterHumidity * 0.68F + weatherMoisture, 0.0F, 1.0F);
        // For example, a window of 1 with humidity 0.5 and density 1 gives a target of 0.5.
        float target = morningWindow * humidity * Config.MORNING_FOG_DENSITY.get().floatValue();

        // Build up slightly faster than it dissipates.
        fogIntensity = Mth.lerp(target > fogIntensity ? 0.055F : 0.032F, fogIntensity, target);
        // Snapping to zero ends the endless small lerp tail once both values are negligible.
        if (fogIntensity < 0.008F && target < 0.008F) {
            fogIntensity = 0.0F;
        }
    }

    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (fogIntensity <= 0.01F) {
            return;
        }

        // At intensity 1 the blend is 0.72, and it never exceeds 0.78, so some of the vanilla
        // colour always remains.
        float blend = Mth.clamp(fogIntensity * 0.72F, 0.0F, 0.78F);
        event.setRed(Mth.lerp(blend, event.getRed(), 0.74F));
        event.setGreen(Mth.lerp(blend, event.getGreen(), 0.80F));
        event.setBlue(Mth.lerp(blend, event.getBlue(), 0.88F));
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (fogIntensity <= 0.02F) {
            return;
        }

        float pressure = Mth.clamp(fogIntensity, 0.0F, 1.0F);
        // Intensity 0 maps to 180 blocks, 0.5 to 111 and 1 to 42.
        float farPlane = Mth.lerp(pressure, 180.0F, 42.0F);
        // Taking the minimum means this fog can only bring the far plane closer, never push
        // vanilla fog further out.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), farPlane));
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), 0.0F));
        // In NeoForge a RenderFog event must be cancelled for the changed plane distances to be
        // applied.
        event.setCanceled(true);
    }

    // Fog weight over the day: rises before dawn, peaks early morning, gone by mid-morning.
    private static float morningWindow(long dayTime) {
        // From 3200 to 22600 there is no fog.
        if (dayTime > 3_200L && dayTime < 22_600L) {
            return 0.0F;
        }
        if (dayTime >= 22_600L) {
            // Pre-dawn ramp: 23300 gives 0.5 × 0.55 = 0.275, rising to 0.55 just before the day
            // wraps to 0.
            return Mth.clamp((dayTime - 22_600L) / 1_400.0F, 0.0F, 1.0F) * 0.55F;
        }
        if (dayTime <= 1_200L) {
            // The 0.45 floor avoids a drop to zero at the wrap; 600 gives 0.5 and 1200 gives 1.
            return Mth.clamp(dayTime / 1_200.0F, 0.45F, 1.0F);
        }
        // Fades out over 2000 ticks: 2200 gives 0.5 and 3200 gives 0.
        return Mth.clamp(1.0F - ((dayTime - 1_200L) / 2_000.0F), 0.0F, 1.0F);
    }

    // Sparse grid around the player; each loaded water block counts three times.
    private static float nearbyWaterHumidity(ClientLevel level, BlockPos center) {
        int wetSamples = 0;
        int samples = 0;
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();

        for (int dx = -12; dx <= 12; dx += 4) {
            for (int dz = -12; dz <= 12; dz += 4) {
                for (int dy = -3; dy <= 2; dy++) {
                    sample.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.isLoaded(sample)) {
                        continue;
                    }
                    // Only loaded positions count toward the denominator, so unloaded edges do not
                    // dilute the ratio.
                    samples++;
                    if (level.getBlockState(sample).getFluidState().is(FluidTags.WATER)) {
                        // With triple weight, the result reaches 1 once a third of the loaded
                        // samples are water.
                        wetSamples += 3;
                    }
                }
            }
        }

        if (samples <= 0) {
            return 0.0F;
        }
        return Mth.clamp((float) wetSamples / samples, 0.0F, 1.0F);
    }
}
