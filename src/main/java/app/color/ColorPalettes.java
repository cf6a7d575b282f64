/*
 * Holds fixed int colour tables and builds four palettes from them: the neutral and light palettes
 * grow out of the base list, and the warm and cool palettes grow out of the accent list. The
 * getters return the stored arrays themselves, so a write through any of them is seen by every
 * later caller.
 */
package app.color;

import arrays.ArrayUtil;

public final class ColorPalettes {
    public static final ColorPalettes INSTANCE = new ColorPalettes();

    public static final int[] BASE_COLORS = new int[]{
            9797725,
            11931648,
            10501950,
            45533,
            8047326,
            16763904,
            4893488,
            6858327,
            7385694,
            7563935,
            16745472,
    };

    /**
     * Reads BASE_COLORS during static initialization, so it must stay declared after it; static
     * initializers run in text order, and a forward use would see null.
     */
    private static final int[] NEUTRAL_COLORS = ArrayUtil.concat(BASE_COLORS, new int[]{4210752, 16777215, 12234122});

    private static final int[] ACCENT_COLORS = new int[]{
            7745841,
            7891026,
            9003344,
            5733283,
            4153220,
            4159876,
            4353339,
            6660951,
            4408131
    };

    /**
     * The warm and cool palettes both start from ACCENT_COLORS and differ only in the values added
     * after it.
     */
    private static final int[] WARM_COLORS = ArrayUtil.concat(ACCENT_COLORS, new int[]{12369084, 12363916});

    private static final int[] COOL_COLORS = ArrayUtil.concat(ACCENT_COLORS, new int[]{10955049});

    /**
     * Depends on NEUTRAL_COLORS, so it must stay declared after it for the same ordering reason.
     */
    private static final int[] LIGHT_COLORS = ArrayUtil.concat(NEUTRAL_COLORS, new int[]{13727899, 7917948});

    private ColorPalettes() {
    }

    public final int[] getNeutralColors() { return  NEUTRAL_COLORS; }

    public final int[] getCoolColors() { return  COOL_COLORS; }

    public final int[] getWarmColors() { return  WARM_COLORS; }

    public final int[] getLightColors() { return LIGHT_COLORS;
    }


}
