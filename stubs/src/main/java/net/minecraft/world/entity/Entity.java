// Stand-in for Minecraft's Entity: id/UUID, type, level, position and old positions, motion, rotation,
// bounding box from the type's dimensions, simple block collision in move(), removal, synced data, save hooks.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private EntityDimensions dimensions;
    private AABB bb;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public float fallDistance;
    public int tickCount;
    private int remainingFireTicks;
    private boolean noGravity;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Uses two raw random longs; vanilla sets the version-4 and variant bits, so these UUIDs
        // need not report version 4.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        this.bb = dimensions.makeBoundingBox(0.0D, 0.0D, 0.0D);
        // The builder starts empty; vanilla's constructor first defines its own entries, such as
        // shared flags, air and custom name, before calling defineSynchedData.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag compound);

    protected abstract void addAdditionalSaveData(CompoundTag compound);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }

    public Component getName() {
        ResourceLocation key = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Gives the registry id, or the class name, as a literal; vanilla returns the type's
        // translatable description.
        return Component.literal(key == null ? getClass().getSimpleName() : key.toString());
    }

    public Component getDisplayName() { return getName(); }

    public String getScoreboardName() { return getStringUUID(); }

    // ---- level ----
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    // ---- ticking ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // The old position and tickCount are updated here; vanilla does both in the level's entity
        // tick before calling tick().
        setOldPosAndRot();
        tickCount++;
        // Fire only counts down; vanilla's baseTick also deals burn damage and checks water, lava
        // and portals.
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    // ---- position ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 0.2D, getZ()); }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
            blockPosition = new BlockPos(bx, by, bz);
        }
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    /**
     * Moves in any level; vanilla's teleportTo does nothing outside a ServerLevel.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /**
     * Returns a double; vanilla's distanceTo returns a float computed in float precision.
     */
    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Keeps yaw modulo 360; vanilla's setYRot stores any finite value unchanged.
     */
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot % 360.0F; }
    /**
     * Clamps pitch to -90..90; vanilla's setXRot stores it unchanged.
     */
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }

    public Vec3 getLookAngle() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        // Uses exact Math trig; vanilla uses the Mth sine table, so low digits can differ.
        double cosP = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosP, -Math.sin(pitch), Math.cos(yaw) * cosP);
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** Moves by the given delta; unless noPhysics, stops at blocks with a collision shape (per axis, Y first). */
    public void move(MoverType type, Vec3 delta) {
        if (delta == null || !Double.isFinite(delta.x) || !Double.isFinite(delta.y) || !Double.isFinite(delta.z)) return;
        // The MoverType argument is ignored; vanilla limits piston moves by it.
        if (noPhysics || level == null) {
            setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
            return;
        }
        if (collides(bb)) {
            // Already inside blocks: move freely sideways or up, never sink further.
            onGround = delta.y <= 0.0D;
            setPos(getX() + delta.x, getY() + Math.max(0.0D, delta.y), getZ() + delta.z);
            return;
        }
        AABB box = bb;
        // The axis order is always Y, X, Z; vanilla sweeps Z before X when the Z move is larger.
        double dy = sweep(box, 1, delta.y);
        box = box.move(0.0D, dy, 0.0D);
        double dx = sweep(box, 0, delta.x);
        box = box.move(dx, 0.0D, 0.0D);
        double dz = sweep(box, 2, delta.z);
        horizontalCollision = dx != delta.x || dz != delta.z;
        verticalCollision = dy != delta.y;
        onGround = verticalCollision && delta.y < 0.0D;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        Vec3 m = deltaMovement;
        if (verticalCollision) {
            deltaMovement = new Vec3(m.x, 0.0D, m.z);
            // Landing clears fallDistance without fall damage; vanilla's move calls
            // causeFallDamage through checkFallDamage first.
            if (onGround) fallDistance = 0.0F;
        } else if (dy < 0.0D) {
            fallDistance -= (float) dy;
        }
        if (dx != delta.x) deltaMovement = new Vec3(0.0D, deltaMovement.y, deltaMovement.z);
        if (dz != delta.z) deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0.0D);
    }

    private double sweep(AABB box, int axis, double d) {
        if (d == 0.0D) return 0.0D;
        double moved = 0.0D;
        double step = Math.copySign(Math.min(0.25D, Math.abs(d)), d);
        while (Math.abs(moved) < Math.abs(d)) {
            double next = Math.abs(d - moved) < Math.abs(step) ? d - moved : step;
            AABB test = offset(box, axis, moved + next);
            if (collides(test)) {
                double lo = axis == 0 ? test.minX : axis == 1 ? test.minY : test.minZ;
                double hi = axis == 0 ? test.maxX : axis == 1 ? test.maxY : test.maxZ;
                double boxLo = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
                double boxHi = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
                double snapped = d > 0 ? Math.floor(hi) - boxHi - 1.0E-7D : Math.floor(lo) + 1.0D - boxLo + 1.0E-7D;
                if (d > 0 ? snapped > moved && snapped < moved + next : snapped < moved && snapped > moved + next) {
                    if (!collides(offset(box, axis, snapped))) return snapped;
                }
                return moved;
            }
            moved += next;
        }
        return d;
    }

    private static AABB offset(AABB box, int axis, double d) {
        return axis == 0 ? box.move(d, 0.0D, 0.0D) : axis == 1 ? box.move(0.0D, d, 0.0D) : box.move(0.0D, 0.0D, d);
    }

    /** True when the box overlaps a block cell whose collision shape is not empty (cells treated as full). */
    protected boolean collides(AABB box) {
        if (level == null) return false;
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX - 1.0E-7D);
        int y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY - 1.0E-7D);
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ - 1.0E-7D);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state != null && !state.getCollisionShape(level, pos).isEmpty()) return true;
                }
            }
        }
        return false;
    }

    // ---- bounding box ----
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }

    // ---- fire, damage ----
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public boolean isOnFire() { return remainingFireTicks > 0; }

    /**
     * Only removal makes it invulnerable; vanilla also honours the invulnerable flag and fire
     * immunity.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved(); }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        hurtMarked = true;
        return false;
    }

    // ---- removal ----
    public void remove(RemovalReason reason) {
        // Only records the first reason; vanilla also detaches passengers and notifies the level
        // callback.
        if (removalReason == null) removalReason = reason;
    }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isSpectator() { return false; }

    // ---- passengers (none in the stand-in) ----
    public Entity getVehicle() { return null; }
    public boolean isPassenger() { return false; }
    public List<Entity> getPassengers() { return List.of(); }

    // ---- commands ----
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(),
                level instanceof ServerLevel serverLevel ? serverLevel : null, getPermissionLevel(),
                getName().getString(), getDisplayName(), getServer(), this);
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() { return false; }

    @Override
    public boolean acceptsFailure() { return false; }

    @Override
    public boolean shouldInformAdmins() { return false; }

    // ---- save / load ----
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Writes PosX, MotionX, Yaw and the like as single values; vanilla stores Pos, Motion and
        // Rotation as list tags, so these saves don't match vanilla ones.
        tag.putDouble("PosX", getX());
        tag.putDouble("PosY", getY());
        tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putBoolean("OnGround", onGround);
        tag.putInt("Fire", remainingFireTicks);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        deltaMovement = new Vec3(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        onGround = tag.getBoolean("OnGround");
        remainingFireTicks = tag.getInt("Fire");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        setOldPosAndRot();
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
