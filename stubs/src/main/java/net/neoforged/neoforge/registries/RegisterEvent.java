// Stand-in for NeoForge's RegisterEvent: fired on the mod bus once per registry; DeferredRegisters fill it then.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    // host: post one per registry in NeoForge's order (BLOCK, ITEM, BLOCK_ENTITY_TYPE, MENU, SOUND_EVENT, ENTITY_TYPE, ...).
    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public Registry<?> getRegistry() {
        return registry;
    }
}
