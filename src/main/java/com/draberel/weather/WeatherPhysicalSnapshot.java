/*
 * An immutable description of one storm, vortex or event, plus a simple wind model around it. The
 * compact constructor cleans up missing and non-finite inputs so that sampleAt can do its
 * arithmetic without checks. sampleAt treats squall lines as a straight-line flow that fades with
 * distance. Every other subtype gets a rotating field that rises to its peak at the radius of max
 * wind and decays beyond it, with added inflow and updraft.
 */
package com.draberel.weather;

import net.minecraft.world.phys.Vec3;

public record WeatherPhysicalSnapshot(
    String sourceKey,
    long sourceId,
    long parentId,
    StormSubtype subtype,
    Vec3 stormPosition,
    Vec3 circulationPosition,
    Vec3 motion,
    Vec3 windVectorMph,
    double maxWindMph,
    float damagePathWidth,
    float visibleFunnelWidth,
    float coreRadius,
    float radiusOfMaxWind,
    int stage,
    String stageLabel,
    boolean confirmedCirculation,
    boolean active) {
  /**
   * A blank key becomes "unknown:" plus the id, a null subtype becomes NONE, and null or
   * non-finite vectors become zero. Non-finite numbers become 0 and a null label becomes empty.
   * The stage, the ids and the flags pass through unchanged.
   */
  public WeatherPhysicalSnapshot {
    sourceKey = sourceKey == null || sourceKey.isBlank() ? "unknown:" + sourceId : sourceKey;
    subtype = subtype == null ? StormSubtype.NONE : subtype;
    stormPosition = safeVec(stormPosition);
    circulationPosition = safeVec(circulationPosition);
    motion = safeVec(motion);
    windVectorMph = safeVec(windVectorMph);
    maxWindMph = finite(maxWindMph);
    damagePathWidth = finite(damagePathWidth);
    visibleFunnelWidth = finite(visibleFunnelWidth);
    coreRadius = finite(coreRadius);
    radiusOfMaxWind = finite(radiusOfMaxWind);
    stageLabel = stageLabel == null ? "" : stageLabel;
  }

  /**
   * Needs to be active, confirmed and a vortex subtype. Hurricanes, supercells and squall lines
   * never qualify.
   */
  public boolean trackableVortex() {
    return active && confirmedCirculation && (subtype == StormSubtype.TORNADO
        || subtype == StormSubtype.SATELLITE_TORNADO
        || subtype == StormSubtype.LANDSPOUT
        || subtype == StormSubtype.WATERSPOUT
        || subtype == StormSubtype.DUST_DEVIL
        || subtype == StormSubtype.SNOW_DEVIL
        || subtype == StormSubtype.FIRE_WHIRL
        || subtype == StormSubtype.FLOATER_TORNADO
        || subtype == StormSubtype.GUSTNADO);
  }

  public TornadoWindField.WindSample sampleAt(Vec3 position) {
    if (position == null || !active) return TornadoWindField.WindSample.CALM;
    // Squall-line wind fades linearly from the full stored flow at the circulation point to zero
    // at damagePathWidth. For example, a width of 100 at a distance of 25 gives 75%.
    if (subtype == StormSubtype.SQUALL_LINE) {
      Vec3 flow = new Vec3(windVectorMph.x, 0.0, windVectorMph.z);
      double distance = position.distanceTo(circulationPosition);
      double falloff = Math.max(0.0, 1.0 - distance / Math.max(1.0, damagePathWidth));
      Vec3 vector = flow.scale(falloff);
      return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), distance, damagePathWidth, radiusOfMaxWind);
    }
    // Moving the centre to the query height makes the distance purely horizontal.
    Vec3 center = new Vec3(circulationPosition.x, position.y, circulationPosition.z);
    Vec3 relative = position.subtract(center);
    // The floor of 0.4 keeps the later division by the distance finite at the exact centre.
    double horizontalDistance = Math.max(0.4, Math.sqrt(relative.x * relative.x + relative.z * relative.z));
    double radiusOfMaxWind = Math.max(1.2, this.radiusOfMaxWind);
    // A tornado with a radius of max wind of 10 and a width of 20 reaches max(15, 40) = 40. Beyond
    // that distance it is calm.
    double outerRadius = Math.max(damagePathWidth * 0.75,
        subtype == StormSubtype.GUSTNADO ? radiusOfMaxWind * 7.4
            : subtype == StormSubtype.FIRE_WHIRL ? radiusOfMaxWind * 5.5
            : subtype == StormSubtype.FLOATER_TORNADO ? radiusOfMaxWind * 5.0
            : subtype == StormSubtype.SNOW_DEVIL ? radiusOfMaxWind * 3.3
            : radiusOfMaxWind * 4.0);
    if (horizontalDistance > outerRadius) return TornadoWindField.WindSample.CALM;
    // Wind grows linearly up to the radius of max wind and then decays as a power of the distance
    // ratio. With a peak of 100, a radius of 10 and a distance of 20, a tornado gives 100 ×
    // 0.5^0.86, about 55.
    double rotational = horizontalDistance <= radiusOfMaxWind
        ? maxWindMph * (horizontalDistance / radiusOfMaxWind)
        : maxWindMph * Math.pow(radiusOfMaxWind / horizontalDistance,
            subtype == StormSubtype.HURRICANE ? 0.45 : 0.86);
    if (subtype == StormSubtype.HURRICANE) {
      double eyewall = Math.max(8.0, coreRadius);
      // Inside the eyewall the hurricane wind is scaled down in proportion to distance, but never
      // below 16%.
      if (horizontalDistance < eyewall) rotational *= Math.max(0.16, horizontalDistance / eyewall);
    }
    Vec3 outward = relative.scale(1.0 / horizontalDistance);
    // Rotating the outward unit vector by 90° in the horizontal plane gives a counterclockwise
    // tangent when seen from above.
    Vec3 tangential = new Vec3(-outward.z, 0.0, outward.x);
    double inflowFraction =
        subtype == StormSubtype.DUST_DEVIL ? 0.10
            : subtype == StormSubtype.SNOW_DEVIL ? 0.08
            : subtype == StormSubtype.GUSTNADO ? 0.055
            : subtype == StormSubtype.FIRE_WHIRL ? 0.22
            : subtype == StormSubtype.FLOATER_TORNADO ? 0.14
            : subtype == StormSubtype.WATERSPOUT ? 0.24
            : subtype == StormSubtype.HURRICANE ? 0.08
            : 0.18;
    double updraft =
        subtype == StormSubtype.SUPERCELL || subtype == StormSubtype.HURRICANE
            ? rotational * 0.04
            : subtype == StormSubtype.GUSTNADO ? rotational * 0.10
            : subtype == StormSubtype.FIRE_WHIRL ? rotational * 0.30
            : subtype == StormSubtype.FLOATER_TORNADO ? rotational * 0.12
            : rotational * 0.22;
    // The reported speed is the full length of the vector, so it includes the inflow and updraft
    // parts as well as the rotation.
    Vec3 wind = tangential.scale(rotational)
        .add(outward.scale(-rotational * inflowFraction))
        .add(0.0, updraft, 0.0);
    return new TornadoWindField.WindSample(
        wind, wind.length(), wind.length(), horizontalDistance, damagePathWidth, radiusOfMaxWind);
  }

  private static Vec3 safeVec(Vec3 vector) {
    if (vector == null
        || !Double.isFinite(vector.x)
        || !Double.isFinite(vector.y)
        || !Double.isFinite(vector.z)) return Vec3.ZERO;
    return vector;
  }

  private static float finite(float value) {
    return Float.isFinite(value) ? value : 0.0F;
  }

  private static double finite(double value) {
    return Double.isFinite(value) ? value : 0.0;
  }
}
