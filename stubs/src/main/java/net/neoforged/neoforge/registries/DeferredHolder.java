// Stand-in for NeoForge's DeferredHolder: a named registry entry bound when its registry event fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * The value is set only by DeferredRegister through bind; unlike NeoForge's holder, it is never
 * looked up in the registry.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + id);
        }
        return value;
    }

    public T value() {
        return get();
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isBound() {
        return value != null;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
