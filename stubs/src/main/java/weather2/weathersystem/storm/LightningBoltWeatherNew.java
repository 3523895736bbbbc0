// Stand-in for Weather2's LightningBoltWeatherNew: a short-lived lightning entity that a storm puts into the level;
// the client's copy plays its thunder and impact on its first tick through Level.playLocalSound, as vanilla's bolt does.
package weather2.weathersystem.storm;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class LightningBoltWeatherNew extends Entity {
    public static final EntityType<LightningBoltWeatherNew> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("weather2", "lightning_bolt"),
            EntityType.Builder.<LightningBoltWeatherNew>of(LightningBoltWeatherNew::new, MobCategory.MISC).sized(0.0F, 0.0F).build("weather2:lightning_bolt"));

    private static final int LIFE_TICKS = 10;
    /** Ticks the flash lasts before the bolt removes itself. */
    public int lifeTicks = LIFE_TICKS;

    public LightningBoltWeatherNew(EntityType<? extends LightningBoltWeatherNew> type, Level level) {
        super(type, level);
    }

    public LightningBoltWeatherNew(Level level) {
        this(TYPE, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (lifeTicks == LIFE_TICKS && level().isClientSide()) {
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 10000.0F, 0.8F + random.nextFloat() * 0.2F, false);
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2.0F, 0.5F + random.nextFloat() * 0.2F, false);
        }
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
