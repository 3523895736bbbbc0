// Stand-in for Immersive Aircraft's AircraftEntity (type immersive_aircraft:biplane): a flying vehicle whose lift
// holds it in the air; it moves by its motion with air drag and keeps its yaw and pitch.
package immersive_aircraft.entity;

import java.util.Locale;

import host.HostDescribed;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AircraftEntity extends Entity implements HostDescribed {
    public static final EntityType<AircraftEntity> BIPLANE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("immersive_aircraft", "biplane"),
            EntityType.Builder.<AircraftEntity>of(AircraftEntity::new, MobCategory.MISC).sized(3.5F, 2.0F).build("biplane"));

    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // This stub only moves by its stored motion and damps it by fixed factors (x and z by
        // 0.95, y by 0.9 per tick); the mod's aircraft also work out lift, gravity and engine
        // thrust.
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x * 0.95D, m.y * 0.9D, m.z * 0.95D);
    }

    @Override
    public String hostDescription() {
        Vec3 m = getDeltaMovement();
        return String.format(Locale.ROOT, "motion %.3f %.3f %.3f yaw %.2f pitch %.2f", m.x, m.y, m.z, getYRot(), getXRot());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
