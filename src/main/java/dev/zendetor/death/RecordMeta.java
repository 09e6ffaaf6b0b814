package dev.zendetor.death;

/**
 * Metadatos ligeros de un registro de muerte, para listar registros sin cargar
 * los ticks ni el esquemático. Se guardan como {@code meta.json}.
 */
public class RecordMeta {

    public String victimUuid;
    public String victimName;
    public long timestamp;
    public String cause;
    public String killerName;

    /**
     * Only the fields needed for listing are copied. killerName is null when there was no killer.
     */
    public static RecordMeta from(DeathRecord record) {
        RecordMeta meta = new RecordMeta();
        meta.victimUuid = record.victimUuid;
        meta.victimName = record.victimName;
        meta.timestamp = record.timestamp;
        meta.cause = record.cause;
        meta.killerName = record.killerName;
        return meta;
    }

    /** Identificador del registro (carpeta): {@code uuid/timestamp}. */
    public String folderId() {
        // This must match the RecordStore.recordDir layout, with the timestamp in decimal
        // milliseconds.
        return victimUuid + "/" + timestamp;
    }
}
