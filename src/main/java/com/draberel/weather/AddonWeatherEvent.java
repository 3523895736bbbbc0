/*
 * Holds one moving weather event: either a point event with a center and radius, or a squall line
 * with two endpoints and a thickness stored as the radius. Each tick() call advances the event by
 * its motion. The constructor, setters and reads replace null or non-finite vectors with zero and
 * non-finite floats with zero. Vortex-like types keep a per-type minimum horizontal speed after
 * each move. write and read serialize the fields in one fixed order, with a flag that marks
 * whether line endpoints follow, and snapshot builds a detached copy.
 */
package com.draberel.weather;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public final class AddonWeatherEvent {

    private final long id;
    private final StormSubtype type;
    private Vec3 position;
    private Vec3 motion;
    private final float radius;
    private final float maxWindMph;
    private final long spawnTick;
    private long expireTick;
    private Vec3 lineStart;
    private Vec3 lineEnd;
    /**
     * Starts far below zero, so that any non-negative game time is at least one million ticks past
     * it.
     */
    private long lastAlertTick = -1_000_000L;

    /**
     * A null type becomes NONE, and non-finite radius or wind values become 0, so later distance
     * and threshold math never sees NaN.
     */
    public AddonWeatherEvent(long id, StormSubtype type, Vec3 position, Vec3 motion, float radius, float maxWindMph, long spawnTick, long expireTick) {
        this.id = id;
        this.type = type == null ? StormSubtype.NONE : type;
        this.position = safeVec(position);
        this.motion = safeVec(motion);
        this.radius = finite(radius);
        this.maxWindMph = finite(maxWindMph);
        this.spawnTick = spawnTick;
        this.expireTick = expireTick;
    }

    /**
     * The center is the midpoint of the two endpoints, for example (0,0,0) and (100,0,0) give
     * (50,0,0), and the thickness is stored as the radius. The endpoints are assigned after
     * construction, so they are not sanitized here.
     */
    public static AddonWeatherEvent squallLine(long id, Vec3 start, Vec3 end, Vec3 motion, float thickness, float maxWindMph, long gameTime, long expireTick) {
        AddonWeatherEvent event = new AddonWeatherEvent(id, StormSubtype.SQUALL_LINE, start.add(end).scale(0.5D), motion, thickness, maxWindMph, gameTime, expireTick);
        event.lineStart = start;
        event.lineEnd = end;
        return event;
    }

    public long id() {
        return id;
    }

    public StormSubtype type() {
        return type;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 motion() {
        return motion;
    }

    public void setPosition(Vec3 position) {
        this.position = safeVec(position);
    }

    public void setMotion(Vec3 motion) {
        this.motion = safeVec(motion);
    }

    public float radius() {
        return radius;
    }

    public float maxWindMph() {
        return maxWindMph;
    }

    public long spawnTick() {
        return spawnTick;
    }

    public long expireTick() {
        return expireTick;
    }

    public Vec3 lineStart() {
        return lineStart;
    }

    public Vec3 lineEnd() {
        return lineEnd;
    }

    /**
     * Both endpoints must be set, so an event with only one endpoint is handled as a point event.
     */
    public boolean isLine() {
        return lineStart != null && lineEnd != null;
    }

    public long lastAlertTick() {
        return lastAlertTick;
    }

    public void setLastAlertTick(long lastAlertTick) {
        this.lastAlertTick = lastAlertTick;
    }

    /**
     * A point event has its motion re-floored after it moves. A line translates its center and
     * both endpoints by the same motion, so its shape is kept and its motion is never re-floored.
     */
    public void tick() {
        if (!isLine()) {
            this.position = position.add(motion);
            this.motion = keepMinimumHorizontalMotion(motion);
        } else {
            this.position = position.add(motion);
            this.lineStart = lineStart.add(motion);
            this.lineEnd = lineEnd.add(motion);
        }
    }

    /**
     * The center is recomputed from the new endpoints. Expiry can only be extended: with a current
     * expiry of 5000 and a new one of 4000, it stays at 5000.
     */
    public void refreshLine(Vec3 start, Vec3 end, Vec3 newMotion, long newExpireTick) {
        this.lineStart = start;
        this.lineEnd = end;
        this.position = start.add(end).scale(0.5D);
        this.motion = newMotion;
        this.expireTick = Math.max(this.expireTick, newExpireTick);
    }

    /**
     * The copy goes back through the constructor, so its values are sanitized again. Line
     * endpoints are copied only when both exist.
     */
    public AddonWeatherEvent snapshot() {
        AddonWeatherEvent copy = new AddonWeatherEvent(id, type, position, motion, radius, maxWindMph, spawnTick, expireTick);
        copy.lastAlertTick = lastAlertTick;
        if (isLine()) {
            copy.lineStart = safeVec(lineStart);
            copy.lineEnd = safeVec(lineEnd);
        }
        return copy;
    }

    /**
     * Inclusive, so the event already counts as expired on the tick equal to expireTick.
     */
    public boolean expired(long gameTime) {
        return gameTime >= expireTick;
    }

    /**
     * The order must match read() field for field. The boolean flag tells the reader whether two
     * more vectors follow.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(id);
        buf.writeEnum(type);
        writeVec(buf, position);
        writeVec(buf, motion);
        buf.writeFloat(radius);
        buf.writeFloat(maxWindMph);
        buf.writeLong(spawnTick);
        buf.writeLong(expireTick);
        buf.writeBoolean(isLine());
        if (isLine()) {
            writeVec(buf, lineStart);
            writeVec(buf, lineEnd);
        }
    }

    public static AddonWeatherEvent read(FriendlyByteBuf buf) {
        long id = buf.readLong();
        StormSubtype type = buf.readEnum(StormSubtype.class);
        Vec3 position = readVec(buf);
        Vec3 motion = readVec(buf);
        float radius = buf.readFloat();
        float maxWindMph = buf.readFloat();
        long spawnTick = buf.readLong();
        long expireTick = buf.readLong();
        // Building through the constructor applies the same null and NaN guards to data that came
        // off the wire.
        AddonWeatherEvent event = new AddonWeatherEvent(id, type, position, motion, radius, maxWindMph, spawnTick, expireTick);
        if (buf.readBoolean()) {
            event.lineStart = readVec(buf);
            event.lineEnd = readVec(buf);
        }
        return event;
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 vec) {
        Vec3 safe = safeVec(vec);
        buf.writeDouble(safe.x);
        buf.writeDouble(safe.y);
        buf.writeDouble(safe.z);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return safeVec(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    private static Vec3 safeVec(Vec3 vec) {
        if (vec == null || !Double.isFinite(vec.x) || !Double.isFinite(vec.y) || !Double.isFinite(vec.z)) {
            return Vec3.ZERO;
        }
        return vec;
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0f;
    }

    /**
     * Keeps the horizontal speed of vortex-type events at or above a per-type
     * floor; other types only get their motion sanitized.
     */
    private Vec3 keepMinimumHorizontalMotion(Vec3 dampedMotion) {
        return switch (type) {
            case GUSTNADO -> vortexAdvectionAwareMinimum(dampedMotion, 0.040D);
            case LANDSPOUT -> vortexAdvectionAwareMinimum(dampedMotion, 0.042D);
            case FLOATER_TORNADO -> vortexAdvectionAwareMinimum(dampedMotion, 0.020D);
            case WATERSPOUT -> vortexAdvectionAwareMinimum(dampedMotion, 0.028D);
            case WILDFIRE -> vortexAdvectionAwareMinimum(dampedMotion, 0.005D);
            case FLAMMAGENITUS -> vortexAdvectionAwareMinimum(dampedMotion, 0.008D);
            case FIRE_WHIRL -> vortexAdvectionAwareMinimum(dampedMotion, 0.024D);
            case DUST_DEVIL -> vortexAdvectionAwareMinimum(dampedMotion, 0.030D);
            case SNOW_DEVIL -> vortexAdvectionAwareMinimum(dampedMotion, 0.025D);
            default -> safeVec(dampedMotion);
        };
    }

    /**
     * Scales only x and z up to the floor and keeps y. For example, motion (0.01, 0.002, 0) with a
     * floor of 0.04 has horizontal speed 0.01, so the scale is 4 and the result is (0.04, 0.002,
     * 0). Horizontal speed below 1.0E-5 returns zero in all three axes, which avoids dividing by a
     * near-zero length.
     */
    private Vec3 vortexAdvectionAwareMinimum(Vec3 dampedMotion, double minimumSpeed) {
        if (minimumSpeed <= 0.0D || dampedMotion == null) return safeVec(dampedMotion);
        double horizontal = Math.sqrt(dampedMotion.x * dampedMotion.x + dampedMotion.z * dampedMotion.z);
        if (horizontal < 1.0E-5D) return Vec3.ZERO;
        if (horizontal >= minimumSpeed) return dampedMotion;
        double scale = minimumSpeed / horizontal;
        return new Vec3(dampedMotion.x * scale, dampedMotion.y, dampedMotion.z * scale);
    }
}
