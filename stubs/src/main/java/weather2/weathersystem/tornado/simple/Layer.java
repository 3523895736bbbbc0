// Stand-in for Weather2's Layer: a placeholder until the client half is built.
package weather2.weathersystem.tornado.simple;

public class Layer {
}
