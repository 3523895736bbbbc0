// Stand-in for Weather2's ConfigMisc: plain public static settings with sensible defaults.
package weather2.config;

public class ConfigMisc {
    /** Height of the lowest cloud layer, in blocks. */
    public static int Cloud_Layer0_Height = 200;
}
