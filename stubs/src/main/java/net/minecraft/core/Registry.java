// Stand-in for Minecraft's Registry: a simple, never-frozen id <-> object map; unknown ids/objects give null.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    /** Registers (or replaces) the object under the id; returns the value. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // A second registration under the same id replaces the first and drops the old object's
        // reverse mapping, and one object under two ids keeps both ids but points getKey at the
        // newer one, unlike Minecraft, which rejects duplicate ids and duplicate values.
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
        return value;
    }

    public synchronized T get(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    public T get(ResourceKey<T> key) {
        return key == null ? null : get(key.location());
    }

    public synchronized Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public synchronized ResourceLocation getKey(T value) {
        return value == null ? null : byValue.get(value);
    }

    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public synchronized Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    public synchronized Set<Map.Entry<ResourceLocation, T>> entrySet() {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashMap<>(byId).entrySet());
    }

    public synchronized int size() {
        return byId.size();
    }

    public synchronized Stream<T> stream() {
        return new java.util.ArrayList<>(byId.values()).stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new java.util.ArrayList<>(byId.values()).iterator();
    }
}
