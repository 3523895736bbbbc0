// Stand-in for Weather2's ServerTickHandler: keeps one WeatherManagerServer per server level and ticks it.
package weather2;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import weather2.weathersystem.WeatherManagerServer;

public class ServerTickHandler {
    private static final Map<Level, WeatherManagerServer> MANAGERS = new IdentityHashMap<>();

    /** The level's weather manager, made on first use; null for a level that is not a server level. */
    public static synchronized WeatherManagerServer getWeatherManagerFor(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        return MANAGERS.computeIfAbsent(level, l -> new WeatherManagerServer(serverLevel));
    }

    // host: called by the launcher once per server tick for each level
    public static void onTickServer(ServerLevel level) {
        WeatherManagerServer manager = getWeatherManagerFor(level);
        if (manager != null) {
            manager.tick();
        }
    }

    // host: forget every manager (a fresh start of the launcher in the same JVM)
    public static synchronized void resetForHost() {
        MANAGERS.clear();
    }
}
