/*
 * Builds chest-style inventory menus that let players set up and control a run, and turns clicks
 * on them into state changes, config edits or plugin commands. openGUI picks the entry page: the
 * controls page while the game is active, otherwise the main menu for holders of the start
 * permission or a read-only info view. Each open* method fills a fresh inventory, opens it and
 * then records the page in openPages. onInventoryClick looks that page up and routes the clicked
 * slot to the matching handle* method. End and complete actions pass through a confirmation page
 * whose pending choice is kept in pendingConfirmations until it is confirmed, cancelled or cleared
 * on close.
 */
package io.zenbevan.nakedandbound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI system for configuring game settings via inventory menu.
 */
public final class GameSetupGUI implements Listener {

    /**
     * Source of the config file that the settings page reads and writes, and of saveState, which
     * the features page calls after each toggle.
     */
    private final NakedAndBoundPlugin plugin;
    /**
     * Shared game state: it decides which entry page opens and which control buttons appear, and
     * the features page flips its four mode flags directly.
     */
    private final GameState state;
    /**
     * Page each player currently has open, keyed by player UUID. Only players present here get
     * their clicks handled, and the entry is removed whenever that player closes an inventory.
     */
    private final Map<UUID, GUIPage> openPages;
    /**
     * Action waiting behind a confirmation page, keyed by player UUID. It is set before the page
     * opens and removed on confirm, on cancel, or a short delay after the page closes.
     */
    private final Map<UUID, ConfirmAction> pendingConfirmations;

    /**
     * Selects the click handler in onInventoryClick. Both confirmation values share one handler;
     * they differ only so onInventoryClose can tell a confirmation page apart from the others.
     */
    private enum GUIPage {
        MAIN_MENU,
        FEATURES,
        SETTINGS,
        CONTROLS,
        CONFIRM_END,
        CONFIRM_COMPLETE
    }

    /**
     * The two controls-page actions that need a second click, one per confirmation page.
     */
    private enum ConfirmAction {
        END_GAME,
        COMPLETE_GAME
    }

    public GameSetupGUI(NakedAndBoundPlugin plugin, GameState state) {
        this.plugin = plugin;
        this.state = state;
        this.openPages = new HashMap<>();
        this.pendingConfirmations = new HashMap<>();
    }

    /**
     * Open the appropriate GUI based on game state and player permissions.
     */
    public void openGUI(Player player) {
        // An active game always goes to the controls page, whatever start permission the player
        // has; the controls page then shows only the buttons that the player's own permissions
        // allow.
        if (state.isActive()) {
            openControlsPage(player);
        } else {
            boolean hasStart = player.hasPermission("zenbevan.nakedbound.start");
            if (hasStart) {
                openMainMenu(player);
            } else {
                openInfoView(player);
            }
        }
    }

    /**
     * Open the main menu GUI.
     */
    private void openMainMenu(Player player) {
        // Three rows of nine slots (0–26). The slot numbers below must match the cases in
        // handleMainMenuClick: 11 opens features, 13 opens settings and 22 starts the game. Slots
        // 4 and 15 are display only.
        Inventory inv = Bukkit.createInventory(null, 27, Text.c("&b&lNaked & Bound"));

        // Title item (center top)
        inv.setItem(4, createItem(Material.BOOK, "&b&lNaked & Bound",
            "",
            "&7Configure your game and start",
            "&7when ready!"));

        // Features page button
        inv.setItem(11, createItem(Material.ENDER_EYE, "&d&lGame Features",
            "",
            "&7Toggle Distance, Wildcard,",
            "&7Survival, and Decay modes",
            "",
            "&eClick to configure →"));

        // Settings page button
        inv.setItem(13, createItem(Material.WRITABLE_BOOK, "&e&lGame Settings",
            "",
            "&7Configure rules, restrictions,",
            "&7and starting items",
            "",
            "&eClick to configure →"));

        // Current settings preview
        inv.setItem(15, createFeaturePreview());

        // Start button
        inv.setItem(22, createItem(Material.EMERALD_BLOCK, "&a&l▶ START GAME",
            "",
            "&7Begin the run with your",
            "&7current configuration",
            "",
            "&aClick to start!"));

        // The inventory is opened before the page is recorded. Opening a new inventory over an
        // open one fires InventoryCloseEvent for the old one, and onInventoryClose removes the
        // player's entry, so recording first would lose the new page.
        player.openInventory(inv);
        openPages.put(player.getUniqueId(), GUIPage.MAIN_MENU);
    }

