// Stand-in for Minecraft's MenuScreens: the screen constructor registered per menu type; opening a menu
// on the client makes its screen and shows it.
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for the menu type " + type);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(T menu, Minecraft minecraft, Component title) {
        // The menu comes ready-made here, while Minecraft builds it from the menu type and window
        // id.
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(menu.getType());
        if (constructor == null) {
            // An unregistered type throws here, where Minecraft only logs a warning and opens
            // nothing.
            throw new IllegalStateException("Failed to create screen for menu type: " + menu.getType());
        }
        constructor.fromPacket(title, menu, minecraft);
    }

    // host: whether a screen is registered for the type.
    public static boolean hasScreen(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void fromPacket(Component title, T menu, Minecraft minecraft) {
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
