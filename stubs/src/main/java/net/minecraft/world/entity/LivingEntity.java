// Stand-in for Minecraft's LivingEntity: health and damage, plus simple physics (move by motion,
// gravity, drag) each tick.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health;
    public int hurtTime;
    public int deathTime;
    public int invulnerableTime;
    private boolean sleeping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    /**
     * Fixed at 20 in this stub, while Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }  // host: not vanilla (vanilla uses startSleeping(pos))

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit during the last ten invulnerable ticks is refused here, whereas Minecraft lets a
        // stronger hit deal its excess damage.
        if (isInvulnerableTo(source) || isDeadOrDying() || invulnerableTime > 10) return false;
        setHealth(health - amount);
        hurtTime = 10;
        invulnerableTime = 20;
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Empty in this stub, so nothing drops.
     */
    public void die(DamageSource source) {
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    public void aiStep() {
        if (!isDeadOrDying()) serverAiStep();
        travel(Vec3.ZERO);
    }

    protected void serverAiStep() {
    }

    /** Moves by the current motion, then applies gravity and drag (ground friction when standing). */
    public void travel(Vec3 input) {
        Vec3 m = getDeltaMovement();
        if (m.lengthSqr() > 1.0E-10D || !onGround()) move(MoverType.SELF, getDeltaMovement());
        m = getDeltaMovement();
        double friction = onGround() ? 0.546D : 0.91D;
        double gravity = isNoGravity() || noPhysics ? 0.0D : 0.08D;
        double y = (m.y - gravity) * 0.98D;
        if (onGround() && y < 0.0D && !noPhysics) y = -gravity * 0.98D;
        double x = Math.abs(m.x * friction) < 0.003D ? 0.0D : m.x * friction;
        double z = Math.abs(m.z * friction) < 0.003D ? 0.0D : m.z * friction;
        setDeltaMovement(x, y, z);
    }
}
