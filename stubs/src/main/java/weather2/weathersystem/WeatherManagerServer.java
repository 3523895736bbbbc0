// Stand-in for Weather2's WeatherManagerServer: the server level's storms, vanilla rain control and the sync to clients.
package weather2.weathersystem;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import weather2.config.ConfigMisc;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

public class WeatherManagerServer extends WeatherManager {
    /** Receives every storm sync: kind is "new", "update" or "remove"; data is a copy of the object's NBT (or "lightning", a new bolt). */
    public interface ClientSync {
        void onSync(WeatherManagerServer from, String kind, CompoundTag data);
    }

    // host: set by the launcher (client half) to deliver syncs to the client weather manager
    public static ClientSync clientSync;

    public boolean isVanillaRainActiveOnServer;
    public boolean isVanillaThunderActiveOnServer;
    public int vanillaRainTimeOnServer;
    public float vanillaRainAmountOnServer;
    public long lastStormFormed;
    /** Ticks between automatic update syncs of every object. */
    public int syncIntervalTicks = 40;

    public WeatherManagerServer(ServerLevel level) {
        super(level);
    }

    @Override
    public void tick() {
        super.tick();
        for (WeatherObject object : new ArrayList<>(listStormObjects)) {
            if (object.isDead) {
                removeWeatherObjectAndSync(object);
            }
        }
        tickVanillaWeather();
        if (world != null && syncIntervalTicks > 0 && world.getGameTime() % syncIntervalTicks == 0L) {
            for (WeatherObject object : new ArrayList<>(listStormObjects)) {
                syncStormUpdate(object);
            }
        }
    }

    private void tickVanillaWeather() {
        if (world == null) {
            return;
        }
        if (isVanillaRainActiveOnServer) {
            if (vanillaRainTimeOnServer > 0) {
                vanillaRainTimeOnServer--;
            }
            world.setRainLevel(Math.max(0.0F, Math.min(1.0F, vanillaRainAmountOnServer)));
            world.setThunderLevel(isVanillaThunderActiveOnServer ? Math.max(0.0F, Math.min(1.0F, vanillaRainAmountOnServer)) : 0.0F);
            if (vanillaRainTimeOnServer <= 0) {
                isVanillaRainActiveOnServer = false;
                isVanillaThunderActiveOnServer = false;
                vanillaRainAmountOnServer = 0.0F;
                world.setRainLevel(0.0F);
                world.setThunderLevel(0.0F);
            }
        }
    }

    public void syncStormNew(WeatherObject object) {
        sync("new", object);
    }

    public void syncStormUpdate(WeatherObject object) {
        sync("update", object);
    }

    /** Sends a new bolt to the clients ("lightning": its entity id and place), which make their own copy. */
    public void syncLightningNew(Entity lightning) {
        if (clientSync != null) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("EntityID", lightning.getId());
            tag.putDouble("X", lightning.getX());
            tag.putDouble("Y", lightning.getY());
            tag.putDouble("Z", lightning.getZ());
            clientSync.onSync(this, "lightning", tag);
        }
    }

    public void syncStormRemove(WeatherObject object) {
        if (clientSync != null && object != null) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("ID", object.ID);
            clientSync.onSync(this, "remove", tag);
        }
    }

    private void sync(String kind, WeatherObject object) {
        if (object == null) {
            return;
        }
        object.write();
        if (clientSync != null) {
            clientSync.onSync(this, kind, object.getNbtCache().getNewNBT().copy());
        }
    }

    public void removeWeatherObjectAndSync(WeatherObject object) {
        if (object == null) {
            return;
        }
        object.isDead = true;
        removeStormObject(object.ID);
        syncStormRemove(object);
    }

    /** Share of storm-friendly weather at a place, 0..1, from the biome's temperature. */
    public float getBiomeBasedStormSpawnChanceInArea(BlockPos pos) {
        if (world == null || pos == null) {
            return 0.0F;
        }
        float temperature = world.getBiome(pos).value().getBaseTemperature();
        if (temperature > 1.5F) {
            return 0.05F; // hot and dry
        }
        if (temperature < 0.15F) {
            return 0.02F; // frozen
        }
        return Math.max(0.0F, Math.min(1.0F, (temperature - 0.15F) * 0.75F));
    }

    // host: start a storm over pos (raised to cloud height) with a stage and a max stage; maxStage < 0 rolls the max
    // stage as for a natural spawn (and aims it at the nearest player)
    public StormObject spawnStormForHost(Vec3 pos, int stage, int maxStage) {
        StormObject storm = new StormObject(this);
        storm.initPositions(new Vec3(pos.x, Math.max(pos.y, ConfigMisc.Cloud_Layer0_Height), pos.z));
        storm.initFirstTime();
        storm.levelCurIntensityStage = Math.max(StormObject.STATE_NORMAL, Math.min(StormObject.STATE_STAGE5, stage));
        storm.levelCurStagesIntensity = 0.0F;
        if (storm.levelCurIntensityStage >= StormObject.STATE_THUNDER) {
            storm.levelWater = Math.max(storm.levelWater, storm.levelWaterStartRaining);
            storm.setPrecipitating(true);
        }
        if (maxStage < 0) {
            storm.naturallySpawned = true;
            storm.maxIntensityStage = Math.max(storm.levelCurIntensityStage, storm.rollDiceOnMaxIntensity());
        } else {
            storm.maxIntensityStage = Math.max(storm.levelCurIntensityStage, Math.min(StormObject.STATE_STAGE5, maxStage));
        }
        storm.levelStormIntensityMax = storm.maxIntensityStage;
        storm.canBeDeadly = storm.maxIntensityStage >= StormObject.STATE_FORMING;
        addStormObject(storm);
        if (storm.naturallySpawned) {
            storm.aimStormAtClosestOrProvidedPlayer(null);
        }
        if (world != null) {
            lastStormFormed = world.getGameTime();
        }
        syncStormNew(storm);
        return storm;
    }

    // host: start a sandstorm or snowstorm at pos
    public WeatherObjectParticleStorm spawnParticleStormForHost(Vec3 pos, WeatherObjectParticleStorm.StormType type) {
        WeatherObjectParticleStorm storm = new WeatherObjectParticleStorm(this);
        storm.pos = pos;
        storm.setType(type);
        addStormObject(storm);
        syncStormNew(storm);
        return storm;
    }

    // host: save every weather object of this level
    public CompoundTag saveForHost() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (WeatherObject object : listStormObjects) {
            object.write();
            list.add(object.getNbtCache().getNewNBT().copy());
        }
        out.put("weatherObjects", list);
        out.putLong("lastStormFormed", lastStormFormed);
        out.putFloat("windAngle", windMan.windAngleGlobal);
        out.putFloat("windSpeed", windMan.windSpeedGlobal);
        return out;
    }

    // host: load what saveForHost wrote (replaces the current objects)
    public void loadForHost(CompoundTag in) {
        listStormObjects.clear();
        lookupStormObjectsByID.clear();
        ListTag list = in.getList("weatherObjects", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            WeatherObject object = "particle_storm".equals(tag.getString("kind"))
                    ? new WeatherObjectParticleStorm(this) : new StormObject(this);
            object.getNbtCache().setNewNBT(tag.copy());
            object.read();
            addStormObject(object);
        }
        lastStormFormed = in.getLong("lastStormFormed");
        if (in.contains("windAngle")) {
            windMan.windAngleGlobal = in.getFloat("windAngle");
            windMan.windSpeedGlobal = in.getFloat("windSpeed");
        }
    }
}
