/*
 * Keeps one Jolt physics system holding static box bodies for the blocks near each ragdoll, and
 * advances it by one fixed step per call to step. Each step increments a tick counter, rebuilds
 * the block colliders in a 7×7×7 box around every ragdoll centre, lets each ragdoll apply its
 * environment physics, and then runs a single Jolt update. Colliders are cached by position
 * together with the block state they were built from. A changed state rebuilds them, and any
 * collider untouched for more than 10 ticks is removed. close first removes and destroys every
 * body, then releases the native objects in the reverse of their creation order.
 */
package dev.ragdoll.physics.jolt;

import com.github.stephengold.joltjni.BodyCreationSettings;
import com.github.stephengold.joltjni.BodyIdVector;
import com.github.stephengold.joltjni.BodyInterface;
import com.github.stephengold.joltjni.BoxShape;
import com.github.stephengold.joltjni.JobSystemThreadPool;
import com.github.stephengold.joltjni.MapObj2Bp;
import com.github.stephengold.joltjni.ObjVsBpFilter;
import com.github.stephengold.joltjni.ObjVsObjFilter;
import com.github.stephengold.joltjni.PhysicsSettings;
import com.github.stephengold.joltjni.PhysicsSystem;
import com.github.stephengold.joltjni.Quat;
import com.github.stephengold.joltjni.RVec3;
import com.github.stephengold.joltjni.TempAllocatorMalloc;
import com.github.stephengold.joltjni.Vec3;
import com.github.stephengold.joltjni.enumerate.EActivation;
import com.github.stephengold.joltjni.enumerate.EMotionType;

import dev.ragdoll.RagdollMod;
import dev.ragdoll.config.RagdollServerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;

/** Shared Jolt physics world containing colliders for nearby server level blocks and the ragdolls. */
public final class JoltLevelWorld implements AutoCloseable {
  /**
   * Block colliders use layer 0 and ragdoll bodies use layer 1; each maps to its own broad-phase
   * layer, and static-versus-static pairs are disabled so block bodies are never tested against
   * each other.
   */
  public static final int LAYER_STATIC = 0;
  public static final int LAYER_RAGDOLL = 1;
  private static final int NUM_OBJECT_LAYERS = 2;
  private static final int NUM_BROAD_PHASE_LAYERS = 2;
  private static final int BLOCK_RADIUS_HORIZONTAL = 3;
  private static final int BLOCK_RADIUS_VERTICAL = 3;
  /**
   * A collider last touched at tick 14 is dropped at tick 25 (11 > 10), while one touched at tick
   * 15 survives (10 is not greater than 10).
   */
  private static final int STALE_BLOCK_TICKS = 10;
  /**
   * A fixed 0.05 s step is passed both to each ragdoll's environment physics and to the Jolt
   * update.
   */
  private static final float STEP_SECONDS = 1.0F / 20.0F;
  private static final int COLLISION_SUBSTEPS = 3;

  private final RagdollServerConfig config;
  private final PhysicsSystem physicsSystem;
  private final BodyInterface bodyInterface;
  private final TempAllocatorMalloc allocator;
  private final JobSystemThreadPool jobs;
  private final ObjVsObjFilter pairFilter;
  private final MapObj2Bp broadPhase;
  private final ObjVsBpFilter objectVsBroadPhase;
  /**
   * Each entry owns the Jolt body ids built for that position, and those bodies must be removed
   * and destroyed whenever the entry leaves the map.
   */
  private final Map<class_2338, BlockCollider> blockColliders = new HashMap<>();
  /**
   * Counts step calls; collider touch times are compared against it.
   */
  private long tick;
  private boolean closed;

  public JoltLevelWorld() { this(RagdollServerConfig.defaults()); }

