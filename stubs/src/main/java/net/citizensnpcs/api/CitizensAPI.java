// Stand-in for Citizens' net.citizensnpcs.api.CitizensAPI: the stand-in server sets the Citizens
// plug-in here when it has one.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.plugin.Plugin;

public final class CitizensAPI {

    private static Plugin implementation;
    private static NPCRegistry temporaryRegistry = new NPCRegistry();

    private CitizensAPI() {
    }

    /** Null when the server has no Citizens; each call starts an empty registry. */
    public static void setImplementation(Plugin plugin) {
        implementation = plugin;
        temporaryRegistry = new NPCRegistry();
    }

    public static boolean hasImplementation() {
        return implementation != null;
    }

    public static NPCRegistry getTemporaryNPCRegistry() {
        return temporaryRegistry;
    }
}
