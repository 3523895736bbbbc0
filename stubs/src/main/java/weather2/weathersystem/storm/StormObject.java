// Stand-in for Weather2's StormObject: a storm cell that moves with its angle and speed, grows and decays through
// its stages (normal .. thunder .. tornado stages), rains, throws lightning and, at tornado stages, drives a TornadoHelper.
package weather2.weathersystem.storm;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import weather2.config.ConfigStorm;
import weather2.weathersystem.WeatherManager;
import weather2.weathersystem.WeatherManagerServer;

public class StormObject extends WeatherObject {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_THUNDER = 1;
    public static final int STATE_HIGHWIND = 2;
    public static final int STATE_HAIL = 3;
    public static final int STATE_FORMING = 4;
    public static final int STATE_STAGE1 = 5;
    public static final int STATE_STAGE2 = 6;
    public static final int STATE_STAGE3 = 7;
    public static final int STATE_STAGE4 = 8;
    public static final int STATE_STAGE5 = 9;

    public static final int TYPE_LAND = 0;
    public static final int TYPE_WATER = 1;

    public int levelCurIntensityStage = STATE_NORMAL;
    /** Progress within the current stage, 0..1. */
    public float levelCurStagesIntensity;
    /** Highest stage this storm has reached or is meant to reach. */
    public int levelStormIntensityMax = STATE_NORMAL;
    /** The stage the storm grows to before it peaks. */
    public int maxIntensityStage = STATE_THUNDER;
    public int levelWater;
    public int levelWaterStartRaining = 100;
    public float levelWindMomentum;
    public int size = 50;
    public int maxSize = 300;
    /** Funnel spin; negative spins the other way. */
    public double spinSpeed = 0.02D;
    public int stormType = TYPE_LAND;
    public boolean isGrowing = true;
    public boolean hasStormPeaked;
    public boolean alwaysProgresses;
    public boolean canBeDeadly = true;
    public boolean naturallySpawned;
    public boolean weatherMachineControlled;
    public String spawnerUUID = "";
    public boolean angleIsOverridden;
    public float angleMovementTornadoOverride;
    public float tempAngleFormingTornado;
    public boolean attrib_precipitation = true;
    public boolean attrib_waterSpout;
    public Vec3 posBaseFormationPos;
    public Vec3 posGround;
    public int currentTopYBlock = -1;
    public TornadoHelper tornadoHelper;
    public boolean pet;
    public boolean playerControlled;

    private boolean isPrecipitating;
    private boolean cloudlessStorm;

    public StormObject(WeatherManager manager) {
        super(manager);
        this.tornadoHelper = new TornadoHelper(this);
    }

    @Override
    public String getKindForSync() {
        return "storm";
    }

    public void initPositions(Vec3 position) {
        this.pos = position;
        int top = calculateTopYBlock();
        this.currentTopYBlock = top;
        this.posGround = new Vec3(position.x, top, position.z);
        this.posBaseFormationPos = calculateBaseFormationPos();
    }

    /** Fresh-storm defaults with a little randomness (size, rain threshold, spin). */
    public void initFirstTime() {
        RandomSource random = random();
        size = 50 + (random == null ? 0 : random.nextInt(30));
        maxSize = Math.max(size, 250 + (random == null ? 0 : random.nextInt(100)));
        levelWaterStartRaining = 100;
        levelWater = 0;
        levelWindMomentum = 0.0F;
        spinSpeed = 0.02D + (random == null ? 0.0D : random.nextDouble() * 0.02D);
        attrib_precipitation = true;
        isGrowing = true;
        hasStormPeaked = false;
        stormType = TYPE_LAND;
    }

    private RandomSource random() {
        return manager == null || manager.getWorld() == null ? null : manager.getWorld().random;
    }

    private Level level() {
        return manager == null ? null : manager.getWorld();
    }

    // ---- ticking ----

