/*
 * Keeps one cached, immutable list of weather snapshots per dimension and answers wind queries
 * from that cache. tick throttles rebuilds by game time, refresh replaces a dimension's whole
 * list, and snapshots and sampleWind only read what the last refresh stored, so they return
 * nothing until a refresh has run. build turns each usable storm from the weather manager, and
 * then each active addon event, into one or more snapshots. Thunderstorm-type storms can also add
 * one snapshot per live satellite tornado.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.survey.TornadoTrackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

public final class WeatherDataStreamService {
  /**
   * Keyed by dimension. Each value is swapped in whole by refresh, so a reader gets either the
   * previous list or the new one.
   */
  private static final Map<ResourceKey<Level>, List<WeatherPhysicalSnapshot>> SNAPSHOTS =
      new HashMap<>();

  private WeatherDataStreamService() {}

  public static void tick(ServerLevel level) {
    if (level == null) return;
    // Clamps the configured interval to 1..5 ticks: a setting of 20 becomes 5, and 0 or a negative
    // value becomes 1, which also keeps the modulus below from being zero.
    int interval = Math.max(1, Math.min(5, Config.MULTIPLAYER_STATE_SYNC_INTERVAL_TICKS.get()));
    // With an interval of 5, rebuilds happen at game times 0, 5, 10 and so on, and every other
    // tick is skipped.
    if (level.getGameTime() % interval != 0) return;
    refresh(level);
  }

  public static void refresh(ServerLevel level) {
    if (level == null) return;
    SNAPSHOTS.put(level.dimension(), build(level));
  }

  /**
   * A null level, or a dimension that has never been refreshed, gives an empty list.
   */
  public static List<WeatherPhysicalSnapshot> snapshots(ServerLevel level) {
    if (level == null) return List.of();
    return SNAPSHOTS.getOrDefault(level.dimension(), List.<WeatherPhysicalSnapshot>of());
  }

  /**
   * Keeps the single fastest sample rather than summing overlapping storms, and an equal speed
   * keeps the earlier one. No snapshots, or none that reach the position, gives CALM.
   */
  public static TornadoWindField.WindSample sampleWind(ServerLevel level, Vec3 position) {
    TornadoWindField.WindSample strongest = TornadoWindField.WindSample.CALM;
    for (WeatherPhysicalSnapshot snapshot : snapshots(level)) {
      TornadoWindField.WindSample candidate = snapshot.sampleAt(position);
      if (candidate.speedMph() > strongest.speedMph()) strongest = candidate;
    }
    return strongest;
  }

  private static List<WeatherPhysicalSnapshot> build(ServerLevel level) {
    List<WeatherPhysicalSnapshot> snapshots = new ArrayList<>();
    WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
    if (manager != null) {
      // Iterates over a copy, so the loop does not depend on the manager's own list staying
      // unchanged while it runs.
      for (WeatherObject weather : new ArrayList<>(manager.getStormObjects())) {
        // Storms that are null or have no position are skipped. Weather objects of any other type
        // fall through both branches and add nothing.
        if (weather == null || weather.pos == null) continue;
        if (weather instanceof StormObject storm) {
          appendStorm(level, snapshots, storm);
        } else if (weather instanceof WeatherObjectParticleStorm particleStorm) {
          appendParticleStorm(snapshots, particleStorm);
        }
      }
    }
    // Addon events are appended even when the level has no weather manager.
    for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
      appendAddonEvent(snapshots, event);
    }
    // Freezes the result so the cached list cannot be changed through readers.
    return List.copyOf(snapshots);
  }

  private static void appendStorm(
      ServerLevel level, List<WeatherPhysicalSnapshot> snapshots, StormObject storm) {
    DynamicStormState state = DynamicStormController.stateFor(storm);
    StormSubtype subtype = StormClassifier.classify(storm, state);
    boolean nativeCyclone = DynamicStormController.isNativeCyclone(storm);
    boolean hurricaneHelper = AddonWeatherEventService.isHurricaneHelperStorm(storm);
    // Native cyclones and hurricane helper storms never count as trackable vortices, even when
    // they are dynamic vortices, so they take the cell-wind path below.
    boolean trackableVortex = !nativeCyclone && !hurricaneHelper && DynamicStormController.isDynamicVortex(storm);
    Vec3 circulationCenter =
        trackableVortex ? DynamicStormController.tornadoCirculationCenter(storm) : storm.pos;
    Vec3 motion = storm.motion == null ? Vec3.ZERO : storm.motion;
    // A vortex is sampled at its own circulation centre. Any other storm uses the stronger of its
    // supercell-structure wind and its thunderstorm wind at the storm position.
    TornadoWindField.WindSample primary =
        trackableVortex
            ? TornadoWindField.sample(storm, level, circulationCenter)
            : strongestCellWind(storm, level, storm.pos, subtype);
    double maxWindMph = trackableVortex ? TornadoWindField.maxWindMph(storm) : primary.speedMph();
    // A vortex uses its damage path floored at 8 and its funnel floored at 4. Any other storm uses
    // its size floored at 24 for both widths.
    float damageWidth = trackableVortex
        ? Math.max(8.0F, state.damagePathWidth())
        : Math.max(24.0F, storm.getSize());
    float visibleWidth = trackableVortex ? Math.max(4.0F, state.visibleFunnelWidth()) : damageWidth;
    // Long.MIN_VALUE is the parent id for top-level storms. The core radius is 32% of the base
    // wind radius with a floor of 3, so a base radius of 20 gives 6.4. The snapshot goes inactive
    // once the storm is dead or absorbed or decaying.
    snapshots.add(new WeatherPhysicalSnapshot(
        TornadoTrackService.stormSourceKey(storm.ID),
        storm.ID,
        Long.MIN_VALUE,
        subtype,
        storm.pos,
        circulationCenter,
        motion,
        primary.mphVector(),
        maxWindMph,
        damageWidth,
        visibleWidth,
        (float) Math.max(3.0, DynamicStormController.baseRadiusForWind(storm) * 0.32),
        (float) DynamicStormController.radiusOfMaxWind(storm),
        storm.levelCurIntensityStage,
        stageLabelFor(storm.levelCurIntensityStage, storm.levelStormIntensityMax),
        trackableVortex,
        !storm.isDead && !state.isAbsorbedOrDecaying()));
    // Only trackable vortices carry satellites.
    if (!trackableVortex) return;
    for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
      // Absorbed satellites get no snapshot.
      if (satellite.absorbed()) continue;
      Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
      double windMph = DynamicStormController.satelliteWindMph(storm, satellite);
      float width = Math.max(6.0F, satellite.damagePathWidth());
      // A satellite with width 20 gets a funnel of 11, a core of 4 and a radius of max wind of
      // 7.2. Its wind points along its own motion at its own speed, and it falls back to the
      // parent's vector when nearly still. It counts as confirmed only once it has touched down.
      snapshots.add(new WeatherPhysicalSnapshot(
          TornadoTrackService.satelliteSourceKey(storm.ID, satellite.id()),
          satellite.id(),
          storm.ID,
          StormSubtype.SATELLITE_TORNADO,
          storm.pos,
          center,
          satellite.motion(),
          satellite.motion().horizontalDistanceSqr() > 0.00001
              ? satellite.motion().normalize().scale(windMph)
              : primary.mphVector(),
          windMph,
          width,
          Math.max(3.0F, width * 0.55F),
          Math.max(2.0F, width * 0.20F),
          Math.max(2.0F, width * 0.36F),
          storm.levelCurIntensityStage,
          stageLabelFor(storm.levelCurIntensityStage, storm.levelStormIntensityMax),
          satellite.touchedDown(),
          !storm.isDead && !state.isAbsorbedOrDecaying()));
    }
  }

  /**
   * Subtypes other than supercell get CALM from the first step, so only thunderstorm wind counts
   * for them. On a tie the supercell sample wins.
   */
  private static TornadoWindField.WindSample strongestCellWind(
      StormObject storm,
      ServerLevel level,
      Vec3 position,
      StormSubtype subtype) {
    TornadoWindField.WindSample supercellWind =
        subtype == StormSubtype.SUPERCELL
            ? SupercellStructureService.sampleWind(storm, level, position)
            : TornadoWindField.WindSample.CALM;
    TornadoWindField.WindSample cellWind = thunderstormWind(storm, subtype);
    return supercellWind.speedMph() >= cellWind.speedMph() ? supercellWind : cellWind;
  }

  private static TornadoWindField.WindSample thunderstormWind(
      StormObject storm,
      StormSubtype subtype) {
    if (storm == null) return TornadoWindField.WindSample.CALM;
    double cellWind = 0.0;
    // Each check raises the base speed with max and never lowers it. A precipitating thunder-stage
    // storm gives 34, and a high-wind storm keeps 58 even if the hail or supercell rule also
    // applies.
    if (storm.isPrecipitating()) cellWind = 24.0;
    if (storm.levelCurIntensityStage >= StormObject.STATE_THUNDER) {
      cellWind = Math.max(cellWind, 34.0);
    }
    if (storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND) {
      cellWind = Math.max(cellWind, 58.0);
    }
    if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL
        || subtype == StormSubtype.SUPERCELL) {
      cellWind = Math.max(cellWind, 46.0);
    }
    Vec3 direction = horizontalDirection(storm.motion);
    // horizontalDirection returns the Vec3.ZERO instance itself, so this identity check catches a
    // missing or stalled motion and falls back to the storm's angle.
    if (direction == Vec3.ZERO) direction = directionFromAngle(storm.getAdjustedAngle());
    // Horizontal speed times 40, capped at 12. A motion of 0.2 per tick adds 8.
    double motionBoost =
        storm.motion == null ? 0.0 : Math.min(12.0, storm.motion.horizontalDistance() * 40.0);
    // For a hurricane two stages past forming, the speed is 92 + 26 = 118, which beats a cell wind
    // of 58. A boost of 8 then gives 126, which lies inside the clamp range of 92 to 170.
    if (subtype == StormSubtype.HURRICANE || subtype == StormSubtype.CYCLONE) {
      double floor = subtype == StormSubtype.HURRICANE ? 92.0 : 64.0;
      double intensityBoost =
          Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_FORMING) * 13.0;
      double maxSpeed = subtype == StormSubtype.HURRICANE ? 170.0 : 128.0;
      double speedMph =
          Mth.clamp(Math.max(cellWind, floor + intensityBoost) + motionBoost, floor, maxSpeed);
      Vec3 mphVector = direction.scale(speedMph);
      // A hurricane reaches at least 420 or 4.2 times its size, and a cyclone reaches at least 180
      // or 3 times its size.
      double radius =
          Math.max(
              subtype == StormSubtype.HURRICANE ? 420.0 : 180.0,
              storm.getSize() * (subtype == StormSubtype.HURRICANE ? 4.2 : 3.0));
      return new TornadoWindField.WindSample(mphVector, speedMph, speedMph, 0.0, radius, 0.0);
    }
    // An ordinary cell that is not raining and not yet at thunder stage has no wind.
    if (cellWind <= 0.0) return TornadoWindField.WindSample.CALM;
    // Ordinary cells are capped at 72, and their reach is at least 32 or twice the storm size.
    double speedMph = Math.min(72.0, cellWind + motionBoost);
    Vec3 mphVector = direction.scale(speedMph);
    double radius = Math.max(32.0, storm.getSize() * 2.0);
    return new TornadoWindField.WindSample(mphVector, speedMph, speedMph, 0.0, radius, 0.0);
  }

  private static Vec3 horizontalDirection(Vec3 velocity) {
    // Drops the vertical part before normalizing, so a purely vertical motion counts as no
    // direction.
    if (velocity == null || velocity.horizontalDistanceSqr() < 0.00001) return Vec3.ZERO;
    return new Vec3(velocity.x, 0.0, velocity.z).normalize();
  }

  private static Vec3 directionFromAngle(float yawDegrees) {
    double radians = Math.toRadians(yawDegrees);
    Vec3 direction = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
    if (direction.horizontalDistanceSqr() < 0.00001) return new Vec3(1.0, 0.0, 0.0);
    return direction.normalize();
  }

  private static void appendParticleStorm(
      List<WeatherPhysicalSnapshot> snapshots, WeatherObjectParticleStorm storm) {
    StormSubtype subtype = StormClassifier.classify(storm);
    // Particle storms that classify as NONE add no snapshot.
    if (subtype == StormSubtype.NONE) return;
    Vec3 motion = storm.motion == null ? Vec3.ZERO : storm.motion;
    // Particle storms report no peak wind, stage 0 with an empty label, and an unconfirmed
    // circulation. Their wind vector is their motion times 20.
    snapshots.add(new WeatherPhysicalSnapshot(
        "particle:" + storm.ID,
        storm.ID,
        Long.MIN_VALUE,
        subtype,
        storm.pos,
        storm.pos,
        motion,
        motion.scale(20.0),
        0.0,
        Math.max(24.0F, storm.getSize()),
        Math.max(24.0F, storm.getSize()),
        0.0F,
        Math.max(1.0F, storm.getSize() * 0.5F),
        0,
        "",
        false,
        !storm.isDead));
  }

  private static void appendAddonEvent(List<WeatherPhysicalSnapshot> snapshots, AddonWeatherEvent event) {
    Vec3 center = event.position();
    Vec3 motion = event.motion();
    // Landspout winds are capped at 135. Every other event keeps its own peak.
    double maxWindMph = event.type() == StormSubtype.LANDSPOUT ? Math.min(135.0F, event.maxWindMph()) : event.maxWindMph();
    // For a line event the damage width is the distance between its two ends. Otherwise it is the
    // diameter, with a floor of 3.
    float damagePathWidth = event.isLine() && event.lineStart() != null && event.lineEnd() != null
        ? (float) event.lineStart().distanceTo(event.lineEnd())
        : Math.max(3.0F, event.radius() * 2.0F);
    // A non-line event that is nearly still gets a zero wind vector.
    Vec3 wind = event.isLine()
        ? (motion == null ? Vec3.ZERO : new Vec3(motion.x, 0.0, motion.z).normalize().scale(maxWindMph))
        : (motion == null || motion.horizontalDistanceSqr() < 0.00001
            ? Vec3.ZERO
            : motion.normalize().scale(maxWindMph));
    // Only vortex-type events count as confirmed circulations.
    boolean confirmed = event.type() == StormSubtype.LANDSPOUT
        || event.type() == StormSubtype.WATERSPOUT
        || event.type() == StormSubtype.DUST_DEVIL
        || event.type() == StormSubtype.SNOW_DEVIL
        || event.type() == StormSubtype.GUSTNADO
        || event.type() == StormSubtype.FIRE_WHIRL
        || event.type() == StormSubtype.FLOATER_TORNADO
        || event.type() == StormSubtype.SATELLITE_TORNADO
        || event.type() == StormSubtype.TORNADO;
    // A hurricane event with radius 200 and damage width 400 gets a funnel of 120, a core of 32
    // and a radius of max wind of 84. Addon snapshots are always active, and their stage comes
    // from peak wind.
    snapshots.add(new WeatherPhysicalSnapshot(
        TornadoTrackService.addonSourceKey(event.id()),
        event.id(),
        Long.MIN_VALUE,
        event.type(),
        center,
        center,
        motion,
        wind,
        maxWindMph,
        damagePathWidth,
        event.type() == StormSubtype.HURRICANE ? damagePathWidth * 0.30F : Math.max(2.0F, damagePathWidth * 0.58F),
        event.type() == StormSubtype.HURRICANE ? Math.max(18.0F, event.radius() * 0.16F) : Math.max(1.5F, event.radius() * 0.35F),
        event.type() == StormSubtype.HURRICANE ? Math.max(32.0F, event.radius() * 0.42F) : Math.max(1.5F, event.radius()),
        inferredStage((float) maxWindMph),
        inferredStageLabel((float) maxWindMph),
        confirmed,
        true));
  }

  /**
   * Maps peak wind onto stages 4 to 9. For example, 120 gives 6, and anything under 65 gives 0.
   */
  private static int inferredStage(float windMph) {
    if (windMph >= 200.0F) return 9;
    if (windMph >= 166.0F) return 8;
    if (windMph >= 136.0F) return 7;
    if (windMph >= 111.0F) return 6;
    if (windMph >= 86.0F) return 5;
    if (windMph >= 65.0F) return 4;
    return 0;
  }

  private static String inferredStageLabel(float windMph) {
    int stage = inferredStage(windMph);
    // Stage 0 gives an empty label, and 6 gives "Stage 6".
    return stage <= 0 ? "" : "Stage " + stage;
  }

  /**
   * With a known maximum, stage 3 of 5 reads "Stage 3/5". A stage of 0 or less gives an empty
   * label.
   */
  private static String stageLabelFor(int stage, int maxStage) {
    if (stage <= 0) return "";
    return maxStage > 0 ? "Stage " + stage + "/" + maxStage : "Stage " + stage;
  }
}
