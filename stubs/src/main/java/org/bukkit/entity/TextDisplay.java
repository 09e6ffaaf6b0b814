// Stand-in for Paper's org.bukkit.entity.TextDisplay, with the members that the plug-in calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public class TextDisplay extends Display {

    private Component text;
    private boolean defaultBackground;

    public TextDisplay(EntityType type, Location location) {
        super(type, location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    /**
     * Stored but never read here, unlike Paper, which uses it to draw the background.
     */
    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }
}
