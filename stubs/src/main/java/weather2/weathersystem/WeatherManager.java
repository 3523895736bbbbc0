// Stand-in for Weather2's WeatherManager: the per-level list of weather objects and the wind, shared by server and client.
package weather2.weathersystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.wind.WindManager;

/**
 * Keeps the level's weather objects in a list for tick order and in an id map for lookup.
 * addStormObject skips null and known ids and sets the object's manager; tick turns the wind, then
 * ticks live objects over a copy of the list.
 */
public abstract class WeatherManager {
    protected final Level world;
    protected final List<WeatherObject> listStormObjects = new ArrayList<>();
    protected final Map<Long, WeatherObject> lookupStormObjectsByID = new HashMap<>();
    protected final WindManager windMan;

    public WeatherManager(Level world) {
        this.world = world;
        this.windMan = new WindManager(this);
    }

    public Level getWorld() {
        return world;
    }

    public WindManager getWindManager() {
        return windMan;
    }

    public List<WeatherObject> getStormObjects() {
        return listStormObjects;
    }

    public void addStormObject(WeatherObject object) {
        if (object == null || lookupStormObjectsByID.containsKey(object.ID)) {
            return;
        }
        object.manager = this;
        listStormObjects.add(object);
        lookupStormObjectsByID.put(object.ID, object);
    }

    public void removeStormObject(long id) {
        WeatherObject object = lookupStormObjectsByID.remove(id);
        if (object != null) {
            listStormObjects.remove(object);
        }
    }

    public WeatherObject getWeatherObjectByID(long id) {
        return lookupStormObjectsByID.get(id);
    }

    /** Nearest live storm within maxDist blocks (horizontal), or null. */
    public StormObject getClosestStormAny(Vec3 from, double maxDist) {
        StormObject best = null;
        double bestSq = maxDist * maxDist;
        for (WeatherObject object : listStormObjects) {
            if (object instanceof StormObject storm && !storm.isDead && storm.pos != null) {
                double dx = storm.pos.x - from.x;
                double dz = storm.pos.z - from.z;
                double d = dx * dx + dz * dz;
                if (d <= bestSq) {
                    bestSq = d;
                    best = storm;
                }
            }
        }
        return best;
    }

    /** Turns the wind and ticks every weather object. Dead objects are left for the subclass to remove. */
    public void tick() {
        windMan.tick();
        for (WeatherObject object : new ArrayList<>(listStormObjects)) {
            if (!object.isDead) {
                object.tick();
            }
        }
    }
}
