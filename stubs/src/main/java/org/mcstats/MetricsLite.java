// Stand-in for the MetricsLite statistics client: it sends nothing anywhere.
package org.mcstats;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class MetricsLite {

    public MetricsLite(Plugin plugin) throws IOException {
    }

    /**
     * Always true here; the real client returns false once opted out.
     */
    public boolean start() {
        return true;
    }
}
