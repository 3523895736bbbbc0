/*
 * A short-lived whirl entity that drifts sideways and swirls, pulls inward and lifts every entity
 * that is alive within reach, except creative-mode players. On the server, tick counts down
 * lifeTicks, moves the entity by its stored motion with drag, runs the clampToBoundary hook and
 * then applies suction. setDeltaMovement copies the horizontal motion into synced data, so clients
 * can replay the same drift between updates; radius, wind and remaining life are synced for client
 * reads too. Subclasses tune behaviour by overriding the protected scale methods and the boundary
 * hook, and can use clampYAboveTerrain. Life, radius, wind and motion persist through save data.
 */
package com.draberel.weather;

import com.draberel.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DustDevilEntity extends Entity {
    /**
     * Synced copies of server values so client-side code sees the same radius, wind, horizontal
     * motion and remaining life; their starting values come from defineSynchedData.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(
            DustDevilEntity.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> DATA_MAX_WIND_MPH = SynchedEntityData.defineId(
            DustDevilEntity.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> DATA_MOTION_X = SynchedEntityData.defineId(
            DustDevilEntity.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> DATA_MOTION_Z = SynchedEntityData.defineId(
            DustDevilEntity.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Integer> DATA_LIFE_TICKS = SynchedEntityData.defineId(
            DustDevilEntity.class,
            EntityDataSerializers.INT
    );

    /**
     * Server-side values; clients read the synced copies instead. The initial values match the
     * defaults in defineSynchedData, so both sides agree before the first update.
     */
    private int lifeTicks = 240;
    private float radius = 3.0F;
    private float maxWindMph = 38.0F;

    public DustDevilEntity(EntityType<? extends DustDevilEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, move() shifts the entity without block collision, so it passes
        // through terrain.
        this.noPhysics = true;
    }

    protected DustDevilEntity(
            EntityType<? extends DustDevilEntity> type,
            Level level,
            Vec3 pos,
            int lifeTicks,
            float radius,
            float maxWindMph
    ) {
        this(type, level);
        this.setPos(pos);
        // Inputs are clamped: at least 20 ticks of life, a radius of at least 1, and wind never
        // negative; a radius of 0.5 becomes 1.0.
        this.lifeTicks = Math.max(20, lifeTicks);
        this.radius = Math.max(1.0F, radius);
        this.maxWindMph = Math.max(0.0F, maxWindMph);
        // Only radius and wind are pushed here; remaining life syncs on each server tick and
        // motion syncs through setDeltaMovement.
        this.entityData.set(DATA_RADIUS, this.radius);
        this.entityData.set(DATA_MAX_WIND_MPH, this.maxWindMph);
    }

    public DustDevilEntity(
            Level level,
            Vec3 pos,
            int lifeTicks,
            float radius,
            float maxWindMph
    ) {
        this(ModContent.DUST_DEVIL_ENTITY.get(), level, pos, lifeTicks, radius, maxWindMph);
    }

    @Override
    public void tick() {
        super.tick();

        // Clients never count down life or apply suction: they adopt the synced server motion when
        // its squared length is above 1e-8, then step locally so the drift looks continuous
        // between syncs.
        if (this.level().isClientSide()) {
            Vec3 motion = this.syncedHorizontalMotion();
            if (motion.lengthSqr() > 1.0E-8D) {
                super.setDeltaMovement(motion);
            }
            this.moveWithStormMotion();
            return;
        }

        // Life is decremented before the check, so an entity with 240 ticks is discarded on its
        // 240th server tick.
        if (--this.lifeTicks <= 0 || !(this.level() instanceof ServerLevel serverLevel)) {
            this.discard();
            return;
        }
        // Keeps lifeTicksRemaining on clients in step with the server countdown.
        this.entityData.set(DATA_LIFE_TICKS, this.lifeTicks);

        // Order matters: suction uses the position left after moving and boundary clamping.
        this.moveWithStormMotion();
        this.clampToBoundary(serverLevel);
        this.applyWeakSuction(serverLevel);
    }

    /**
     * Moves only along X and Z by the current motion, then decays the stored motion by motionDrag.
     * Non-finite motion skips the whole step. When minimumHorizontalMotion is above zero,
     * near-zero motion is replaced by fallbackHorizontalMotion and slower motion is scaled up; for
     * example (0.03, 0, 0.04) has speed 0.05, and a minimum of 0.1 scales it by 2 to (0.06, 0,
     * 0.08).
     */
    protected void moveWithStormMotion() {
        Vec3 motion = this.getDeltaMovement();
        if (!Double.isFinite(motion.x) || !Double.isFinite(motion.y) || !Double.isFinite(motion.z)) {
            return;
        }

        double horizontalSpeed = Math.sqrt((motion.x * motion.x) + (motion.z * motion.z));
        double minimumSpeed = this.minimumHorizontalMotion();
        // The 1e-5 floor also keeps the division on the scaling branch away from zero.
        if (horizontalSpeed < 1.0E-5D && minimumSpeed > 0.0D) {
            motion = this.fallbackHorizontalMotion(minimumSpeed);
            horizontalSpeed = minimumSpeed;
        } else if (horizontalSpeed < minimumSpeed && minimumSpeed > 0.0D) {
            double scale = minimumSpeed / horizontalSpeed;
            motion = new Vec3(motion.x * scale, 0.0D, motion.z * scale);
            horizontalSpeed = minimumSpeed;
        }
        // With the default minimum of 0, motion this small produces no move and no drag.
        if (horizontalSpeed < 1.0E-5D) {
            return;
        }

        this.move(MoverType.SELF, new Vec3(motion.x, 0.0D, motion.z));
        double drag = this.motionDrag();
        // Drag of 0.99 turns a speed of 0.1 into 0.099 for the next tick; this call goes through
        // the override, so the decayed value is synced as well.
        this.setDeltaMovement(new Vec3(motion.x * drag, 0.0D, motion.z * drag));
    }

    @Override
    public void setDeltaMovement(Vec3 deltaMovement) {
        super.setDeltaMovement(deltaMovement);
        if (!this.level().isClientSide() && deltaMovement != null) {
            this.entityData.set(DATA_MOTION_X, finite(deltaMovement.x));
            this.entityData.set(DATA_MOTION_Z, finite(deltaMovement.z));
        }
    }

    /**
     * Hook called on each server tick after moving and before suction; it does nothing here and is
     * meant to be overridden.
     */
    protected void clampToBoundary(ServerLevel level) {
    }

    /**
     * Keeps Y between surface plus max(0, minY) and surface plus max(minY, maxY), using the
     * surface BlockGrabSafety returns for the current column. With surface Y 64, minY 1 and maxY
     * 6, a Y of 75 becomes 70. A null surface leaves Y untouched, and changes under 0.001 skip
     * setPos.
     */
    protected void clampYAboveTerrain(ServerLevel level, double minY, double maxY) {
        BlockPos surface = BlockGrabSafety.safeSurface(
                level,
                BlockPos.containing(this.position()),
                Heightmap.Types.MOTION_BLOCKING
        );
        if (surface == null) {
            return;
        }

        double min = surface.getY() + Math.max(0.0D, minY);
        double max = surface.getY() + Math.max(minY, maxY);
        double clamped = Math.max(min, Math.min(max, this.getY()));
        if (Math.abs(clamped - this.getY()) > 0.001D) {
            this.setPos(this.getX(), clamped, this.getZ());
        }
    }

    /**
     * Reach is radius times suctionRangeMultiplier, at least 2. The box query is then filtered by
     * true horizontal distance, so box corners are excluded. Distance is floored at 0.35 so an
     * entity at the centre does not divide by zero, and strength falls linearly from 1 at the
     * centre to 0 at the edge.
     */
    private void applyWeakSuction(ServerLevel level) {
        double suctionRadius = Math.max(2.0D, this.radius * this.suctionRangeMultiplier());
        AABB area = this.getBoundingBox().inflate(suctionRadius, this.verticalSuctionRange(), suctionRadius);
        for (Entity entity : level.getEntities(this, area, Entity::isAlive)) {
            if (entity instanceof Player player && (player.isCreative())) {
                continue;
            }

            Vec3 offset = entity.position().subtract(this.position());
            double dist = Math.max(0.35D, Math.sqrt((offset.x * offset.x) + (offset.z * offset.z)));
            if (dist > suctionRadius) {
                continue;
            }

            Vec3 radial = new Vec3(offset.x / dist, 0.0D, offset.z / dist);
            // The radial direction turned 90 degrees in the horizontal plane gives the swirl
            // direction.
            Vec3 tangent = new Vec3(-radial.z, 0.0D, radial.x);
            double strength = Math.max(0.0D, 1.0D - (dist / suctionRadius));
            // With defaults (radius 3, 38 mph), reach is 8.1, and an entity at 4.05 gets strength
            // 0.5 and velocity 38 × 0.5 × 0.00045 = 0.00855 per tick: that much sideways, about
            // 0.003 inward and about 0.0077 upward.
            double velocity = this.maxWindMph * strength * this.horizontalForceScale() * this.entityForceMultiplier();

            entity.setDeltaMovement(entity.getDeltaMovement()
                    .add(tangent.scale(velocity)
                            .add(radial.scale(-velocity * this.inflowScale()))
                            .add(0.0D, velocity * this.liftScale(), 0.0D)));
            // Marks the entity so its changed velocity is sent to its client, which players need
            // because they drive their own movement.
            entity.hurtMarked = true;
        }
    }

    protected double suctionRangeMultiplier() {
        return 2.7D;
    }

    protected double verticalSuctionRange() {
        return 2.5D;
    }

    protected double entityForceMultiplier() {
        return 1.0D;
    }

    protected double horizontalForceScale() {
        return 0.00045D;
    }

    protected double inflowScale() {
        return 0.35D;
    }

    protected double liftScale() {
        return 0.9D;
    }

    protected double motionDrag() {
        return 0.99D;
    }

    /**
     * A value of 0 turns off both the fallback direction and the speed-up in moveWithStormMotion.
     */
    protected double minimumHorizontalMotion() {
        return 0.0D;
    }

    /**
     * Direction depends on the entity id and turns 0.015 radians per tick, so separate entities
     * start off in different directions; the length always equals minimumSpeed.
     */
    protected Vec3 fallbackHorizontalMotion(double minimumSpeed) {
        double angle = this.getId() * 0.61803398875D + this.tickCount * 0.015D;
        return new Vec3(Math.cos(angle) * minimumSpeed, 0.0D, Math.sin(angle) * minimumSpeed);
    }

    public float radius() {
        return this.entityData.get(DATA_RADIUS);
    }

    public float maxWindMph() {
        return this.entityData.get(DATA_MAX_WIND_MPH);
    }

    /**
     * Clients read the synced copy the server sets each tick.
     */
    public int lifeTicksRemaining() {
        return this.level().isClientSide() ? this.entityData.get(DATA_LIFE_TICKS) : this.lifeTicks;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Clients hold these values until the server sends real ones, so they match the field
        // initializers.
        builder.define(DATA_RADIUS, 3.0F);
        builder.define(DATA_MAX_WIND_MPH, 38.0F);
        builder.define(DATA_MOTION_X, 0.0F);
        builder.define(DATA_MOTION_Z, 0.0F);
        builder.define(DATA_LIFE_TICKS, 240);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // A missing key reads as zero, and a stored life of 0 ends the entity on its next server
        // tick; the clamps here are applied to the synced values.
        this.lifeTicks = compound.getInt("LifeTicks");
        this.radius = compound.getFloat("Radius");
        this.maxWindMph = compound.getFloat("MaxWindMph");
        this.entityData.set(DATA_RADIUS, Math.max(1.0F, this.radius));
        this.entityData.set(DATA_MAX_WIND_MPH, Math.max(0.0F, this.maxWindMph));
        // Goes through the override, so the loaded motion is synced again.
        this.setDeltaMovement(new Vec3(compound.getFloat("MotionX"), 0.0D, compound.getFloat("MotionZ")));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putInt("LifeTicks", this.lifeTicks);
        compound.putFloat("Radius", this.radius);
        compound.putFloat("MaxWindMph", this.maxWindMph);
        Vec3 motion = this.getDeltaMovement();
        // Motion is saved after the same limiting to ±4, with non-finite values stored as 0.
        compound.putFloat("MotionX", finite(motion.x));
        compound.putFloat("MotionZ", finite(motion.z));
    }

    /**
     * Y is always 0 because only horizontal motion is synced.
     */
    private Vec3 syncedHorizontalMotion() {
        return new Vec3(
                this.entityData.get(DATA_MOTION_X),
                0.0D,
                this.entityData.get(DATA_MOTION_Z)
        );
    }

    /**
     * 5.2 becomes 4.0, -7 becomes -4.0, and NaN or infinity becomes 0.
     */
    private static float finite(double value) {
        return Double.isFinite(value) ? (float) Math.max(-4.0D, Math.min(4.0D, value)) : 0.0F;
    }
}
