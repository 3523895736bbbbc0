/*
 * Drives a foliage-sway shader from the weather around the player. Each client tick, sampleWind
 * scans weather2 storms and addon weather events within the configured range. It turns each one
 * into a WindCandidate, keeps the one with the highest strength, and then blends in the physics
 * bridge sample. onClientTick eases three static fields toward that target. At the AFTER_SKY
 * render stage, onRenderLevelStage writes those smoothed values as uniforms into the cutout and
 * cutout-mipped shaders, so these fields are the only state the tick path and the render path
 * share.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.ClientAddonWeatherEventStore;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.SupercellStructureService;
import com.draberel.weather.TornadoWindField;
import com.mojang.blaze3d.shaders.Uniform;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import weather2.ClientTickHandler;
import weather2.weathersystem.WeatherManagerClient;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class FoliageWindController {
    /**
     * Written only by onClientTick and read by onRenderLevelStage. The wind vector is horizontal
     * and in the same mph units as the weather samples; strength and gust are 0..1 fractions.
     */
    private static Vec3 smoothedWind = Vec3.ZERO;
    private static float smoothedStrength;
    private static float smoothedGust;

    private FoliageWindController() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !enabled()) {
            // Let the wind die down gradually instead of snapping to calm.
            smoothedWind = smoothedWind.scale(0.82D);
            // Lerping toward zero at 0.18 is the same 0.82 factor per tick as the vector, so all
            // three fade in step; for example, a strength of 1.0 falls to about 0.14 after ten
            // ticks.
            smoothedStrength = Mth.lerp(0.18F, smoothedStrength, 0.0F);
            smoothedGust = Mth.lerp(0.18F, smoothedGust, 0.0F);
            return;
        }

        WindCandidate target = sampleWind(minecraft.level, minecraft.player);
        // The clamp keeps the per-tick blend factor in 0.001..1, where 1 jumps straight to the
        // target and small values ease toward it over many ticks.
        float smoothing = Mth.clamp(Config.FOLIAGE_WIND_SMOOTHING.get().floatValue(), 0.001F, 1.0F);
        smoothedWind = smoothedWind.lerp(target.wind(), smoothing);
        smoothedStrength = Mth.lerp(smoothing, smoothedStrength, target.strength());
        // Gust moves at 65% of the main rate, so it lags behind the strength; a smoothing of 0.2
        // gives a gust step of 0.13.
        smoothedGust = Mth.lerp(smoothing * 0.65F, smoothedGust, target.gust());
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Uniforms are pushed at this one stage each frame; the other stages leave the shaders
        // untouched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !enabled()) {
            // When disabled, time and strength are zeroed so the shaders receive no sway, and
            // applyUniforms falls back to a +X direction for the zero vector.
            applyUniforms(0.0F, Vec3.ZERO, 0.0F, 0.0F);
            return;
        }

        // Time in seconds at 20 ticks per second, including the partial tick; for example, game
        // time 400 plus 0.5 gives 20.025.
        float time = (minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20.0F;
        applyUniforms(time, smoothedWind, smoothedStrength, smoothedGust);
    }

    public static boolean enabled() {
        return Config.VISUALS_ENABLED.get() && Config.FOLIAGE_WIND_SHADER.get();
    }

    /**
     * The candidates are not summed: each storm and event produces candidates and only the single
     * strongest survives. Range checks use horizontal distance only.
     */
    private static WindCandidate sampleWind(ClientLevel level, Player player) {
        Vec3 playerPos = player.position();
        int range = Config.FOLIAGE_WIND_RENDER_RANGE_BLOCKS.get();
        double rangeSqr = (double) range * range;
        WindCandidate best = WindCandidate.CALM;

        WeatherManagerClient manager = ClientTickHandler.weatherManager;
        if (manager != null) {
            // Iterates over a copy of the storm list, so changes to the manager's list during the
            // loop do not affect it.
            for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
                if (!(object instanceof StormObject storm) || storm.pos == null || storm.isDead || horizontalDistanceSqr(playerPos, storm.pos) > rangeSqr) {
                    continue;
                }
                // The tornado wind field is sampled only for live dynamic vortices, while the
                // supercell and broad winds are sampled for every in-range storm.
                if (DynamicStormController.isDynamicVortex(storm) && !DynamicStormController.isAbsorbedOrDecaying(storm)) {
                    best = best.stronger(fromWindSample(TornadoWindField.sample(storm, level, playerPos)));
                }
                best = best.stronger(fromWindSample(SupercellStructureService.sampleWind(storm, level, playerPos)));
                best = best.stronger(broadStormWind(storm, playerPos, range));
            }
        }

        for (AddonWeatherEvent event : ClientAddonWeatherEventStore.events()) {
            if (event == null || horizontalDistanceSqr(playerPos, event.position()) > rangeSqr) {
                continue;
            }
            best = best.stronger(fromWindSample(sampleAddonWind(event, playerPos)));
        }
        // The physics sample is blended in last, even when every weather candidate was calm.
        return best.withPhysicsSample(PhysicsModFoliageBridge.sample(
                level,
                playerPos,
                Config.FOLIAGE_WIND_THRASH_MPH.get().floatValue()
        ));
    }

    private static WindCandidate broadStormWind(StormObject storm, Vec3 playerPos, int range) {
        // Only storms at thunder stage or above, or storms that are precipitating, produce broad
        // wind.
        if (storm.levelCurIntensityStage < StormObject.STATE_THUNDER && !storm.attrib_precipitation) {
            return WindCandidate.CALM;
        }
        Vec3 motion = storm.motion == null ? Vec3.ZERO : new Vec3(storm.motion.x, 0.0D, storm.motion.z);
        // A storm that is not moving horizontally gives no direction, so it contributes calm.
        if (motion.horizontalDistanceSqr() < 1.0E-5D) {
            return WindCandidate.CALM;
        }
        double distance = Math.sqrt(horizontalDistanceSqr(playerPos, storm.pos));
        double falloff = Mth.clamp(1.0D - distance / Math.max(1.0D, range), 0.0D, 1.0D);
        double stage = Mth.clamp((double) storm.levelCurIntensityStage / StormObject.STATE_STAGE5, 0.0D, 1.0D);
        // Speed grows from 10 to 56 mph across the intensity stages and falls off linearly to zero
        // at the range edge. Example: a stage ratio of 0.5 at 64 blocks with a range of 256 gives
        // a falloff of 0.75, so the speed is (10 + 23) × 0.75 = 24.75 mph.
        Vec3 vector = motion.normalize().scale((10.0D + stage * 46.0D) * falloff);
        return fromWindVector(vector);
    }

    private static TornadoWindField.WindSample sampleAddonWind(AddonWeatherEvent event, Vec3 position) {
        if (event.isLine()) {
            return sampleLineWind(event, position);
        }

        Vec3 center = new Vec3(event.position().x, position.y, event.position().z);
        Vec3 fromCenter = position.subtract(center);
        // Flooring the radius at 0.4 avoids dividing by zero when the player stands at the centre.
        // The vortex centre is taken at the player's own height.
        double radius = Math.max(0.4D, Math.sqrt(fromCenter.x * fromCenter.x + fromCenter.z * fromCenter.z));
        double rmw = Math.max(1.2D, event.radius());
        // The radius of maximum wind is floored at 1.2, and beyond four times that radius the
        // event is calm.
        if (radius > rmw * 4.0D) {
            return TornadoWindField.WindSample.CALM;
        }

        // Rankine-style vortex: linear growth inside the core, power-law decay outside.
        double max = event.maxWindMph();
        // Example: with a maximum of 60 and an rmw of 10, a radius of 5 gives 30, and a radius of
        // 20 gives 60 × 0.5^0.86 ≈ 33.1.
        double tangential = radius <= rmw
                ? max * (radius / rmw)
                : max * Math.pow(rmw / radius, 0.86D);
        Vec3 radial = fromCenter.scale(1.0D / radius);
        // This rotates the outward unit vector 90° in the XZ plane, giving the direction of spin.
        Vec3 tangent = new Vec3(-radial.z, 0.0D, radial.x);
        // Inflow is the share of the tangential speed that points toward the centre; subtypes not
        // listed here use 0.18.
        double inflow = event.type() == StormSubtype.DUST_DEVIL ? 0.10D
                : event.type() == StormSubtype.GUSTNADO ? 0.055D
                : event.type() == StormSubtype.WATERSPOUT ? 0.24D
                : 0.18D;
        Vec3 vector = tangent.scale(tangential).add(radial.scale(-tangential * inflow));
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), radius, rmw * 2.0D, rmw);
    }

    /**
     * Wind is uniform along the segment and falls off linearly with distance from it. Example: a
     * radius of 40 and a distance of 10 give a falloff of 0.75, so a maximum of 50 becomes 37.5
     * mph.
     */
    private static TornadoWindField.WindSample sampleLineWind(AddonWeatherEvent event, Vec3 position) {
        Vec3 start = event.lineStart();
        Vec3 end = event.lineEnd();
        if (start == null || end == null) {
            return TornadoWindField.WindSample.CALM;
        }
        Vec3 closest = closestPointOnSegment(position, start, end);
        double distance = Math.sqrt(horizontalDistanceSqr(position, closest));
        if (distance > event.radius()) {
            return TornadoWindField.WindSample.CALM;
        }
        Vec3 line = end.subtract(start);
        // A zero-length line has no direction, so it falls back to +X.
        Vec3 along = line.horizontalDistanceSqr() < 1.0E-5D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(line.x, 0.0D, line.z).normalize();
        Vec3 motion = event.motion();
        // Without usable motion, the wind blows perpendicular to the line.
        Vec3 forward = motion == null || motion.horizontalDistanceSqr() <= 1.0E-5D
                ? new Vec3(-along.z, 0.0D, along.x)
                : new Vec3(motion.x, 0.0D, motion.z).normalize();
        double falloff = Mth.clamp(1.0D - distance / Math.max(1.0D, event.radius()), 0.0D, 1.0D);
        Vec3 vector = forward.scale(event.maxWindMph() * falloff);
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), distance, event.radius(), event.radius() * 0.5D);
    }

    /**
     * Projects onto the segment in XZ only, clamps to the endpoints and keeps the point's own Y.
     * Example: a segment from (0,0) to (10,0) with the point (15,3) gives t = 1.5, clamped to 1,
     * so the result is x = 10, z = 0.
     */
    private static Vec3 closestPointOnSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 ab = end.subtract(start);
        double lengthSqr = ab.x * ab.x + ab.z * ab.z;
        if (lengthSqr <= 1.0E-5D) {
            return start;
        }
        double t = ((point.x - start.x) * ab.x + (point.z - start.z) * ab.z) / lengthSqr;
        t = Mth.clamp(t, 0.0D, 1.0D);
        return new Vec3(start.x + ab.x * t, point.y, start.z + ab.z * t);
    }

    private static WindCandidate fromWindSample(TornadoWindField.WindSample sample) {
        if (sample == null || sample.speedMph() <= 0.01D) {
            return WindCandidate.CALM;
        }
        // The vertical component is dropped, because only horizontal wind moves foliage.
        return fromWindVector(new Vec3(sample.mphVector().x, 0.0D, sample.mphVector().z));
    }

    private static WindCandidate fromWindVector(Vec3 vector) {
        double speed = Math.sqrt(vector.x * vector.x + vector.z * vector.z);
        if (speed <= 0.01D) {
            return WindCandidate.CALM;
        }
        // The thrash speed is floored at 1 mph. Strength is the share of that speed, and gust only
        // starts above 18 mph. Example: with a thrash of 60, a speed of 39 gives strength 0.65 and
        // gust 21/42 = 0.5.
        float thrash = Math.max(1.0F, Config.FOLIAGE_WIND_THRASH_MPH.get().floatValue());
        float strength = Mth.clamp((float) (speed / thrash), 0.0F, 1.0F);
        float gust = Mth.clamp((float) ((speed - 18.0D) / Math.max(1.0F, thrash - 18.0F)), 0.0F, 1.0F);
        return new WindCandidate(vector, strength, gust);
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private static void applyUniforms(float time, Vec3 wind, float strength, float gust) {
        ShaderInstance cutout = GameRenderer.getRendertypeCutoutShader();
        ShaderInstance cutoutMipped = GameRenderer.getRendertypeCutoutMippedShader();

        // The same values go to both cutout shaders; either one may be absent.
        applyUniforms(cutout, time, wind, strength, gust);
        applyUniforms(cutoutMipped, time, wind, strength, gust);
    }

    private static void applyUniforms(ShaderInstance shader, float time, Vec3 wind, float strength, float gust) {
        if (shader == null) {
            return;
        }
        // Only the direction reaches the shader; the magnitude is carried by the strength uniform.
        // Zero wind defaults to +X.
        Vec3 horizontal = new Vec3(wind.x, 0.0D, wind.z);
        if (horizontal.horizontalDistanceSqr() > 1.0E-5D) {
            horizontal = horizontal.normalize();
        } else {
            horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        }

        setUniform(shader, "FoliageWindVector", (float) horizontal.x, (float) horizontal.z);
        setUniform(shader, "FoliageWindStrength", Mth.clamp(strength, 0.0F, 1.0F));
        setUniform(shader, "FoliageWindTime", time);
        setUniform(shader, "FoliageWindMaxOffset", Config.FOLIAGE_WIND_MAX_OFFSET_BLOCKS.get().floatValue());
        setUniform(shader, "FoliageWindGust", Mth.clamp(gust, 0.0F, 1.0F));
    }

    private static void setUniform(ShaderInstance shader, String name, float value) {
        // A shader that does not declare this uniform is skipped without error.
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) {
            uniform.set(value);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, float first, float second) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) {
            uniform.set(first, second);
        }
    }

    private record WindCandidate(Vec3 wind, float strength, float gust) {
        private static final WindCandidate CALM = new WindCandidate(Vec3.ZERO, 0.0F, 0.0F);

        private WindCandidate stronger(WindCandidate other) {
            // On a tie the current candidate is kept, so the first candidate reaching a given
            // strength wins.
            return other.strength > this.strength ? other : this;
        }

        // Blends the weather wind direction with the physics mod's local wind sample.
        private WindCandidate withPhysicsSample(PhysicsModFoliageBridge.PhysicsWindSample sample) {
            // A weak or directionless physics sample leaves the weather candidate unchanged, and
            // calm weather is replaced outright by the physics sample.
            if (sample == null || sample.strength() <= 0.001F || sample.wind().horizontalDistanceSqr() <= 1.0E-6D) {
                return this;
            }
            if (this.strength <= 0.001F || this.wind.horizontalDistanceSqr() <= 1.0E-6D) {
                return new WindCandidate(sample.wind(), sample.strength(), sample.gust());
            }

            Vec3 weatherDir = this.wind.normalize();
            Vec3 physicsDir = sample.wind().normalize();
            // The weighting favours the weather direction; perpendicular inputs give a direction
            // about 36° away from the weather wind.
            Vec3 mixedDir = weatherDir.scale(0.58D).add(physicsDir.scale(0.42D));
            if (mixedDir.horizontalDistanceSqr() <= 1.0E-6D) {
                mixedDir = weatherDir;
            } else {
                mixedDir = mixedDir.normalize();
            }
            // Speed, strength and gust are each taken as a maximum independently, so the strength
            // need not equal speed divided by the thrash speed.
            double speed = Math.max(this.wind.length(), sample.wind().length() * 0.65D);
            return new WindCandidate(
                    mixedDir.scale(speed),
                    Math.max(this.strength, sample.strength() * 0.85F),
                    Math.max(this.gust, sample.gust())
            );
        }
    }
}
