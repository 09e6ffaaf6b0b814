// Stand-in for Citizens' net.citizensnpcs.api.trait.Trait: a part of an NPC, told when it spawns.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;

public abstract class Trait {

    protected NPC npc;

    public void linkToNPC(NPC npc) {
        this.npc = npc;
    }

    public void onSpawn() {
    }
}
