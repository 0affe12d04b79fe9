/*
 * Reads and writes the server properties file in a temporary folder. It checks that loading writes
 * defaults for missing keys and brings bad values back into range, that setValue rejects bad input
 * with a fixed message, and that the file always keeps the full key set.
 */
package dev.ragdoll.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RagdollServerConfigTest {
    @TempDir
    Path dir;

    @Test
    void loadWritesDefaultsAddsMissingKeysAndRepairsBadValues() throws IOException {
        // Loading from an empty folder returns the defaults and writes a file that holds every
        // key.
        assertEquals(RagdollServerConfig.defaults(), RagdollServerConfig.load(dir));
        assertEquals(RagdollServerConfig.keys(), saved().stringPropertyNames());

        // This file holds only five keys and each value is bad, so the loaded config shows what
        // each bad value becomes.
        Files.writeString(dir.resolve(RagdollServerConfig.FILE_NAME), "core.gravity=abc\nwater.buoyancy=99\n"
                + "water.max_downward_flow=1\nexplosion.ragdoll_duration_ticks=0\ngrab.update_timeout_ticks=2.5\n");
        RagdollServerConfig config = RagdollServerConfig.load(dir);
        // Text that is not a number loads as −9.0; buoyancy 99 comes down to 5.0; a downward flow
        // of 1 becomes 0.0; a zero duration rises to 1; and the non-integer tick count 2.5 loads
        // as 5, even though setValue rejects that same text.
        assertEquals(-9.0F, config.core().gravity());
        assertEquals(5.0F, config.water().buoyancy());
        assertEquals(0.0D, config.water().maxDownwardFlow());
        assertEquals(1, config.externalForces().explosionDurationTicks());
        assertEquals(5L, config.grab().updateTimeoutTicks());
        // The air section was absent from the file, so it equals the default one.
        assertEquals(RagdollServerConfig.defaults().air(), config.air());
        assertEquals(RagdollServerConfig.keys(), saved().stringPropertyNames());
    }

    @Test
    void setRejectsBadInputClampsAndKeepsTheOtherKeys() throws IOException {
        assertEquals("Unknown config key: nope",
                assertThrows(IllegalArgumentException.class, () -> RagdollServerConfig.setValue(dir, "nope", "1")).getMessage());
        // Infinity and a fractional tick count are both refused with the same message.
        for (String[] bad : new String[][] {{"core.gravity", "Infinity"}, {"grab.update_timeout_ticks", "2.5"}}) {
            assertEquals("Value must be a finite number", assertThrows(IllegalArgumentException.class,
                    () -> RagdollServerConfig.setValue(dir, bad[0], bad[1])).getMessage());
        }

        // The effective value is the stored form: −4 comes back as "−4.0".
        assertEquals("-4.0", RagdollServerConfig.setValue(dir, "core.gravity", "-4").effectiveValue());
        RagdollServerConfig.UpdateResult result = RagdollServerConfig.setValue(dir, "grab.update_timeout_ticks", "500");
        // A timeout of 500 is clamped to 100 and then saved.
        assertEquals("100", result.effectiveValue());
        assertEquals(RagdollServerConfig.keys(), saved().stringPropertyNames());
        assertEquals("-4.0", saved().getProperty("core.gravity"));
        // What setValue returns must equal what a fresh load reads from the rewritten file.
        assertEquals(result.config(), RagdollServerConfig.load(dir));
        assertEquals(100L, result.config().grab().updateTimeoutTicks());
    }

    private Properties saved() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve(RagdollServerConfig.FILE_NAME))) {
            properties.load(reader);
        }
        return properties;
    }
}
