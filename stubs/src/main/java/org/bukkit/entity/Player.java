// Stand-in for Paper's org.bukkit.entity.Player: a client's player (or an NPC's body), with its
// profile, game mode, flight, potion effects and the chat it receives.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends HumanEntity implements CommandSender {

    private final String name;
    private PlayerProfile profile;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    /**
     * Effects stay until removed; their durations never run out here, unlike Paper.
     */
    private final Map<PotionEffectType, PotionEffect> potionEffects = new EnumMap<>(PotionEffectType.class);
    private final List<String> chat = new ArrayList<>();

    public Player(PlayerProfile profile, Location location, boolean online) {
        super(EntityType.PLAYER, location, profile.getId());
        this.name = profile.getName();
        this.profile = profile;
        this.online = online;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** Stand-in hook: the client leaves. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public PlayerProfile getPlayerProfile() {
        return profile.copy();
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile.copy();
    }

    @Override
    public void sendMessage(Component message) {
        chat.add(Server.plainText(message));
    }

    /** Stand-in record of what this player read in chat, oldest first. */
    public List<String> getChat() {
        return chat;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * Leaves flight alone; in Paper, switching to creative or spectator grants flight and
     * switching to survival or adventure takes it away.
     */
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) {
            flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("El jugador no puede volar");
        }
        this.flying = flying;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return potionEffects.containsKey(type);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    /**
     * Completes at once; Paper's may finish later, once the target chunk is loaded.
     */
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    /** The stand-in's clients never hold up a shield. */
    public boolean isBlocking() {
        return false;
    }

    /** The stand-in's clients never raise a hand to use an item. */
    public boolean isHandRaised() {
        return false;
    }

    public EquipmentSlot getHandRaised() {
        return EquipmentSlot.HAND;
    }

    public void swingMainHand() {
        getPlayedEffects().add("SWING");
    }
}
