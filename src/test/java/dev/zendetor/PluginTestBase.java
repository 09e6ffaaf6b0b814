package dev.zendetor;

import com.google.gson.Gson;

import dev.zendetor.death.DeathRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server and loads the plug-in from target/classes through its plugin.yml. */
abstract class PluginTestBase {

    /** A small buffer and terrain, so that each capture and replay stays quick. */
    static final String SMALL = "recording:\n  buffer-ticks: 20\nsnapshot:\n  horizontal-radius: 5\n  entity-radius: 5\n";

    @TempDir
    File folder;
    Server server;
    ZendeTorPlugin plugin;

    /** config: the config.yml to start with, or null for the bundled one. */
    ZendeTorPlugin start(boolean fawe, boolean citizens, String config) throws Exception {
        server = new Server(folder, fawe, citizens);
        if (config != null) {
            File file = new File(folder, "plugins/ZendeTor/config.yml");
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), config);
        }
        plugin = (ZendeTorPlugin) server.loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** One lethal hit, then the record is saved. */
    void kill(Player killer, Player victim) {
        server.attack(killer, victim, victim.getHealth());
        server.settle();
    }

    List<File> recordDirs(Player victim) {
        File[] dirs = new File(plugin.recordStore().recordsDir(), victim.getUniqueId().toString()).listFiles();
        return dirs != null ? List.of(dirs) : List.of();
    }

    static DeathRecord readRecord(File dir) throws IOException {
        return new Gson().fromJson(Files.readString(new File(dir, "death.json").toPath()), DeathRecord.class);
    }

    /** Opens the death list and picks the death in that slot. */
    void pick(Player viewer, int slot) {
        server.dispatchCommand(viewer, "zendetor");
        server.settle();
        server.click(viewer, slot);
        server.settle();
    }

    World voidWorld() {
        return server.getWorld(plugin.configManager().voidWorldName());
    }

    <T extends Entity> List<T> voidEntities(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : voidWorld().getEntities()) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
