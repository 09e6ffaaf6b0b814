// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: id, name and properties;
// setting a property replaces the one of the same name.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile {

    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    /** Stand-in helper for the getters that hand out copies. */
    public PlayerProfile copy() {
        PlayerProfile copy = new PlayerProfile(id, name);
        copy.properties.addAll(properties);
        return copy;
    }
}
