package app.storage;

/**
 * Storage operations, each with a fixed numeric code from 1 to 3.
 */
public enum StorageOperation {
    SAVE_LANDSCAPE(1),
    MIGRATION(2),
    RESTORATION(3);

    /**
     * Enum entries list built once from values().
     */
    private static final kotlin.enums.EnumEntries<StorageOperation> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final int code;

    StorageOperation(int code) {
        this.code = code;
    }
}
