/*
 * Groups the server-wide effects used around a freeze. It can freeze or unfreeze the server
 * through its tick manager, and it sends titles and sounds to every online player. It plays a
 * countdown beep whose pitch depends on the seconds left. It also steadies survival players by
 * refilling their air and putting out fire. The class keeps no state, so each call acts on whoever
 * is online at that moment.
 */
package io.zenbevan.nakedandbound;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class FreezeController {

  public void applyFreeze(boolean freeze) {
    Bukkit.getServer().getServerTickManager().setFrozen(freeze);
  }

  public void titleAll(String title, String subtitle, int in, int stay, int out) {
    for (Player p : Bukkit.getOnlinePlayers()) {
      p.sendTitle(Text.c(title), Text.c(subtitle), in, stay, out);
    }
  }

  public void soundAll(Sound sound, float volume, float pitch) {
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (p == null) continue;
      p.playSound(p.getLocation(), sound, volume, pitch);
    }
  }

  /**
   * With 3 seconds left the pitch is 0.85, with 2 it is 0.95, and any other value, including 1,
   * gives 1.05, so the beeps rise toward the end.
   */
  public void countdownBeep(int secondsRemaining) {
    float pitch = switch (secondsRemaining) {
      default -> 1.05f;
      case 3 -> 0.85f;
      case 2 -> 0.95f;
    };
    soundAll(Sound.BLOCK_NOTE_BLOCK_HAT, 0.6f, pitch);
  }

  public void resumeCue() {
    soundAll(Sound.BLOCK_NOTE_BLOCK_CHIME, 0.35f, 1.10f);
  }

  public void failCue() {
    soundAll(Sound.ENTITY_PLAYER_DEATH, 0.25f, 0.85f);
  }

  public void stabilizePlayersForFreeze() {
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (p == null) continue;
      if (p.getGameMode() != GameMode.SURVIVAL) continue;

      // Each call has its own try block, so if one throws, the other still runs and the loop goes
      // on to the remaining players.
      try { p.setRemainingAir(p.getMaximumAir()); } catch (Throwable ignored) {}
      try { p.setFireTicks(0); } catch (Throwable ignored) {}
    }
  }
}