    /**
     * Open the features configuration page.
     */
    private void openFeaturesPage(Player player) {
        // Six rows (slots 0–53). The toggle slots 20, 22, 24 and 26 and the back slot 49 must
        // match the cases in handleFeaturesClick.
        Inventory inv = Bukkit.createInventory(null, 54, Text.c("&d&lGame Features"));

        // Header
        inv.setItem(4, createItem(Material.ENDER_EYE, "&d&lGame Features",
            "",
            "&7Toggle features on/off to customize",
            "&7your challenge level"));

        // Distance Mode
        Material distanceMat = state.isDistanceEnabled() ? Material.COMPASS : Material.RECOVERY_COMPASS;
        // The icon itself changes with the flag (compass when on, recovery compass when off), and
        // the name prefix and last lore line also show the state, so the page is rebuilt after
        // every toggle.
        inv.setItem(20, createContextualToggle(distanceMat, "Distance Mode", state.isDistanceEnabled(),
            "&7Players must stay within a",
            "&7certain radius of each other",
            "",
            "&7Adds distance-based pressure"));

        // Wildcard Mode
        Material wildcardMat = state.isWildcardEnabled() ? Material.ENCHANTED_BOOK : Material.BOOK;
        inv.setItem(22, createContextualToggle(wildcardMat, "Wildcard Mode", state.isWildcardEnabled(),
            "&7Daily random modifiers",
            "&7(buffs and debuffs)",
            "",
            "&7Adds unpredictable chaos"));

        // Stamina/Survival Mode
        Material survivalMat = state.isSurvivalEnabled() ? Material.GOLDEN_BOOTS : Material.LEATHER_BOOTS;
        inv.setItem(24, createContextualToggle(survivalMat, "Stamina", state.isSurvivalEnabled(),
            "&7Stamina system with inventory",
            "&7weight mechanics",
            "",
            "&7Adds endurance challenge"));

        // Decay Mode
        Material decayMat = state.isDecayEnabled() ? Material.DAMAGED_ANVIL : Material.ANVIL;
        inv.setItem(26, createContextualToggle(decayMat, "Decay", state.isDecayEnabled(),
            "&7Equipment durability decays",
            "&7over time while equipped",
            "",
            "&7Adds resource pressure"));

        // Back button
        inv.setItem(49, createItem(Material.ARROW, "&7← Back to Menu"));

        player.openInventory(inv);
        openPages.put(player.getUniqueId(), GUIPage.FEATURES);
    }

