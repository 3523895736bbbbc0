// Stand-in for Minecraft's SyncedDataHolder: what owns a SynchedEntityData (entities); told when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
