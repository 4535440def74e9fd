// Stand-in for Paper's API (not Paper's code): taking the result of a crafting grid.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view) {
        super(view, 0, view.getTopInventory(), recipe.getResult());
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