    /**
     * Open the settings configuration page.
     */
    private void openSettingsPage(Player player) {
        // Every value shown here is read fresh from the plugin config on each open, so the page
        // reflects the toggles that handleSettingsClick just saved.
        Inventory inv = Bukkit.createInventory(null, 54, Text.c("&e&lGame Settings"));
        FileConfiguration config = plugin.getConfig();

        // Header
        inv.setItem(4, createItem(Material.WRITABLE_BOOK, "&e&lGame Settings",
            "",
            "&7Configure rules and restrictions"));

        // Craft Golden Apples
        boolean allowGoldenApples = config.getBoolean("allow-craft-golden-apples", false);
        // The default passed to getBoolean here must equal the one used in handleSettingsClick.
        // Otherwise the first click would store a value that matches what the page already showed,
        // and the toggle would seem to do nothing.
        Material goldenAppleMat = allowGoldenApples ? Material.GOLDEN_APPLE : Material.APPLE;
        inv.setItem(20, createContextualToggle(goldenAppleMat, "Craft Golden Apples", allowGoldenApples,
            "&7Allow crafting golden apples",
            "",
            allowGoldenApples ? "&aPlayers can craft" : "&cCrafting blocked"));

        // Craft Armor
        boolean allowArmor = config.getBoolean("allow-crafted-armor", false);
        Material armorMat = allowArmor ? Material.IRON_CHESTPLATE : Material.LEATHER_CHESTPLATE;
        inv.setItem(22, createContextualToggle(armorMat, "Craft Armor", allowArmor,
            "&7Allow crafting armor pieces",
            "",
            allowArmor ? "&aPlayers can craft" : "&cCrafting blocked"));

        // Enchanting Table
        boolean allowEnchanting = config.getBoolean("allow-enchanting-table", true);
        Material enchantMat = allowEnchanting ? Material.ENCHANTING_TABLE : Material.CRAFTING_TABLE;
        inv.setItem(24, createContextualToggle(enchantMat, "Use Enchanting", allowEnchanting,
            "&7Allow enchanting table usage",
            "",
            allowEnchanting ? "&aEnchanting allowed" : "&cEnchanting blocked"));

        // Scatter on Start
        boolean scatter = config.getBoolean("scatter-on-start.enabled", false);
        // The range in the lore uses getInt with no default, so a missing key shows as 0. With min
        // 100 and max 500 the line reads "Enabled (100-500 blocks)".
        Material scatterMat = scatter ? Material.ENDER_PEARL : Material.ENDER_EYE;
        inv.setItem(30, createContextualToggle(scatterMat, "Scatter on Start", scatter,
            "&7Teleport players in scattered",
            "&7formation when game starts",
            "",
            scatter ? "&aEnabled (" + config.getInt("scatter-on-start.min-distance") + "-" +
                config.getInt("scatter-on-start.max-distance") + " blocks)" : "&7Disabled"));

        // Starting Golden Apple
        boolean startingGoldenApple = config.getBoolean("starting-items.golden-apple.enabled", false);
        // The amount is only displayed. Clicking this toggle flips the enabled flag and leaves the
        // amount unchanged.
        int appleAmount = config.getInt("starting-items.golden-apple.amount", 1);
        Material startAppleMat = startingGoldenApple ? Material.GOLDEN_APPLE : Material.APPLE;
        inv.setItem(32, createContextualToggle(startAppleMat, "Starting Golden Apple", startingGoldenApple,
            "&7Give golden apple(s) at start",
            "",
            startingGoldenApple ? "&aEnabled (&f" + "x" + appleAmount + ")" : "&7Disabled"));

        // Back button
        inv.setItem(49, createItem(Material.ARROW, "&7← Back to Menu"));

        player.openInventory(inv);
        openPages.put(player.getUniqueId(), GUIPage.SETTINGS);
    }

    /**
     * Open the game controls page (pause/resume/endgame/complete).
     */
    private void openControlsPage(Player player) {
        // The same slots hold different buttons depending on the phase (slot 11 is pause when
        // running and resume when frozen), so handleControlsClick checks the item's material as
        // well as the slot.
        Inventory inv = Bukkit.createInventory(null, 27, Text.c("&b&lGame Controls"));

        // Game info
        inv.setItem(4, createGameInfoItem());

        // Control buttons based on permissions and state
        boolean canPause = player.hasPermission("zenbevan.nakedbound.pause");
        boolean canResume = player.hasPermission("zenbevan.nakedbound.resume");
        boolean canEnd = player.hasPermission("zenbevan.nakedbound.endgame");
        boolean canComplete = player.hasPermission("zenbevan.nakedbound.complete");

        // Only one phase branch applies. If the state is none of running, frozen or failed, no
        // control buttons are placed.
        if (state.isRunning()) {
            if (canPause) {
                inv.setItem(11, createItem(Material.YELLOW_CONCRETE, "&e⏸ Pause Game",
                    "&7Temporarily freeze gameplay"));
            }
            if (canEnd) {
                inv.setItem(13, createItem(Material.RED_CONCRETE, "&c⏹ End Game",
                    "&7Stop the current run",
                    "",
                    "&cRequires confirmation"));
            }
            if (canComplete) {
                inv.setItem(15, createItem(Material.EMERALD_BLOCK, "&a✔ Complete Run",
                    "&7Mark run as successfully completed",
                    "",
                    "&aRequires confirmation"));
            }
        } else if (state.isFrozen()) {
            if (canResume) {
                inv.setItem(11, createItem(Material.LIME_CONCRETE, "&a▶ Resume Game",
                    "&7Continue playing"));
            }
            if (canEnd) {
                inv.setItem(13, createItem(Material.RED_CONCRETE, "&c⏹ End Game",
                    "&7Stop the current run",
                    "",
                    "&cRequires confirmation"));
            }
            if (canComplete) {
                inv.setItem(15, createItem(Material.EMERALD_BLOCK, "&a✔ Complete Run",
                    "&7Mark run as successfully completed",
                    "",
                    "&aRequires confirmation"));
            }
        } else if (state.isFailed()) {
            if (canEnd) {
                // In the failed phase only the end button appears, with different lore. It is
                // still red concrete, so it still goes through the end-game confirmation.
                inv.setItem(13, createItem(Material.RED_CONCRETE, "&c⏹ End Game",
                    "&7Clear the failed state"));
            }
        }

        // Active features display (if any enabled)
        if (state.isDistanceEnabled() || state.isWildcardEnabled() ||
            state.isSurvivalEnabled() || state.isDecayEnabled()) {
            inv.setItem(22, createActiveFeaturesItem());
        }

        // Checked last so the barrier replaces whatever would otherwise sit in slot 13. It only
        // shows when the player holds none of the four control permissions.
        if (!canPause && !canResume && !canEnd && !canComplete) {
            inv.setItem(13, createItem(Material.BARRIER, "&cNo Permissions",
                "&7You don't have permission to",
                "&7control the game"));
        }

        player.openInventory(inv);
        openPages.put(player.getUniqueId(), GUIPage.CONTROLS);
    }

