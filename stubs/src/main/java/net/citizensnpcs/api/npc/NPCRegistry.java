// Stand-in for Citizens' net.citizensnpcs.api.npc.NPCRegistry: it creates the NPCs.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.EntityType;

public class NPCRegistry {

    /** Every stand-in NPC is a player entity, whatever the type asked for. */
    public NPC createNPC(EntityType type, String name) {
        return new NPC(name);
    }
}
