/*
 * Turns a single action id into a drawable resource id, taking icons from three sources. The
 * public method only delegates to the private resolver.
 */
package app.actions;

import commonicons.CommonIcons;

import icons.ActionIcons;

import yo.app.R;

public abstract class ActionIdMapper {
    public static final int getActionResource(int actionId) {
        return resolveActionResource(actionId);
    }

    // Maps a single action flag to its icon resource.
    private static final int resolveActionResource(int actionId) {
        // Each accepted id is one power of two (1 is 2^0, 16 is 2^4, 268435456 is 2^28), and
        // matching is by exact equality. A combined value such as 3 (1|2), or 0, matches no branch
        // and ends in the exception.
        if (actionId == 1) {
            return ActionIcons.iconForAction1;
        }
        if (actionId == 2) {
            return CommonIcons.iconForAction2;
        }
        if (actionId == 16) {
            return R.drawable.ic_share_grey600_24dp;
        }
        if (actionId == 256) {
            return ActionIcons.iconForAction256;
        }
        if (actionId == 4096) {
            return CommonIcons.iconForAction4096;
        }
        if (actionId == 65536) {
            return ActionIcons.iconForAction65536;
        }
        if (actionId == 1048576) {
            return ActionIcons.iconForAction1048576;
        }
        if (actionId == 16777216) {
            return ActionIcons.iconForAction16777216;
        }
        if (actionId == 268435456) {
            return ActionIcons.iconForAction268435456;
        }
        throw new IllegalArgumentException("Unknown action id");
    }
}
