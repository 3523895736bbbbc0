// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: fired on the mod bus per creative tab; records what is added.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Takes Item where NeoForge takes ItemLike (the Minecraft stand-in has no ItemLike yet).
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<Item> entries = new ArrayList<>();

    // host: one event per tab key (CreativeModeTabs.FUNCTIONAL_BLOCKS, ...).
    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(Item item) {
        entries.add(item);
    }

    public void accept(Supplier<? extends Item> item) {
        entries.add(item.get());
    }

    // host: the items added to this tab, in order.
    public List<Item> getEntries() {
        return entries;
    }
}