  public JoltLevelWorld(RagdollServerConfig config) {
    this.config = config;
    // The native library and Jolt factory must be ready before any Jolt object below is
    // constructed.
    JoltNativeLoader.load();

    pairFilter = new ObjVsObjFilter(NUM_OBJECT_LAYERS);
    pairFilter.disablePair(LAYER_STATIC, LAYER_STATIC);
    broadPhase = new MapObj2Bp(NUM_OBJECT_LAYERS, NUM_BROAD_PHASE_LAYERS);
    broadPhase.add(LAYER_STATIC, 0);
    broadPhase.add(LAYER_RAGDOLL, 1);
    objectVsBroadPhase = new ObjVsBpFilter(NUM_OBJECT_LAYERS, NUM_BROAD_PHASE_LAYERS);

    physicsSystem = new PhysicsSystem();
    // Jolt capacities are 8192 bodies, a default body-mutex count (0), 65536 body pairs and 16384
    // contact constraints; block and ragdoll bodies share the body limit.
    physicsSystem.init(
        8192, 0, 65536, 16384, broadPhase, objectVsBroadPhase, pairFilter);
    // The settings are read, changed and written back, and try-with-resources then releases the
    // Java handle.
    try (PhysicsSettings settings = physicsSystem.getPhysicsSettings()) {
      settings.setDeterministicSimulation(true);
      settings.setNumPositionSteps(4);
      settings.setNumVelocitySteps(2);
      settings.setPenetrationSlop(0.005F);
      physicsSystem.setPhysicsSettings(settings);
    }
    physicsSystem.setGravity(0.0F, config.core().gravity(), 0.0F);

    bodyInterface = physicsSystem.getBodyInterface();
    allocator = new TempAllocatorMalloc();
    // Allows up to 2048 jobs and 8 barriers on one worker thread.
    jobs = new JobSystemThreadPool(2048, 8, 1);
  }

  public PhysicsSystem physicsSystem() { return physicsSystem; }
  public BodyInterface bodies() { return bodyInterface; }
  RagdollServerConfig config() { return config; }

  public void step(class_3218 level, Collection<JoltRagdoll> ragdolls) {
    tick++;
    // Colliders are refreshed before forces and the update so that ragdolls collide with the
    // terrain around their current centres.
    refreshBlockColliders(level, ragdolls);
    for (JoltRagdoll ragdoll : ragdolls) {
      ragdoll.applyEnvironmentPhysics(level, tick, config.core().gravity(), STEP_SECONDS);
    }
    // A non-zero result is an error bitmask; it is logged rather than thrown, so later steps still
    // run.
    int error = physicsSystem.update(STEP_SECONDS, COLLISION_SUBSTEPS, allocator, jobs);
    if (error != 0) {
      RagdollMod.LOGGER.warn("Jolt update reported error mask {}", error);
    }
  }

  private void refreshBlockColliders(class_3218 level, Collection<JoltRagdoll> ragdolls) {
    // The set merges overlapping boxes of nearby ragdolls: one ragdoll gives 343 positions. With
    // no ragdolls the set stays empty and every cached collider ages out after 10 ticks.
    Set<class_2338> required = new HashSet<>();
    for (JoltRagdoll ragdoll : ragdolls) {
      class_2338 centre = class_2338.method_49638(ragdoll.center());
      for (class_2338 position : class_2338.method_10097(
          centre.method_10069(-BLOCK_RADIUS_HORIZONTAL, -BLOCK_RADIUS_VERTICAL, -BLOCK_RADIUS_HORIZONTAL),
          centre.method_10069(BLOCK_RADIUS_HORIZONTAL, BLOCK_RADIUS_VERTICAL, BLOCK_RADIUS_HORIZONTAL))) {
        required.add(position.method_10062());
      }
    }

    for (class_2338 position : required) {
      class_2680 state = level.method_8320(position);
      BlockCollider existing = blockColliders.get(position);
      // An unchanged block state only refreshes the touch time, so its bodies are reused.
      if (existing != null && existing.state().equals(state)) {
        existing.touch(tick);
        continue;
      }
      if (existing != null) {
        blockColliders.remove(position);
        removeBlockCollider(existing);
      }
      BlockCollider next = createBlockCollider(level, position, state);
      // A null result means there is nothing to collide with, so no entry is kept and the position
      // is queried again on the next tick.
      if (next == null) {
        blockColliders.remove(position);
      } else {
        next.touch(tick);
        blockColliders.put(position, next);
      }
    }

    // This sweep runs after the touching loop, so only positions outside every ragdoll's box can
    // be stale.
    Iterator<Map.Entry<class_2338, BlockCollider>> iterator = blockColliders.entrySet().iterator();
    while (iterator.hasNext()) {
      BlockCollider collider = iterator.next().getValue();
      if (tick - collider.lastTouched() > STALE_BLOCK_TICKS) {
        removeBlockCollider(collider);
        iterator.remove();
      }
    }
  }