    @Override
    public void tick() {
        ticksAlive++;
        Level level = level();
        if (level == null || pos == null) {
            return;
        }
        if (!level.isClientSide()) {
            tickMovement();
            tickWaterAndRain(level);
            tickProgression();
            if (levelCurIntensityStage >= STATE_THUNDER && (isPrecipitating || attrib_precipitation) && !cloudlessStorm) {
                tickLightning(level);
            }
            int top = calculateTopYBlock();
            currentTopYBlock = top;
            posGround = new Vec3(pos.x, top, pos.z);
            posBaseFormationPos = calculateBaseFormationPos();
            if (levelCurIntensityStage >= STATE_STAGE1 && tornadoHelper != null) {
                tornadoHelper.tick(level);
            }
        }
    }

    /** Client copy: moves on between syncs and keeps the ground point under the storm. */
    @Override
    public void tickClient() {
        if (pos == null) {
            return;
        }
        if (motion != null) {
            pos = pos.add(motion.x, 0.0D, motion.z);
        }
        if (posGround != null) {
            posGround = new Vec3(pos.x, posGround.y, pos.z);
        }
    }

    private void tickMovement() {
        float angle = getAdjustedAngle();
        float speed = getAdjustedSpeed();
        double rad = Math.toRadians(angle);
        Vec3 target = new Vec3(-Math.sin(rad) * speed, 0.0D, Math.cos(rad) * speed);
        Vec3 current = motion == null ? Vec3.ZERO : motion;
        // Motion eases toward the wanted heading, so a motion set from outside lasts a while.
        motion = new Vec3(current.x + (target.x - current.x) * 0.1D, 0.0D, current.z + (target.z - current.z) * 0.1D);
        pos = pos.add(motion);
    }

    private void tickWaterAndRain(Level level) {
        if (cloudlessStorm || !attrib_precipitation) {
            return;
        }
        if (level.getGameTime() % 20L == 0L) {
            if (!isPrecipitating) {
                levelWater += 5;
            } else if (levelCurIntensityStage < STATE_THUNDER) {
                levelWater -= 2;
            }
        }
        if (!isPrecipitating && levelWater >= levelWaterStartRaining) {
            setPrecipitating(true);
        } else if (isPrecipitating && levelWater <= 0) {
            levelWater = 0;
            setPrecipitating(false);
        }
    }

    private void tickProgression() {
        if (weatherMachineControlled) {
            return;
        }
        float rate = ConfigStorm.Storm_StageProgressPerTick;
        if (isGrowing) {
            boolean canGrow = alwaysProgresses || levelCurIntensityStage >= STATE_THUNDER || levelWater >= levelWaterStartRaining;
            if (canGrow) {
                levelCurStagesIntensity += rate;
                if (size < maxSize && ticksAlive % 20L == 0L) {
                    size++;
                }
            }
            if (levelCurStagesIntensity >= 1.0F) {
                if (levelCurIntensityStage < Math.min(maxIntensityStage, STATE_STAGE5)) {
                    stageNext();
                } else {
                    levelCurStagesIntensity = 1.0F;
                    isGrowing = false;
                    hasStormPeaked = true;
                }
            }
        } else {
            levelCurStagesIntensity -= rate * 0.5F;
            if (levelCurStagesIntensity <= 0.0F) {
                if (levelCurIntensityStage > STATE_NORMAL) {
                    stagePrev();
                } else {
                    levelCurStagesIntensity = 0.0F;
                    isDead = true;
                }
            }
        }
    }

    private void tickLightning(Level level) {
        RandomSource random = level.random;
        int odds = Math.max(1, ConfigStorm.Storm_LightningOddsTo1 / Math.max(1, levelCurIntensityStage));
        if (random.nextInt(odds) != 0) {
            return;
        }
        double radius = Math.max(16.0D, size * 0.5D);
        double x = pos.x + (random.nextDouble() * 2.0D - 1.0D) * radius;
        double z = pos.z + (random.nextDouble() * 2.0D - 1.0D) * radius;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        LightningBoltWeatherNew bolt = new LightningBoltWeatherNew(level);
        bolt.setPos(x, y, z);
        addWeatherEffectLightning(bolt, false);
    }

