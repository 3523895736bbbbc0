// Stand-in for Weather2's WeatherManagerClient: the client level's copies of the server's storms, built and updated
// from the server's syncs, ticked on the client, with a TornadoFunnelSimple for each tornado-stage storm, and the
// client's own lightning bolts (made from the server's lightning syncs, ticked here until they end).
package weather2.weathersystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import weather2.weathersystem.storm.LightningBoltWeatherNew;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;
import weather2.weathersystem.tornado.simple.TornadoFunnelSimple;

public class WeatherManagerClient extends WeatherManager {
    private final Map<Long, TornadoFunnelSimple> funnels = new HashMap<>();
    private final List<LightningBoltWeatherNew> bolts = new ArrayList<>();

    public WeatherManagerClient(ClientLevel level) {
        super(level);
    }

    /** A sync from the server: "new" and "update" build or update the client copy from the tag, "remove" drops it. */
    public void nbtSyncFromServer(String kind, CompoundTag tag) {
        if ("lightning".equals(kind)) {
            LightningBoltWeatherNew bolt = new LightningBoltWeatherNew(getWorld());
            bolt.setId(tag.getInt("EntityID"));
            bolt.setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
            bolts.add(bolt);
            return;
        }
        long id = tag.getLong("ID");
        if ("remove".equals(kind)) {
            removeStormObject(id);
            return;
        }
        WeatherObject object = getWeatherObjectByID(id);
        boolean fresh = object == null;
        if (fresh) {
            object = "particle_storm".equals(tag.getString("kind")) ? new WeatherObjectParticleStorm(this) : new StormObject(this);
        }
        object.getNbtCache().setNewNBT(tag);
        object.nbtSyncFromServer();
        if (fresh) {
            addStormObject(object);
        }
    }

    @Override
    public void removeStormObject(long id) {
        super.removeStormObject(id);
        TornadoFunnelSimple funnel = funnels.remove(id);
        if (funnel != null) {
            funnel.cleanup();
        }
    }

    /** Ticks every object (the client side of tick, then tickClient) and the funnels. */
    @Override
    public void tick() {
        super.tick();
        for (WeatherObject object : new ArrayList<>(listStormObjects)) {
            object.tickClient();
        }
        for (LightningBoltWeatherNew bolt : new ArrayList<>(bolts)) {
            bolt.tick();
        }
        bolts.removeIf(LightningBoltWeatherNew::isRemoved);
        for (WeatherObject object : listStormObjects) {
            if (object instanceof StormObject storm && !storm.isDead && storm.isTornadoFormingOrGreater()) {
                funnels.computeIfAbsent(storm.ID, id -> new TornadoFunnelSimple(storm));
            }
        }
        Iterator<Map.Entry<Long, TornadoFunnelSimple>> it = funnels.entrySet().iterator();
        while (it.hasNext()) {
            TornadoFunnelSimple funnel = it.next().getValue();
            StormObject storm = funnel.getStormObject();
            if (storm.isDead || !storm.isTornadoFormingOrGreater() || getWeatherObjectByID(storm.ID) != storm) {
                funnel.cleanup();
                it.remove();
                continue;
            }
            funnel.tick();
            funnel.tickClient();
        }
    }

    /** Removes every funnel's particles (the level is left). */
    public void cleanup() {
        funnels.values().forEach(TornadoFunnelSimple::cleanup);
        funnels.clear();
    }

    // host: the funnel of a storm, or null
    public TornadoFunnelSimple getFunnelForHost(long stormId) {
        return funnels.get(stormId);
    }
}
