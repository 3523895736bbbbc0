// Stand-in for Weather2's WeatherObject: base of every weather thing a manager holds (id, position, motion, NBT cache).
package weather2.weathersystem.storm;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import weather2.util.NbtCache;
import weather2.weathersystem.WeatherManager;

public abstract class WeatherObject {
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    public long ID;
    public WeatherManager manager;
    public Vec3 pos = Vec3.ZERO;
    public Vec3 motion = Vec3.ZERO;
    public boolean isDead;
    public long ticksAlive;
    protected NbtCache nbtCache = new NbtCache();

    public WeatherObject(WeatherManager manager) {
        this.manager = manager;
        this.ID = NEXT_ID.getAndIncrement();
    }

    /** Keeps fresh ids above any id read back from a save or a sync. */
    protected static void noteUsedId(long id) {
        NEXT_ID.accumulateAndGet(id + 1L, Math::max);
    }

    public NbtCache getNbtCache() {
        return nbtCache;
    }

    public void tick() {
        ticksAlive++;
    }

    public void tickClient() {
    }

    public int getSize() {
        return 0;
    }

    /** The kind written into the synced tag, so a reader can build the right object. */
    public abstract String getKindForSync();

    public void write() {
        CompoundTag tag = nbtCache.getNewNBT();
        tag.putString("kind", getKindForSync());
        tag.putLong("ID", ID);
        putVec(tag, "pos", pos);
        putVec(tag, "motion", motion);
        tag.putBoolean("isDead", isDead);
        tag.putLong("ticksAlive", ticksAlive);
    }

    public void read() {
        CompoundTag tag = nbtCache.getNewNBT();
        if (tag.contains("ID")) {
            ID = tag.getLong("ID");
            noteUsedId(ID);
        }
        pos = getVec(tag, "pos", pos);
        motion = getVec(tag, "motion", motion);
        isDead = tag.getBoolean("isDead");
        ticksAlive = tag.getLong("ticksAlive");
    }

    public void nbtSyncFromServer() {
        read();
    }

    protected static void putVec(CompoundTag tag, String key, Vec3 v) {
        if (v == null) {
            return;
        }
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }

    protected static Vec3 getVec(CompoundTag tag, String key, Vec3 fallback) {
        if (!tag.contains(key + "X")) {
            return fallback;
        }
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }
}
