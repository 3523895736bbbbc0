// Stand-in for Weather2's ClientTickHandler: holds the client level's weather manager and ticks it each client tick;
// while the game is paused it ticks the library's particles itself.
package weather2;

import extendedrenderer.particle.entity.EntityRotFX;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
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
    // and the library's particles are ticked by Weather2 itself while the game is paused (the particle engine then stands still)
    public static void tickForHost() {
        checkClientWeather();
        if (weatherManager != null && !Minecraft.getInstance().isPaused()) {
            weatherManager.tick();
        }
        if (Minecraft.getInstance().isPaused()) {
            Minecraft.getInstance().particleEngine.getParticles().stream().filter(EntityRotFX.class::isInstance).forEach(Particle::tick);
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
