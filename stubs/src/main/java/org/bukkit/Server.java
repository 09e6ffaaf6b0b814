// Stand-in for Paper's org.bukkit.Server (an interface there) and for the server behind it. It
// loads a plug-in from its plugin.yml, keeps the worlds (a flat one named "world" first), the
// players and the plug-ins' log, runs the scheduler one tick at a time, and plays the clients'
// part: joining, quitting, swinging, hitting, breaking and placing blocks, right-clicking an item,
// dropping it, clicking a slot of an open inventory and typing commands. Players respawn at once.
// It has a plug-in named FastAsyncWorldEdit and one named Citizens when asked, and none named
// ProtocolLib.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.citizensnpcs.api.CitizensAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = newLogger("Servidor");
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(logger, scheduler);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** A server in this folder; plug-ins keep their data under plugins/. */
    public Server(File folder, boolean fastAsyncWorldEdit, boolean citizens) {
        this.folder = folder;
        Bukkit.setServer(this);
        createWorld(WorldCreator.name("world").generator(new FlatGenerator()));
        if (fastAsyncWorldEdit) {
            addHostPlugin("FastAsyncWorldEdit");
        }
        CitizensAPI.setImplementation(citizens ? addHostPlugin("Citizens") : null);
    }

    private Plugin addHostPlugin(String name) {
        Plugin plugin = new Plugin() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    private Logger newLogger(String prefix) {
        Logger newLogger = Logger.getAnonymousLogger();
        newLogger.setUseParentHandlers(false);
        newLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getLevel() + " [" + prefix + "] " + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return newLogger;
    }

    // ---- Host ----

    /** Loads the plug-in in this jar or classes folder through its plugin.yml, not yet enabled. */
    public JavaPlugin loadPlugin(File location) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new FileNotFoundException("plugin.yml no esta en " + location);
        }
        Map<?, ?> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = yml.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.get("main").toString())
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(new File(folder, "plugins"), name), loader, newLogger(name));
        // Only the command names are taken; each command's aliases, usage and permission in
        // plugin.yml are ignored, unlike Bukkit, which registers the aliases too.
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand(plugin));
            }
        }
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Disables every plug-in, the last loaded first, and stops the async thread. */
    public void stop() {
        List<Plugin> loaded = Arrays.asList(pluginManager.getPlugins());
        Collections.reverse(loaded);
        loaded.forEach(pluginManager::disablePlugin);
        scheduler.shutdown();
    }

    /** One server tick. */
    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Lets the async tasks finish and ticks while the sync tasks that they leave are due. */
    public void settle() {
        scheduler.awaitAsync();
        while (scheduler.hasTaskDueNextTick()) {
            tick();
            scheduler.awaitAsync();
        }
    }

    /** The plug-ins' and the server's log, oldest first, as "LEVEL [name] message". */
    public List<String> getLog() {
        return log;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * A snapshot copy: later joins and quits don't show in it, unlike Paper's live unmodifiable
     * view.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), name -> new World(name, creator.generator()));
    }

    /** Takes "minecraft:name[states]", or the name alone; an unknown block is refused. */
    public BlockData createBlockData(String data) {
        BlockData parsed = new BlockData(data.contains(":") ? data : "minecraft:" + data);
        try {
            parsed.getMaterial();
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Could not parse data: " + data, ex);
        }
        return parsed;
    }

    public PlayerProfile createProfile(UUID uuid, String name) {
        return new PlayerProfile(uuid, name);
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("El tamano debe ser multiplo de 9 entre 9 y 54: " + size);
        }
        return new Inventory(owner, size);
    }

    /** The text of a component and its children, without styles. */
    public static String plainText(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plainText(child)));
        return text.toString();
    }

    // ---- Clients ----

    /** A client joins at the spawn of the first world, with a skin from the session service. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = createProfile(id, name);
        Base64.Encoder base64 = Base64.getEncoder();
        profile.setProperty(new ProfileProperty("textures",
                base64.encodeToString(("{\"profileName\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8)),
                base64.encodeToString(("firma:" + name).getBytes(StandardCharsets.UTF_8))));
        World world = getWorlds().get(0);
        Player player = new Player(profile, world.getSpawnLocation(), true);
        // No login or join events are fired, whereas Paper calls PlayerJoinEvent before the player
        // is in play.
        world.addEntity(player);
        players.put(id, player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(player.getUniqueId());
        player.remove();
    }

    public void swing(Player player) {
        PlayerAnimationEvent event = new PlayerAnimationEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.swingMainHand();
        }
    }

    /**
     * A hit that brings the health to zero kills, unless a totem in a hand saves the victim. As on
     * the host, the attacker becomes the killer when the hit lands, after the damage event.
     */
    public void attack(Player attacker, LivingEntity victim, double damage) {
        EntityDamageEvent event = new EntityDamageByEntityEvent(attacker, victim,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        pluginManager.callEvent(event);
        if (event.isCancelled() || victim.isDead()) {
            return;
        }
        victim.setKiller(attacker);
        victim.playEffect(EntityEffect.HURT);
        victim.setHealth(Math.max(0, victim.getHealth() - event.getFinalDamage()));
        if (!victim.isDead() || useTotem(victim)) {
            return;
        }
        if (victim instanceof Player player) {
            die(player);
        } else {
            // A non-player just leaves the world, with no EntityDeathEvent and no drops, unlike
            // the server.
            victim.remove();
        }
    }

    /**
     * No EntityResurrectEvent is fired and no effects are given, unlike the server, which calls
     * that event first and gives the saved holder regeneration, absorption and fire resistance.
     */
    private static boolean useTotem(LivingEntity entity) {
        EntityEquipment equipment = entity.getEquipment();
        for (EquipmentSlot hand : new EquipmentSlot[] {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND}) {
            ItemStack item = equipment.getItem(hand);
            if (item != null && item.getType() == Material.TOTEM_OF_UNDYING) {
                equipment.setItem(hand, null);
                entity.setHealth(1);
                return true;
            }
        }
        return false;
    }

    private void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops);
        pluginManager.callEvent(event);
        player.getInventory().clear();
        for (ItemStack drop : event.getDrops()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        // Respawn happens at once with no PlayerRespawnEvent, whereas the server waits for the
        // client to respawn and then calls that event.
        player.setHealth(20);
        player.setKiller(null);
        player.teleport(getWorlds().get(0).getSpawnLocation());
    }

    public void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The broken block drops nothing here, whereas the server drops its items unless the
            // event's drop flag is off.
            block.setBlockData(createBlockData("minecraft:air"));
        }
    }

    public void placeBlock(Player player, Block block, String data) {
        BlockState replaced = block.getState();
        block.setBlockData(createBlockData(data));
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(replaced.getBlockData());
        }
    }

    /** Selects the hotbar slot and right-clicks the item in it; false when the use was cancelled. */
    public boolean rightClick(Player player, int hotbarSlot) {
        // Changing the slot fires no PlayerItemHeldEvent, unlike the server when a client scrolls
        // the hotbar.
        player.getInventory().setHeldItemSlot(hotbarSlot);
        PlayerInteractEvent event = new PlayerInteractEvent(player,
                player.getInventory().getItem(hotbarSlot), EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    /** Drops the held item; cancelling keeps it in the hand. False when nothing was dropped. */
    public boolean dropItem(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItem(EquipmentSlot.HAND);
        if (held == null) {
            return false;
        }
        inventory.setItem(EquipmentSlot.HAND, null);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            inventory.setItem(EquipmentSlot.HAND, held);
            return false;
        }
        player.getWorld().dropItemNaturally(player.getLocation(), held);
        return true;
    }

    /** Clicks a raw slot of the open view: the slot's item and the cursor's swap places. */
    public void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int topSize = view.getTopInventory().getSize();
        Inventory inventory = rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        ItemStack picked = inventory.getItem(slot);
        inventory.setItem(slot, view.getCursor());
        view.setCursor(picked);
    }

    /** Types a command line, without its slash. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Comando desconocido: " + words[0]));
            return false;
        }
        // Returns the executor's own result and sends no usage text, whereas Bukkit returns true
        // for any known command and shows the plugin.yml usage when the executor gives false.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Superflat ground: bedrock at y -64, two layers of dirt, grass at y -61. */
    private static final class FlatGenerator extends ChunkGenerator {
        @Override
        public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunkData.setBlock(x, -64, z, Material.BEDROCK);
                    chunkData.setBlock(x, -63, z, Material.DIRT);
                    chunkData.setBlock(x, -62, z, Material.DIRT);
                    chunkData.setBlock(x, -61, z, Material.GRASS_BLOCK);
                }
            }
        }
    }
}
