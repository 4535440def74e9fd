// Stand-in for Paper's API (not Paper's code): a crafting grid with its result slot.
package org.bukkit.inventory;

public class CraftingInventory extends Inventory {
    private ItemStack result;

    public CraftingInventory(InventoryHolder holder) {
        super(holder, 10, "Crafting");
    }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