    /**
     * Open an informational view for players without start permission when game is inactive.
     */
    private void openInfoView(Player player) {
        // Shown only when the game is inactive and the player cannot start it. Every item is
        // informational.
        Inventory inv = Bukkit.createInventory(null, 27, Text.c("&b&lNaked & Bound &7Info"));

        // Game info
        inv.setItem(4, createItem(Material.BOOK, "&b&lGame Information",
            "",
            "&7You don't have permission to",
            "&7modify settings"));

        // Current task if exists
        if (state.getCurrentTask() != null) {
            // The task line is added only when a current task exists, so slot 11 stays empty
            // otherwise.
            inv.setItem(11, createItem(Material.PAPER, "&e&lCurrent Task",
                "",
                "&f" + state.getCurrentTask()));
        }

        // Active features
        inv.setItem(13, createActiveFeaturesItem());

        // Game status
        inv.setItem(15, createItem(Material.COMPASS, "&b&lGame Status",
            "",
            "&7Phase: &f" + state.getPhase().name(),
            state.isActive() ? "&7Day: &f" + state.getDay() : "&7Not running"));

        player.openInventory(inv);
        // Recorded as CONTROLS, so clicks here go to handleControlsClick. The items in slots 11,
        // 13 and 15 are paper, an enchanted book and a compass, which that handler ignores, and
        // slot 4 has no case there, so no click on this view does anything.
        openPages.put(player.getUniqueId(), GUIPage.CONTROLS);
    }

    /**
     * Open confirmation dialog.
     */
    private void openConfirmation(Player player, ConfirmAction action) {
        // Slot 11 confirms and slot 15 cancels, matching the cases in handleConfirmationClick.
        // Slot 4 only explains the action.
        Inventory inv = Bukkit.createInventory(null, 27, Text.c("&c&lConfirm Action"));

        String actionName;
        String actionDesc;
        Material iconMat;

        if (action == ConfirmAction.END_GAME) {
            actionName = "&c⏹ End Game";
            actionDesc = "&7This will stop the current run";
            iconMat = Material.RED_CONCRETE;
        } else {
            actionName = "&a✔ Complete Run";
            actionDesc = "&7Mark this run as completed";
            iconMat = Material.EMERALD_BLOCK;
        }

        inv.setItem(4, createItem(Material.PAPER, "&e&lAre you sure?",
            "",
            actionDesc,
            "",
            "&7This action cannot be undone!"));

        inv.setItem(11, createItem(iconMat, actionName,
            "",
            "&aClick to confirm"));

        inv.setItem(15, createItem(Material.BARRIER, "&cCancel",
            "",
            "&7Return without doing anything"));

        // Stored before the inventory opens. Opening it closes the controls page, which is
        // recorded as CONTROLS, so onInventoryClose does not schedule a clear for this new entry.
        pendingConfirmations.put(player.getUniqueId(), action);
        player.openInventory(inv);
        // The page type follows the action so that onInventoryClose and its delayed check can
        // recognise either kind of confirmation page.
        openPages.put(player.getUniqueId(), action == ConfirmAction.END_GAME ? GUIPage.CONFIRM_END : GUIPage.CONFIRM_COMPLETE);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players have a page entry, so any other clicker is ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        UUID playerId = player.getUniqueId();
        // Players with no recorded page are not looking at one of these menus, and their clicks
        // pass through unchanged.
        if (!openPages.containsKey(playerId)) return;

        String title = event.getView().getTitle();
        // A second guard: the view title must contain a word from one of the page titles built
        // above, e.g. "Game Controls" contains "Controls". Any other inventory is left alone even
        // while an entry exists.
        if (!title.contains("Naked & Bound") && !title.contains("Features") &&
            !title.contains("Settings") && !title.contains("Controls") &&
            !title.contains("Confirm") && !title.contains("Info")) {
            return;
        }

        // Cancelled before the clicked-inventory check, so clicks in the player's own inventory,
        // shift-clicks included, also cannot move items into or out of the menu.
        event.setCancelled(true);

        // Only clicks on the menu itself trigger buttons, not the player's own inventory
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;

        ItemStack clicked = event.getCurrentItem();
        // Empty slots have no button behind them.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        GUIPage page = openPages.get(playerId);
        int slot = event.getSlot();

        // The page is non-null here because containsKey passed above.
        switch (page) {
            case MAIN_MENU -> handleMainMenuClick(player, slot);
            case FEATURES -> handleFeaturesClick(player, slot);
            case SETTINGS -> handleSettingsClick(player, slot);
            case CONTROLS -> handleControlsClick(player, slot, clicked);
            case CONFIRM_END, CONFIRM_COMPLETE -> handleConfirmationClick(player, slot);
        }
    }

