// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

/**
 * Carries only the grid and the recipe; Paper's event also gives the view and a repair flag.
 */
public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final Recipe recipe;

    public PrepareItemCraftEvent(CraftingInventory inventory, Recipe recipe) {
        this.inventory = inventory;
        this.recipe = recipe;
    }

    public CraftingInventory getInventory() { return inventory; }
    public Recipe getRecipe() { return recipe; }
}
