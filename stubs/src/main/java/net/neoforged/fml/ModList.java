// Stand-in for FML's ModList: answers which mods are loaded, from a set the host launcher controls.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(
            Set.of("minecraft", "neoforge", "expandedweather2dynamics", "weather2", "coroutil"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    // host: mark a mod loaded (true) or absent (false); set before the add-on's classes read it.
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) {
            loaded.add(modId);
        } else {
            loaded.remove(modId);
        }
    }

    // host: the ids currently counted as loaded.
    public Set<String> getLoadedIds() {
        return Set.copyOf(loaded);
    }
}
