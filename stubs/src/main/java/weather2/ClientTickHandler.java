// Stand-in for Weather2's ClientTickHandler: holds the client level's weather manager and ticks it each client tick.
package weather2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import weather2.weathersystem.WeatherManagerClient;

public class ClientTickHandler {
    public static WeatherManagerClient weatherManager;

    /** Makes the weather manager of the client level, a new one when the level changed. */
    public static void checkClientWeather() {
        ClientLevel level = Minecraft.getInstance().level;
        if (weatherManager != null && weatherManager.getWorld() != level) {
            weatherManager.cleanup();
            weatherManager = null;
        }
        if (weatherManager == null && level != null) {
            weatherManager = new WeatherManagerClient(level);
        }
    }

    // host: the launcher's client tick; the weather stands still while the game is paused
    public static void tickForHost() {
        checkClientWeather();
        if (weatherManager != null && !Minecraft.getInstance().isPaused()) {
            weatherManager.tick();
        }
    }

    // host: a storm sync from the server (the launcher points WeatherManagerServer.clientSync here)
    public static void onSyncForHost(String kind, CompoundTag tag) {
        checkClientWeather();
        if (weatherManager != null) {
            weatherManager.nbtSyncFromServer(kind, tag);
        }
    }
}