    public void addWeatherEffectLightning(LightningBoltWeatherNew lightning, boolean forced) {
        Level level = level();
        if (level == null || lightning == null) {
            return;
        }
        level.addFreshEntity(lightning);
        if (manager instanceof WeatherManagerServer server) {
            server.syncLightningNew(lightning);
        }
    }

    // ---- stages ----

    /** Moves up one stage; progress of 1 or more carries over the rest. */
    public void stageNext() {
        if (levelCurIntensityStage < STATE_STAGE5) {
            levelCurIntensityStage++;
        }
        if (levelCurStagesIntensity >= 1.0F) {
            levelCurStagesIntensity -= 1.0F;
        }
        levelStormIntensityMax = Math.max(levelStormIntensityMax, levelCurIntensityStage);
        if (levelCurIntensityStage >= STATE_THUNDER && attrib_precipitation) {
            levelWater = Math.max(levelWater, levelWaterStartRaining);
            setPrecipitating(true);
        }
        if (levelCurIntensityStage >= STATE_STAGE1 && tornadoHelper == null) {
            tornadoHelper = new TornadoHelper(this);
        }
    }

    /** Moves down one stage; progress of 0 or less wraps to near the top of the lower stage. */
    public void stagePrev() {
        if (levelCurIntensityStage > STATE_NORMAL) {
            levelCurIntensityStage--;
        }
        if (levelCurStagesIntensity <= 0.0F) {
            levelCurStagesIntensity = Math.max(0.0F, levelCurStagesIntensity + 1.0F);
        }
    }

    /** The stage this storm may grow to: most end as plain storms, a few become tornadoes. */
    public int rollDiceOnMaxIntensity() {
        RandomSource random = random();
        double roll = random == null ? 0.0D : random.nextDouble();
        double[] weights = {30, 25, 20, 10, 8, 4, 2, 0.7, 0.3};
        double total = 0.0D;
        for (double w : weights) {
            total += w;
        }
        roll *= total;
        int stage = STATE_THUNDER;
        for (double w : weights) {
            if ((roll -= w) < 0.0D) {
                break;
            }
            stage++;
        }
        return Math.min(stage, STATE_STAGE5);
    }

    public boolean isTornadoFormingOrGreater() {
        return levelCurIntensityStage >= STATE_FORMING;
    }

    public boolean isRealStorm() {
        return !cloudlessStorm && !pet;
    }

    public boolean isPet() {
        return pet;
    }

    public boolean isPlayerControlled() {
        return playerControlled;
    }

    public boolean isCloudlessStorm() {
        return cloudlessStorm;
    }

    public void setCloudlessStorm(boolean cloudless) {
        this.cloudlessStorm = cloudless;
    }

    public boolean isPrecipitating() {
        return isPrecipitating;
    }

    public void setPrecipitating(boolean precipitating) {
        this.isPrecipitating = precipitating;
    }

    @Override
    public int getSize() {
        return size;
    }

    // ---- movement ----

    /** Heading in degrees (0 = +Z, 90 = -X): the cloud wind, or the override when one is set. */
    public float getAdjustedAngle() {
        float angle = angleIsOverridden ? angleMovementTornadoOverride
                : manager == null ? 0.0F : manager.getWindManager().getWindAngleForClouds();
        if (isTornadoFormingOrGreater()) {
            angle += tempAngleFormingTornado;
        }
        return angle;
    }

    /** Speed in blocks per tick from the cloud wind; tornado stages move a little slower. */
    public float getAdjustedSpeed() {
        float wind = manager == null ? 0.0F : manager.getWindManager().getWindSpeedForClouds();
        float speed = wind * 0.12F;
        if (isTornadoFormingOrGreater()) {
            speed *= 0.8F;
        }
        return Math.max(0.005F, Math.min(0.2F, speed));
    }

