// Stand-in for Serene Seasons' SeasonHelper: getSeasonState(level) gives the one season the host holds
// (set by the launcher's `season` line; every level shares it).
package sereneseasons.api.season;

import net.minecraft.world.level.Level;

public final class SeasonHelper {
    private static Season.SubSeason current = Season.SubSeason.EARLY_SPRING;

    private SeasonHelper() {
    }

    public static ISeasonState getSeasonState(Level level) {
        Season.SubSeason sub = current;
        return new ISeasonState() {
            @Override
            public Season.SubSeason getSubSeason() {
                return sub;
            }

            @Override
            public Season getSeason() {
                return sub.getSeason();
            }
        };
    }

    // host: the season every level is in
    public static void setSeasonForHost(Season.SubSeason subSeason) {
        current = subSeason;
    }
}
