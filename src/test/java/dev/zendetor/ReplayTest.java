/*
 * Plays back a recorded death and checks the replay. The tests cover the arena built in the void
 * world, bodies with the recorded skins and the plank restored at its tick. They also cover the
 * sounds, particles, pose and loot at the death, and the viewer's changed state and hotbar. Pause,
 * slow motion and the exit restore everything. Leaving, the concurrent limit, a second replay,
 * missing files and stopping the server are checked too.
 */
package dev.zendetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ReplayTest extends PluginTestBase {

    /**
     * Sent when the playback reaches its end.
     */
    private static final String END = "Reproduccion finalizada: usa la Barrera para salir.";

    private Player alex;
    private Player steve;
    private World world;

    /**
     * Alex walks 0.1 a tick from x 0.5 and places a plank at 1, -60, 2 after tick 5; something
     * explodes after tick 7; Steve, at x 2.5, kills him after tick 10. The replay maps x - 1 to the arena (centre x 1, y and z kept).
     */
    private void recordDeath(boolean citizens, String config) throws Exception {
        // The extra config is appended after the small one.
        start(true, citizens, SMALL + config);
        alex = server.join("Alex");
        steve = server.join("Steve");
        world = alex.getWorld();
        steve.teleport(new Location(world, 2.5, -60, 0.5));
        alex.getInventory().setItem(0, new ItemStack(Material.BREAD, 3));
        for (int t = 1; t <= 10; t++) {
            alex.teleport(new Location(world, 0.5 + t * 0.1, -60, 0.5));
            if (t == 6) {
                server.placeBlock(alex, world.getBlockAt(1, -60, 2), "minecraft:oak_planks");
            } else if (t == 8) {
                server.getPluginManager().callEvent(new EntityExplodeEvent(new Location(world, 3.5, -60, 0.5)));
            }
            server.tick();
        }
        kill(steve, alex);
        // An item gained after the death, used to check that the exit gives back the current
        // inventory.
        alex.getInventory().setItem(2, new ItemStack(Material.DIAMOND_SWORD));
    }

    /** The NPC body of a player in the arena (not the viewer). */
    private Player body(String name) {
        // Replay bodies are player entities that are not online, so the viewer is never matched.
        return voidEntities(Player.class).stream().filter(p -> !p.isOnline() && p.getName().equals(name))
                .findFirst().orElseThrow();
    }

    private static String texture(Player player) {
        return player.getPlayerProfile().getProperties().iterator().next().getValue();
    }

    @Test
    void pickingADeathReplaysItInTheVoidWorld() throws Exception {
        recordDeath(true, "");
        pick(alex, 0);

        World arena = voidWorld();
        // Original block 0, -61, 0 appears at -1 in the arena.
        assertEquals(Material.GRASS_BLOCK, arena.getBlockAt(-1, -61, 0).getType());
        // The plank is rewound, then placed again at its tick.
        assertEquals(Material.AIR, arena.getBlockAt(0, -60, 2).getType());
        // The body carries the recorded skin texture, not a default one.
        assertEquals(texture(alex), texture(body("Alex")));
        assertEquals(texture(steve), texture(body("Steve")));
        assertSame(arena, alex.getWorld());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        // The viewer flies invisible in adventure mode while watching.
        assertTrue(alex.isFlying() && alex.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertEquals(List.of(Material.REDSTONE, Material.CLOCK, Material.BARRIER), List.of(
                alex.getInventory().getItem(0).getType(), alex.getInventory().getItem(4).getType(),
                alex.getInventory().getItem(8).getType()));

        server.tick(4);
        assertEquals(Material.AIR, arena.getBlockAt(0, -60, 2).getType());
        // Four ticks in, the body stands at tick 4's x of 0.9, mapped to -0.1, and the plank
        // logged at tick 5 is still missing.
        assertEquals(-0.1, body("Alex").getLocation().getX(), 1e-9);
        server.tick(1);
        // One more tick reaches tick 5 and places the plank again.
        assertEquals(Material.OAK_PLANKS, arena.getBlockAt(0, -60, 2).getType());

        // Six more ticks pass the explosion and the death.
        server.tick(6);
        assertTrue(arena.getPlayedSounds().containsAll(
                List.of("ENTITY_GENERIC_EXPLODE", "ENTITY_PLAYER_HURT", "ENTITY_PLAYER_DEATH")));
        assertTrue(arena.getShownParticles().contains("EXPLOSION_EMITTER"));
        assertEquals(Pose.DYING, body("Alex").getPose());
        Item loot = voidEntities(Item.class).get(0);
        // The dropped bread cannot be picked up, because its pickup delay is at the maximum.
        assertEquals(List.of(Material.BREAD, Integer.MAX_VALUE),
                List.of(loot.getItemStack().getType(), loot.getPickupDelay()));
        assertFalse(alex.getChat().contains(END));
        // The end message follows only after a further wait.
        server.tick(100);
        assertTrue(alex.getChat().contains(END));
    }

    @Test
    void withoutCitizensTheActorsAreArmorStandGhosts() throws Exception {
        // Without Citizens, each actor is an armor stand named after the player.
        recordDeath(false, "");
        pick(alex, 0);

        List<ArmorStand> ghosts = voidEntities(ArmorStand.class);
        assertEquals(List.of("Alex", "Steve"), ghosts.stream().map(g -> Server.plainText(g.customName())).distinct().sorted().toList());
        ArmorStand ghost = ghosts.stream().filter(g -> Server.plainText(g.customName()).equals("Alex")).findFirst().orElseThrow();
        // The ghost's skin comes from a player head worn as a helmet.
        ProfileProperty skin = ((SkullMeta) ghost.getEquipment().getHelmet().getItemMeta())
                .getPlayerProfile().getProperties().iterator().next();
        assertEquals(texture(alex), skin.getValue());
    }

    @Test
    void controlsPauseSlowDownAndExitGivingEverythingBack() throws Exception {
        recordDeath(true, "");
        pick(alex, 0);
        server.tick(1);
        double x = body("Alex").getLocation().getX();

        // The redstone in slot 0 pauses, and three ticks leave the body still.
        server.rightClick(alex, 0);
        server.tick(3);
        assertEquals(x, body("Alex").getLocation().getX(), 1e-9);
        // A second click resumes, and one tick moves the body 0.1.
        server.rightClick(alex, 0);
        server.tick(1);
        assertEquals(x + 0.1, body("Alex").getLocation().getX(), 1e-9);
        // The clock in slot 4 halves the speed: four ticks advance two recorded ticks, 0.2.
        server.rightClick(alex, 4);
        server.tick(4);
        assertEquals(x + 0.3, body("Alex").getLocation().getX(), 1e-9);
        assertEquals(List.of("Cargando grabacion de Alex...", "Reproduccion en pausa.", "Reproduccion reanudada.",
                "Camara lenta activada."), alex.getChat());

        // Using the world and dropping are cancelled.
        assertFalse(server.rightClick(alex, 2));
        alex.getInventory().setHeldItemSlot(4);
        assertFalse(server.dropItem(alex));
        assertEquals(Material.CLOCK, alex.getInventory().getItem(4).getType());

        // The barrier in slot 8 ends the replay and restores the world, position, game mode and
        // flags.
        server.rightClick(alex, 8);
        assertSame(world, alex.getWorld());
        assertEquals(0.5, alex.getLocation().getX());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertFalse(alex.getAllowFlight() || alex.isFlying() || alex.isInvulnerable()
                || alex.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertEquals(Material.DIAMOND_SWORD, alex.getInventory().getItem(2).getType());
        // The replay's redstone is gone, and the bread was lost in the death.
        assertNull(alex.getInventory().getItem(0));
        assertEquals("Reproduccion finalizada: has vuelto a tu posicion.", alex.getChat().get(4));
        // The arena's entities and blocks are cleared, and its chunk is no longer force-loaded.
        assertTrue(voidWorld().getEntities().isEmpty());
        assertEquals(Material.AIR, voidWorld().getBlockAt(-1, -61, 0).getType());
        assertFalse(voidWorld().isChunkForceLoaded(0, 0));
    }

    @Test
    void leavingEndsTheReplayAndFreesItsSlot() throws Exception {
        // Only one replay may run at a time.
        recordDeath(true, "replay:\n  max-concurrent: 1\n");
        pick(alex, 0);
        // Steve is refused while Alex watches and stays in his world.
        pick(steve, 0);
        assertTrue(steve.getChat().contains(
                "Hay demasiadas reproducciones simultaneas; intentalo de nuevo en unos segundos."));
        assertSame(world, steve.getWorld());

        // Alex leaving ends his replay and clears the arena, so Steve's next pick is accepted.
        server.quit(alex);
        assertTrue(voidWorld().getEntities().isEmpty());
        pick(steve, 0);
        assertSame(voidWorld(), steve.getWorld());
    }

    @Test
    void aSecondReplayAndADeathWithAFileMissingAreRefused() throws Exception {
        recordDeath(true, "");
        pick(alex, 0);
        // A viewer already in a replay cannot start another.
        pick(alex, 0);
        assertTrue(alex.getChat().contains("Ya estas viendo una reproduccion."));
        server.rightClick(alex, 8);

        File record = recordDirs(alex).get(0);
        // A missing terrain schematic refuses the replay with its own message.
        assertTrue(new File(record, "terrain.schem").delete());
        pick(alex, 0);
        assertTrue(alex.getChat().contains("El esquematico de terreno de esta muerte no esta disponible."));
        // A missing death.json refuses it with a different message, and the viewer never moves.
        assertTrue(new File(record, "death.json").delete());
        pick(alex, 0);
        assertTrue(alex.getChat().contains("No se pudo leer la grabacion (death.json)."));
        assertSame(world, alex.getWorld());
    }

    @Test
    void stoppingTheServerEndsRunningReplays() throws Exception {
        recordDeath(true, "");
        pick(alex, 0);
        // Stopping the server ends the replay and restores the viewer.
        server.stop();
        assertSame(world, alex.getWorld());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertTrue(voidWorld().getEntities().isEmpty());
    }
}
