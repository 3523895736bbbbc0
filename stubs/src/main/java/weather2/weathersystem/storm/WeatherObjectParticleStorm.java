// Stand-in for Weather2's WeatherObjectParticleStorm: a sandstorm or snowstorm that drifts with the wind and fades.
package weather2.weathersystem.storm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import weather2.weathersystem.WeatherManager;

public class WeatherObjectParticleStorm extends WeatherObject {
    public enum StormType { SANDSTORM, SNOWSTORM }

    private StormType type = StormType.SANDSTORM;
    public int size = 150;
    public int maxAge = 24000;

    public WeatherObjectParticleStorm(WeatherManager manager) {
        super(manager);
    }

    public StormType getType() {
        return type;
    }

    public void setType(StormType type) {
        this.type = type;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String getKindForSync() {
        return "particle_storm";
    }

    @Override
    public void tick() {
        super.tick();
        if (manager == null || manager.getWorld() == null) {
            return;
        }
        float angle = manager.getWindManager().getWindAngleForClouds();
        float speed = manager.getWindManager().getWindSpeedForClouds() * 0.1F;
        double rad = Math.toRadians(angle);
        motion = new Vec3(-Math.sin(rad) * speed, 0.0, Math.cos(rad) * speed);
        if (!manager.getWorld().isClientSide()) {
            pos = pos.add(motion);
            if (ticksAlive > maxAge) {
                isDead = true;
            }
        }
    }

    @Override
    public void write() {
        super.write();
        CompoundTag tag = nbtCache.getNewNBT();
        tag.putString("stormType", type.name());
        tag.putInt("size", size);
        tag.putInt("maxAge", maxAge);
    }

    @Override
    public void read() {
        super.read();
        CompoundTag tag = nbtCache.getNewNBT();
        if (tag.contains("stormType")) {
            type = StormType.valueOf(tag.getString("stormType"));
        }
        if (tag.contains("size")) {
            size = tag.getInt("size");
            maxAge = tag.getInt("maxAge");
        }
    }
}
