/*
 * Pairs a UUID with a WidgetConfiguration, storing both exactly as given; the fields are
 * package-private and not final, so other classes in this package can reassign them.
 */
package minun.zte.axon30.myos_power_toys.model;

import java.util.UUID;

public class WidgetPreset {
    public WidgetPreset(UUID uuid, WidgetConfiguration configuration) {
        this.uuid = uuid;
        this.configuration = configuration;
    }

    public UUID getUuid() {
        return uuid;
    }

    public WidgetConfiguration getConfiguration() {
        return configuration;
    }

    UUID uuid;
    WidgetConfiguration configuration;
}
