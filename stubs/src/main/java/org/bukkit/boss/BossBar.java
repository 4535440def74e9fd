// Stand-in for Paper's API (not Paper's code): a boss bar shown to the players added to it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A plain class built directly, unlike Paper's BossBar interface obtained from
 * Bukkit.createBossBar; it registers itself with the server only when one is set.
 */
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
        if (Bukkit.getServer() != null) Bukkit.getServer().registerBossBar(this);
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BarColor getColor() { return color; }
    public void setColor(BarColor color) { this.color = color; }
    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public void removePlayer(Player p) { players.remove(p); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    @Override
    public String toString() {
        return title + " [" + color + ", " + Math.round(progress * 100) + "%]";
    }
}
