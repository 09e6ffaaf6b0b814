// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: the server console, which keeps
// what it is told.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(Component message) {
        messages.add(Server.plainText(message));
    }

    /** Stand-in record of what the console was told, oldest first. */
    public List<String> getMessages() {
        return messages;
    }
}
