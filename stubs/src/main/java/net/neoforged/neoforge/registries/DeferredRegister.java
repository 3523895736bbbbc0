// Stand-in for NeoForge's DeferredRegister: entries declared up front, created in order, put into the
// registry and bound in their holders when the mod bus fires RegisterEvent for that registry.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Creates its entries in declaration order once a RegisterEvent carrying this very registry object
 * arrives. Each value goes straight into the registry and is then bound into its holder. The event
 * is matched by object identity, where NeoForge compares registry keys.
 */
public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean registeredOnBus;
    private boolean seenEvent;

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <R> DeferredRegister<R> create(Registry<R> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (seenEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        for (Entry<T, ?> entry : entries) {
            if (entry.holder.getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        DeferredHolder<T, I> holder = new DeferredHolder<>(id);
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    public void register(IEventBus bus) {
        if (registeredOnBus) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        registeredOnBus = true;
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    public String getNamespace() {
        return namespace;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public List<DeferredHolder<T, ? extends T>> getEntries() {
        List<DeferredHolder<T, ? extends T>> out = new ArrayList<>();
        for (Entry<T, ?> entry : entries) {
            out.add(entry.holder);
        }
        return out;
    }

    private void onRegister(RegisterEvent event) {
        if (event.getRegistry() != registry) {
            return;
        }
        seenEvent = true;
        for (Entry<T, ?> entry : entries) {
            entry.create(registry);
        }
    }

    private static final class Entry<T, I extends T> {
        final DeferredHolder<T, I> holder;
        final Supplier<? extends I> supplier;

        Entry(DeferredHolder<T, I> holder, Supplier<? extends I> supplier) {
            this.holder = holder;
            this.supplier = supplier;
        }

        void create(Registry<T> registry) {
            I value = supplier.get();
            if (value == null) {
                throw new NullPointerException("Registry object " + holder.getId() + " supplied null");
            }
            registry.register(holder.getId(), value);
            holder.bind(value);
        }
    }
}
