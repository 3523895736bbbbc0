// Stand-in for Weather2's WeatherManagerClient: a placeholder until the client half is built.
package weather2.weathersystem;

public class WeatherManagerClient {
}