    /** Turns the storm toward the given player, or the nearest player when none is given. */
    public void aimStormAtClosestOrProvidedPlayer(Player player) {
        Level level = level();
        if (level == null || pos == null) {
            return;
        }
        Player target = player;
        if (target == null) {
            double best = Double.MAX_VALUE;
            List<? extends Player> players = level.players();
            for (Player p : players) {
                double px = p.position().x - pos.x;
                double pz = p.position().z - pos.z;
                double d = px * px + pz * pz;
                if (d < best) {
                    best = d;
                    target = p;
                }
            }
        }
        if (target == null) {
            return;
        }
        Vec3 to = target.position();
        double dx = to.x - pos.x;
        double dz = to.z - pos.z;
        if (dx * dx + dz * dz < 1.0E-6D) {
            return;
        }
        angleMovementTornadoOverride = (float) Math.toDegrees(Math.atan2(-dx, dz));
        angleIsOverridden = true;
    }

    // ---- ground and funnel ----

    /** First free Y above the ground under the storm (vanilla MOTION_BLOCKING height). */
    public int calculateTopYBlock() {
        Level level = level();
        if (level == null || pos == null) {
            return currentTopYBlock;
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
    }

    /** Where the funnel meets the ground: under the storm at ground height. */
    public Vec3 calculateBaseFormationPos() {
        if (pos == null) {
            return null;
        }
        double y = posGround != null ? posGround.y : calculateTopYBlock();
        return new Vec3(pos.x, y, pos.z);
    }

    public Vec3 getFunnelCenter(Vec3 position) {
        if (position == null) {
            return null;
        }
        double y = posGround != null ? posGround.y : position.y;
        return new Vec3(position.x, y, position.z);
    }

    /**
     * Motion for something caught by the funnel: swirl around the storm's centre, pulled in and lifted,
     * stronger at higher stages and nearer the core.
     */
    public Vec3 spinObject(Vec3 position, Vec3 motion, boolean forPlayer, float dampenXZ, float dampenY, boolean forCube, float grabAdj) {
        if (position == null || pos == null) {
            return motion;
        }
        Vec3 m = motion == null ? Vec3.ZERO : motion;
        double dx = position.x - pos.x;
        double dz = position.z - pos.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double radius = Math.max(3.0D, tornadoHelper == null ? 3.0D : tornadoHelper.getTornadoBaseSize());
        if (dist < 1.0E-4D) {
            dx = 1.0E-4D;
            dist = 1.0E-4D;
        }
        double nx = dx / dist;
        double nz = dz / dist;
        double stageFactor = 0.5D + Math.max(0, levelCurIntensityStage - STATE_FORMING) * 0.25D;
        double closeness = Math.max(0.1D, 1.0D - dist / (radius * 2.0D));
        double strength = stageFactor * closeness * grabAdj * (forPlayer ? 0.5D : 1.0D) * (forCube ? 1.2D : 1.0D);
        double sign = spinSpeed < 0.0D ? -1.0D : 1.0D;
        double swirl = (0.25D + Math.abs(spinSpeed) * 5.0D) * strength * sign;
        double pull = 0.08D * strength;
        double lift = 0.12D * strength;
        double addX = (-nz * swirl - nx * pull) * dampenXZ;
        double addZ = (nx * swirl - nz * pull) * dampenXZ;
        double addY = lift * dampenY;
        Vec3 out = new Vec3(m.x * 0.8D + addX, Math.min(1.5D, m.y * 0.8D + addY), m.z * 0.8D + addZ);
        double h = Math.sqrt(out.x * out.x + out.z * out.z);
        if (h > 2.0D) {
            out = new Vec3(out.x / h * 2.0D, out.y, out.z / h * 2.0D);
        }
        return out;
    }

    // ---- NBT ----

    @Override
    public void write() {
        super.write();
        CompoundTag tag = nbtCache.getNewNBT();
        putVec(tag, "posGround", posGround);
        putVec(tag, "posBaseFormationPos", posBaseFormationPos);
        tag.putInt("levelCurIntensityStage", levelCurIntensityStage);
        tag.putFloat("levelCurStagesIntensity", levelCurStagesIntensity);
        tag.putInt("levelStormIntensityMax", levelStormIntensityMax);
        tag.putInt("maxIntensityStage", maxIntensityStage);
        tag.putInt("levelWater", levelWater);
        tag.putInt("levelWaterStartRaining", levelWaterStartRaining);
        tag.putFloat("levelWindMomentum", levelWindMomentum);
        tag.putInt("size", size);
        tag.putInt("maxSize", maxSize);
        tag.putDouble("spinSpeed", spinSpeed);
        tag.putInt("stormType", stormType);
        tag.putBoolean("isGrowing", isGrowing);
        tag.putBoolean("hasStormPeaked", hasStormPeaked);
        tag.putBoolean("alwaysProgresses", alwaysProgresses);
        tag.putBoolean("canBeDeadly", canBeDeadly);
        tag.putBoolean("naturallySpawned", naturallySpawned);
        tag.putBoolean("weatherMachineControlled", weatherMachineControlled);
        tag.putString("spawnerUUID", spawnerUUID == null ? "" : spawnerUUID);
        tag.putBoolean("angleIsOverridden", angleIsOverridden);
        tag.putFloat("angleMovementTornadoOverride", angleMovementTornadoOverride);
        tag.putFloat("tempAngleFormingTornado", tempAngleFormingTornado);
        tag.putBoolean("attrib_precipitation", attrib_precipitation);
        tag.putBoolean("attrib_waterSpout", attrib_waterSpout);
        tag.putInt("currentTopYBlock", currentTopYBlock);
        tag.putBoolean("pet", pet);
        tag.putBoolean("playerControlled", playerControlled);
        tag.putBoolean("isPrecipitating", isPrecipitating);
        tag.putBoolean("cloudlessStorm", cloudlessStorm);
    }

    @Override
    public void read() {
        readStormFields();
    }

    /** Client copy: takes over the server's state from the synced cache. */
    @Override
    public void nbtSyncFromServer() {
        readStormFields();
    }

    private void readStormFields() {
        super.read();
        CompoundTag tag = nbtCache.getNewNBT();
        if (!tag.contains("levelCurIntensityStage")) {
            return;
        }
        posGround = getVec(tag, "posGround", posGround);
        posBaseFormationPos = getVec(tag, "posBaseFormationPos", posBaseFormationPos);
        levelCurIntensityStage = tag.getInt("levelCurIntensityStage");
        levelCurStagesIntensity = tag.getFloat("levelCurStagesIntensity");
        levelStormIntensityMax = tag.getInt("levelStormIntensityMax");
        maxIntensityStage = tag.getInt("maxIntensityStage");
        levelWater = tag.getInt("levelWater");
        levelWaterStartRaining = tag.getInt("levelWaterStartRaining");
        levelWindMomentum = tag.getFloat("levelWindMomentum");
        size = tag.getInt("size");
        maxSize = tag.getInt("maxSize");
        spinSpeed = tag.getDouble("spinSpeed");
        stormType = tag.getInt("stormType");
        isGrowing = tag.getBoolean("isGrowing");
        hasStormPeaked = tag.getBoolean("hasStormPeaked");
        alwaysProgresses = tag.getBoolean("alwaysProgresses");
        canBeDeadly = tag.getBoolean("canBeDeadly");
        naturallySpawned = tag.getBoolean("naturallySpawned");
        weatherMachineControlled = tag.getBoolean("weatherMachineControlled");
        spawnerUUID = tag.getString("spawnerUUID");
        angleIsOverridden = tag.getBoolean("angleIsOverridden");
        angleMovementTornadoOverride = tag.getFloat("angleMovementTornadoOverride");
        tempAngleFormingTornado = tag.getFloat("tempAngleFormingTornado");
        attrib_precipitation = tag.getBoolean("attrib_precipitation");
        attrib_waterSpout = tag.getBoolean("attrib_waterSpout");
        currentTopYBlock = tag.getInt("currentTopYBlock");
        pet = tag.getBoolean("pet");
        playerControlled = tag.getBoolean("playerControlled");
        isPrecipitating = tag.getBoolean("isPrecipitating");
        cloudlessStorm = tag.getBoolean("cloudlessStorm");
    }
}