    /**
     * Slots with no case, such as the title at 4 and the preview at 15, do nothing.
     */
    private void handleMainMenuClick(Player player, int slot) {
        switch (slot) {
            case 11 -> openFeaturesPage(player);
            case 13 -> openSettingsPage(player);
            case 22 -> {
                player.closeInventory();
                // The start itself is left to the plugin's own command, run as the player, so that
                // command's permission checks and start logic apply unchanged.
                player.performCommand("naked start");
            }
        }
    }

    /**
     * Each toggle flips one flag on the shared state. Back returns at once without saving, and a
     * click on any other slot leaves changed false and does nothing.
     */
    private void handleFeaturesClick(Player player, int slot) {
        boolean changed = false;

        switch (slot) {
            case 20 -> { // Distance Mode
                state.setDistanceEnabled(!state.isDistanceEnabled());
                changed = true;
            }
            case 22 -> { // Wildcard Mode
                state.setWildcardEnabled(!state.isWildcardEnabled());
                changed = true;
            }
            case 24 -> { // Stamina
                state.setSurvivalEnabled(!state.isSurvivalEnabled());
                changed = true;
            }
            case 26 -> { // Decay
                state.setDecayEnabled(!state.isDecayEnabled());
                changed = true;
            }
            case 49 -> { // Back
                openMainMenu(player);
                return;
            }
        }

        if (changed) {
            // Saved before the page is rebuilt so the stored state matches what the refreshed page
            // shows. Reopening the page swaps the inventory, and onInventoryClose then re-records
            // FEATURES.
            plugin.saveState();
            openFeaturesPage(player);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        }
    }

    /**
     * Every toggle reads with the same default as openSettingsPage and stores the inverse. For
     * example, with allow-enchanting-table absent the page shows it as enabled, and the first
     * click stores false.
     */
    private void handleSettingsClick(Player player, int slot) {
        FileConfiguration config = plugin.getConfig();
        boolean changed = false;

        switch (slot) {
            case 20 -> { // Craft Golden Apples
                boolean current = config.getBoolean("allow-craft-golden-apples", false);
                config.set("allow-craft-golden-apples", !current);
                changed = true;
            }
            case 22 -> { // Craft Armor
                boolean current = config.getBoolean("allow-crafted-armor", false);
                config.set("allow-crafted-armor", !current);
                changed = true;
            }
            case 24 -> { // Enchanting
                boolean current = config.getBoolean("allow-enchanting-table", true);
                config.set("allow-enchanting-table", !current);
                changed = true;
            }
            case 30 -> { // Scatter on Start
                boolean current = config.getBoolean("scatter-on-start.enabled", false);
                config.set("scatter-on-start.enabled", !current);
                changed = true;
            }
            case 32 -> { // Starting Golden Apple
                boolean current = config.getBoolean("starting-items.golden-apple.enabled", false);
                config.set("starting-items.golden-apple.enabled", !current);
                changed = true;
            }
            case 49 -> { // Back
                openMainMenu(player);
                return;
            }
        }

        if (changed) {
            // Writes the in-memory config to disk so the change survives a reload, then rebuilds
            // the page to show the new value.
            plugin.saveConfig();
            openSettingsPage(player);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        }
    }

