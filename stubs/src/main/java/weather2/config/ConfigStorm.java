// Stand-in for Weather2's ConfigStorm: plain public static storm settings with sensible defaults.
package weather2.config;

public class ConfigStorm {
    /** Ticks between natural storm dice rolls. */
    public static int Storm_AllTypes_TickRateDelay = 60;
    public static boolean Server_Storm_Deadly_UseGlobalRate = false;
    public static int Server_Storm_Deadly_OddsTo1_Land_Based = 1000;
    public static int Player_Storm_Deadly_OddsTo1_Land_Based = 1000;

    // Settings of this stand-in's own storm model (tunable by the host).
    /** levelCurStagesIntensity gained per tick while a storm grows (1.0 = one stage). */
    public static float Storm_StageProgressPerTick = 1.0F / 600.0F;
    /** One lightning strike per this many ticks on average in a thunder-stage storm. */
    public static int Storm_LightningOddsTo1 = 200;
    /** Blocks the tornado tries to rip each tick at STAGE1 (more at higher stages). */
    public static int Storm_Tornado_RipAttemptsPerTick = 1;
    public static boolean Storm_Tornado_GrabBlocks = true;
    public static boolean Storm_Tornado_GrabEntities = true;
}
