/*
 * Each client tick, finds the vortex that most threatens the player and turns it into camera, fog,
 * sound and particle effects. onClientTick scores every live dynamic vortex storm, its satellite
 * tornadoes and nearby addon vortex events by distance, wind and nearness to path and core, and
 * keeps the strongest as a FearSample. It eases a fear level and inside-path, core, eye and
 * interior-fog levels toward targets from that sample, then drives the roar, impact sounds and
 * ground debris. The viewport handlers only read these static fields, so they use whatever the
 * latest tick stored. reset zeroes everything and stops the roar when there is no level or player
 * or the feature is off.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.registry.ModContent;
import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.ClientAddonWeatherEventStore;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.TornadoWindField;

import extendedrenderer.particle.ParticleRegistry;
import extendedrenderer.particle.entity.EntityRotFX;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import weather2.ClientTickHandler;
import weather2.weathersystem.WeatherManagerClient;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Holds only static state and handlers; the private constructor keeps it from being instantiated.
 */
public final class TornadoFearClient {

  /**
   * Smoothed 0..1 fear level that every viewport handler and the sound and debris logic scale
   * from.
   */
  private static float fearIntensity;
  /**
   * Unsmoothed intensity of the current strongest sample, which fearIntensity chases each tick.
   */
  private static float targetFearIntensity;
  private static float insideDamagePathIntensity;
  private static float insideCoreIntensity;
  private static float insideEyeIntensity;
  private static float interiorFogIntensity;
  /**
   * Strongest sample from the last tick; the NONE sentinel marks that nothing is in range.
   */
  private static FearSample activeSample = FearSample.NONE;
  /**
   * Roar instance currently handed to the sound manager, or null when none has been started since
   * the last reset.
   */
  private static TornadoRoarSound roarSound;
  /**
   * Debris spawned this tick, zeroed in onClientTick before spawning so the configured per-tick
   * cap holds.
   */
  private static int particlesThisTick;
  /**
   * Game time before which no impact sound is tried.
   */
  private static long nextImpactSoundTick;

  private TornadoFearClient() {
  }

