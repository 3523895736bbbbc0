// Stand-in for the physics mod's PhysicsWorld: only its weather domain.
package net.diebuddies.physics;

import net.diebuddies.physics.wind.WeatherDomain;

public class PhysicsWorld {
    private final WeatherDomain weatherDomain = new WeatherDomain();

    public WeatherDomain getWeatherDomain() {
        return weatherDomain;
    }
}
