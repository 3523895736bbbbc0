// Stand-in for Weather2's LightningBoltWeatherNew: a short-lived lightning entity that a storm puts into the level.
package weather2.weathersystem.storm;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class LightningBoltWeatherNew extends Entity {
    public static final EntityType<LightningBoltWeatherNew> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("weather2", "lightning_bolt"),
            EntityType.Builder.<LightningBoltWeatherNew>of(LightningBoltWeatherNew::new, MobCategory.MISC).sized(0.0F, 0.0F).build("weather2:lightning_bolt"));

    /** Ticks the flash lasts before the bolt removes itself. */
    public int lifeTicks = 10;

    public LightningBoltWeatherNew(EntityType<? extends LightningBoltWeatherNew> type, Level level) {
        super(type, level);
    }

    public LightningBoltWeatherNew(Level level) {
        this(TYPE, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (--lifeTicks <= 0) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        lifeTicks = compound.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putInt("LifeTicks", lifeTicks);
    }
}
