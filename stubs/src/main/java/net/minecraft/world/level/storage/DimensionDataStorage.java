// Stand-in for Minecraft's DimensionDataStorage: the level's saved data by name. Data is loaded
// from the stored tags (as from the data/ files) on first use and written back by save().
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> files = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && files.containsKey(name)) {
            CompoundTag file = files.get(name);
            cached = factory.deserializer().apply(file.getCompound("data").copy(), registries);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty data into its stored tag ({"data": ...}) and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), registries));
                files.put(entry.getKey(), file);
                data.setDirty(false);
            }
        }
    }

    // host: the stored tag of a data name (as its data/<name>.dat file would hold), or null.
    public CompoundTag getStoredTag(String name) {
        return files.get(name);
    }

    // host: puts a stored tag (e.g. read back from disk); the next computeIfAbsent loads from it.
    public void putStoredTag(String name, CompoundTag file) {
        files.put(name, file);
        cache.remove(name);
    }

    // host: all stored tags by name.
    public Map<String, CompoundTag> storedTags() {
        return files;
    }

    // host: forgets the loaded instances so the next computeIfAbsent reloads from the stored tags
    // (as after a server restart).
    public void clearCache() {
        cache.clear();
    }
}
