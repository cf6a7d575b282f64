// Stand-in for a spine skeleton (rs.lib.mp.spine): keeps its skin, slot attachments and bones. No
// skeleton data is read, so every slot is taken to exist and a bone is made when first looked up.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

public class Skeleton {
    private String skin = "";
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, Bone> bones = new HashMap<>();

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public boolean hasSlot(String slotName) {
        return true;
    }

    /**
     * Shows the named attachment in the slot; "" shows none.
     */
    public void setAttachment(String slotName, String attachmentName) {
        attachments.put(slotName, attachmentName);
    }

    public Bone findBone(String name) {
        return bones.computeIfAbsent(name, k -> new Bone());
    }

    /**
     * Bones and slots back to the setup pose: bone scales reset, attachments cleared.
     */
    public void setToSetupPose() {
        bones.clear();
        attachments.clear();
    }
}
