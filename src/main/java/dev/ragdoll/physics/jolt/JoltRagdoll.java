/*
 * Builds a six-body Jolt ragdoll from a player's position, yaw and starting velocity, joins the
 * torso to the head and each limb with swing-twist constraints, and gives game code read and write
 * access in per-tick units. Velocities are converted at a factor of 20 between per-tick values and
 * the per-second values Jolt uses, and every written velocity is clamped to the configured maximum
 * speed. Each environment step samples water around every part, applies buoyancy and fluid drag,
 * then air drag weighted by the part's dry fraction. Positions, bounds, the nearest part and pose
 * snapshots are all read back from the live body transforms. close releases constraints, then
 * bodies, then the collision filter, and the constructor also calls it on failure.
 */
package dev.ragdoll.physics.jolt;

import com.github.stephengold.joltjni.Body;
import com.github.stephengold.joltjni.BodyCreationSettings;
import com.github.stephengold.joltjni.BodyInterface;
import com.github.stephengold.joltjni.BoxShape;
import com.github.stephengold.joltjni.CapsuleShape;
import com.github.stephengold.joltjni.CollisionGroup;
import com.github.stephengold.joltjni.GroupFilterTable;
import com.github.stephengold.joltjni.PhysicsSystem;
import com.github.stephengold.joltjni.Quat;
import com.github.stephengold.joltjni.RVec3;
import com.github.stephengold.joltjni.Shape;
import com.github.stephengold.joltjni.SwingTwistConstraintSettings;
import com.github.stephengold.joltjni.TwoBodyConstraint;
import com.github.stephengold.joltjni.Vec3;
import com.github.stephengold.joltjni.enumerate.EActivation;
import com.github.stephengold.joltjni.enumerate.EConstraintSpace;
import com.github.stephengold.joltjni.enumerate.EMotionQuality;
import com.github.stephengold.joltjni.enumerate.EMotionType;

import dev.ragdoll.config.RagdollServerConfig;
import dev.ragdoll.physics.RagdollAirMath;
import dev.ragdoll.physics.RagdollPoseData;
import dev.ragdoll.physics.RagdollWaterMath;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3610;

public final class JoltRagdoll implements AutoCloseable {
	/**
	 * The shape half-height is shared here with the head bounds and snapshot code; the other part
	 * dimensions are repeated as literals in createPart, bounds, projectedArea, volume,
	 * exitPosition and intersects, so they must be changed together.
	 */
	private static final float HEAD_HALF_HEIGHT = 0.24F;
	/**
	 * Half of the segment exported in snapshot for each arm; it is longer than the 0.25
	 * half-cylinder of the arm capsule.
	 */
	private static final float ARM_HALF_LENGTH = 0.36F;
	private static final float LEG_HALF_LENGTH = 0.40F;
	/**
	 * Five X/Z sample columns per part: the center and four columns at ±0.35 of the part box's
	 * size. findWater divides the wet count by this length, so coverage moves in steps of 0.2.
	 */
	private static final double[][] WATER_SAMPLE_OFFSETS = {
			{0.0, 0.0}, {-0.35, 0.0}, {0.35, 0.0}, {0.0, -0.35}, {0.0, 0.35}
	};
	/**
	 * Starts at 1 and hands each ragdoll its own group id, so Jolt's group filter, which only
	 * consults the table for bodies sharing a group id, never suppresses contacts between two
	 * different ragdolls.
	 */
	private static final AtomicInteger NEXT_COLLISION_GROUP_ID = new AtomicInteger(1);

	private final JoltLevelWorld world;
	private final RagdollServerConfig config;
	/**
	 * Filled only with bodies that were added to the world, so close can release a partly built
	 * ragdoll.
	 */
	private final EnumMap<Part, Body> bodies = new EnumMap<>(Part.class);
	private final List<TwoBodyConstraint> constraints = new ArrayList<>();
	private final GroupFilterTable collisionFilter = createCollisionFilter();
	private final int collisionGroupId = NEXT_COLLISION_GROUP_ID.getAndIncrement();
	/**
	 * Drives the random limb spin and is passed to the water flow math, so the same seed gives the
	 * same spins and flow input.
	 */
	private final long seed;
	/**
	 * Makes close idempotent, since the constructor may call it and the caller may call it again.
	 */
	private boolean closed;

