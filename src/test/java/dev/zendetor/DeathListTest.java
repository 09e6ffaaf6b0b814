/*
 * Checks the zendetor command and its death chest: deaths appear newest first with name, cause,
 * killer and date. The console is refused, and a list with only corrupt metadata warns in the log
 * and says there is nothing to show. Clicks never move items, and only a slot holding a death
 * starts its replay.
 */
package dev.zendetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class DeathListTest extends PluginTestBase {

    @Test
    void zendetorListsTheSavedDeathsNewestFirst() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        server.tick(5);
        kill(steve, alex);
        // Record directories and their order come from millisecond timestamps, so the sleep keeps
        // the two deaths apart.
        Thread.sleep(5);
        server.tick(5);
        kill(alex, steve);

        server.dispatchCommand(alex, "zendetor");
        server.settle();
        Inventory list = alex.getOpenInventory().getTopInventory();
        // Two deaths need one row: (2 + 8) / 9 * 9 = 9.
        assertEquals(9, list.getSize());
        ItemMeta newest = list.getItem(0).getItemMeta();
        // Steve died last, so his death comes first.
        assertEquals("Steve", Server.plainText(newest.displayName()));
        List<String> lore = newest.lore().stream().map(Server::plainText).toList();
        assertEquals(List.of("Causa: ENTITY_ATTACK", "Asesino: Alex"), lore.subList(0, 2));
        assertTrue(lore.get(2).matches("Fecha: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), lore.get(2));
        assertEquals("Alex", Server.plainText(list.getItem(1).getItemMeta().displayName()));
        // Only two deaths exist, so the third slot is empty.
        assertNull(list.getItem(2));
    }

    @Test
    void theConsoleIsRefusedAndAListWithNothingReadableIsOnlySaid() throws Exception {
        start(true, false, SMALL);
        // A meta.json that is not valid JSON, under a directory no player owns.
        File corrupt = new File(plugin.recordStore().recordsDir(), "otro/1/meta.json");
        Files.createDirectories(corrupt.getParentFile().toPath());
        Files.writeString(corrupt.toPath(), "{ sin cerrar");
        // The console is refused before any player exists.
        server.dispatchCommand(server.getConsoleSender(), "zendetor");
        assertEquals(List.of("Solo un jugador puede usar este comando."), server.getConsoleSender().getMessages());

        Player alex = server.join("Alex");
        server.dispatchCommand(alex, "zendetor");
        server.settle();
        assertEquals(List.of("No hay muertes grabadas todavia."), alex.getChat());
        // With nothing readable, no chest is opened.
        assertNull(alex.getOpenInventory());
        assertTrue(server.getLog().stream().anyMatch(line -> line.startsWith("WARNING [ZendeTor] meta.json corrupto en")));
    }

    @Test
    void clicksInTheListMoveNothingAndPickOnlyDeaths() throws Exception {
        start(true, false, SMALL);
        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        server.tick(5);
        kill(steve, alex);
        alex.getInventory().setItem(0, new ItemStack(Material.BREAD));
        server.dispatchCommand(alex, "zendetor");
        server.settle();
        Inventory list = alex.getOpenInventory().getTopInventory();
        ItemStack death = list.getItem(0);

        // An empty slot of the list, then the player's own first slot below it.
        server.click(alex, 4);
        // This raw slot is past the deaths, so the click is cancelled and starts nothing.
        server.click(alex, list.getSize());
        server.settle();
        assertSame(list, alex.getOpenInventory().getTopInventory());
        // The cancelled click left nothing on the cursor.
        assertNull(alex.getOpenInventory().getCursor());
        assertEquals(Material.BREAD, alex.getInventory().getItem(0).getType());
        assertSame(death, list.getItem(0));
        assertTrue(alex.getChat().isEmpty());

        // Slot 0 holds a death: the chest closes and the replay starts loading.
        server.click(alex, 0);
        assertNull(alex.getOpenInventory());
        assertEquals(List.of("Cargando grabacion de Alex..."), alex.getChat());
    }
}
