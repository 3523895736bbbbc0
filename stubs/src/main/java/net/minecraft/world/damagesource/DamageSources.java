// Stand-in for Minecraft's DamageSources: factory of the damage sources used (level.damageSources()).
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource onFire = new DamageSource("onFire");
    private final DamageSource inFire = new DamageSource("inFire");
    private final DamageSource fall = new DamageSource("fall");
    private final DamageSource inWall = new DamageSource("inWall");
    private final DamageSource lightningBolt = new DamageSource("lightningBolt");

    public DamageSources() {
    }

    /**
     * registryAccess is ignored; vanilla reads the damage types from it.
     */
    public DamageSources(RegistryAccess registryAccess) {
    }

    public DamageSource generic() { return generic; }
    public DamageSource onFire() { return onFire; }
    public DamageSource inFire() { return inFire; }
    public DamageSource fall() { return fall; }
    public DamageSource inWall() { return inWall; }
    public DamageSource lightningBolt() { return lightningBolt; }
    /**
     * The causing entity is null here; vanilla sets the entity as both the direct and the causing
     * entity.
     */
    public DamageSource fallingBlock(Entity entity) { return new DamageSource("fallingBlock", entity, null); }
}