	public JoltRagdoll(JoltLevelWorld world, class_1657 player, class_243 initialVelocity, long seed) {
		this.world = world;
		this.config = world.config();
		this.seed = seed;
		try {
			// The yaw in radians is used twice: for the shared body orientation and, through
			// offset, to turn every local part and pivot offset, so the layout and the bodies face
			// the same way.
			float yaw = (float) Math.toRadians(-player.field_6283);
			Quat orientation = Quat.sRotation(Vec3.sAxisY(), yaw);
			class_243 origin = player.method_19538();
			Vec3 velocity = toJoltVelocity(initialVelocity);
			// All parts must exist before connect runs, because connect looks them up through
			// body().
			createPart(Part.TORSO, new BoxShape(0.25F, 0.35F, 0.14F), origin,
					offset(0.0, 1.10, 0.0, yaw), orientation, velocity);
			createPart(Part.HEAD, new BoxShape(0.235F, HEAD_HALF_HEIGHT, 0.235F),
					origin, offset(0.0, 1.70, 0.0, yaw), orientation, velocity);
			createPart(Part.LEFT_ARM, new CapsuleShape(0.25F, 0.11F), origin,
					offset(0.37, 1.10, 0.0, yaw), orientation, velocity);
			createPart(Part.RIGHT_ARM, new CapsuleShape(0.25F, 0.11F), origin,
					offset(-0.37, 1.10, 0.0, yaw), orientation, velocity);
			createPart(Part.LEFT_LEG, new CapsuleShape(0.28F, 0.12F), origin,
					offset(0.14, 0.40, 0.0, yaw), orientation, velocity);
			createPart(Part.RIGHT_LEG, new CapsuleShape(0.28F, 0.12F), origin,
					offset(-0.14, 0.40, 0.0, yaw), orientation, velocity);

			// Pivots are world points between the joined parts; the three floats are the normal
			// half-cone, plane half-cone and twist half-angle in radians, so an arm's 1.25 is
			// about 72 degrees.
			connect(Part.TORSO, Part.HEAD, origin.method_1019(offset(0.0, 1.43, 0.0, yaw)),
					0.42F, 0.42F, 0.25F);
			connect(Part.TORSO, Part.LEFT_ARM, origin.method_1019(offset(0.34, 1.38, 0.0, yaw)),
					1.25F, 1.10F, 0.65F);
			connect(Part.TORSO, Part.RIGHT_ARM, origin.method_1019(offset(-0.34, 1.38, 0.0, yaw)),
					1.25F, 1.10F, 0.65F);
			connect(Part.TORSO, Part.LEFT_LEG, origin.method_1019(offset(0.14, 0.76, 0.0, yaw)),
					0.85F, 0.70F, 0.38F);
			connect(Part.TORSO, Part.RIGHT_LEG, origin.method_1019(offset(-0.14, 0.76, 0.0, yaw)),
					0.85F, 0.70F, 0.38F);

			// Small seeded spin on the limbs so each ragdoll falls a little differently
			Random random = new Random(seed);
			BodyInterface bodyInterface = world.bodies();
			for (Part part : Part.values()) {
				if (part == Part.TORSO) {
					continue;
				}
				// nextFloat is in [0, 1), so the X and Z spin fall in [-0.25, 0.25) and the Y spin
				// in [-0.15, 0.15) rad/s. The torso is skipped and keeps no initial spin.
				bodyInterface.setAngularVelocity(body(part).getId(), new Vec3(
						(random.nextFloat() - 0.5F) * 0.50F,
						(random.nextFloat() - 0.5F) * 0.30F,
						(random.nextFloat() - 0.5F) * 0.50F));
			}
		} catch (RuntimeException | Error exception) {
			// Releases whatever bodies and constraints were already created before the failure is
			// rethrown unchanged.
			close();
			throw exception;
		}
	}

	/**
	 * The torso's position stands in for the whole ragdoll here and in velocityPerTick.
	 */
	public class_243 center() {
		RVec3 position = world.bodies().getPosition(body(Part.TORSO).getId());
		return toMinecraft(position);
	}

	public class_243 velocityPerTick() {
		Vec3 velocity = world.bodies().getLinearVelocity(body(Part.TORSO).getId());
		// Jolt velocity is per second, so it is divided by 20; a torso falling at 10 m/s reports
		// 0.5 per tick.
		return new class_243(velocity.getX() / 20.0, velocity.getY() / 20.0,
				velocity.getZ() / 20.0);
	}

	public class_243 exitPosition() {
		class_243 center = center();
		// Takes the smallest field_1322 over all six part boxes, which findWater also uses as its
		// lower Y bound, and lifts it by 0.02 under the torso's X/Z.
		double minimumY = Math.min(Math.min(
				boxBounds(Part.HEAD, 0.235F, HEAD_HALF_HEIGHT, 0.235F).field_1322,
				boxBounds(Part.TORSO, 0.25F, 0.35F, 0.14F).field_1322),
				Math.min(Math.min(capsuleBounds(Part.LEFT_ARM, 0.25F, 0.11F).field_1322,
						capsuleBounds(Part.RIGHT_ARM, 0.25F, 0.11F).field_1322),
						Math.min(capsuleBounds(Part.LEFT_LEG, 0.28F, 0.12F).field_1322,
								capsuleBounds(Part.RIGHT_LEG, 0.28F, 0.12F).field_1322)));
		return new class_243(center.method_10216(), minimumY + 0.02, center.method_10215());
	}

