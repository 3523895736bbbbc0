// Stand-in for MTS' BuilderEntityExisting (1.21.1 interface): the Minecraft entity (type mts:builder_existing) that
// carries an MTS entity in the world; each tick it updates the vehicle and follows its position, motion and yaw.
package mcinterface1211;

import host.HostDescribed;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartSeat;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class BuilderEntityExisting extends Entity implements HostDescribed {
    public static final EntityType<BuilderEntityExisting> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("mts", "builder_existing"),
            EntityType.Builder.<BuilderEntityExisting>of(BuilderEntityExisting::new, MobCategory.MISC).sized(2.0F, 1.5F).build("builder_existing"));

    public EntityVehicleF_Physics entity;

    public BuilderEntityExisting(EntityType<? extends BuilderEntityExisting> type, Level level) {
        super(type, level);
    }

    /** host: a car at x y z; the rider, if any, sits in its seat. */
    public static BuilderEntityExisting vehicleForHost(Level level, double x, double y, double z, boolean openTop, Entity rider) {
        BuilderEntityExisting builder = new BuilderEntityExisting(TYPE, level);
        builder.setPos(x, y, z);
        builder.entity = new EntityVehicleF_Physics(builder.getId(), x, y, z);
        builder.entity.openTopVar.currentValue = openTop ? 1.0D : 0.0D;
        builder.entity.definition.motorized.hasOpenTop = openTop;
        if (rider != null) {
            builder.entity.allParts.stream().filter(PartSeat.class::isInstance).findFirst()
                    .ifPresent(seat -> ((PartSeat) seat).rider = new WrapperEntity(rider));
        }
        return builder;
    }

    @Override
    public void tick() {
        super.tick();
        if (entity != null) {
            entity.update(level());
            setPos(entity.position.x, entity.position.y, entity.position.z);
            setDeltaMovement(entity.motion.x, entity.motion.y, entity.motion.z);
            setYRot((float) entity.orientation.angles.y);
        }
    }

    @Override
    public String hostDescription() {
        return entity == null ? "" : entity.describe();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Nothing is loaded or saved here, so the carried vehicle is not kept. MTS's builder writes
     * the vehicle's data into this tag and reads it back.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
