// Stand-in for Minecraft's SynchedEntityData: real per-entity storage of the values an entity defines.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final Object[] values;
    /**
     * One flag for the whole holder, and it is only ever set; vanilla keeps a dirty flag per item
     * and clears it when packing.
     */
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    /** Gives the next free id for the class, after the ids of its superclasses, as vanilla does. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(clazz)) {
            id = ID_COUNTS.get(clazz) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    parent = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
            id = parent;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_COUNTS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id >= values.length || values[id] == null) throw new IllegalArgumentException("Unknown data id " + id);
        return (T) values[id];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = get(accessor);
        if (force || !java.util.Objects.equals(old, value)) {
            values[accessor.id()] = value;
            dirty = true;
            if (entity != null) entity.onSyncedDataUpdated(accessor);
        }
    }

    // host: takes every value of the same entity's data on the server (what the game's entity-data packets carry).
    public void assignValuesForHost(SynchedEntityData from) {
        // Unlike vanilla's assignValues, copied values fire no onSyncedDataUpdated callback.
        for (int id = 0; id < values.length && id < from.values.length; id++) {
            if (from.values[id] != null && !java.util.Objects.equals(values[id], from.values[id])) {
                values[id] = from.values[id];
                dirty = true;
            }
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Object[] values;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            int max = -1;
            synchronized (SynchedEntityData.class) {
                for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
                    if (ID_COUNTS.containsKey(c)) {
                        max = Math.max(max, ID_COUNTS.get(c));
                        break;
                    }
                }
            }
            this.values = new Object[max + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= values.length) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + values.length + ")");
            if (values[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            values[id] = value;
            return this;
        }

        public SynchedEntityData build() {
            // Vanilla's build throws if any id was left undefined; this stub does not check, so an
            // unset slot fails only later, in get.
            return new SynchedEntityData(entity, values.clone());
        }
    }
}