    private void handleControlsClick(Player player, int slot, ItemStack clicked) {
        // These are the display materials used on the controls page and the info view, so clicks
        // on them are ignored before the slot is considered.
        if (clicked.getType() == Material.BARRIER || clicked.getType() == Material.PAPER ||
            clicked.getType() == Material.COMPASS || clicked.getType() == Material.ENCHANTED_BOOK) {
            return; // Info items
        }

        switch (slot) {
            case 11 -> { // Pause/Resume
                // Slot 11 holds yellow concrete while running and lime concrete while frozen, so
                // the material decides between pause and resume.
                if (clicked.getType() == Material.YELLOW_CONCRETE) {
                    player.closeInventory();
                    player.performCommand("naked pause");
                } else if (clicked.getType() == Material.LIME_CONCRETE) {
                    player.closeInventory();
                    player.performCommand("naked resume");
                }
            }
            case 13 -> { // End Game
                // Only the red concrete end button opens a confirmation. The barrier shown without
                // permissions in this slot was already filtered out above.
                if (clicked.getType() == Material.RED_CONCRETE) {
                    openConfirmation(player, ConfirmAction.END_GAME);
                }
            }
            case 15 -> { // Complete
                if (clicked.getType() == Material.EMERALD_BLOCK) {
                    openConfirmation(player, ConfirmAction.COMPLETE_GAME);
                }
            }
        }
    }

