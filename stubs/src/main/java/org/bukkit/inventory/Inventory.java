// Stand-in for Paper's API (not Paper's code): numbered slots of item stacks, with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /** Adds the stacks, filling similar stacks first and then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                ItemStack in = slots[s];
                if (in == null || !in.isSimilar(item) || in.getAmount() >= max) continue;
                int moved = Math.min(max - in.getAmount(), item.getAmount());
                in.setAmount(in.getAmount() + moved);
                item.setAmount(item.getAmount() - moved);
            }
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (slots[s] != null && !slots[s].getType().isAir()) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, item.getAmount()));
                slots[s] = put;
                item.setAmount(item.getAmount() - put.getAmount());
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }

    public boolean contains(org.bukkit.Material type) {
        for (ItemStack item : slots) if (item != null && item.getType() == type) return true;
        return false;
    }

    /** Uses up one item of a type, from the first stack that holds it. */
    public void removeOne(org.bukkit.Material type) {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] == null || slots[s].getType() != type) continue;
            if (slots[s].getAmount() > 1) slots[s].setAmount(slots[s].getAmount() - 1);
            else slots[s] = null;
            return;
        }
    }

    /** The slots that addItem fills. */
    protected int storageSize() { return slots.length; }
}
