/*
 * Two tests start the plugin through the base class's start and judge it only from the server
 * side: the config values read back, the world and command it sets up, its log lines, and the
 * samples it records for a player each tick. The second test passes a false first flag, after
 * which the plugin must log a severe error, turn itself off and leave no manager, world or command
 * behind.
 */
package dev.zendetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendetor.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void enablesWithItsValuesClampedAndDisablesCleanly() throws Exception {
        start(true, false, """
                recording:
                  buffer-ticks: 1000
                snapshot:
                  horizontal-radius: 1
                  entity-radius: 999
                void:
                  world-name: arenas
                  base-y: 1000
                  slot-separation: 5
                replay:
                  max-concurrent: 0
                """);
        ConfigManager config = plugin.configManager();
        // Each out-of-range value comes back at a bound: buffer-ticks 1000 becomes 400,
        // horizontal-radius 1 becomes 5, entity-radius 999 becomes 64, base-y 1000 becomes 300,
        // slot-separation 5 becomes 200 and max-concurrent 0 becomes 1.
        assertEquals(List.of(400, 5, 64, 300, 200, 1), List.of(config.bufferTicks(), config.horizontalRadius(),
                config.entityRadius(), config.voidBaseY(), config.slotSeparation(), config.maxConcurrentReplays()));
        assertNotNull(server.getWorld("arenas"));
        assertNotNull(server.getPluginCommand("zendetor").getExecutor());
        // The 20 s matches the clamped 400 ticks at Minecraft's 20 ticks per second, not the 1000
        // that was configured.
        assertTrue(server.getLog().contains(
                "INFO [ZendeTor] ZendeTor habilitado. Grabando los ultimos 20 s de vida de cada jugador."));

        Player alex = server.join("Alex");
        server.tick(3);
        // Three ticks after joining give three samples, one per tick for this player.
        assertEquals(3, plugin.recordingManager().copy(alex.getUniqueId()).size());

        server.stop();
        assertFalse(plugin.isEnabled());
        // The manager object is still reachable after disable, but stopping has emptied its
        // recordings.
        assertTrue(plugin.recordingManager().copy(alex.getUniqueId()).isEmpty());
        assertTrue(server.getLog().contains("INFO [ZendeTor] ZendeTor deshabilitado."));
    }

    @Test
    void withoutFaweLogsAndDisablesItselfCreatingNothing() throws Exception {
        start(false, false, null);
        assertTrue(server.getLog().contains("SEVERE [ZendeTor] FastAsyncWorldEdit (FAWE) no esta instalado:"
                + " ZendeTor no puede funcionar sin el."));
        assertFalse(plugin.isEnabled());
        assertNull(plugin.recordingManager());
        assertNull(server.getWorld("zendetor_void"));
        // config.yml was written before the check, from the bundled one.
        assertEquals(Files.readString(new File("target/classes/config.yml").toPath()),
                Files.readString(new File(plugin.getDataFolder(), "config.yml").toPath()));

        Player alex = server.join("Alex");
        server.tick(3);
        server.dispatchCommand(alex, "zendetor");
        // The command was never registered, so the server answers as it does for any unknown
        // command.
        assertEquals(List.of("Comando desconocido: zendetor"), alex.getChat());
    }
}
