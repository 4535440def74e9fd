// Stand-in for Paper's API (not Paper's code): an online player; what it receives is printed by the server.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<String> granted = new HashSet<>();
    private final Map<Statistic, Integer> statistics = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private ItemStack cursor;
    private Vehicle vehicle;
    private boolean op, online, sprinting;
    private float walkSpeed = 0.2f, saturation = 5f, exhaustion, exp;
    private int foodLevel = 20, remainingAir = 300, level, totalExperience;

    public Player(Server server, String name, UUID id) {
        super(id);
        this.server = server;
        this.name = name;
    }

    private void print(String channel, String text) {
        for (String line : text.split("\n", -1)) server.log("[" + name + channel + "] " + line);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Stand-in: a permission that the server grants this player. */
    public void grant(String permission) { granted.add(permission); }

    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check here; in Paper, ops do not get permissions whose default is
        // false.
        return op || granted.contains(permission) || server.isDefaultPermission(permission);
    }

    @Override public void sendMessage(String message) { print("", message); }
    @Override public void sendMessage(Component message) { print("", PlainTextComponentSerializer.plainText().serialize(message)); }
    public void sendActionBar(String message) { print(" actionbar", message); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print(" title", (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /**
     * Does nothing here; Paper sends the sound to the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
    /**
     * Does nothing here; Paper sends the particles to the client.
     */
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {}

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        PlayerGameModeChangeEvent e = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) gameMode = mode;
    }

    public PlayerInventory getInventory() { return inventory; }
    public void setItemOnCursor(ItemStack item) { this.cursor = item; }
    public InventoryView getOpenInventory() { return openView; }

    /**
     * No InventoryOpenEvent is fired here, so the opening cannot be cancelled as in Paper.
     */
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) closeInventory();
        openView = new InventoryView(this, inventory);
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        InventoryView old = openView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        if (openView == old) openView = null;
    }

    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float speed) {
        if (speed < -1f || speed > 1f) throw new IllegalArgumentException(speed + " is too high");
        this.walkSpeed = speed;
    }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = level; }
    public void setSaturation(float value) { this.saturation = value; }
    public void setExhaustion(float value) { this.exhaustion = value; }
    public void setRemainingAir(int ticks) { this.remainingAir = ticks; }
    /**
     * Fixed at 300 here, and there is no setter; Paper reports the player's own maximum, which can
     * be changed.
     */
    public int getMaximumAir() { return 300; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public void setExp(float exp) { this.exp = exp; }
    public void setTotalExperience(int xp) { this.totalExperience = xp; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    public void setStatistic(Statistic statistic, int value) { statistics.put(statistic, value); }

    public Vehicle getVehicle() { return vehicle; }
    public void setVehicle(Vehicle vehicle) { this.vehicle = vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
}
