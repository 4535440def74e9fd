// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Carries only the enchanter and the item; Paper's event also gives the enchantments to add and
 * the level cost.
 */
public class EnchantItemEvent extends Event implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    private boolean cancelled;

    public EnchantItemEvent(Player enchanter, ItemStack item) {
        this.enchanter = enchanter;
        this.item = item;
    }

    public Player getEnchanter() { return enchanter; }
    public ItemStack getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