  /**
   * Order matters: the sample comes first, inside state is updated before interior fog because fog
   * subtracts eye relief, and both come before the roar because its volume reads
   * insideCoreIntensity.
   */
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null || minecraft.player == null || !Config.TORNADO_IMMERSION_ENABLED.get()) {
      reset(minecraft);
      return;
    }

    activeSample = findStrongestSample(minecraft.level, minecraft.player);
    targetFearIntensity = activeSample.intensity();

    // Rises faster than it falls: from 0 toward a target of 1 the first tick reaches 0.16, while
    // from 1 toward 0 it only drops to 0.945.
    float smoothing = targetFearIntensity > fearIntensity ? 0.16F : 0.055F;
    fearIntensity = Mth.lerp(smoothing, fearIntensity, targetFearIntensity);
    // Snaps the slow lerp tail to exactly zero so thresholds such as fear > 0.03 for fog stop
    // firing once the storm is gone.
    if (fearIntensity < 0.01F && targetFearIntensity < 0.01F) {
      fearIntensity = 0.0F;
    }
    updateInsideState();
    updateInteriorFog();

    tickRoar(minecraft);
    tickImpactSounds(minecraft.level, minecraft.player);
    particlesThisTick = 0;
    if (Config.TORNADO_IMMERSION_CLOSE_DEBRIS.get() && shouldSpawnCloseDebris()) {
      spawnCloseDebris(minecraft.level, minecraft.player);
    }
  }

  /**
   * Adds a sway on top of the camera angles while the player is inside the close-effect radius and
   * fear is above 0.04.
   */
  public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
    if (!canMoveCamera()) {
      return;
    }

    // Partial tick is added so the sine waves advance smoothly between game ticks instead of
    // stepping once per tick.
    double tick = Minecraft.getInstance().level == null
        ? 0.0
        : Minecraft.getInstance().level.getGameTime() + event.getPartialTick();
    float strength = rumbleStrength();
    float maxRoll = Config.TORNADO_IMMERSION_MAX_CAMERA_ROLL_DEGREES.get().floatValue();
    // Two sine waves at different speeds give an irregular roll; the peak is at most 1.32 times
    // maxRoll times strength.
    float roll = (float) (Math.sin(tick * 0.86) * maxRoll * strength
        + Math.sin(tick * 2.17) * maxRoll * 0.32F * strength);
    // Yaw and pitch stay small, at most 0.34 and 0.24 degrees at full strength.
    float yaw = (float) (Math.sin(tick * 1.43 + 2.0) * 0.34F * strength);
    float pitch = (float) (Math.cos(tick * 1.08) * 0.24F * strength);

    event.setRoll(event.getRoll() + roll);
    event.setYaw(event.getYaw() + yaw);
    event.setPitch(event.getPitch() + pitch);
  }

  /**
   * Narrows the field of view slightly as fear and core nearness grow, with the eye easing it
   * back.
   */
  public static void onFov(ViewportEvent.ComputeFov event) {
    if (!Config.TORNADO_IMMERSION_ENABLED.get() || !Config.TORNADO_IMMERSION_FOV_PRESSURE.get()
        || Config.TORNADO_IMMERSION_ACCESSIBILITY_REDUCED_MOTION.get()) {
      return;
    }

    // Capped at 0.055, so FOV shrinks by at most 5.5%; fear 1 and core 1 give 0.062, clamped,
    // turning 70 into about 66.2.
    double pressure = Mth.clamp(
        fearIntensity * 0.032F + insideCoreIntensity * 0.030F - insideEyeIntensity * 0.012F,
        0.0F, 0.055F);

    event.setFOV(event.getFOV() * (1.0 - pressure));
  }

  /**
   * Darkens and dusts the fog color in proportion to fear and inside levels; skipped at fear 0.03
   * or below.
   */
  public static void onFogColor(ViewportEvent.ComputeFogColor event) {
    if (!Config.TORNADO_IMMERSION_ENABLED.get() || !Config.TORNADO_IMMERSION_FOG_PRESSURE.get()
        || fearIntensity <= 0.03F) {
      return;
    }

    float insideMultiplier = Config.TORNADO_IMMERSION_INSIDE_FOG_MULTIPLIER.get().floatValue();
    float corePressure = Config.TORNADO_IMMERSION_INSIDE_CORE_EFFECTS.get()
        ? insideCoreIntensity * 0.74F * insideMultiplier
        : 0.0F;
    float eyeRelief = Config.TORNADO_IMMERSION_EYE_EFFECT.get() ? insideEyeIntensity * 0.38F : 0.0F;
    float interiorPressure = interiorFogIntensity * 0.58F * insideMultiplier;
    float pressure = Mth.clamp(fearIntensity * 0.48F + corePressure + interiorPressure - eyeRelief, 0.0F, 0.96F);
    float dust = Mth.clamp((insideCoreIntensity * 0.60F + interiorFogIntensity * 0.36F) * insideMultiplier,
        0.0F, 0.82F);
    // Each channel's target starts as a darkened copy of the current fog color and slides toward a
    // fixed grey-tan value as dust grows toward its 0.82 cap.
    float redTarget = Mth.lerp(dust, event.getRed() * 0.50F, 0.70F);
    float greenTarget = Mth.lerp(dust, event.getGreen() * 0.54F, 0.68F);
    float blueTarget = Mth.lerp(dust, event.getBlue() * 0.64F, 0.66F);
    // Inside the eye the targets are pulled about a third of the way back toward a lightly dimmed
    // original color.
    if (insideEyeIntensity > 0.02F) {
      redTarget = Mth.lerp(insideEyeIntensity * 0.32F, redTarget, event.getRed() * 0.88F);
      greenTarget = Mth.lerp(insideEyeIntensity * 0.32F, greenTarget, event.getGreen() * 0.90F);
      blueTarget = Mth.lerp(insideEyeIntensity * 0.32F, blueTarget, event.getBlue() * 0.95F);
    }

    // Pressure picks how far the final color moves to the target: with fear 0.5 and no inside
    // levels pressure is 0.24, dust is 0, and red ends at 0.88 of its original value.
    event.setRed(Mth.lerp(pressure, event.getRed(), redTarget));
    event.setGreen(Mth.lerp(pressure, event.getGreen(), greenTarget));
    event.setBlue(Mth.lerp(pressure, event.getBlue(), blueTarget));
  }

  /**
   * Pulls the far fog plane in from 150 toward 9 blocks as pressure rises; needs fear above 0.08.
   */
  public static void onRenderFog(ViewportEvent.RenderFog event) {
    if (!Config.TORNADO_IMMERSION_ENABLED.get() || !Config.TORNADO_IMMERSION_FOG_PRESSURE.get()
        || fearIntensity <= 0.08F) {
      return;
    }

    float insideMultiplier = Config.TORNADO_IMMERSION_INSIDE_FOG_MULTIPLIER.get().floatValue();
    float pressure = Mth.clamp(fearIntensity * 0.58F + insideDamagePathIntensity * 0.42F
        + interiorFogIntensity * 0.92F * insideMultiplier
        + insideCoreIntensity * 0.70F * insideMultiplier, 0.0F, 1.0F);
    // Pressure 0.5 gives a far plane of 79.5 blocks.
    float targetFar = Mth.lerp(pressure, 150.0F, 9.0F);
    if (Config.TORNADO_IMMERSION_EYE_EFFECT.get() && insideEyeIntensity > 0.02F) {
      // The eye moves the distance partway back toward 46 blocks, giving a clearer view inside the
      // eye.
      targetFar = Mth.lerp(insideEyeIntensity * 0.55F, targetFar, 46.0F);
    }
    // Math.min keeps any closer fog that was already set, such as underwater fog.
    event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), targetFar));
    event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), 0.0F));
    // NeoForge only applies the changed plane distances when this event is cancelled.
    event.setCanceled(true);
  }

  /**
   * Accessors expose the values from the latest tick to other client code.
   */
  public static float fearIntensity() {
    return fearIntensity;
  }

  public static float insideDamagePathIntensity() {
    return insideDamagePathIntensity;
  }

  public static float insideCoreIntensity() {
    return insideCoreIntensity;
  }

  public static float insideEyeIntensity() {
    return insideEyeIntensity;
  }

  public static Vec3 activeWindVector() {
    return activeSample == null ? Vec3.ZERO : activeSample.windVector();
  }

  public static Vec3 activeCenter() {
    return activeSample == null ? Vec3.ZERO : activeSample.center();
  }

  /**
   * Each target is 1 at the vortex center and falls linearly to 0 at its own radius; all three are
   * 0 when inside effects are off or nothing is active.
   */
  private static void updateInsideState() {
    float targetPath = 0.0F;
    float targetCore = 0.0F;
    float targetEye = 0.0F;
    if (Config.TORNADO_IMMERSION_INSIDE_CORE_EFFECTS.get() && activeSample != FearSample.NONE) {
      // Path reach is half the damage width but never under 6 blocks; core reach is the core
      // radius or 65% of the max-wind radius, at least 8.
      double pathDistance = Math.max(6.0, activeSample.damageWidth() * 0.5D);
      double coreDistance = Math.max(Math.max(activeSample.coreRadius(), activeSample.radiusOfMaxWind() * 0.65F), 8.0F);
      double eyeDistance = Math.max(activeSample.coreRadius() * 0.45F, 4.0F);
      targetPath = Mth.clamp((float) (1.0D - activeSample.distance() / pathDistance), 0.0F, 1.0F);
      targetCore = Mth.clamp((float) (1.0D - activeSample.distance() / coreDistance), 0.0F, 1.0F);
      // The eye only shows in vortices of 105 mph or more and within 45% of the core radius, at
      // least 4 blocks.
      if (Config.TORNADO_IMMERSION_EYE_EFFECT.get()
          && activeSample.windMph() >= 105.0D
          && activeSample.distance() <= eyeDistance) {
        // windGate grows from about 0.095 at 105 mph to 1 at 200 mph; at 200 mph, 2 blocks in with
        // a 20-block core, eye reach is 9 and the target is about 0.78.
        float windGate = Mth.clamp((float) ((activeSample.windMph() - 95.0D) / 105.0D), 0.0F, 1.0F);
        targetEye = Mth.clamp((float) (1.0D - activeSample.distance() / eyeDistance), 0.0F, 1.0F) * windGate;
      }
    }

    insideDamagePathIntensity = lerpInsideState(insideDamagePathIntensity, targetPath);
    insideCoreIntensity = lerpInsideState(insideCoreIntensity, targetCore);
    insideEyeIntensity = lerpInsideState(insideEyeIntensity, targetEye);
  }

  /**
   * Shared easing for the inside levels: rises at 0.24 per tick, falls at 0.075, and snaps to 0
   * once both value and target are below 0.01.
   */
  private static float lerpInsideState(float current, float target) {
    float smoothing = target > current ? 0.24F : 0.075F;
    float value = Mth.lerp(smoothing, current, target);
    return value < 0.01F && target < 0.01F ? 0.0F : value;
  }

  /**
   * Builds a dense fog level from three nested rings around the vortex, weighted 0.42 for path,
   * 0.43 for core and 0.15 for the wider outer ring.
   */
  private static void updateInteriorFog() {
    if (!Config.TORNADO_IMMERSION_FOG_PRESSURE.get() || activeSample == null || activeSample == FearSample.NONE) {
      interiorFogIntensity = lerpInsideState(interiorFogIntensity, 0.0F);
      return;
    }

    double pathRadius = Math.max(12.0D, activeSample.damageWidth() * 0.5D);
    double coreRadius = Math.max(8.0D, Math.max(activeSample.coreRadius(), activeSample.radiusOfMaxWind() * 0.72F));
    // The outer ring reaches 1.65 times the path radius or three times the core radius, whichever
    // is larger, so fog starts to thicken before the path.
    double outerRadius = Math.max(pathRadius * 1.65D, coreRadius * 3.0D);
    float pathPresence = Mth.clamp((float) (1.0D - activeSample.distance() / pathRadius), 0.0F, 1.0F);
    float corePresence = Mth.clamp((float) (1.0D - activeSample.distance() / coreRadius), 0.0F, 1.0F);
    float outerPresence = Mth.clamp((float) (1.0D - activeSample.distance() / outerRadius), 0.0F, 1.0F);
    // Wind scales the ring sum from 0.52 at 55 mph up to 1.0 at 205 mph; at the center at 130 mph
    // the target is 0.76 before eye relief.
    float windPresence = Mth.clamp((float) ((activeSample.windMph() - 55.0D) / 150.0D), 0.0F, 1.0F);
    // Uses insideEyeIntensity already updated this tick, which is why updateInsideState runs
    // first.
    float eyeRelief = Config.TORNADO_IMMERSION_EYE_EFFECT.get() ? insideEyeIntensity * 0.48F : 0.0F;
    float target = Mth.clamp(
        (pathPresence * 0.42F + corePresence * 0.43F + outerPresence * 0.15F) * (0.52F + windPresence * 0.48F)
            - eyeRelief,
        0.0F, 1.0F);
    interiorFogIntensity = lerpInsideState(interiorFogIntensity, target);
  }

  private static boolean canMoveCamera() {
    return Config.TORNADO_IMMERSION_ENABLED.get()
        && Config.TORNADO_IMMERSION_CAMERA_RUMBLE.get()
        && !Config.TORNADO_IMMERSION_ACCESSIBILITY_REDUCED_MOTION.get()
        && closeEffectFalloff() > 0.0F
        && fearIntensity > 0.04F;
  }

  /**
   * Combines fear, weighted more at higher wind up to 250 mph, with core nearness minus eye calm,
   * then scales by closeness.
   */
  private static float rumbleStrength() {
    float wind = activeSample == null ? 0.0F : Mth.clamp((float) (activeSample.windMph() / 250.0D), 0.0F, 1.0F);
    // Example: fear 0.8 at 125 mph gives 0.8 × 0.725 = 0.58; at half the close radius that becomes
    // 0.29 before any EF3 boost.
    float strength = (fearIntensity * (0.45F + wind * 0.55F) + insideCoreIntensity * 0.36F
        - insideEyeIntensity * 0.16F) * closeEffectFalloff();
    if (ef3IntenseActive()) {
      strength *= Config.TORNADO_IMMERSION_EF3_CAMERA_MULTIPLIER.get().floatValue();
    }
    // The EF3 multiplier is applied before the clamp, so it cannot push strength past 1.
    return Mth.clamp(strength, 0.0F, 1.0F);
  }

  /**
   * True when EF3 effects are on and the active sample's wind meets the configured threshold.
   */
  private static boolean ef3IntenseActive() {
    return Config.TORNADO_IMMERSION_INTENSE_EF3_EFFECTS.get()
        && activeSample != null
        && activeSample != FearSample.NONE
        && activeSample.windMph() >= Config.TORNADO_IMMERSION_EF3_WIND_THRESHOLD_MPH.get();
  }

  /**
   * Both asks the roar to stop and tells the sound manager to stop it, then drops the reference so
   * the next active tick makes a fresh instance.
   */
  private static void reset(Minecraft minecraft) {
    fearIntensity = 0.0F;
    targetFearIntensity = 0.0F;
    insideDamagePathIntensity = 0.0F;
    insideCoreIntensity = 0.0F;
    insideEyeIntensity = 0.0F;
    interiorFogIntensity = 0.0F;
    activeSample = FearSample.NONE;
    nextImpactSoundTick = 0L;
    if (roarSound != null) {
      roarSound.requestStop();
      if (minecraft != null) {
        minecraft.getSoundManager().stop(roarSound);
      }
      roarSound = null;
    }
  }

  /**
   * Returns NONE when nothing qualifies; every candidate goes through stronger, so the highest
   * intensity wins across all sources.
   */
  private static FearSample findStrongestSample(ClientLevel level, Player player) {
    FearSample best = FearSample.NONE;
    Vec3 playerPos = player.position();
    WeatherManagerClient manager = ClientTickHandler.weatherManager;
    if (manager != null) {
      // Iterates a copy of the storm list, so changes to the manager's list during the loop do not
      // disturb the iteration.
      for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
        if (!(object instanceof StormObject storm) || storm.pos == null
            || !DynamicStormController.isDynamicVortex(storm)
            || DynamicStormController.isAbsorbedOrDecaying(storm)) {
          continue;
        }

        DynamicStormState state = DynamicStormController.stateFor(storm);
        // The wind is sampled once at the player, and the same sample is reused for every
        // satellite of this storm.
        TornadoWindField.WindSample wind = TornadoWindField.sample(storm, level, playerPos);
        best = stronger(best, sampleFromStorm(
            storm,
            state,
            playerPos,
            storm.pos,
            wind,
            state.damagePathWidth(),
            state.coreRadius(),
            state.radiusOfMaxWind(),
            TornadoWindField.maxWindMph(storm)));

        for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
          Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
          best = stronger(best, sampleFromStorm(
              storm,
              state,
              playerPos,
              center,
              wind,
              satellite.damagePathWidth(),
              satellite.coreRadius(),
              satellite.radiusOfMaxWind(),
              DynamicStormController.satelliteWindMph(storm, satellite)));
        }
      }
    }

    // Addon events that are lines, or are not one of the four small vortex kinds, are ignored.
    for (AddonWeatherEvent event : ClientAddonWeatherEventStore.events()) {
      if (event.isLine() || !isFearVortex(event.type())) {
        continue;
      }
      Vec3 center = event.position();
      double distance = horizontalDistance(playerPos, center);
      if (distance > Config.TORNADO_IMMERSION_RENDER_RANGE_BLOCKS.get()) {
        continue;
      }
      Vec3 vector = addonVortexWind(event, playerPos);
      // Addon events carry only a radius, so core and max-wind radii are derived from it, with
      // damage width taken as twice the radius.
      float coreRadius = Math.max(2.0F, event.radius() * 0.35F);
      float radiusOfMaxWind = Math.max(3.0F, event.radius());
      best = stronger(best, sampleFromValues(
          center,
          vector,
          event.maxWindMph(),
          distance,
          event.radius() * 2.0F,
          coreRadius,
          radiusOfMaxWind,
          event.type() == StormSubtype.DUST_DEVIL ? 0.52F : 0.78F));
    }
    return best;
  }

  /**
   * Out-of-range vortices yield NONE; otherwise the multiplier grows with the storm's intensity
   * stage above forming.
   */
  private static FearSample sampleFromStorm(
      StormObject storm,
      DynamicStormState state,
      Vec3 playerPos,
      Vec3 center,
      TornadoWindField.WindSample wind,
      float damageWidth,
      float coreRadius,
      float radiusOfMaxWind,
      double maxWindMph) {
    double distance = horizontalDistance(playerPos, center);
    if (distance > Config.TORNADO_IMMERSION_RENDER_RANGE_BLOCKS.get()) {
      return FearSample.NONE;
    }
    // Stage 0 at forming up to 1 five stages later, giving a multiplier from 1.0 to 1.22, plus
    // 0.05 for anticyclonic storms.
    float stage = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_FORMING) / 5.0F, 0.0F, 1.0F);
    float subtypeBoost = state.isAntiCyclonic() ? 0.05F : 0.0F;
    return sampleFromValues(
        center,
        wind.mphVector(),
        Math.max(maxWindMph, wind.strongestLocalMph()),
        distance,
        damageWidth,
        coreRadius,
        radiusOfMaxWind,
        1.0F + stage * 0.22F + subtypeBoost);
  }

  /**
   * Weighted scores for distance, wind up to 235 mph, damage path and core are summed, multiplied,
   * then clamped to 0..1.
   */
  private static FearSample sampleFromValues(
      Vec3 center,
      Vec3 windVector,
      double windMph,
      double distance,
      float damageWidth,
      float coreRadius,
      float radiusOfMaxWind,
      float multiplier) {
    double range = Config.TORNADO_IMMERSION_RENDER_RANGE_BLOCKS.get();
    float distanceScore = Mth.clamp((float) (1.0D - distance / range), 0.0F, 1.0F);
    float windScore = Mth.clamp((float) (windMph / 235.0D), 0.0F, 1.0F);
    float pathScore = Mth.clamp((float) (1.0D - distance / Math.max(18.0F, damageWidth * 0.72F)), 0.0F, 1.0F);
    float coreScore = Mth.clamp((float) (1.0D - distance / Math.max(10.0F, Math.max(coreRadius, radiusOfMaxWind * 0.65F))), 0.0F, 1.0F);
    // With a 200-block range, 20 blocks away, 235 mph, a 100-block path and a 20-block core: 0.27
    // + 0.34 + 0.173 + 0 = 0.783 before the multiplier.
    float intensity = (distanceScore * 0.30F + windScore * 0.34F + pathScore * 0.24F + coreScore * 0.18F) * multiplier;
    return new FearSample(center, windVector, windMph, distance, damageWidth, coreRadius, radiusOfMaxWind,
        Mth.clamp(intensity, 0.0F, 1.0F));
  }

  /**
   * On a tie the first sample is kept; NONE has intensity 0, so any positive sample replaces it.
   */
  private static FearSample stronger(FearSample first, FearSample second) {
    return second.intensity() > first.intensity() ? second : first;
  }

  private static boolean isFearVortex(StormSubtype subtype) {
    return subtype == StormSubtype.LANDSPOUT
        || subtype == StormSubtype.DUST_DEVIL
        || subtype == StormSubtype.GUSTNADO
        || subtype == StormSubtype.WATERSPOUT;
  }

  /**
   * Builds a simple wind vector for addon vortices, which have no wind field of their own.
   */
  private static Vec3 addonVortexWind(AddonWeatherEvent event, Vec3 playerPos) {
    Vec3 delta = playerPos.subtract(event.position());
    // Floored at 0.1 so a player standing on the center does not divide by zero.
    double radius = Math.max(0.1D, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
    Vec3 radial = new Vec3(delta.x / radius, 0.0D, delta.z / radius);
    Vec3 tangent = new Vec3(-radial.z, 0.0D, radial.x);
    // Wind fades linearly to zero at 3.5 times the event radius, at least 8 blocks; 100 mph with
    // radius 10 at 17.5 blocks gives falloff 0.5, 50 mph tangential and 15 mph inward.
    double falloff = Mth.clamp(1.0D - radius / Math.max(8.0F, event.radius() * 3.5F), 0.0D, 1.0D);
    // Swirl around the center with a slight inward pull
    return tangent.scale(event.maxWindMph() * falloff).add(radial.scale(-event.maxWindMph() * 0.30D * falloff));
  }

  /**
   * Ignores height, so a vortex above or below the player counts by ground distance only.
   */
  private static double horizontalDistance(Vec3 first, Vec3 second) {
    double dx = first.x - second.x;
    double dz = first.z - second.z;
    return Math.sqrt(dx * dx + dz * dz);
  }

  /**
   * When the roar should be silent it is faded rather than stopped; the sound's own tick stops it
   * once quiet.
   */
  private static void tickRoar(Minecraft minecraft) {
    float closeFalloff = closeEffectFalloff();
    float closeIntensity = fearIntensity * closeFalloff;
    if (!Config.TORNADO_IMMERSION_ROAR_SOUND.get() || closeIntensity <= 0.035F || activeSample == FearSample.NONE) {
      if (roarSound != null) {
        roarSound.fadeOut();
      }
      return;
    }

    // Makes a new instance whenever the old one is no longer active, for example after it stopped
    // itself.
    if (roarSound == null || !minecraft.getSoundManager().isActive(roarSound)) {
      roarSound = new TornadoRoarSound(activeSample);
      minecraft.getSoundManager().play(roarSound);
    }
    // Calling update every tick keeps the sound's idle counter below its 30-tick stop limit.
    roarSound.update(activeSample, closeIntensity);
  }

  /**
   * 1 at the vortex center falling linearly to 0 at the configured close-effect radius, which is
   * floored at 1 block.
   */
  private static float closeEffectFalloff() {
    if (activeSample == null || activeSample == FearSample.NONE) {
      return 0.0F;
    }
    double radius = Math.max(1.0D, Config.TORNADO_IMMERSION_CLOSE_EFFECT_RADIUS_BLOCKS.get().intValue());
    return Mth.clamp((float) (1.0D - activeSample.distance() / radius), 0.0F, 1.0F);
  }

  /**
   * Needs fear of at least 0.32; each attempt is gated by a random chance and followed by a random
   * cooldown.
   */
  private static void tickImpactSounds(ClientLevel level, Player player) {
    if (fearIntensity < 0.32F || activeSample == FearSample.NONE || level.getGameTime() < nextImpactSoundTick) {
      return;
    }

    // Fear 0.8 gives a 9.36% chance; the result is held between 2% and 16%.
    float chance = Mth.clamp((fearIntensity - 0.28F) * 0.18F, 0.02F, 0.16F);
    if (level.random.nextFloat() > chance) {
      // On a miss the next try comes 8 to 29 ticks later.
      nextImpactSoundTick = level.getGameTime() + 8L + level.random.nextInt(22);
      return;
    }

    // Sound comes from a random point up to 10 blocks away on each horizontal axis, at the
    // player's height.
    Vec3 around = player.position().add((level.random.nextDouble() - 0.5D) * 20.0D, 0.0D,
        (level.random.nextDouble() - 0.5D) * 20.0D);
    float volume = 0.18F + fearIntensity * 0.55F;
    float pitch = 0.65F + level.random.nextFloat() * 0.55F;
    switch (level.random.nextInt(4)) {
      case 0 -> level.playLocalSound(around.x, around.y, around.z, SoundEvents.WOOD_HIT, SoundSource.WEATHER, volume, pitch, false);
      case 1 -> level.playLocalSound(around.x, around.y, around.z, SoundEvents.GRAVEL_HIT, SoundSource.WEATHER, volume, pitch, false);
      case 2 -> level.playLocalSound(around.x, around.y, around.z, SoundEvents.GRASS_BREAK, SoundSource.WEATHER, volume * 0.72F,
          pitch + 0.2F, false);
      default -> level.playLocalSound(around.x, around.y, around.z, SoundEvents.CROP_BREAK, SoundSource.WEATHER, volume * 0.64F,
          pitch + 0.28F, false);
    }
    // After a played sound the cooldown is 6 to 23 ticks.
    nextImpactSoundTick = level.getGameTime() + 6L + level.random.nextInt(18);
  }

  /**
   * Places low dust puffs in a strip along the wind direction through the player, moving downwind.
   */
  private static void spawnCloseDebris(ClientLevel level, Player player) {
    int max = Config.TORNADO_IMMERSION_MAX_PARTICLES_PER_TICK.get();
    if (max <= 0) {
      return;
    }
    // At least 1 and at most 12 per tick: with a cap of 40 and fear 0.8, 0.25 × 40 × 0.18 = 1.8
    // rounds down to 1.
    int count = Mth.clamp((int) ((fearIntensity - 0.55F) * max * 0.18F), 1, 12);
    Vec3 wind = activeSample.windVector();
    // With no horizontal wind the direction toward the vortex center is used, and if that is also
    // zero the +x axis.
    if (wind.horizontalDistanceSqr() < 1.0E-5D) {
      wind = activeSample.center().subtract(player.position());
    }
    Vec3 windDir = wind.horizontalDistanceSqr() < 1.0E-5D
        ? new Vec3(1.0D, 0.0D, 0.0D)
        : new Vec3(wind.x, 0.0D, wind.z).normalize();
    Vec3 right = new Vec3(-windDir.z, 0.0D, windDir.x);

    for (int i = 0; i < count && particlesThisTick < max; i++) {
      // Each puff sits up to 10 blocks ahead of or behind the player along the wind, across a
      // width of 6 plus 10 times fear.
      double ahead = -10.0D + level.random.nextDouble() * 20.0D;
      double side = (level.random.nextDouble() - 0.5D) * (6.0D + fearIntensity * 10.0D);
      Vec3 base = player.position().add(windDir.scale(ahead)).add(right.scale(side));
      // Height starts on the motion-blocking surface and rises by up to 0.65 plus 1.3 times fear
      // blocks.
      double y = groundY(level, base) + 0.10D + level.random.nextDouble() * (0.65D + fearIntensity * 1.30D);
      Vec3 pos = new Vec3(base.x, y, base.z);
      Vec3 velocity = windDir.scale(0.07D + fearIntensity * 0.32D)
          .add(right.scale((level.random.nextDouble() - 0.5D) * 0.10D))
          .add(0.0D, 0.012D + level.random.nextDouble() * fearIntensity * 0.04D, 0.0D);
      spawnWeatherParticle(level, pos, velocity.scale(0.34D), ParticleRegistry.cloud, 1.4F + fearIntensity * 1.8F,
          0.43F, 0.40F, 0.36F, 0.28F, 26, 0.10F, ParticleTypes.POOF);
      particlesThisTick++;
    }
  }

  /**
   * Debris needs fear above 0.55 and a player within 45% of the damage width, at least 18 blocks.
   */
  private static boolean shouldSpawnCloseDebris() {
    if (fearIntensity <= 0.55F || activeSample == FearSample.NONE) {
      return false;
    }
    double coreDangerDistance = Math.max(18.0D, activeSample.damageWidth() * 0.45D);
    return activeSample.distance() <= coreDangerDistance;
  }

  /**
   * Falls back to the given height when the chunk is not loaded, so no heightmap is read there.
   */
  private static double groundY(ClientLevel level, Vec3 pos) {
    BlockPos blockPos = BlockPos.containing(pos);
    if (!level.isLoaded(blockPos)) {
      return pos.y;
    }
    return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, blockPos).getY();
  }

  /**
   * Uses a configured extended-renderer particle when that renderer is enabled and the sprite
   * exists, otherwise the vanilla fallback particle.
   */
  private static void spawnWeatherParticle(
      ClientLevel level,
      Vec3 pos,
      Vec3 velocity,
      TextureAtlasSprite sprite,
      float scale,
      float red,
      float green,
      float blue,
      float alpha,
      int maxAge,
      float windWeight,
      ParticleOptions fallback) {
    if (Config.EXTENDED_RENDERING_ENABLED.get() && sprite != null) {
      EntityRotFX particle = new EntityRotFX(level, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
      particle.setSprite(sprite);
      // Scale is held to 0.05..42 and alpha to 0.02..0.62 whatever the caller passes.
      particle.setScale(Mth.clamp(scale, 0.05F, 42.0F));
      particle.setColor(red, green, blue);
      particle.setAlpha(Mth.clamp(alpha, 0.020F, 0.62F));
      particle.setMaxAge(maxAge);
      particle.setGravity(0.0F);
      particle.setCanCollide(false);
      particle.setFacePlayer(true);
      particle.facePlayerYaw = true;
      particle.windWeight = windWeight;
      particle.spawnAsWeatherEffect();
      return;
    }
    level.addParticle(fallback, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
  }

  /**
   * Looping roar placed at the vortex center with linear falloff; volume and pitch ease toward
   * targets set by update.
   */
  private static final class TornadoRoarSound extends AbstractTickableSoundInstance {
    private float targetVolume;
    private float targetPitch;
    private int ticksWithoutUpdate;

    /**
     * Starts almost silent at volume 0.01 and sets its first targets, so it fades in instead of
     * starting loud.
     */
    private TornadoRoarSound(FearSample sample) {
      super(ModContent.TORNADO_ROAR_SOUND.get(), SoundSource.WEATHER, RandomSource.create());
      this.looping = true;
      this.delay = 0;
      this.attenuation = SoundInstance.Attenuation.LINEAR;
      this.volume = 0.01F;
      this.pitch = 0.78F;
      update(sample, 0.08F);
    }

    /**
     * Example: intensity 0.5, closeness 0.5, no blowout or eye and no EF3 boost give volume 0.06 +
     * 0.475 + 0.16 = 0.695; at 130 mph pitch is 0.58 + 0.13 − 0.04 = 0.67.
     */
    private void update(FearSample sample, float intensity) {
      ticksWithoutUpdate = 0;
      this.x = sample.center().x;
      this.y = sample.center().y;
      this.z = sample.center().z;
      float distanceFade = TornadoFearClient.closeEffectFalloff();
      float wind = Mth.clamp((float) (sample.windMph() / 260.0D), 0.0F, 1.0F);
      float blowout = Config.TORNADO_IMMERSION_BLOWOUT_AUDIO.get()
          ? Mth.clamp(insideCoreIntensity * Config.TORNADO_IMMERSION_BLOWOUT_AUDIO_INTENSITY.get().floatValue(), 0.0F, 1.65F)
          : 0.0F;
      float ef3 = Config.TORNADO_IMMERSION_INTENSE_EF3_EFFECTS.get()
          && sample.windMph() >= Config.TORNADO_IMMERSION_EF3_WIND_THRESHOLD_MPH.get()
              ? Config.TORNADO_IMMERSION_EF3_ROAR_MULTIPLIER.get().floatValue()
              : 1.0F;
      float eye = Config.TORNADO_IMMERSION_EYE_EFFECT.get() ? insideEyeIntensity : 0.0F;
      double tick = Minecraft.getInstance().level == null ? 0.0 : Minecraft.getInstance().level.getGameTime();
      // The wobble is scaled by blowout, so pitch only wavers near the core when blowout audio is
      // on.
      float wobble = (float) (Math.sin(tick * 0.37D) * 0.055D + Math.sin(tick * 1.17D) * 0.022D) * blowout;
      this.targetVolume = Mth.clamp((0.06F + intensity * 0.95F + distanceFade * 0.32F
          + blowout * 0.58F - eye * 0.46F) * ef3, 0.0F, 2.4F);
      // EF3 lowers pitch by 0.055 for each unit its multiplier is above 1, within the 0.34..0.98
      // clamp.
      this.targetPitch = Mth.clamp(0.58F + wind * 0.26F - intensity * 0.08F - blowout * 0.13F
          - eye * 0.09F + wobble - (ef3 - 1.0F) * 0.055F, 0.34F, 0.98F);
    }

    private void fadeOut() {
      this.targetVolume = 0.0F;
    }

    private void requestStop() {
      stop();
    }

    /**
     * Eases 18% toward the target volume and 12% toward the target pitch each tick.
     */
    @Override
    public void tick() {
      ticksWithoutUpdate++;
      volume = Mth.lerp(0.18F, volume, targetVolume);
      pitch = Mth.lerp(0.12F, pitch, targetPitch);
      // Stops when the feature is switched off, after more than 30 ticks without an update, or
      // once faded below 0.01 with a zero target.
      if (!Config.TORNADO_IMMERSION_ENABLED.get() || !Config.TORNADO_IMMERSION_ROAR_SOUND.get()
          || ticksWithoutUpdate > 30 || (volume < 0.01F && targetVolume <= 0.0F)) {
        stop();
      }
    }
  }

  /**
   * One scored vortex candidate as seen from the player; intensity is the 0..1 score used to pick
   * the strongest.
   */
  private record FearSample(
      Vec3 center,
      Vec3 windVector,
      double windMph,
      double distance,
      float damageWidth,
      float coreRadius,
      float radiusOfMaxWind,
      float intensity) {
    /**
     * Distance is Double.MAX_VALUE and intensity 0, so the close-effect falloff is 0 and any real
     * sample beats it.
     */
    private static final FearSample NONE = new FearSample(Vec3.ZERO, Vec3.ZERO, 0.0D, Double.MAX_VALUE,
        0.0F, 0.0F, 0.0F, 0.0F);
  }
}
