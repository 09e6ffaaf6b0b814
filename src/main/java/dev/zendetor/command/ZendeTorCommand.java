/*
 * Handles the zendetor command: a player who sends it gets the death list opened through the
 * plugin's GUI manager, and any other sender, such as the console, only gets a red refusal
 * message.
 */
package dev.zendetor.command;

import dev.zendetor.ZendeTorPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /zendetor: abre la lista de muertes del jugador que lo escribe. */
public class ZendeTorCommand implements CommandExecutor {

    private final ZendeTorPlugin plugin;

    public ZendeTorCommand(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Solo un jugador puede usar este comando.", NamedTextColor.RED));
            // Returning true even on refusal keeps Bukkit from also sending the command's usage
            // text.
            return true;
        }
        // Whether a chest opens is decided inside the GUI manager, which may only send a message
        // when no deaths are listed.
        plugin.guiManager().open(player);
        return true;
    }
}