  /**
   * Builds one static box body per box of the block's collision shape, in world coordinates, and
   * returns null when no usable box remains.
   */
  private BlockCollider createBlockCollider(class_3218 level, class_2338 position, class_2680 state) {
    class_265 collisionShape = state.method_26220(level, position);
    if (collisionShape.method_1110()) {
      return null;
    }
    List<Integer> bodies = new ArrayList<>();
    try {
      for (class_238 localBox : collisionShape.method_1090()) {
        float halfX = (float) (localBox.method_17939() * 0.5);
        float halfY = (float) (localBox.method_17940() * 0.5);
        float halfZ = (float) (localBox.method_17941() * 0.5);
        // Boxes thinner than 0.002 on any axis are skipped.
        if (halfX < 0.001F || halfY < 0.001F || halfZ < 0.001F) {
          continue;
        }
        // The centre is the block coordinate plus the midpoint of the box's two bounds; bounds 0
        // and 0.5 on Y at block y 64 give centre 64.25 and halfY 0.25.
        double centerX = position.method_10263() + (localBox.field_1323 + localBox.field_1320) * 0.5;
        double centerY = position.method_10264() + (localBox.field_1322 + localBox.field_1325) * 0.5;
        double centerZ = position.method_10260() + (localBox.field_1321 + localBox.field_1324) * 0.5;
        // Uses a 0.01 convex radius; both Java handles are released once the body has been added.
        try (BoxShape shape = new BoxShape(new Vec3(halfX, halfY, halfZ), 0.01F);
             BodyCreationSettings settings = new BodyCreationSettings(
                 shape, new RVec3(centerX, centerY, centerZ), Quat.sIdentity(),
                 EMotionType.Static, LAYER_STATIC)) {
          settings.setFriction(surfaceFriction(state));
          int bodyId = bodyInterface.createAndAddBody(settings, EActivation.DontActivate);
          // -1 marks a body that could not be created
          if (bodyId == -1) {
            throw new IllegalStateException("Jolt body limit reached while creating block collider");
          }
          bodies.add(bodyId);
        }
      }
    } catch (RuntimeException | Error exception) {
      for (int bodyId : bodies) {
        bodyInterface.removeBody(bodyId);
        bodyInterface.destroyBody(bodyId);
      }
      throw exception;
    }
    return bodies.isEmpty() ? null : new BlockCollider(state, bodies);
  }

  /**
   * The exact block checks come before the ICE check, so blue and packed ice get their own values;
   * anything else uses normal friction.
   */
  private float surfaceFriction(class_2680 state) {
    if (state.method_27852(class_2246.field_10384)) { // blue_ice
      return config.surfaces().blueIceFriction();
    }
    if (state.method_27852(class_2246.field_10225)) { // packed_ice
      return config.surfaces().packedIceFriction();
    }
    if (state.method_26164(class_3481.field_15467)) { // ICE
      return config.surfaces().iceFriction();
    }
    return config.surfaces().normalFriction();
  }

  /**
   * Each body is taken out of the simulation before it is destroyed.
   */
  private void removeBlockCollider(BlockCollider collider) {
    for (int bodyId : collider.bodyIds()) {
      bodyInterface.removeBody(bodyId);
      bodyInterface.destroyBody(bodyId);
    }
  }

  @Override
  public void close() {
    // Repeated calls return at once.
    if (closed) {
      return;
    }
    closed = true;
    for (BlockCollider collider : blockColliders.values()) {
      removeBlockCollider(collider);
    }
    blockColliders.clear();
    // Bodies that are not block colliders, such as ragdoll parts, are removed here but still
    // exist, so they are listed and destroyed below.
    physicsSystem.removeAllConstraints();
    physicsSystem.removeAllBodies();
    try (BodyIdVector bodyIds = new BodyIdVector()) {
      physicsSystem.getBodies(bodyIds);
      for (int index = 0; index < bodyIds.size(); index++) {
        bodyInterface.destroyBody(bodyIds.get(index));
      }
    }
    // Native objects are closed in the reverse of the constructor's creation order.
    jobs.close();
    allocator.close();
    physicsSystem.close();
    objectVsBroadPhase.close();
    broadPhase.close();
    pairFilter.close();
  }

  /**
   * Links the block state a set of static bodies was built from to their ids and the tick at which
   * they were last needed.
   */
  private static final class BlockCollider {
    private final class_2680 state;
    private final List<Integer> bodyIds;
    private long lastTouched;

    private BlockCollider(class_2680 state, List<Integer> bodyIds) {
      this.state = state;
      // List.copyOf yields an unmodifiable list and rejects null ids.
      this.bodyIds = List.copyOf(bodyIds);
    }

    private class_2680 state() { return state; }
    private List<Integer> bodyIds() { return bodyIds; }
    private long lastTouched() { return lastTouched; }
    private void touch(long currentTick) { lastTouched = currentTick; }
  }
}
