/*
 * Drives RecordingManager through the server's ticks and events and reads its buffers back. The
 * tests cover the 20-tick window, the tick that hurt, swing and damage marks land on, the nearby
 * entities seen, and block changes per player. Block changes merge by tick across victim and
 * killer and age out with the buffer. Damage and explosions count only inside their radius.
 */
package dev.zendetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendetor.recording.BlockChange;
import dev.zendetor.recording.NearbyEntity;
import dev.zendetor.recording.TickSnapshot;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

class RecordingTest extends PluginTestBase {

    /**
     * Returns the tick numbers of the snapshots that pass the test.
     */
    private static List<Long> ticksWhere(List<TickSnapshot> ticks, Predicate<TickSnapshot> test) {
        return ticks.stream().filter(test).map(s -> s.tick).toList();
    }

    /**
     * Formats each merged change as tick@x,y,z for direct comparison.
     */
    private List<String> changesAt(Player victim, Player killer) {
        return plugin.recordingManager().mergeBlockChanges(victim.getUniqueId(), killer != null ? killer.getUniqueId() : null)
                .stream().map(c -> c.tick + "@" + c.x + "," + c.y + "," + c.z).toList();
    }

    @Test
    void buffersHoldTheLastTicksWithWhatHappenedInThem() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        World world = alex.getWorld();
        steve.teleport(new Location(world, 2.5, -60, 0.5));
        // This zombie stays within the entity radius of Alex's path, so it shows up among the
        // nearby entities.
        world.spawnEntity(new Location(world, 0.5, -60, 3.5), EntityType.ZOMBIE);
        // Events of round t happen after the manager's tick t - 1.
        for (int t = 1; t <= 30; t++) {
            alex.teleport(new Location(world, 0.5 + t * 0.1, -60, 0.5));
            if (t == 25) {
                server.swing(steve);
                server.attack(steve, alex, 2);
            } else if (t == 26) {
                server.breakBlock(alex, world.getBlockAt(0, -61, 2));
            } else if (t == 27) {
                server.placeBlock(alex, world.getBlockAt(0, -60, 2), "minecraft:oak_planks");
            }
            server.tick();
        }

        List<TickSnapshot> ticks = plugin.recordingManager().copy(alex.getUniqueId());
        // Thirty ticks through a 20-tick buffer leave ticks 11 to 30.
        assertEquals(LongStream.rangeClosed(11, 30).boxed().toList(), ticksWhere(ticks, s -> true));
        // Index 19 is tick 30, taken after Alex moved to 0.5 + 30 * 0.1 = 3.5.
        assertEquals(3.5, ticks.get(19).x, 1e-9);
        // Round 25 runs after manager tick 24, so the hit marks snapshot 24.
        assertEquals(List.of(24L), ticksWhere(ticks, s -> s.hurt));
        assertEquals(List.of(24L), ticksWhere(plugin.recordingManager().copy(steve.getUniqueId()), s -> s.swinging));
        // The hit is pending for both players and lands in one snapshot only.
        assertEquals(List.of(25L), ticksWhere(ticks, s -> s.damage != null));
        // Index 14 is tick 25, the snapshot that took the pending damage.
        assertEquals(2.0, ticks.get(14).damage.get(0).amount);
        assertEquals(List.of(25L), ticksWhere(plugin.recordingManager().copy(steve.getUniqueId()), s -> s.damage != null));

        List<NearbyEntity> nearby = ticks.get(19).entities;
        // Steve and the zombie are both inside radius 5 of Alex.
        assertEquals(List.of("PLAYER", "ZOMBIE"), nearby.stream().map(n -> n.type).sorted().toList());
        NearbyEntity seen = nearby.stream().filter(n -> n.isPlayer).findFirst().orElseThrow();
        assertEquals("Steve", seen.name);
        assertEquals(steve.getPlayerProfile().getProperties().iterator().next().getValue(), seen.skinTexture);

        List<BlockChange> changes = plugin.recordingManager().mergeBlockChanges(alex.getUniqueId(), null);
        // The break in round 26 is logged at 25 and the place in round 27 at 26.
        assertEquals(List.of("25@0,-61,2", "26@0,-60,2"), changesAt(alex, null));
        assertEquals(List.of("minecraft:grass_block", "minecraft:air"), List.of(changes.get(0).before, changes.get(0).after));
        assertEquals(List.of("minecraft:air", "minecraft:oak_planks"), List.of(changes.get(1).before, changes.get(1).after));
    }

    @Test
    void blockChangesMergeInTickOrderAndAgeOutWithTheBuffer() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        World world = alex.getWorld();
        // Before any tick, the change is logged at tick 0.
        server.breakBlock(alex, world.getBlockAt(0, -61, 5));
        server.tick();
        server.breakBlock(steve, world.getBlockAt(1, -61, 5));
        server.tick();
        server.breakBlock(alex, world.getBlockAt(2, -61, 5));
        server.tick();
        // Steve's change sits between Alex's because the merge sorts by tick.
        assertEquals(List.of("0@0,-61,5", "1@1,-61,5", "2@2,-61,5"), changesAt(alex, steve));
        // Without a killer, only Alex's own changes are merged.
        assertEquals(List.of("0@0,-61,5", "2@2,-61,5"), changesAt(alex, null));

        // At tick 21 a 20-tick buffer starts at tick 2.
        server.tick(18);
        // Changes at ticks 0 and 1 aged out.
        assertEquals(List.of("2@2,-61,5"), changesAt(alex, steve));
    }

    @Test
    void nearbyEventsCountOnlyWithinTheirRadius() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        World world = alex.getWorld();
        // Six blocks from Alex, outside the entity radius of 5.
        LivingEntity far = (LivingEntity) world.spawnEntity(new Location(world, 0.5, -60, 6.5), EntityType.ZOMBIE);
        server.tick();
        // Explosions count within the horizontal radius, at any height.
        server.getPluginManager().callEvent(new EntityExplodeEvent(new Location(world, 0.5, 100, 4.5)));
        // Six blocks away horizontally, outside the horizontal radius.
        server.getPluginManager().callEvent(new EntityExplodeEvent(new Location(world, 6.5, -60, 0.5)));
        // Damage to the far zombie gives Alex no indicator.
        server.attack(steve, far, 1);
        server.tick();

        // Index 1 is tick 2, the snapshot that took the events from between ticks 1 and 2.
        TickSnapshot last = plugin.recordingManager().copy(alex.getUniqueId()).get(1);
        assertEquals(1, last.explosions.size());
        // The blast at y 100 counts, because height is ignored.
        assertEquals(100.0, last.explosions.get(0).y);
        assertNull(last.damage);
        assertTrue(last.entities.stream().noneMatch(n -> n.uuid.equals(far.getUniqueId().toString())));
    }
}
