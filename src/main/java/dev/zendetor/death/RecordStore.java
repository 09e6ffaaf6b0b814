/*
 * Stores each death capture under records/<victim uuid>/<timestamp>/ as meta.json, death.json and
 * a Sponge v3 schematic, and reads them back. Each method does its disk work in an async scheduler
 * task and, where there is a result, hands it to the caller's callback on the main thread via
 * runTask. listRecords reads only the small meta.json files, and its RecordMeta values then locate
 * the folder for loadRecord and loadSchematic, so a meta without a matching death.json or
 * terrain.schem ends in onError.
 */
package dev.zendetor.death;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;

import dev.zendetor.ZendeTorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * Persistencia de registros de muerte en {@code records/<uuid>/<timestamp>/}.
 */
public class RecordStore {

    private final ZendeTorPlugin plugin;
    private final File recordsDir;
    /**
     * One Gson instance serves all async tasks; Gson is thread-safe, and with HTML escaping off,
     * characters such as < or = in names are written as they are.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public RecordStore(ZendeTorPlugin plugin) {
        this.plugin = plugin;
        // The records folder is not created here; saveAsync makes the per-record folders with
        // mkdirs when it writes.
        this.recordsDir = new File(plugin.getDataFolder(), "records");
    }

    public File recordsDir() {
        return recordsDir;
    }

    public File recordDir(String victimUuid, long timestamp) {
        // For victim uuid abc and timestamp 12345 this yields records/abc/12345 under the plugin's
        // data folder.
        return new File(new File(recordsDir, victimUuid), Long.toString(timestamp));
    }

    /** Persiste un registro y su esquemático sin bloquear el hilo principal. */
    public void saveAsync(DeathRecord record, Clipboard clipboard) {
        // The record and clipboard are read later on a worker thread, so the caller must not
        // change them after this call.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                File dir = recordDir(record.victimUuid, record.timestamp);
                // An existing folder is reused, so a second save with the same uuid and timestamp
                // overwrites its files; a failed mkdirs throws and is only logged below.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("No se pudo crear la carpeta " + dir);
                }
                // meta.json is written first, so if a later write fails the record still shows in
                // listRecords but loadRecord or loadSchematic ends in onError.
                writeJson(new File(dir, "meta.json"), RecordMeta.from(record));
                writeJson(new File(dir, "death.json"), record);
                if (clipboard != null) {
                    // The name comes from the record's schematic field, while loadSchematic always
                    // reads terrain.schem, the field's default.
                    File schem = new File(dir, record.schematic);
                    try (ClipboardWriter writer = BuiltInClipboardFormat.SPONGE_V3_SCHEMATIC
                            .getWriter(new FileOutputStream(schem))) {
                        writer.write(clipboard);
                    }
                }
                plugin.getLogger().info("Grabacion de muerte guardada: "
                        + record.victimName + " (" + record.cause + ")");
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "No se pudo guardar la grabacion de muerte", ex);
            }
        });
    }

    /** Lista todos los registros (solo meta.json) ordenados por fecha descendente. */
    public void listRecords(Consumer<List<RecordMeta>> callback) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<RecordMeta> metas = new ArrayList<>();
            // listFiles returns null when the records folder does not exist yet, e.g. before the
            // first save, which leaves the list empty.
            File[] victimDirs = recordsDir.listFiles(File::isDirectory);
            if (victimDirs != null) {
                for (File victimDir : victimDirs) {
                    File[] timestampDirs = victimDir.listFiles(File::isDirectory);
                    if (timestampDirs == null) {
                        continue;
                    }
                    for (File tsDir : timestampDirs) {
                        RecordMeta meta = readMeta(tsDir);
                        if (meta != null) {
                            metas.add(meta);
                        }
                    }
                }
            }
            // Newest first: timestamps 100, 300, 200 come out as 300, 200, 100.
            metas.sort(Comparator.comparingLong((RecordMeta m) -> m.timestamp).reversed());
            // The callback runs on the main thread and gets the list even when it is empty.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(metas));
        });
    }

    private RecordMeta readMeta(File tsDir) {
        File file = new File(tsDir, "meta.json");
        // A folder without meta.json is skipped silently, with no warning.
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            RecordMeta meta = gson.fromJson(reader, RecordMeta.class);
            // Un .json corrupto puede deserializar a null o a un objeto sin campos.
            return (meta != null && meta.victimUuid != null && meta.timestamp > 0) ? meta : null;
        } catch (Exception ex) {
            plugin.getLogger().warning("meta.json corrupto en " + tsDir + ": " + ex.getMessage());
            return null;
        }
    }

    /** Carga el registro completo (death.json) de forma asíncrona. */
    public void loadRecord(RecordMeta meta, Consumer<DeathRecord> onSuccess, Runnable onError) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The path is rebuilt from the meta's uuid and timestamp, so only those two fields of
            // meta matter here.
            File file = new File(recordDir(meta.victimUuid, meta.timestamp), "death.json");
            if (!file.isFile()) {
                Bukkit.getScheduler().runTask(plugin, onError);
                return;
            }
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                DeathRecord record = gson.fromJson(reader, DeathRecord.class);
                // Un registro nulo o sin ticks de la víctima no se puede reproducir.
                if (record == null || record.victimTicks == null || record.victimTicks.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, onError);
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> onSuccess.accept(record));
                }
            } catch (Exception ex) {
                // A missing file, bad content and read errors all end in onError on the main
                // thread, so callers get no exception from the load.
                plugin.getLogger().log(Level.SEVERE, "No se pudo leer " + file, ex);
                Bukkit.getScheduler().runTask(plugin, onError);
            }
        });
    }

    /** Carga el esquemático de un registro de forma asíncrona. */
    public void loadSchematic(RecordMeta meta, Consumer<Clipboard> onSuccess, Runnable onError) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File file = new File(recordDir(meta.victimUuid, meta.timestamp), "terrain.schem");
            if (!file.isFile()) {
                Bukkit.getScheduler().runTask(plugin, onError);
                return;
            }
            try (ClipboardReader reader = BuiltInClipboardFormat.SPONGE_V3_SCHEMATIC
                    .getReader(new FileInputStream(file))) {
                // The schematic is parsed on the worker thread and only the finished Clipboard is
                // passed to the main thread.
                Clipboard clipboard = reader.read();
                Bukkit.getScheduler().runTask(plugin, () -> onSuccess.accept(clipboard));
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "No se pudo leer el esquematico " + file, ex);
                Bukkit.getScheduler().runTask(plugin, onError);
            }
        });
    }

    private void writeJson(File file, Object value) throws IOException {
        // newBufferedWriter truncates an existing file, so a rewrite replaces the whole JSON
        // rather than appending to it.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(value, writer);
        }
    }
}