	public void addImpulse(class_243 minecraftImpulse) {
		// The per-tick impulse is scaled by 20 and added as the same velocity change to every
		// body, so it moves the ragdoll without adding spin; each result is clamped.
		Vec3 velocityDelta = new Vec3((float) (minecraftImpulse.method_10216() * 20.0),
				(float) (minecraftImpulse.method_10214() * 20.0),
				(float) (minecraftImpulse.method_10215() * 20.0));
		BodyInterface bodyInterface = world.bodies();
		for (Body body : bodies.values()) {
			Vec3 current = bodyInterface.getLinearVelocity(body.getId());
			bodyInterface.setLinearVelocity(body.getId(), clampJoltVelocity(
					current.getX() + velocityDelta.getX(),
					current.getY() + velocityDelta.getY(),
					current.getZ() + velocityDelta.getZ()));
		}
	}

	/**
	 * Replaces rather than adds: every body gets the identical velocity and is woken so a sleeping
	 * ragdoll reacts.
	 */
	public void setVelocityPerTick(class_243 velocityPerTick) {
		Vec3 velocity = toJoltVelocity(velocityPerTick);
		BodyInterface bodyInterface = world.bodies();
		for (Body body : bodies.values()) {
			bodyInterface.setLinearVelocity(body.getId(), velocity);
			bodyInterface.activateBody(body.getId());
		}
	}

	/**
	 * Compares squared distances to each body's center; the strict less-than keeps the earlier
	 * part in enum order on a tie. The returned ordinal is the index that partByIndex accepts.
	 */
	public int closestPart(class_243 worldPosition) {
		Part closest = Part.TORSO;
		double closestDistanceSquared = Double.POSITIVE_INFINITY;
		for (Part part : Part.values()) {
			double distanceSquared = partPosition(part).method_1025(worldPosition);
			if (distanceSquared < closestDistanceSquared) {
				closest = part;
				closestDistanceSquared = distanceSquared;
			}
		}
		return closest.ordinal();
	}

	public class_243 partPosition(int partIndex) {
		return partPosition(partByIndex(partIndex));
	}

	public class_243 partVelocityPerTick(int partIndex) {
		Vec3 velocity = world.bodies().getLinearVelocity(body(partByIndex(partIndex)).getId());
		return new class_243(velocity.getX() / 20.0, velocity.getY() / 20.0,
				velocity.getZ() / 20.0);
	}

	/**
	 * The per-tick delta is scaled by 20 and added to this body only, then clamped; an
	 * out-of-range index falls back to the torso.
	 */
	public void addPartVelocityDelta(int partIndex, class_243 velocityDeltaPerTick) {
		Body partBody = body(partByIndex(partIndex));
		BodyInterface bodyInterface = world.bodies();
		Vec3 current = bodyInterface.getLinearVelocity(partBody.getId());
		bodyInterface.setLinearVelocity(partBody.getId(), clampJoltVelocity(
				current.getX() + velocityDeltaPerTick.method_10216() * 20.0,
				current.getY() + velocityDeltaPerTick.method_10214() * 20.0,
				current.getZ() + velocityDeltaPerTick.method_10215() * 20.0));
		bodyInterface.activateBody(partBody.getId());
	}

	/**
	 * For each part, in turn, water is sampled in that part's current bounds, buoyancy and fluid
	 * drag are applied scaled by the fraction of wet sample columns, and air drag is then applied
	 * in proportion to 1 minus the submerged fraction.
	 */
	void applyEnvironmentPhysics(class_3218 level, long tick, float gravity, float timeStep) {
		BodyInterface bodyInterface = world.bodies();
		for (Part part : Part.values()) {
			class_238 bounds = bounds(part);
			WaterSample water = findWater(level, bounds);
			Body body = body(part);
			double waterFraction = 0.0;
			// A null sample means no sample column reached water, so the part gets full air drag
			// and no buoyancy.
			if (water != null) {
				class_243 fluidVelocity = RagdollWaterMath.fluidVelocity(water.flow(),
						tick, seed, part.ordinal(), config.water());
				bodyInterface.activateBody(body.getId());
				// The buoyancy surface point sits at the averaged water height above the part's
				// bounds center. With 3 of 5 columns wet, coverage is 0.6, so buoyancy, linear
				// drag and angular drag all get 60% of their configured values.
				boolean applied = applyBuoyancyImpulse(body, new RVec3(bounds.method_1005().method_10216(),
						water.surfaceY(),
						bounds.method_1005().method_10215()),
						Vec3.sAxisY(), config.water().buoyancy() * water.coverage(),
						config.water().linearDrag() * water.coverage(),
						config.water().angularDrag() * water.coverage(),
						new Vec3(fluidVelocity.method_10216(), fluidVelocity.method_10214(),
								fluidVelocity.method_10215()),
						new Vec3(0.0F, gravity, 0.0F), timeStep);
				if (applied) {
					bodyInterface.activateBody(body.getId());
				}
				// The submerged fraction comes from the part's vertical bounds against the water
				// height and coverage; it is what reduces air drag below.
				waterFraction = RagdollWaterMath.submergedFraction(bounds.field_1322,
						bounds.field_1325, water.surfaceY(), water.coverage());
			}
			applyAirDrag(part, body, 1.0 - waterFraction, timeStep);
		}
	}

