// Stand-in for Paper's API (not Paper's code): a recipe and the stack it makes.
package org.bukkit.inventory;

public class Recipe {
    private final ItemStack result;

    public Recipe(ItemStack result) { this.result = result; }

    public ItemStack getResult() { return result.clone(); }
}
