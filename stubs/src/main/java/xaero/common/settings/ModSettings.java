// Stand-in for Xaero's Minimap's ModSettings: only the `minimap` switch (the minimap is shown), which the
// add-on reads by reflection.
package xaero.common.settings;

public class ModSettings {
    public boolean minimap = true;
}
