// Example for the stand-in host: a server with FAWE and Citizens loads the plug-in's jar through
// its plugin.yml; Steve kills Alex, Alex watches the replay of the death and leaves it with the
// barrier; the server stops. It prints the log and what each player read in chat.
package standin;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/zendetor-1.0.0.jar");
        Server server = new Server(Files.createTempDirectory("zendetor-example").toFile(), true, true);
        Plugin plugin = server.loadPlugin(jar);
        server.getPluginManager().enablePlugin(plugin);

        Player alex = server.join("Alex");
        Player steve = server.join("Steve");
        alex.getInventory().setItem(0, new ItemStack(Material.BREAD, 3));
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        Location start = steve.getLocation();
        for (int i = 1; i <= 20; i++) {
            steve.teleport(start.clone().add(0.1 * i, 0, 0));
            server.tick();
        }
        // Alex drops the bread when he dies.
        while (alex.getInventory().getItem(0) != null) {
            server.swing(steve);
            server.attack(steve, alex, 5);
            server.tick(5);
        }
        server.settle();

        server.dispatchCommand(alex, "zendetor");
        server.settle();
        server.click(alex, 0);
        server.settle();
        for (int i = 0; i < 1200 && !alex.getChat().contains("Reproduccion finalizada: usa la Barrera para salir."); i++) {
            server.tick();
        }
        server.rightClick(alex, 8);
        server.stop();

        System.out.println("== Registro ==");
        server.getLog().forEach(System.out::println);
        for (Player player : new Player[] {alex, steve}) {
            System.out.println("== Chat de " + player.getName() + " ==");
            player.getChat().forEach(System.out::println);
        }
    }
}
