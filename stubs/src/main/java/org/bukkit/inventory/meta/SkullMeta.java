// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: a player head's profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private PlayerProfile profile;

    public PlayerProfile getPlayerProfile() {
        return profile != null ? profile.copy() : null;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile != null ? profile.copy() : null;
    }
}
