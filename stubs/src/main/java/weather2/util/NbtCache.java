// Stand-in for Weather2's NBT cache of a weather object: a CompoundTag wrapper whose get returns a compound.
package weather2.util;

import net.minecraft.nbt.CompoundTag;

public class NbtCache {
    private CompoundTag tag = new CompoundTag();

    public CompoundTag getNewNBT() {
        return tag;
    }

    public void setNewNBT(CompoundTag tag) {
        this.tag = tag == null ? new CompoundTag() : tag;
    }

    public void put(String key, CompoundTag value) {
        tag.put(key, value);
    }

    public CompoundTag get(String key) {
        return tag.getCompound(key);
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }
}