	// jolt-jni 0.9.9's Body.applyBuoyancyImpulse hands Jolt the fluid velocity as gravity too; its native takes both
	private static boolean applyBuoyancyImpulse(Body body, RVec3 surface, Vec3 normal, float buoyancy,
			float linearDrag, float angularDrag, Vec3 fluidVelocity, Vec3 gravity, float timeStep) {
		// Looks up Body's declared 17-argument applyBuoyancyImpulse overload, which takes the
		// body's va() handle and separate fluid velocity and gravity components, and invokes it
		// statically.
		try {
			java.lang.reflect.Method method = Body.class.getDeclaredMethod("applyBuoyancyImpulse", long.class,
					double.class, double.class, double.class, float.class, float.class, float.class, float.class,
					float.class, float.class, float.class, float.class, float.class, float.class, float.class,
					float.class, float.class);
			method.setAccessible(true);
			return (Boolean) method.invoke(null, body.va(), surface.xx(), surface.yy(), surface.zz(),
					normal.getX(), normal.getY(), normal.getZ(), buoyancy, linearDrag, angularDrag,
					fluidVelocity.getX(), fluidVelocity.getY(), fluidVelocity.getZ(),
					gravity.getX(), gravity.getY(), gravity.getZ(), timeStep);
		} catch (ReflectiveOperationException exception) {
			// A missing or inaccessible overload becomes an unchecked exception, ending the
			// environment step.
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * airExposure is between 0 and 1 when the submerged fraction is; RagdollAirMath turns
	 * velocity, projected area, volume and exposure into the velocity change for one time step.
	 */
	private void applyAirDrag(Part part, Body body, double airExposure, float timeStep) {
		BodyInterface bodyInterface = world.bodies();
		Vec3 current = bodyInterface.getLinearVelocity(body.getId());
		class_243 velocity = new class_243(current.getX(), current.getY(), current.getZ());
		Quat rotation = bodyInterface.getRotation(body.getId());
		double area = projectedArea(part, velocity, rotation);
		class_243 delta = RagdollAirMath.velocityDelta(velocity, area, volume(part),
				airExposure, timeStep, config.air());
		// A delta whose method_1027() is not positive leaves the velocity untouched and does not
		// wake the body.
		if (delta.method_1027() <= 0.0) {
			return;
		}
		bodyInterface.setLinearVelocity(body.getId(), clampJoltVelocity(
				current.getX() + delta.method_10216(),
				current.getY() + delta.method_10214(),
				current.getZ() + delta.method_10215()));
		bodyInterface.activateBody(body.getId());
	}

	/**
	 * The rotated local axes describe the body's orientation; boxes need all three, while capsules
	 * use only Y because Jolt capsules lie along their local Y axis.
	 */
	private static double projectedArea(Part part, class_243 velocity, Quat rotation) {
		class_243 axisX = toMinecraft(rotation.rotateAxisX());
		class_243 axisY = toMinecraft(rotation.rotateAxisY());
		class_243 axisZ = toMinecraft(rotation.rotateAxisZ());
		return switch (part) {
			case TORSO -> RagdollAirMath.projectedAreaBox(velocity, axisX, axisY, axisZ,
					0.25, 0.35, 0.14);
			case HEAD -> RagdollAirMath.projectedAreaBox(velocity, axisX, axisY, axisZ,
					0.235, HEAD_HALF_HEIGHT, 0.235);
			case LEFT_ARM, RIGHT_ARM -> RagdollAirMath.projectedAreaCapsule(velocity,
					axisY, 0.25, 0.11);
			case LEFT_LEG, RIGHT_LEG -> RagdollAirMath.projectedAreaCapsule(velocity,
					axisY, 0.28, 0.12);
		};
	}

	/**
	 * The dimensions match those given to the shapes in the constructor; for example the torso is
	 * 8 × 0.25 × 0.35 × 0.14 = 0.098.
	 */
	private static double volume(Part part) {
		return switch (part) {
			case TORSO -> boxVolume(0.25, 0.35, 0.14);
			case HEAD -> boxVolume(0.235, HEAD_HALF_HEIGHT, 0.235);
			case LEFT_ARM, RIGHT_ARM -> capsuleVolume(0.25, 0.11);
			case LEFT_LEG, RIGHT_LEG -> capsuleVolume(0.28, 0.12);
		};
	}

	private static double boxVolume(double halfX, double halfY, double halfZ) {
		return 8.0 * halfX * halfY * halfZ;
	}

	/**
	 * A cylinder of length 2 × halfCylinder plus one full sphere from the two caps; an arm is
	 * π·0.11²·0.5 + 4/3·π·0.11³ ≈ 0.0190 + 0.0056 ≈ 0.0246.
	 */
	private static double capsuleVolume(double halfCylinder, double radius) {
		return Math.PI * radius * radius * halfCylinder * 2.0
				+ Math.PI * radius * radius * radius * 4.0 / 3.0;
	}

	/**
	 * Tests a point 0.08 above the head's center along its local Y axis, so it follows head tilt;
	 * the block there must hold water and the point must lie below that block's computed surface
	 * height.
	 */
	public boolean isHeadSubmerged(class_3218 level) {
		class_243 eye = bodyPoint(Part.HEAD, 0.0F, 0.08F, 0.0F);
		class_2338 position = class_2338.method_49638(eye);
		class_3610 state = level.method_8316(position);
		return state.method_15767(class_3486.field_15517)
				&& eye.method_10214() < RagdollWaterMath.surfaceHeight(
				position.method_10264(), state.method_15763(level, position));
	}

	/**
	 * Uses axis-aligned boxes that enclose each part, so it can report overlap where the real
	 * shapes only come near the target.
	 */
	public boolean intersects(class_238 target) {
		return boxBounds(Part.HEAD, 0.235F, HEAD_HALF_HEIGHT, 0.235F).method_994(target)
				|| boxBounds(Part.TORSO, 0.25F, 0.35F, 0.14F).method_994(target)
				|| capsuleBounds(Part.LEFT_ARM, 0.25F, 0.11F).method_994(target)
				|| capsuleBounds(Part.RIGHT_ARM, 0.25F, 0.11F).method_994(target)
				|| capsuleBounds(Part.LEFT_LEG, 0.28F, 0.12F).method_994(target)
				|| capsuleBounds(Part.RIGHT_LEG, 0.28F, 0.12F).method_994(target);
	}

	/**
	 * Joint points are body-local offsets: the neck at 0.33 up the torso, shoulders at ±0.34 and
	 * 0.28, hips at ±0.14 and -0.34. The argument order must match the RagdollPoseData
	 * constructor.
	 */
	public RagdollPoseData snapshot() {
		Segment leftArm = segment(Part.LEFT_ARM, ARM_HALF_LENGTH);
		Segment rightArm = segment(Part.RIGHT_ARM, ARM_HALF_LENGTH);
		Segment leftLeg = segment(Part.LEFT_LEG, LEG_HALF_LENGTH);
		Segment rightLeg = segment(Part.RIGHT_LEG, LEG_HALF_LENGTH);
		return new RagdollPoseData(
				bodyPoint(Part.HEAD, 0.0F, HEAD_HALF_HEIGHT, 0.0F),
				bodyPoint(Part.TORSO, 0.0F, 0.33F, 0.0F),
				bodyPoint(Part.TORSO, 0.34F, 0.28F, 0.0F),
				bodyPoint(Part.TORSO, -0.34F, 0.28F, 0.0F),
				leftArm.center(), rightArm.center(),
				bodyPoint(Part.TORSO, 0.14F, -0.34F, 0.0F),
				bodyPoint(Part.TORSO, -0.14F, -0.34F, 0.0F),
				leftLeg.center(), rightLeg.center(), leftArm.bottom(), rightArm.bottom(),
				leftLeg.bottom(), rightLeg.bottom());
	}

	/**
	 * Turns the local offset by the body rotation by summing the rotated axes scaled by each local
	 * coordinate; with no rotation the result is the center plus (localX, localY, localZ).
	 */
	private class_243 bodyPoint(Part part, float localX, float localY, float localZ) {
		Body body = body(part);
		class_243 center = toMinecraft(world.bodies().getPosition(body.getId()));
		Quat rotation = world.bodies().getRotation(body.getId());
		Vec3 axisX = rotation.rotateAxisX();
		Vec3 axisY = rotation.rotateAxisY();
		Vec3 axisZ = rotation.rotateAxisZ();
		return center.method_1031(
				axisX.getX() * localX + axisY.getX() * localY + axisZ.getX() * localZ,
				axisX.getY() * localX + axisY.getY() * localY + axisZ.getY() * localZ,
				axisX.getZ() * localX + axisY.getZ() * localY + axisZ.getZ() * localZ);
	}

	/**
	 * Settings, shape and the temporary collision group are always closed here, whether creation
	 * succeeds or fails.
	 */
	private void createPart(Part part, Shape shape, class_243 origin, class_243 offset,
			Quat orientation, Vec3 velocity) {
		BodyCreationSettings settings = new BodyCreationSettings(shape, new RVec3(
				origin.method_10216() + offset.method_10216(),
				origin.method_10214() + offset.method_10214(),
				origin.method_10215() + offset.method_10215()), orientation,
				EMotionType.Dynamic, JoltLevelWorld.LAYER_RAGDOLL);
		settings.setLinearVelocity(velocity);
		settings.setLinearDamping(config.core().linearDamping());
		settings.setAngularDamping(config.core().angularDamping());
		settings.setFriction(config.core().bodyFriction());
		settings.setRestitution(config.core().bodyRestitution());
		settings.setGravityFactor(1.0F);
		// LinearCast motion quality, together with the solver step overrides below, applies to
		// every ragdoll part.
		settings.setMotionQuality(EMotionQuality.LinearCast);
		settings.setMaxLinearVelocity(config.core().maxLinearSpeed());
		settings.setMaxAngularVelocity(config.core().maxAngularSpeed());
		try {
			Body body;
			// The part's ordinal is its subgroup in the shared filter table, and the group id is
			// shared by all six parts of this ragdoll.
			try (CollisionGroup collisionGroup = new CollisionGroup(collisionFilter,
					collisionGroupId, part.ordinal())) {
				settings.setCollisionGroup(collisionGroup);
				body = world.bodies().createBody(settings);
				body.getMotionProperties().setNumPositionStepsOverride(6);
				body.getMotionProperties().setNumVelocityStepsOverride(3);
			}
			try {
				world.bodies().addBody(body, EActivation.Activate);
				bodies.put(part, body);
			} catch (RuntimeException | Error exception) {
				world.bodies().destroyBody(body.getId());
				body.close();
				throw exception;
			}
		} finally {
			settings.close();
			shape.close();
		}
	}

	/**
	 * Both anchor positions are the same world point, with twist along world Y and the plane axis
	 * along world X for both bodies, so the joint's rest pose is the pose at construction.
	 */
	private void connect(Part first, Part second, class_243 pivot,
			float normalHalfCone, float planeHalfCone, float twistHalfAngle) {
		SwingTwistConstraintSettings settings = new SwingTwistConstraintSettings();
		settings.setSpace(EConstraintSpace.WorldSpace);
		settings.setPosition1(new RVec3(pivot.method_10216(), pivot.method_10214(), pivot.method_10215()));
		settings.setPosition2(new RVec3(pivot.method_10216(), pivot.method_10214(), pivot.method_10215()));
		settings.setTwistAxis1(Vec3.sAxisY());
		settings.setTwistAxis2(Vec3.sAxisY());
		settings.setPlaneAxis1(Vec3.sAxisX());
		settings.setPlaneAxis2(Vec3.sAxisX());
		settings.setNormalHalfConeAngle(normalHalfCone);
		settings.setPlaneHalfConeAngle(planeHalfCone);
		settings.setTwistMinAngle(-twistHalfAngle);
		settings.setTwistMaxAngle(twistHalfAngle);
		settings.setMaxFrictionTorque(2.0F);
		settings.setNumPositionStepsOverride(8);
		settings.setNumVelocityStepsOverride(4);
		TwoBodyConstraint constraint = null;
		try {
			// The constraint enters the list only after addConstraint succeeds, so close removes
			// only constraints the physics system holds; a failure closes the unregistered
			// constraint here.
			constraint = settings.create(body(first), body(second));
			world.physicsSystem().addConstraint(constraint);
			constraints.add(constraint);
		} catch (RuntimeException | Error exception) {
			if (constraint != null) {
				constraint.close();
			}
			throw exception;
		} finally {
			settings.close();
		}
	}

	/**
	 * half is the body's rotated local Y axis scaled by halfLength; an upright arm with 0.36 gives
	 * half = (0, 0.36, 0), from which top and bottom are built around center.
	 */
	private Segment segment(Part part, float halfLength) {
		Body body = body(part);
		RVec3 position = world.bodies().getPosition(body.getId());
		Quat rotation = world.bodies().getRotation(body.getId());
		Vec3 axis = rotation.rotateAxisY();
		class_243 center = toMinecraft(position);
		class_243 half = new class_243(axis.getX() * halfLength, axis.getY() * halfLength,
				axis.getZ() * halfLength);
		return new Segment(center.method_1019(half), center, center.method_1020(half));
	}

	private class_238 capsuleBounds(Part part, float halfCylinder, float radius) {
		Body body = body(part);
		class_243 center = toMinecraft(world.bodies().getPosition(body.getId()));
		Vec3 axis = world.bodies().getRotation(body.getId()).rotateAxisY();
		// Each extent is the capsule axis's projected half-length plus the radius; an upright arm
		// (axis 0,1,0) gets X 0.11, Y 0.36 and Z 0.11.
		double extentX = Math.abs(axis.getX()) * halfCylinder + radius;
		double extentY = Math.abs(axis.getY()) * halfCylinder + radius;
		double extentZ = Math.abs(axis.getZ()) * halfCylinder + radius;
		return new class_238(center.method_10216() - extentX, center.method_10214() - extentY,
				center.method_10215() - extentZ, center.method_10216() + extentX,
				center.method_10214() + extentY, center.method_10215() + extentZ);
	}

	private class_238 boxBounds(Part part, float halfX, float halfY, float halfZ) {
		Body body = body(part);
		class_243 center = toMinecraft(world.bodies().getPosition(body.getId()));
		Quat rotation = world.bodies().getRotation(body.getId());
		Vec3 axisX = rotation.rotateAxisX();
		Vec3 axisY = rotation.rotateAxisY();
		Vec3 axisZ = rotation.rotateAxisZ();
		// Each world extent sums the projections of the three rotated half-axes, so no rotation
		// gives the half sizes, and a 90-degree turn about Y swaps the X and Z extents.
		double extentX = Math.abs(axisX.getX()) * halfX + Math.abs(axisY.getX()) * halfY
				+ Math.abs(axisZ.getX()) * halfZ;
		double extentY = Math.abs(axisX.getY()) * halfX + Math.abs(axisY.getY()) * halfY
				+ Math.abs(axisZ.getY()) * halfZ;
		double extentZ = Math.abs(axisX.getZ()) * halfX + Math.abs(axisY.getZ()) * halfY
				+ Math.abs(axisZ.getZ()) * halfZ;
		return new class_238(center.method_10216() - extentX, center.method_10214() - extentY,
				center.method_10215() - extentZ, center.method_10216() + extentX,
				center.method_10214() + extentY, center.method_10215() + extentZ);
	}

	private class_238 bounds(Part part) {
		return switch (part) {
			case HEAD -> boxBounds(Part.HEAD, 0.235F, HEAD_HALF_HEIGHT, 0.235F);
			case TORSO -> boxBounds(Part.TORSO, 0.25F, 0.35F, 0.14F);
			case LEFT_ARM -> capsuleBounds(Part.LEFT_ARM, 0.25F, 0.11F);
			case RIGHT_ARM -> capsuleBounds(Part.RIGHT_ARM, 0.25F, 0.11F);
			case LEFT_LEG -> capsuleBounds(Part.LEFT_LEG, 0.28F, 0.12F);
			case RIGHT_LEG -> capsuleBounds(Part.RIGHT_LEG, 0.28F, 0.12F);
		};
	}

	/**
	 * Averages, over the columns that touch water, the highest water surface found in each column
	 * and that column's mean flow; coverage is the share of the five columns that were wet.
	 */
	private static WaterSample findWater(class_3218 level, class_238 bounds) {
		double centerX = (bounds.field_1323 + bounds.field_1320) * 0.5;
		double centerZ = (bounds.field_1321 + bounds.field_1324) * 0.5;
		int minimumY = (int) Math.floor(bounds.field_1322);
		// nextDown keeps a box whose top lies exactly on a block boundary from sampling the block
		// above: a top of 3.0 gives 2, not 3.
		int maximumY = (int) Math.floor(Math.nextDown(bounds.field_1325));
		double totalSurfaceY = 0.0;
		class_243 totalFlow = class_243.field_1353;
		int wetColumns = 0;
		for (double[] offset : WATER_SAMPLE_OFFSETS) {
			double sampleX = centerX + bounds.method_17939() * offset[0];
			double sampleZ = centerZ + bounds.method_17941() * offset[1];
			double columnSurfaceY = Double.NEGATIVE_INFINITY;
			class_243 columnFlow = class_243.field_1353;
			int columnSamples = 0;
			for (int y = minimumY; y <= maximumY; y++) {
				class_2338 position = class_2338.method_49637(sampleX, y + 0.5, sampleZ);
				class_3610 state = level.method_8316(position);
				if (!state.method_15767(class_3486.field_15517)) {
					continue;
				}
				double candidateSurface = RagdollWaterMath.surfaceHeight(
						position.method_10264(), state.method_15763(level, position));
				// Water blocks in the column that do not overlap the part's vertical range are
				// ignored.
				if (RagdollWaterMath.intersectsWater(bounds.field_1322, bounds.field_1325,
						position.method_10264(), candidateSurface)) {
					columnSurfaceY = Math.max(columnSurfaceY, candidateSurface);
					columnFlow = columnFlow.method_1019(state.method_15758(level, position));
					columnSamples++;
				}
			}
			if (columnSamples > 0) {
				totalSurfaceY += columnSurfaceY;
				// Flow is averaged within a column first, so a deep column does not outweigh a
				// shallow one.
				totalFlow = totalFlow.method_1019(columnFlow.method_1021(1.0 / columnSamples));
				wetColumns++;
			}
		}
		if (wetColumns == 0) {
			return null;
		}
		return new WaterSample(totalSurfaceY / wetColumns,
				totalFlow.method_1021(1.0 / wetColumns),
				(float) wetColumns / WATER_SAMPLE_OFFSETS.length);
	}

	private Body body(Part part) {
		return bodies.get(part);
	}

	private class_243 partPosition(Part part) {
		return toMinecraft(world.bodies().getPosition(body(part).getId()));
	}

	/**
	 * Any index outside 0..5, such as -1 or 6, maps to the torso instead of throwing.
	 */
	private static Part partByIndex(int partIndex) {
		Part[] parts = Part.values();
		return partIndex >= 0 && partIndex < parts.length ? parts[partIndex] : Part.TORSO;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Constraints are removed before the bodies they join, then the filter table is closed.
		PhysicsSystem physicsSystem = world.physicsSystem();
		for (TwoBodyConstraint constraint : constraints) {
			physicsSystem.removeConstraint(constraint);
			constraint.close();
		}
		constraints.clear();
		for (Body body : bodies.values()) {
			world.bodies().removeBody(body.getId());
			world.bodies().destroyBody(body.getId());
			body.close();
		}
		bodies.clear();
		collisionFilter.close();
	}

	// The torso does not collide with the parts jointed to it
	private static GroupFilterTable createCollisionFilter() {
		GroupFilterTable filter = new GroupFilterTable(Part.values().length);
		filter.disableCollision(Part.TORSO.ordinal(), Part.HEAD.ordinal());
		filter.disableCollision(Part.TORSO.ordinal(), Part.LEFT_ARM.ordinal());
		filter.disableCollision(Part.TORSO.ordinal(), Part.RIGHT_ARM.ordinal());
		filter.disableCollision(Part.TORSO.ordinal(), Part.LEFT_LEG.ordinal());
		filter.disableCollision(Part.TORSO.ordinal(), Part.RIGHT_LEG.ordinal());
		return filter;
	}

	private Vec3 toJoltVelocity(class_243 velocityPerTick) {
		return clampJoltVelocity(
				velocityPerTick.method_10216() * 20.0,
				velocityPerTick.method_10214() * 20.0,
				velocityPerTick.method_10215() * 20.0);
	}

	/**
	 * Non-finite components become 0 before the length test. With a maximum of 50 and input (60,
	 * 80, 0), length 100 gives scale 0.5 and (30, 40, 0); shorter vectors are unchanged.
	 */
	private Vec3 clampJoltVelocity(double x, double y, double z) {
		double safeX = Double.isFinite(x) ? x : 0.0;
		double safeY = Double.isFinite(y) ? y : 0.0;
		double safeZ = Double.isFinite(z) ? z : 0.0;
		double lengthSquared = safeX * safeX + safeY * safeY + safeZ * safeZ;
		double maximumSpeed = this.config.core().maxLinearSpeed();
		double scale = lengthSquared > maximumSpeed * maximumSpeed
				? maximumSpeed / Math.sqrt(lengthSquared) : 1.0;
		return new Vec3((float) (safeX * scale), (float) (safeY * scale), (float) (safeZ * scale));
	}

	private static class_243 toMinecraft(RVec3 vector) {
		return new class_243(vector.xx(), vector.yy(), vector.zz());
	}

	private static class_243 toMinecraft(Vec3 vector) {
		return new class_243(vector.getX(), vector.getY(), vector.getZ());
	}

	/**
	 * Applies method_1024(yaw) to the local offset, the same yaw used for the body orientation in
	 * the constructor.
	 */
	private static class_243 offset(double x, double y, double z, float yaw) {
		return new class_243(x, y, z).method_1024(yaw);
	}

	/**
	 * Ordinals serve as collision subgroups, public part indices and the part input to the water
	 * flow math, so reordering changes all three.
	 */
	private enum Part { HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }

	/**
	 * surfaceY and flow are averages over the wet columns; coverage is between 0.2 and 1.
	 */
	private record WaterSample(double surfaceY, class_243 flow, float coverage) { }

	private record Segment(class_243 top, class_243 center, class_243 bottom) { }
}
