// Stand-in for Citizens' net.citizensnpcs.trait.SkinTrait: a given texture becomes the "textures"
// property of the NPC body's profile. A skin by name needs Mojang's skin service, which the
// stand-in lacks: such an NPC has no skin.
package net.citizensnpcs.trait;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.entity.Player;

public class SkinTrait extends Trait {

    private String signature;
    private String texture;

    public void setSkinPersistent(String skinName, String signature, String data) {
        this.signature = signature;
        this.texture = data;
        onSpawn();
    }

    public void setSkinName(String name) {
        this.signature = null;
        this.texture = null;
    }

    @Override
    public void onSpawn() {
        if (texture != null && npc.isSpawned()) {
            Player body = (Player) npc.getEntity();
            PlayerProfile profile = body.getPlayerProfile();
            profile.setProperty(new ProfileProperty("textures", texture, signature));
            body.setPlayerProfile(profile);
        }
    }
}
