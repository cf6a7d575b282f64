/*
 * Kinds of storage work, each tied to a fixed int code from 1 to 3.
 */
package app.storage;

public enum StorageOperation {
    SAVE_LANDSCAPE(1),
    MIGRATION(2),
    RESTORATION(3);

    private final int code;

    StorageOperation(int code) {
        this.code = code;
    }
}
