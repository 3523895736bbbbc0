// Stand-in for Xaero's Minimap's XaeroMinimapSession: the client's minimap session (one, while in a world),
// giving its ModSettings. The add-on reaches it by reflection (getCurrentSession, getModSettings).
package xaero.common;

import xaero.common.settings.ModSettings;

public class XaeroMinimapSession {
    private static final XaeroMinimapSession CURRENT = new XaeroMinimapSession();
    private final ModSettings modSettings = new ModSettings();

    public static XaeroMinimapSession getCurrentSession() {
        return CURRENT;
    }

    public ModSettings getModSettings() {
        return modSettings;
    }
}
