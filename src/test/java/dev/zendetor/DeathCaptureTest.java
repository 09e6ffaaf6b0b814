/*
 * Checks what a kill leaves on disk. A lethal hit after recorded ticks yields one directory per
 * death, holding meta.json, death.json and terrain.schem, with both players' ticks, skins, block
 * changes, drops and the surrounding terrain. A kill with no ticks recorded, or a hit that is not
 * lethal, leaves nothing. A lethal hit survived with a totem is forgotten after two seconds, so a
 * later kill is saved with its own ticks.
 */
package dev.zendetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.math.BlockVector3;

import dev.zendetor.death.DeathRecord;
import dev.zendetor.recording.TickSnapshot;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DeathCaptureTest extends PluginTestBase {

    @Test
    void aKillIsSavedWithBothPlayersTicksTerrainAndLoot() throws Exception {
        // Uses the small config: a 20-tick buffer and radius 5.
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        Player ivan = server.join("Ivan");
        World world = alex.getWorld();
        steve.teleport(new Location(world, 2.5, -60, 0.5));
        alex.getInventory().setItem(0, new ItemStack(Material.BREAD, 3));
        server.tick(5);
        server.breakBlock(alex, world.getBlockAt(0, -61, 3));
        server.tick(5);
        // Ivan hit him before, but Steve kills him in one hit.
        server.attack(ivan, alex, 1);
        kill(steve, alex);

        List<File> dirs = recordDirs(alex);
        assertEquals(1, dirs.size());
        for (String file : List.of("meta.json", "death.json", "terrain.schem")) {
            assertTrue(new File(dirs.get(0), file).isFile(), file);
        }
        DeathRecord record = readRecord(dirs.get(0));
        // The directory is named after the death's timestamp.
        assertEquals(dirs.get(0).getName(), Long.toString(record.timestamp));
        assertEquals(List.of("Alex", "Steve", steve.getUniqueId().toString(), "ENTITY_ATTACK", "world"),
                List.of(record.victimName, record.killerName, record.killerUuid, record.cause, record.worldName));
        assertEquals(alex.getPlayerProfile().getProperties().iterator().next().getValue(), record.skinTexture);
        assertEquals(steve.getPlayerProfile().getProperties().iterator().next().getSignature(), record.killerSkinSignature);
        assertEquals(List.of(0, -60, 0), List.of(record.centerX, record.centerY, record.centerZ));
        // Two rounds of 5 ticks give 10 snapshots, all inside the 20-tick buffer.
        assertEquals(10, record.victimTicks.size());
        // The lethal hit lands after tick 10, so it marks the last snapshot.
        assertTrue(record.victimTicks.get(9).hurt);
        assertEquals(List.of(10, 2.5), List.of(record.attackerTicks.size(), record.attackerTicks.get(9).x));
        assertTrue(record.attackerTicks.get(9).swinging);
        // Only Alex's break is merged, because Steve, the killer, changed no blocks.
        assertEquals(1, record.blockChanges.size());
        ItemStack[] loot = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(record.drops));
        assertEquals(List.of("BREAD x3"), List.of(loot[0].getType() + " x" + loot[0].getAmount()));

        try (ClipboardReader reader = BuiltInClipboardFormat.SPONGE_V3_SCHEMATIC
                .getReader(new FileInputStream(new File(dirs.get(0), "terrain.schem")))) {
            Clipboard terrain = reader.read();
            // 11 is twice the horizontal radius 5 plus the centre column, and the height covers
            // the world's whole 384 blocks.
            assertEquals(BlockVector3.at(11, 384, 11), terrain.getDimensions());
            assertEquals("minecraft:grass_block", terrain.getBlock(BlockVector3.at(5, -61, -5)).getAsString());
            // The block Alex broke is stored as air in the terrain.
            assertEquals("minecraft:air", terrain.getBlock(BlockVector3.at(0, -61, 3)).getAsString());
        }
    }

    @Test
    void hitsThatAreNotLethalOrFindNothingRecordedLeaveNoRecord() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        // No tick has run yet, so no snapshot exists and no save is logged.
        kill(steve, alex);
        assertTrue(server.getLog().stream().noneMatch(line -> line.contains("Grabacion de muerte guardada")));

        server.tick(5);
        // Five damage is not lethal, so no record follows.
        server.attack(steve, alex, 5);
        server.settle();
        assertTrue(recordDirs(alex).isEmpty());
    }

    @Test
    void aLethalHitThatNoDeathFollowsIsDroppedAfterTwoSeconds() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        server.tick(5);
        // The totem keeps Alex alive at 1 health.
        alex.getInventory().setItem(EquipmentSlot.OFF_HAND, new ItemStack(Material.TOTEM_OF_UNDYING));
        server.attack(steve, alex, 20);
        assertEquals(1.0, alex.getHealth());

        // 41 ticks is one past the two seconds (40 ticks) that a lethal hit waits for its death.
        server.tick(41);
        kill(steve, alex);
        List<TickSnapshot> ticks = readRecord(recordDirs(alex).get(0)).victimTicks;
        // The last tick is 5 + 41 = 46, so the kill after it is saved as a fresh death.
        assertEquals(46, ticks.get(ticks.size() - 1).tick);
    }
}
