// Stand-in for the physics mod's WeatherDomain: its wind, the same direction (unit vector) and strength (0..1)
// everywhere; the host may set them.
package net.diebuddies.physics.wind;

import org.joml.Vector3f;

public class WeatherDomain {
    public final Vector3f windDirection = new Vector3f(1.0F, 0.0F, 0.0F);
    public float windStrength = 0.5F;

    public Vector3f getWindDirection(int x, int y, int z) {
        return new Vector3f(windDirection);
    }

    public float getWindStrength(int x, int y, int z) {
        return windStrength;
    }
}
