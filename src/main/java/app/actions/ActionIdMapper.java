package app.actions;

import commonicons.CommonIcons;

import icons.ActionIcons;

import yo.app.R;

/**
 * Maps action flags to icon resources.
 */
public abstract class ActionIdMapper {
    /**
     * Accepts one flag value only; combined bits are not mapped.
     */
    public static final int getActionResource(int i) {
        return resolveActionResource(i);
    }

    // Maps a single action flag to its icon resource.
    private static final int resolveActionResource(int i) {
        if (i == 1) {
            return ActionIcons.iconForAction1;
        }
        if (i == 2) {
            return CommonIcons.iconForAction2;
        }
        if (i == 16) {
            return R.drawable.ic_share_grey600_24dp;
        }
        if (i == 256) {
            return ActionIcons.iconForAction256;
        }
        if (i == 4096) {
            return CommonIcons.iconForAction4096;
        }
        if (i == 65536) {
            return ActionIcons.iconForAction65536;
        }
        if (i == 1048576) {
            return ActionIcons.iconForAction1048576;
        }
        if (i == 16777216) {
            return ActionIcons.iconForAction16777216;
        }
        if (i == 268435456) {
            return ActionIcons.iconForAction268435456;
        }
        throw new IllegalArgumentException("Unknown action id");
    }
}
