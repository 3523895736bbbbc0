// Stand-in for Weather2's WindManager: one global cloud-level wind per level that slowly turns and changes speed.
package weather2.weathersystem.wind;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import weather2.weathersystem.WeatherManager;

public class WindManager {
    private final WeatherManager manager;
    /** Degrees; 0 blows toward +Z, 90 toward -X. */
    public float windAngleGlobal = 90.0F;
    /** Cloud wind speed, roughly 0..1.2 (x18 gives mph-like numbers). */
    public float windSpeedGlobal = 0.4F;
    private float targetSpeed = 0.4F;
    private float angleDrift = 0.0F;
    private boolean lockedForHost;

    public WindManager(WeatherManager manager) {
        this.manager = manager;
    }

    public float getWindAngleForClouds() {
        return windAngleGlobal;
    }

    public float getWindSpeedForClouds() {
        return windSpeedGlobal;
    }

    // host: fix the wind (angle in degrees, speed) and optionally stop it from changing
    public void setWindForHost(float angle, float speed, boolean locked) {
        this.windAngleGlobal = wrap(angle);
        this.windSpeedGlobal = Math.max(0.0F, speed);
        this.targetSpeed = this.windSpeedGlobal;
        this.lockedForHost = locked;
    }

    public void tick() {
        Level level = manager.getWorld();
        if (lockedForHost || level == null || level.isClientSide()) {
            return;
        }
        RandomSource random = level.random;
        // The turn rate wanders slowly, so the wind keeps turning one way for a while.
        if (level.getGameTime() % 200L == 0L) {
            angleDrift = (random.nextFloat() - 0.5F) * 0.02F;
        }
        windAngleGlobal = wrap(windAngleGlobal + angleDrift);
        if (level.getGameTime() % 2400L == 0L) {
            targetSpeed = 0.1F + random.nextFloat() * 0.9F;
        }
        windSpeedGlobal += (targetSpeed - windSpeedGlobal) * 0.001F;
    }

    private static float wrap(float angle) {
        float a = angle % 360.0F;
        if (a >= 180.0F) a -= 360.0F;
        if (a < -180.0F) a += 360.0F;
        return a;
    }
}