    /**
     * Routes the confirm and cancel slots. Other slots do nothing, and the pending action stays
     * until the page closes.
     */
    private void handleConfirmationClick(Player player, int slot) {
        UUID playerId = player.getUniqueId();
        ConfirmAction action = pendingConfirmations.get(playerId);

        // No pending action means the confirmation no longer has anything to run (for example, it
        // was already cleared), so the menu is just closed.
        if (action == null) {
            player.closeInventory();
            return;
        }

        switch (slot) {
            case 11 -> { // Confirm
                // Removed before the inventory closes, so the close handler's delayed clear finds
                // nothing left to drop.
                pendingConfirmations.remove(playerId);
                player.closeInventory();
                // The command runs on the next server tick, after the close has finished, through
                // the plugin's own command as the player. "completed" is the subcommand used for a
                // completed run.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (action == ConfirmAction.END_GAME) {
                        Bukkit.dispatchCommand(player, "naked endgame");
                    } else if (action == ConfirmAction.COMPLETE_GAME) {
                        Bukkit.dispatchCommand(player, "naked completed");
                    }
                });
            }
            case 15 -> { // Cancel
                pendingConfirmations.remove(playerId);
                // Reopening the controls page fires the close event for this confirmation page.
                // The delayed clear it schedules is harmless because the entry is already gone.
                openControlsPage(player);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Fires for every inventory a player closes, including the implicit close when one of
        // these pages is replaced by another.
        UUID playerId = event.getPlayer().getUniqueId();
        GUIPage page = openPages.get(playerId);
        // Removed at once, so clicks made after closing are no longer treated as menu clicks until
        // a page records itself again.
        openPages.remove(playerId);

        // If closing confirmation without action, clear pending after a short delay (unless a confirmation is open again)
        if (page == GUIPage.CONFIRM_END || page == GUIPage.CONFIRM_COMPLETE) {
            // Waits two ticks before clearing. If a confirmation page was reopened in the
            // meantime, its page entry is back and the pending action is kept. If the player just
            // closed the page, the action is dropped so a stale choice cannot be confirmed later.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                GUIPage openNow = openPages.get(playerId);
                if (openNow != GUIPage.CONFIRM_END && openNow != GUIPage.CONFIRM_COMPLETE) {
                    pendingConfirmations.remove(playerId);
                }
            }, 2L);
        }
    }

    // Helper methods for creating GUI items

    private ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c(name));
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(Text.c(line));
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The icon is lime dye when enabled and gray dye when disabled. The name and lore follow the
     * same pattern as createContextualToggle.
     */
    private ItemStack createToggleItem(Material mat, String name, boolean enabled, String... lore) {
        Material displayMat = enabled ? Material.LIME_DYE : Material.GRAY_DYE;
        ItemStack item = new ItemStack(displayMat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c((enabled ? "&a✔ " : "&7✘ ") + name));
            List<String> loreList = new ArrayList<>();
            for (String line : lore) {
                loreList.add(Text.c(line));
            }
            loreList.add("");
            loreList.add(Text.c(enabled ? "&aEnabled &7(click to disable)" : "&7Disabled &7(click to enable)"));
            meta.setLore(loreList);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Keeps the given icon and adds a ✔ or ✘ prefix to the name. It appends a blank line and a
     * status line after the caller's lore. For example, "Decay" with enabled true becomes "✔
     * Decay", ending in "Enabled (click to disable)".
     */
    private ItemStack createContextualToggle(Material mat, String name, boolean enabled, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c((enabled ? "&a✔ " : "&7✘ ") + name));
            List<String> loreList = new ArrayList<>();
            for (String line : lore) {
                loreList.add(Text.c(line));
            }
            loreList.add("");
            loreList.add(Text.c(enabled ? "&aEnabled &7(click to disable)" : "&7Disabled &7(click to enable)"));
            meta.setLore(loreList);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Lists the enabled modes in a fixed order. With distance and decay on, the lore is a blank
     * line, "Active features:", "⚡ Distance", "⚡ Decay" on a nether star; with none on, it shows
     * paper reading "No features enabled (Classic mode)".
     */
    private ItemStack createFeaturePreview() {
        List<String> features = new ArrayList<>();
        if (state.isDistanceEnabled()) features.add("&d⚡ Distance");
        if (state.isWildcardEnabled()) features.add("&5⚡ Wildcard");
        if (state.isSurvivalEnabled()) features.add("&6⚡ Stamina");
        if (state.isDecayEnabled()) features.add("&c⚡ Decay");

        List<String> lore = new ArrayList<>();
        lore.add("");
        if (features.isEmpty()) {
            lore.add(Text.c("&7No features enabled"));
            lore.add(Text.c("&7(Classic mode)"));
        } else {
            lore.add(Text.c("&fActive features:"));
            for (String f : features) {
                lore.add(Text.c(f));
            }
        }

        ItemStack item = new ItemStack(features.isEmpty() ? Material.PAPER : Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c("&b&lCurrent Setup"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createGameInfoItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c("&b&lCurrent Game"));
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(Text.c("&7Day: &f" + state.getDay()));
            // Health points are halved to hearts and shown with one decimal: 15 points gives
            // "7.5".
            double hearts = state.getCurrentHealthPoints() / 2.0;
            lore.add(Text.c("&7Hearts: &c" + String.format("%.1f", hearts)));
            lore.add(Text.c("&7Phase: &f" + state.getPhase().name()));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Shows the phase name and, when one exists, the current task on a paper item.
     */
    private ItemStack createStatusItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c("&e&lStatus"));
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(Text.c("&7Phase: &f" + state.getPhase().name()));
            if (state.getCurrentTask() != null) {
                lore.add(Text.c("&7Task: &f" + state.getCurrentTask()));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Adds one line per enabled mode. The "Classic Mode" line appears only when all four flags are
     * off, so the lore is never just the leading blank line.
     */
    private ItemStack createActiveFeaturesItem() {
        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.c("&b&lActive Features"));
            List<String> lore = new ArrayList<>();
            lore.add("");
            if (state.isDistanceEnabled()) lore.add(Text.c("&d⚡ &7Distance Mode"));
            if (state.isWildcardEnabled()) lore.add(Text.c("&5⚡ &7Wildcard Mode"));
            if (state.isSurvivalEnabled()) lore.add(Text.c("&6⚡ &7Stamina"));
            if (state.isDecayEnabled()) lore.add(Text.c("&c⚡ &7Decay"));
            if (!state.isDistanceEnabled() && !state.isWildcardEnabled() &&
                !state.isSurvivalEnabled() && !state.isDecayEnabled()) {
                lore.add(Text.c("&7Classic Mode"));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
