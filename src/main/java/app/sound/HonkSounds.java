/*
 * Builds four honk sound names from indexes 2, 4, 8 and 9 through honkName and returns that fixed
 * array.
 */
package app.sound;

import text.IndexedNames;

public final class HonkSounds {
    public static final HonkSounds INSTANCE = new HonkSounds();
    private HonkSounds() {
    }

    public final String honkName(int index) { return "honk-" + IndexedNames.format(index); }

    /**
     * INSTANCE is declared above this array, so it is already set when this initializer calls
     * honkName.
     */
    private static final String[] HONK_IDS = {
        INSTANCE.honkName(2),
        INSTANCE.honkName(4),
        INSTANCE.honkName(8),
        INSTANCE.honkName(9),
    };

    public final String[] getHonkIds() { return HONK_IDS; }

}
