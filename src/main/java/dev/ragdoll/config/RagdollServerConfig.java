/*
 * Holds the server's ragdoll physics settings as nested records, read from and written to a
 * properties file in the config directory. load reads the file if it exists, adds any missing keys
 * with default values, and rewrites the file only when keys were added or the file was absent. It
 * then builds the config by parsing each key with a fallback and a range. setValue checks one key
 * and merges it into the file, then writes back the value that was actually applied. Every key is
 * listed by hand in both toProperties and fromProperties, and keys() derives the valid key set
 * from toProperties, so a new setting must be added to defaults, its record and both lists.
 */
package dev.ragdoll.config;

import dev.ragdoll.RagdollMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_3532;

/**
 * An immutable snapshot grouped by subsystem. Each group record maps to a dotted key prefix in the
 * file, except that ExternalForces spans both the external. and explosion. prefixes.
 */
public record RagdollServerConfig(
        Core core,
        Water water,
        Air air,
        Surfaces surfaces,
        ExternalForces externalForces,
        Interaction interaction,
        Grab grab
) {
    public static final String FILE_NAME = "ragdoll-server.properties";

    /**
     * Arguments are positional and must follow each record's component order exactly. For example,
     * 120 is explosionDurationTicks and 5L is updateTimeoutTicks.
     */
    public static RagdollServerConfig defaults() {
        return new RagdollServerConfig(
                new Core(-9.0F, 24.0F, 12.0F, 0.06F, 0.20F, 0.72F, 0.04F),
                new Water(1.10F, 0.50F, 0.015F, 0.35D, 0.45D, 0.52D, -0.20D, 0.035D),
                new Air(0.005D, 14.0D, 0.08D, 0.50D),
                new Surfaces(0.80F, 0.04F, 0.025F, 0.015F),
                new ExternalForces(1.20D, 1.35D, 0.05D, 120, 0.95D, 0.45D),
                new Interaction(1.35D, 0.01D, 0.035D, 0.80D, 0.04D, 0.32D,
                        0.22D, 0.07D, 0.35D),
                new Grab(4.75D, 7.00D, 2.00D, 1.25D, 4.25D, 5L, 0.18D, 0.50D, 0.18D)
        );
    }

    /**
     * A new instance is built on every call, and nothing is cached between calls.
     */
    public static RagdollServerConfig load(Path configDirectory) {
        RagdollServerConfig defaults = defaults();
        Path file = configDirectory.resolve(FILE_NAME);
        Properties properties = new Properties();
        try {
            // The directory is created first so the later write can succeed on a fresh server.
            Files.createDirectories(configDirectory);
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            }

            // Properties.load drops comments from the file and Properties.store writes keys in no
            // fixed order. So whenever a key is added, the rewritten file loses any hand-written
            // comments and layout.
            boolean changed = addMissingDefaults(properties, defaults);
            if (changed || !Files.isRegularFile(file)) {
                write(file, properties);
            }
            // Values are parsed here but never written back by load. An out-of-range or unparsable
            // entry stays in the file as written, while the returned config uses the bounded or
            // fallback value.
            return fromProperties(properties, defaults);
        } catch (IOException exception) {
            // Any IOException, from creating the directory, reading or writing, discards whatever
            // was read and returns the full defaults.
            RagdollMod.LOGGER.error("Could not load {}; using defaults", file, exception);
            return defaults;
        }
    }

    /**
     * Rebuilds the default config on every call, so callers that check many keys should keep the
     * set.
     */
    public static Set<String> keys() {
        return values(defaults()).keySet();
    }

    /**
     * Keys come back in alphabetical order in an unmodifiable map, with each value formatted by
     * Number.toString.
     */
    public Map<String, String> values() {
        return values(this);
    }

    /**
     * An unknown key or a bad number throws IllegalArgumentException before the file is touched.
     * Read and write failures propagate as IOException instead of falling back to defaults as load
     * does.
     */
    public static UpdateResult setValue(Path configDirectory, String key, String rawValue)
            throws IOException {
        if (!keys().contains(key)) {
            throw new IllegalArgumentException("Unknown config key: " + key);
        }
        // Checked before reading the file, so a rejected value never reaches the file.
        validateNumber(key, rawValue);
        Files.createDirectories(configDirectory);
        Path file = configDirectory.resolve(FILE_NAME);
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        // Fills in every absent key so the written file always has the full key set, not just the
        // one being changed.
        addMissingDefaults(properties, defaults());
        properties.setProperty(key, rawValue);
        // The file holds raw strings; parsing the merged properties gives the value the server
        // would actually apply, which may differ from rawValue.
        RagdollServerConfig config = fromProperties(properties, defaults());
        // The value is read back through values() and is therefore reformatted. For example,
        // rawValue "0.20" for core.angular_damping becomes the float 0.2F, and Float.toString
        // gives "0.2".
        String effectiveValue = config.values().get(key);
        // Replaces the raw input with the effective string, so the file and the returned config
        // agree.
        properties.setProperty(key, effectiveValue);
        write(file, properties);
        return new UpdateResult(config, effectiveValue);
    }

    /**
     * The two tick keys must parse as int, so "1.5" or "1e2" for grab.update_timeout_ticks is
     * rejected. Every other key needs a finite double, so strings such as "NaN" and "Infinity"
     * parse but are still rejected. Range limits are not checked here.
     */
    private static void validateNumber(String key, String rawValue) {
        try {
            if (key.equals("explosion.ragdoll_duration_ticks")
                    || key.equals("grab.update_timeout_ticks")) {
                Integer.parseInt(rawValue);
            } else {
                double value = Double.parseDouble(rawValue);
                if (!Double.isFinite(value)) {
                    throw new NumberFormatException("not finite");
                }
            }
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Value must be a finite number", exception);
        }
    }

    /**
     * Truncates and replaces the whole file. The header text becomes a comment line at the top of
     * the stored file.
     */
    private static void write(Path file, Properties properties) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer,
                    "Ragdoll server physics. Use /ragdoll config commands or restart after editing. "
                            + "Velocities are blocks/tick; Jolt gravity is blocks/second^2.");
        }
    }

    /**
     * Each key falls back to its value in defaults when it is missing, unparsable or non-finite.
     * Otherwise it is passed to class_3532 with that key's minimum and maximum. Float components
     * are parsed as doubles and cast down.
     */
    private static RagdollServerConfig fromProperties(Properties properties,
            RagdollServerConfig defaults) {
        Core core = defaults.core();
        Water water = defaults.water();
        Air air = defaults.air();
        Surfaces surfaces = defaults.surfaces();
        ExternalForces external = defaults.externalForces();
        Interaction interaction = defaults.interaction();
        Grab grab = defaults.grab();
        // Ranges differ per key. For example, water.max_downward_flow accepts -5.0 to 0.0, while
        // explosion.upward_impulse accepts -10.0 to 10.0. grab.update_timeout_ticks is read as an
        // int from 1 to 100 and widened to long by the Grab constructor.
        return new RagdollServerConfig(
                new Core(
                        (float) number(properties, "core.gravity", core.gravity(), -50.0D, 20.0D),
                        (float) number(properties, "core.max_linear_speed",
                                core.maxLinearSpeed(), 1.0D, 100.0D),
                        (float) number(properties, "core.max_angular_speed",
                                core.maxAngularSpeed(), 0.1D, 50.0D),
                        (float) number(properties, "core.linear_damping",
                                core.linearDamping(), 0.0D, 5.0D),
                        (float) number(properties, "core.angular_damping",
                                core.angularDamping(), 0.0D, 5.0D),
                        (float) number(properties, "core.body_friction",
                                core.bodyFriction(), 0.0D, 2.0D),
                        (float) number(properties, "core.body_restitution",
                                core.bodyRestitution(), 0.0D, 1.0D)
                ),
                new Water(
                        (float) number(properties, "water.buoyancy", water.buoyancy(), 0.0D, 5.0D),
                        (float) number(properties, "water.linear_drag",
                                water.linearDrag(), 0.0D, 5.0D),
                        (float) number(properties, "water.angular_drag",
                                water.angularDrag(), 0.0D, 5.0D),
                        number(properties, "water.flow_scale", water.flowScale(), 0.0D, 5.0D),
                        number(properties, "water.max_current_speed",
                                water.maxCurrentSpeed(), 0.0D, 5.0D),
                        number(properties, "water.max_fluid_speed",
                                water.maxFluidSpeed(), 0.0D, 5.0D),
                        number(properties, "water.max_downward_flow",
                                water.maxDownwardFlow(), -5.0D, 0.0D),
                        number(properties, "water.sway_speed", water.swaySpeed(), 0.0D, 1.0D)
                ),
                new Air(
                        number(properties, "air.drag_scale", air.dragScale(), 0.0D, 1.0D),
                        number(properties, "air.max_acceleration",
                                air.maxAcceleration(), 0.0D, 100.0D),
                        number(properties, "air.max_speed_loss_fraction",
                                air.maxSpeedLossFraction(), 0.0D, 1.0D),
                        number(properties, "air.minimum_speed", air.minimumSpeed(), 0.0D, 20.0D)
                ),
                new Surfaces(
                        (float) number(properties, "surface.normal_friction",
                                surfaces.normalFriction(), 0.0D, 2.0D),
                        (float) number(properties, "surface.ice_friction",
                                surfaces.iceFriction(), 0.0D, 2.0D),
                        (float) number(properties, "surface.packed_ice_friction",
                                surfaces.packedIceFriction(), 0.0D, 2.0D),
                        (float) number(properties, "surface.blue_ice_friction",
                                surfaces.blueIceFriction(), 0.0D, 2.0D)
                ),
                new ExternalForces(
                        number(properties, "external.max_impulse",
                                external.maxImpulse(), 0.01D, 10.0D),
                        number(properties, "external.knockback_multiplier",
                                external.knockbackMultiplier(), 0.0D, 10.0D),
                        number(properties, "external.minimum_movement",
                                external.minimumMovement(), 0.0D, 1.0D),
                        integer(properties, "explosion.ragdoll_duration_ticks",
                                external.explosionDurationTicks(), 1, 72_000),
                        number(properties, "explosion.horizontal_impulse",
                                external.explosionHorizontalImpulse(), 0.0D, 10.0D),
                        number(properties, "explosion.upward_impulse",
                                external.explosionUpwardImpulse(), -10.0D, 10.0D)
                ),
                new Interaction(
                        number(properties, "interaction.range",
                                interaction.range(), 0.0D, 10.0D),
                        number(properties, "interaction.minimum_approach_speed",
                                interaction.minimumApproachSpeed(), 0.0D, 2.0D),
                        number(properties, "interaction.base_impulse",
                                interaction.baseImpulse(), 0.0D, 2.0D),
                        number(properties, "interaction.speed_multiplier",
                                interaction.speedMultiplier(), 0.0D, 10.0D),
                        number(properties, "interaction.minimum_impulse",
                                interaction.minimumImpulse(), 0.0D, 2.0D),
                        number(properties, "interaction.maximum_impulse",
                                interaction.maximumImpulse(), 0.0D, 10.0D),
                        number(properties, "interaction.upward_multiplier",
                                interaction.upwardMultiplier(), -2.0D, 2.0D),
                        number(properties, "interaction.maximum_upward_impulse",
                                interaction.maximumUpwardImpulse(), 0.0D, 2.0D),
                        number(properties, "interaction.other_entity_pushback",
                                interaction.otherEntityPushback(), 0.0D, 2.0D)
                ),
                new Grab(
                        number(properties, "grab.start_distance", grab.startDistance(), 0.5D, 8.0D),
                        number(properties, "grab.break_distance", grab.breakDistance(), 0.5D, 16.0D),
                        number(properties, "grab.maximum_point_offset",
                                grab.maximumPointOffset(), 0.25D, 5.0D),
                        number(properties, "grab.minimum_hold_distance",
                                grab.minimumHoldDistance(), 0.25D, 8.0D),
                        number(properties, "grab.maximum_hold_distance",
                                grab.maximumHoldDistance(), 0.25D, 8.0D),
                        integer(properties, "grab.update_timeout_ticks",
                                (int) grab.updateTimeoutTicks(), 1, 100),
                        number(properties, "grab.spring_strength",
                                grab.springStrength(), 0.0D, 2.0D),
                        number(properties, "grab.velocity_damping",
                                grab.velocityDamping(), 0.0D, 2.0D),
                        number(properties, "grab.maximum_velocity_delta",
                                grab.maximumVelocityDelta(), 0.0D, 2.0D)
                )
        );
    }

    /**
     * Only adds keys that are absent, and never overwrites or removes anything. Unknown keys
     * already in the file therefore survive and are written back. The return value tells load
     * whether a rewrite is needed.
     */
    private static boolean addMissingDefaults(Properties properties,
            RagdollServerConfig defaults) {
        Properties values = toProperties(defaults);
        boolean changed = false;
        for (String key : values.stringPropertyNames()) {
            if (!properties.containsKey(key)) {
                properties.setProperty(key, values.getProperty(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Every value is stored through Number.toString, so float components print at float precision.
     * For example, 0.06F is stored as "0.06", not as its longer double expansion.
     */
    private static Properties toProperties(RagdollServerConfig config) {
        Properties values = new Properties();
        Core core = config.core();
        put(values, "core.gravity", core.gravity());
        put(values, "core.max_linear_speed", core.maxLinearSpeed());
        put(values, "core.max_angular_speed", core.maxAngularSpeed());
        put(values, "core.linear_damping", core.linearDamping());
        put(values, "core.angular_damping", core.angularDamping());
        put(values, "core.body_friction", core.bodyFriction());
        put(values, "core.body_restitution", core.bodyRestitution());

        Water water = config.water();
        put(values, "water.buoyancy", water.buoyancy());
        put(values, "water.linear_drag", water.linearDrag());
        put(values, "water.angular_drag", water.angularDrag());
        put(values, "water.flow_scale", water.flowScale());
        put(values, "water.max_current_speed", water.maxCurrentSpeed());
        put(values, "water.max_fluid_speed", water.maxFluidSpeed());
        put(values, "water.max_downward_flow", water.maxDownwardFlow());
        put(values, "water.sway_speed", water.swaySpeed());

        Air air = config.air();
        put(values, "air.drag_scale", air.dragScale());
        put(values, "air.max_acceleration", air.maxAcceleration());
        put(values, "air.max_speed_loss_fraction", air.maxSpeedLossFraction());
        put(values, "air.minimum_speed", air.minimumSpeed());

        Surfaces surfaces = config.surfaces();
        put(values, "surface.normal_friction", surfaces.normalFriction());
        put(values, "surface.ice_friction", surfaces.iceFriction());
        put(values, "surface.packed_ice_friction", surfaces.packedIceFriction());
        put(values, "surface.blue_ice_friction", surfaces.blueIceFriction());

        ExternalForces external = config.externalForces();
        put(values, "external.max_impulse", external.maxImpulse());
        put(values, "external.knockback_multiplier", external.knockbackMultiplier());
        put(values, "external.minimum_movement", external.minimumMovement());
        put(values, "explosion.ragdoll_duration_ticks",
                external.explosionDurationTicks());
        put(values, "explosion.horizontal_impulse", external.explosionHorizontalImpulse());
        put(values, "explosion.upward_impulse", external.explosionUpwardImpulse());

        Interaction interaction = config.interaction();
        put(values, "interaction.range", interaction.range());
        put(values, "interaction.minimum_approach_speed", interaction.minimumApproachSpeed());
        put(values, "interaction.base_impulse", interaction.baseImpulse());
        put(values, "interaction.speed_multiplier", interaction.speedMultiplier());
        put(values, "interaction.minimum_impulse", interaction.minimumImpulse());
        put(values, "interaction.maximum_impulse", interaction.maximumImpulse());
        put(values, "interaction.upward_multiplier", interaction.upwardMultiplier());
        put(values, "interaction.maximum_upward_impulse", interaction.maximumUpwardImpulse());
        put(values, "interaction.other_entity_pushback", interaction.otherEntityPushback());

        Grab grab = config.grab();
        put(values, "grab.start_distance", grab.startDistance());
        put(values, "grab.break_distance", grab.breakDistance());
        put(values, "grab.maximum_point_offset", grab.maximumPointOffset());
        put(values, "grab.minimum_hold_distance", grab.minimumHoldDistance());
        put(values, "grab.maximum_hold_distance", grab.maximumHoldDistance());
        put(values, "grab.update_timeout_ticks", grab.updateTimeoutTicks());
        put(values, "grab.spring_strength", grab.springStrength());
        put(values, "grab.velocity_damping", grab.velocityDamping());
        put(values, "grab.maximum_velocity_delta", grab.maximumVelocityDelta());
        return values;
    }

    /**
     * Copied into a TreeMap so the keys come back in sorted order; Properties itself has no
     * iteration order.
     */
    private static Map<String, String> values(RagdollServerConfig config) {
        Map<String, String> values = new TreeMap<>();
        Properties properties = toProperties(config);
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key));
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Takes Number so float, double, int and long components can all share one formatter.
     */
    private static void put(Properties properties, String key, Number value) {
        properties.setProperty(key, value.toString());
    }

    /**
     * A missing key gives null. Double.parseDouble then throws NullPointerException, which the
     * RuntimeException catch also handles, so absent and malformed values both log a warning and
     * use fallback. A value that parses but is not finite skips the try block's return and ends at
     * the same warning.
     */
    private static double number(Properties properties, String key, double fallback,
            double minimum, double maximum) {
        String raw = properties.getProperty(key);
        try {
            double parsed = Double.parseDouble(raw);
            if (Double.isFinite(parsed)) {
                return class_3532.method_15350(parsed, minimum, maximum);
            }
        } catch (RuntimeException ignored) {
            // Replace the whole invalid value with a safe default below.
        }
        RagdollMod.LOGGER.warn("Invalid server config value {}={}; using {}", key, raw, fallback);
        return fallback;
    }

    /**
     * Unlike number, no finiteness check is needed because ints cannot be infinite. A null, empty
     * or decimal string makes Integer.parseInt throw and leads to fallback.
     */
    private static int integer(Properties properties, String key, int fallback, int minimum,
            int maximum) {
        String raw = properties.getProperty(key);
        try {
            return class_3532.method_15340(Integer.parseInt(raw), minimum, maximum);
        } catch (RuntimeException ignored) {
            RagdollMod.LOGGER.warn("Invalid server config value {}={}; using {}", key, raw, fallback);
            return fallback;
        }
    }

    /**
     * Every component is a float, so fromProperties casts each parsed double down before building
     * this record.
     */
    public record Core(
            float gravity,
            float maxLinearSpeed,
            float maxAngularSpeed,
            float linearDamping,
            float angularDamping,
            float bodyFriction,
            float bodyRestitution
    ) {
    }

    /**
     * Mixes float drag and buoyancy values with double flow and speed limits. The constructor
     * order here decides which positional argument in defaults goes where.
     */
    public record Water(
            float buoyancy,
            float linearDrag,
            float angularDrag,
            double flowScale,
            double maxCurrentSpeed,
            double maxFluidSpeed,
            double maxDownwardFlow,
            double swaySpeed
    ) {
    }

    /**
     * All four components are doubles, and the key for each carries the air. prefix.
     */
    public record Air(
            double dragScale,
            double maxAcceleration,
            double maxSpeedLossFraction,
            double minimumSpeed
    ) {
    }

    /**
     * Per-surface friction values, all read with the range 0.0 to 2.0.
     */
    public record Surfaces(
            float normalFriction,
            float iceFriction,
            float packedIceFriction,
            float blueIceFriction
    ) {
    }

    /**
     * explosionDurationTicks is the only int here. It is parsed with Integer.parseInt and bounded
     * to 1 through 72_000.
     */
    public record ExternalForces(
            double maxImpulse,
            double knockbackMultiplier,
            double minimumMovement,
            int explosionDurationTicks,
            double explosionHorizontalImpulse,
            double explosionUpwardImpulse
    ) {
    }

    public record Interaction(
            double range,
            double minimumApproachSpeed,
            double baseImpulse,
            double speedMultiplier,
            double minimumImpulse,
            double maximumImpulse,
            double upwardMultiplier,
            double maximumUpwardImpulse,
            double otherEntityPushback
    ) {
    }

    /**
     * updateTimeoutTicks is a long, but it is parsed and bounded as an int and then widened, so it
     * never exceeds 100.
     */
    public record Grab(
            double startDistance,
            double breakDistance,
            double maximumPointOffset,
            double minimumHoldDistance,
            double maximumHoldDistance,
            long updateTimeoutTicks,
            double springStrength,
            double velocityDamping,
            double maximumVelocityDelta
    ) {
    }

    /**
     * effectiveValue is the string that setValue wrote to the file for the key, which may differ
     * from what the caller passed in.
     */
    public record UpdateResult(RagdollServerConfig config, String effectiveValue) {
    }
}
