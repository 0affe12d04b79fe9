/*
 * Tracks ragdolled players on the client. A server state message puts an entity into the pending
 * map, and it moves into the active map once the entity is a loaded player and a snapshot for it
 * has been buffered, or it is dropped after PENDING_TTL_TICKS client ticks. Each active entry
 * keeps a short snapshot history and yields interpolated root and pose samples for rendering. tick
 * runs once per client tick: it handles the toggle key, refreshes any drag, promotes or expires
 * pending entries, pins active players in place and drops entries whose player is gone. While the
 * local player is ragdolled, its camera mode is saved and possibly replaced, and its movement
 * input is zeroed every tick.
 */
package dev.ragdoll.client;

import dev.ragdoll.network.DragRagdollPayload;
import dev.ragdoll.network.RagdollSnapshotPayload;
import dev.ragdoll.network.RagdollStatePayload;
import dev.ragdoll.network.SetRagdollPayload;
import dev.ragdoll.physics.RagdollCollisionState;
import dev.ragdoll.physics.RagdollDragMath;
import dev.ragdoll.physics.RagdollPoseData;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_4050;
import net.minecraft.class_5498;

@Environment(EnvType.CLIENT)
public final class ClientRagdollManager {
	private static final ClientRagdollManager INSTANCE = new ClientRagdollManager();
	/**
	 * Counted in clientTick, which only advances while both field_1724 and field_1687 exist, so
	 * the timeout pauses while they are absent.
	 */
	private static final long PENDING_TTL_TICKS = 100;
	/**
	 * Converts System.nanoTime deltas into fractional server ticks, e.g. 75 ms elapsed advances
	 * the render clock by 1.5 sequence steps.
	 */
	private static final long SERVER_TICK_NANOS = 50_000_000L;
	/**
	 * Older snapshots are dropped from the head of the deque once a ragdoll holds more than this
	 * many.
	 */
	private static final int SNAPSHOT_BUFFER_SIZE = 8;

	// 0 for this client's own player. Remote players keep two snapshots of
	// history so their path is interpolated between server ticks.
	private static final int REMOTE_INTERPOLATION_DELAY_TICKS = 2;
	/**
	 * Upper bound on both the grab-sphere ray test and the entity-hit fallback in
	 * findDragCandidate.
	 */
	private static final double MAX_DRAG_RAY_DISTANCE = 8.0D;
	private final Map<Integer, ClientRagdollState> active = new HashMap<>();
	/**
	 * Entities whose activation has been announced but not yet started; each entry carries the
	 * seed and the tick at which it expires.
	 */
	private final Map<Integer, PendingRagdoll> pending = new HashMap<>();
	/**
	 * Holds at most one snapshot per pending entity, the one with the highest sequence, and only
	 * while that entity is in pending.
	 */
	private final Map<Integer, RagdollSnapshotPayload> pendingSnapshots = new HashMap<>();
	/**
	 * Camera mode saved when the local ragdoll starts; null when there is nothing to restore.
	 */
	private class_5498 cameraBeforeRagdoll;
	/**
	 * -1 while the local player has no started ragdoll.
	 */
	private int localRagdollEntityId = -1;
	/**
	 * -1 when no drag is in progress; draggedEntityId and dragGrabPosition are always reset
	 * together.
	 */
	private int draggedEntityId = -1;
	/**
	 * Recorded once at drag start and resent unchanged in every drag message until the drag stops.
	 */
	private class_243 dragGrabPosition = class_243.field_1353;
	private long clientTick;

	private ClientRagdollManager() {
	}

	public static ClientRagdollManager instance() {
		return INSTANCE;
	}

	public void handleState(class_310 client, RagdollStatePayload payload) {
		if (!payload.active()) {
			stop(client, payload.entityId());
			return;
		}

		// Snapshots buffered for an earlier activation are discarded, so the restarted ragdoll
		// begins only from snapshots that arrive after this message.
		pendingSnapshots.remove(payload.entityId());
		// A repeated activation replaces the pending entry, which refreshes its seed and its
		// expiry.
		PendingRagdoll next = new PendingRagdoll(payload.seed(), clientTick + PENDING_TTL_TICKS);
		pending.put(payload.entityId(), next);
		if (startIfPresent(client, payload.entityId(), next)) {
			pending.remove(payload.entityId());
		}
	}

	public void handleSnapshot(RagdollSnapshotPayload payload) {
		// Pending is checked before active, so during a restart of an already active ragdoll new
		// snapshots are buffered for the new state instead of being fed to the old one.
		if (pending.containsKey(payload.entityId())) {
			RagdollSnapshotPayload existing = pendingSnapshots.get(payload.entityId());
			// Out-of-order arrivals are ignored, so only the newest sequence is kept for startup.
			if (existing == null || payload.sequence() > existing.sequence()) {
				pendingSnapshots.put(payload.entityId(), payload);
			}
			return;
		}

		// Snapshots for entities that are neither pending nor active are dropped.
		ClientRagdollState state = active.get(payload.entityId());
		if (state != null) {
			state.accept(payload);
		}
	}

	public void tick(class_310 client) {
		// Returning before incrementing clientTick freezes pending expiry while there is no player
		// or world.
		if (client.field_1724 == null || client.field_1687 == null) {
			return;
		}

		clientTick++;
		while (RagdollClient.toggleKey().method_1436()) {
			requestToggle(client);
		}
		// The drag is refreshed before pending and active entries are processed, so it checks the
		// active set as the previous tick left it.
		updateDrag(client);

		Iterator<Map.Entry<Integer, PendingRagdoll>> iterator = pending.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, PendingRagdoll> entry = iterator.next();
			if (startIfPresent(client, entry.getKey(), entry.getValue())) {
				iterator.remove();
			} else if (entry.getValue().expiresAtTick() <= clientTick) {
				pendingSnapshots.remove(entry.getKey());
				iterator.remove();
			}
		}

		Iterator<Map.Entry<Integer, ClientRagdollState>> activeIterator = active.entrySet().iterator();
		while (activeIterator.hasNext()) {
			Map.Entry<Integer, ClientRagdollState> entry = activeIterator.next();
			class_1297 entity = client.field_1687.method_8469(entry.getKey());
			if (entity instanceof class_1657 player) {
				ClientRagdollState state = entry.getValue();
				// prepare runs every tick, so any change to gravity, physics flag, pose or
				// velocity made elsewhere is reverted.
				state.prepare(player);
				if (entry.getKey() == localRagdollEntityId) {
					// Move the local player back to the smoothed root the
					// player actually sees.
					syncLocalTickAnchor(player, state.sample(System.nanoTime()));
				}
				continue;
			}

			ClientRagdollState removed = entry.getValue();
			// The entity is no longer a player in the world, so restore returns at once and only
			// the collision flag, keyed by the stored UUID, is cleared.
			removed.restore(null);
			RagdollCollisionState.setClientActive(removed.playerId(), false);
			activeIterator.remove();
			if (entry.getKey() == localRagdollEntityId) {
				restoreCamera(client);
			}
		}

		// Also true while only pending, so input is blocked from the moment the server confirms
		// until the ragdoll appears.
		if (isLocalPlayerActive(client)) {
			client.field_1724.field_3913.field_3907 = 0.0F;
			client.field_1724.field_3913.field_3905 = 0.0F;
			client.field_1724.field_3913.field_3910 = false;
			client.field_1724.field_3913.field_3909 = false;
			client.field_1724.field_3913.field_3908 = false;
			client.field_1724.field_3913.field_3906 = false;
			client.field_1724.field_3913.field_3904 = false;
			client.field_1724.field_3913.field_3903 = false;
			client.field_1724.field_6212 = 0.0F;
			client.field_1724.field_6250 = 0.0F;
			client.field_1724.method_5728(false);
			client.field_1724.method_18799(class_243.field_1353);
		}
	}

	/**
	 * Null when the entity is not active or no snapshot has been accepted yet.
	 */
	public RagdollPoseData poseFor(int entityId) {
		RagdollRenderSample sample = renderSampleFor(entityId);
		return sample == null ? null : sample.pose();
	}

	/**
	 * Sampling advances the entry's shared render clock, so every caller, render code and tick
	 * alike, moves the same timeline forward.
	 */
	public RagdollRenderSample renderSampleFor(int entityId) {
		ClientRagdollState state = active.get(entityId);
		return state == null ? null : state.sample(System.nanoTime());
	}

	/**
	 * Boxed so that null can signal "not ragdolled"; the value is the one captured when the
	 * ragdoll started.
	 */
	public Float renderBodyRotationFor(int entityId) {
		ClientRagdollState state = active.get(entityId);
		return state == null ? null : state.renderBodyRotation();
	}

	/**
	 * Puts the player so that its vertical midpoint sits on the sampled root: with root y 65.9 and
	 * method_17682() returning 1.8, the player's y becomes 65.0. Non-finite roots are skipped so
	 * NaN never reaches the entity position.
	 */
	private void syncLocalTickAnchor(class_1657 player, RagdollRenderSample sample) {
		if (sample == null || player.method_5628() != localRagdollEntityId || !isFinite(sample.root())) {
			return;
		}
		class_243 root = sample.root();
		player.method_5814(root.method_10216(), root.method_10214() - player.method_17682() * 0.5D, root.method_10215());
	}

	public boolean isLocalPlayerActive(class_310 client) {
		return client.field_1724 != null
			&& (active.containsKey(client.field_1724.method_5628()) || pending.containsKey(client.field_1724.method_5628()));
	}

	/**
	 * Starts a drag only when the world exists, field_1755 is null, the local player is neither
	 * active nor pending, both method_6047 and method_6079 stacks are empty and the drag channel
	 * is registered. Returns true only after the start message has been sent.
	 */
	public boolean tryStartDrag(class_310 client) {
		if (client.field_1724 == null
			|| client.field_1687 == null
			|| client.field_1755 != null
			|| isLocalPlayerActive(client)
			|| !client.field_1724.method_6047().method_7960()
			|| !client.field_1724.method_6079().method_7960()
			|| !ClientPlayNetworking.canSend(DragRagdollPayload.ID)) {
			return false;
		}

		DragCandidate candidate = findDragCandidate(client);
		if (candidate == null) {
			return false;
		}

		draggedEntityId = candidate.entityId();
		dragGrabPosition = candidate.grabPosition();
		sendDrag(new DragRagdollPayload(draggedEntityId, true, dragGrabPosition));
		return true;
	}

	private DragCandidate findDragCandidate(class_310 client) {
		class_243 eye = client.field_1724.method_33571();
		class_243 direction = client.field_1724.method_5720();
		// When field_1765 is a field_1332 hit, the ray is cut just past that point, so spheres
		// behind it cannot be grabbed: a hit 3.0 away limits the search to 3.05.
		double maximumDistance = MAX_DRAG_RAY_DISTANCE;
		if (client.field_1765 != null
			&& client.field_1765.method_17783() == class_239.class_240.field_1332
			&& isFinite(client.field_1765.method_17784())) {
			maximumDistance = Math.min(maximumDistance,
				eye.method_1022(client.field_1765.method_17784()) + 0.05D);
		}

		DragCandidate closest = null;
		long now = System.nanoTime();
		for (Map.Entry<Integer, ClientRagdollState> entry : active.entrySet()) {
			// The local player's own ragdoll and entries whose entity is no longer a player are
			// skipped.
			if (entry.getKey() == client.field_1724.method_5628()
				|| !(client.field_1687.method_8469(entry.getKey()) instanceof class_1657)) {
				continue;
			}
			RagdollRenderSample sample = entry.getValue().sample(now);
			if (sample == null) {
				continue;
			}
			// Keeps the nearest hit over every grab sphere of every ragdoll; a non-finite distance
			// from rayHitDistance counts as a miss.
			for (GrabPoint point : grabPoints(sample.pose())) {
				double hitDistance = RagdollDragMath.rayHitDistance(
					eye,
					direction,
					point.position(),
					point.radius(),
					maximumDistance
				);
				if (Double.isFinite(hitDistance)
					&& (closest == null || hitDistance < closest.hitDistance())) {
					closest = new DragCandidate(entry.getKey(), point.position(), hitDistance);
				}
			}
		}

		if (closest != null) {
			return closest;
		}

		// Fallback when no sphere is hit: an entity hit on another active ragdolled player,
		// compared by squared distance so 8.0 becomes 64.0 without a square root.
		if (client.field_1765 instanceof class_3966 entityHit
			&& entityHit.method_17782() instanceof class_1657 target
			&& target != client.field_1724
			&& active.containsKey(target.method_5628())
			&& isFinite(entityHit.method_17784())
			&& eye.method_1025(entityHit.method_17784()) <= square(MAX_DRAG_RAY_DISTANCE)) {
			return new DragCandidate(
				target.method_5628(),
				entityHit.method_17784(),
				eye.method_1022(entityHit.method_17784())
			);
		}
		return null;
	}

	/**
	 * Ten spheres: the head is centered halfway between headTop and neck, the torso at the mean of
	 * the two shoulders and two hips, plus elbows, hands, knees and feet with smaller radii.
	 */
	private static List<GrabPoint> grabPoints(RagdollPoseData pose) {
		class_243 torso = pose.leftShoulder()
			.method_1019(pose.rightShoulder())
			.method_1019(pose.leftHip())
			.method_1019(pose.rightHip())
			.method_1021(0.25D);
		return List.of(
			new GrabPoint(pose.headTop().method_35590(pose.neck(), 0.5D), 0.30D),
			new GrabPoint(torso, 0.40D),
			new GrabPoint(pose.leftElbow(), 0.19D),
			new GrabPoint(pose.rightElbow(), 0.19D),
			new GrabPoint(pose.leftHand(), 0.16D),
			new GrabPoint(pose.rightHand(), 0.16D),
			new GrabPoint(pose.leftKnee(), 0.20D),
			new GrabPoint(pose.rightKnee(), 0.20D),
			new GrabPoint(pose.leftFoot(), 0.17D),
			new GrabPoint(pose.rightFoot(), 0.17D)
		);
	}

	/**
	 * Restores every active player still present in the world, then empties all maps. The drag is
	 * reset without sending a stop message, and clientTick restarts at zero.
	 */
	public void clear(class_310 client) {
		if (client.field_1687 != null) {
			for (Map.Entry<Integer, ClientRagdollState> entry : active.entrySet()) {
				class_1297 entity = client.field_1687.method_8469(entry.getKey());
				entry.getValue().restore(entity instanceof class_1657 player ? player : null);
			}
		}
		active.clear();
		pending.clear();
		pendingSnapshots.clear();
		draggedEntityId = -1;
		dragGrabPosition = class_243.field_1353;
		clientTick = 0;
		RagdollCollisionState.clearClient();
		restoreCamera(client);
	}

	/**
	 * Only sends a request; nothing changes locally until the server answers with a state message.
	 */
	private void requestToggle(class_310 client) {
		if (!ClientPlayNetworking.canSend(SetRagdollPayload.ID)) {
			client.field_1724.method_7353(
				class_2561.method_43471("message.ragdoll.server_required"),
				true
			);
			return;
		}
		// Asks for activation only when the player is neither active nor pending; in every other
		// case it asks to stop, with zero momentum.
		boolean requestedActive = !active.containsKey(client.field_1724.method_5628())
			&& !pending.containsKey(client.field_1724.method_5628());
		// Carry the player's current motion into the initial physics frame.
		class_243 momentum = requestedActive ? client.field_1724.method_18798() : class_243.field_1353;
		sendSetRagdoll(new SetRagdollPayload(requestedActive, momentum));
	}

	/**
	 * While every condition holds, the same grab position is resent each tick. The first failed
	 * condition ends the drag, including the target leaving the active set or the local player
	 * becoming ragdolled.
	 */
	private void updateDrag(class_310 client) {
		if (draggedEntityId < 0) {
			return;
		}

		class_1297 target = client.field_1687.method_8469(draggedEntityId);
		boolean keepDragging = client.field_1690.field_1904.method_1434()
			&& client.field_1755 == null
			&& !isLocalPlayerActive(client)
			&& client.field_1724.method_6047().method_7960()
			&& client.field_1724.method_6079().method_7960()
			&& target instanceof class_1657
			&& active.containsKey(draggedEntityId)
			&& ClientPlayNetworking.canSend(DragRagdollPayload.ID);

		if (!keepDragging) {
			stopDrag();
			return;
		}

		sendDrag(new DragRagdollPayload(draggedEntityId, true, dragGrabPosition));
	}

	/**
	 * A stop message is sent only when the channel is available, but local drag state is cleared
	 * either way.
	 */
	private void stopDrag() {
		if (draggedEntityId >= 0 && ClientPlayNetworking.canSend(DragRagdollPayload.ID)) {
			sendDrag(new DragRagdollPayload(draggedEntityId, false, class_243.field_1353));
		}
		draggedEntityId = -1;
		dragGrabPosition = class_243.field_1353;
	}

	/**
	 * A fresh buffer is created for each message because send consumes it.
	 */
	private static void sendDrag(DragRagdollPayload payload) {
		class_2540 buffer = PacketByteBufs.create();
		payload.write(buffer);
		ClientPlayNetworking.send(DragRagdollPayload.ID, buffer);
	}

	private static void sendSetRagdoll(SetRagdollPayload payload) {
		class_2540 buffer = PacketByteBufs.create();
		payload.write(buffer);
		ClientPlayNetworking.send(SetRagdollPayload.ID, buffer);
	}

	/**
	 * Returns true only when the entity is a loaded player and a buffered snapshot exists. Any
	 * false result leaves the pending entry for tick to retry or expire.
	 */
	private boolean startIfPresent(class_310 client, int entityId, PendingRagdoll pendingRagdoll) {
		if (client.field_1687 == null) {
			return false;
		}
		class_1297 entity = client.field_1687.method_8469(entityId);
		if (entity instanceof class_1657 player) {
			RagdollSnapshotPayload pendingSnapshot = pendingSnapshots.get(entityId);
			if (pendingSnapshot == null) {
				// Wait until a snapshot for this entity has arrived; it is kept
				// only while the pending entry remains valid.
				return false;
			}
			// An older state is restored before the new one is built, so the constructor captures
			// the player's original gravity, physics flag and pose instead of the values prepare
			// forced.
			ClientRagdollState previous = active.remove(entityId);
			if (previous != null) {
				previous.restore(player);
				RagdollCollisionState.setClientActive(previous.playerId(), false);
			}
			boolean localPlayer = client.field_1724 != null && client.field_1724.method_5628() == entityId;
			ClientRagdollState state = new ClientRagdollState(player, pendingRagdoll.seed(),
				localPlayer ? 0 : REMOTE_INTERPOLATION_DELAY_TICKS);
			pendingSnapshots.remove(entityId);
			// The buffered snapshot seeds the new state's render clock at its sequence.
			state.accept(pendingSnapshot);
			active.put(entityId, state);
			RagdollCollisionState.setClientActive(player.method_5667(), true);
			if (localPlayer) {
				activateThirdPersonCamera(client, entityId);
				client.field_1724.method_7353(
					class_2561.method_43471("message.ragdoll.enabled"),
					true
				);
			}
			state.prepare(player);
			return true;
		}
		return false;
	}

	/**
	 * Clears drag, pending, active and buffered state for one entity. wasActive ensures the
	 * "disabled" message appears only if something was actually pending or active.
	 */
	private void stop(class_310 client, int entityId) {
		if (entityId == draggedEntityId) {
			stopDrag();
		}
		ClientRagdollState state = active.remove(entityId);
		boolean wasActive = pending.remove(entityId) != null || state != null;
		pendingSnapshots.remove(entityId);
		class_1657 player = null;
		if (client.field_1687 != null && client.field_1687.method_8469(entityId) instanceof class_1657 found) {
			player = found;
		}
		if (state != null) {
			state.restore(player);
			RagdollCollisionState.setClientActive(state.playerId(), false);
		}
		// A purely pending entity has no stored UUID, so its collision flag is cleared through the
		// live player's UUID.
		if (state == null && player != null) {
			RagdollCollisionState.setClientActive(player.method_5667(), false);
		}
		if (entityId == localRagdollEntityId) {
			restoreCamera(client);
			if (wasActive && client.field_1724 != null) {
				client.field_1724.method_7353(
					class_2561.method_43471("message.ragdoll.disabled"),
					true
				);
			}
		}
	}

	private void activateThirdPersonCamera(class_310 client, int entityId) {
		// A restart for the same entity returns here, so the saved camera mode is not overwritten
		// with the mode this method forced.
		if (localRagdollEntityId == entityId) {
			return;
		}
		cameraBeforeRagdoll = client.field_1690.method_31044();
		localRagdollEntityId = entityId;
		// The mode is switched to field_26665 only when method_31034 holds for the mode that was
		// active.
		if (cameraBeforeRagdoll.method_31034()) {
			client.field_1690.method_31043(class_5498.field_26665);
		}
	}

	private void restoreCamera(class_310 client) {
		if (cameraBeforeRagdoll != null) {
			client.field_1690.method_31043(cameraBeforeRagdoll);
		}
		cameraBeforeRagdoll = null;
		localRagdollEntityId = -1;
	}

	/**
	 * Interpolated root position plus the pose blended with the same alpha.
	 */
	@Environment(EnvType.CLIENT) public record RagdollRenderSample(class_243 root, RagdollPoseData pose) {
	}

	private static boolean isFinite(class_243 position) {
		return Double.isFinite(position.method_10216()) && Double.isFinite(position.method_10214())
			&& Double.isFinite(position.method_10215());
	}

	private static double square(double value) {
		return value * value;
	}

	@Environment(EnvType.CLIENT) private record GrabPoint(class_243 position, double radius) {
	}

	@Environment(EnvType.CLIENT) private record DragCandidate(
		int entityId,
		class_243 grabPosition,
		double hitDistance
	) {
	}

	@Environment(EnvType.CLIENT) private record PendingRagdoll(long seed, long expiresAtTick) {
	}

	/**
	 * Client-side render timeline for one ragdolled player.
	 *
	 * Snapshots arrive once per server tick. The player is sampled a small
	 * number of ticks behind the newest snapshot, and that clock is advanced
	 * from the elapsed real time. The clock is bounded so the visual pose can
	 * neither overtake the allowed snapshot nor fall behind the oldest one.
	 */
	@Environment(EnvType.CLIENT) private static final class ClientRagdollState {
		/**
		 * Captured once at construction and reported unchanged for the ragdoll's whole life.
		 */
		private final float renderBodyRotation;
		private final UUID playerId;
		/**
		 * noGravityBefore, noPhysicsBefore and poseBefore are the values restore puts back;
		 * poseBefore is also the pose that prepare enforces.
		 */
		private final boolean noGravityBefore;
		private final boolean noPhysicsBefore;
		private final class_4050 poseBefore;
		private final int interpolationDelayTicks;
		private final long seed;
		private final ArrayDeque<RagdollSnapshotPayload> snapshots = new ArrayDeque<>();
		/**
		 * NaN until the first snapshot is accepted; sample then advances it in fractional sequence
		 * units.
		 */
		private double renderSequence = Double.NaN;
		/**
		 * nanoTime of the last clock advance, used to measure how far the next sample moves the
		 * clock.
		 */
		private long timelineUpdatedAt;

		private ClientRagdollState(class_1657 player, long seed, int interpolationDelayTicks) {
			this.renderBodyRotation = player.field_6283;
			this.playerId = player.method_5667();
			this.noGravityBefore = player.method_5740();
			this.noPhysicsBefore = player.field_5960;
			this.poseBefore = player.method_18376();
			this.interpolationDelayTicks = interpolationDelayTicks;
			this.seed = seed;
		}

		private void accept(RagdollSnapshotPayload snapshot) {
			RagdollSnapshotPayload newest = snapshots.peekLast();
			// Duplicate or stale sequences are discarded, so the deque stays strictly increasing.
			if (newest != null && snapshot.sequence() <= newest.sequence()) {
				return;
			}

			long now = System.nanoTime();
			snapshots.addLast(snapshot);
			while (snapshots.size() > SNAPSHOT_BUFFER_SIZE) {
				snapshots.removeFirst();
			}

			// The clock is initialised only when the first snapshot arrives;
			// later snapshots leave it running.
			if (Double.isNaN(renderSequence)) {
				renderSequence = snapshot.sequence();
				timelineUpdatedAt = now;
			}
		}

		/**
		 * Worked case: snapshots 10 to 17 with a delay of 2 give a ceiling of 15; a clock at 14.2
		 * plus 25 ms (0.5 ticks) reaches 14.7, so before is 14, after is 15 and alpha is 0.7. With
		 * a single snapshot the ceiling equals its sequence and alpha is 0.
		 */
		private RagdollRenderSample sample(long now) {
			RagdollSnapshotPayload oldest = snapshots.peekFirst();
			RagdollSnapshotPayload newest = snapshots.peekLast();
			if (oldest == null || newest == null) {
				return null;
			}

			// Negative gaps count as zero, e.g. when the caller's now is earlier than the time
			// accept recorded.
			double elapsedTicks = Math.max(0L, now - timelineUpdatedAt) / (double) SERVER_TICK_NANOS;
			timelineUpdatedAt = now;
			double maximumSequence = newest.sequence()
				- Math.min(interpolationDelayTicks, snapshots.size() - 1);
			renderSequence = Math.min(renderSequence + elapsedTicks, maximumSequence);
			// Pulls the clock up to the oldest snapshot when trimming has discarded the sequence
			// it pointed into.
			renderSequence = Math.max(renderSequence, oldest.sequence());

			RagdollSnapshotPayload before = oldest;
			RagdollSnapshotPayload after = newest;
			// before ends as the last snapshot at or below the clock and after as the first at or
			// above; an exact match makes them equal.
			for (RagdollSnapshotPayload snapshot : snapshots) {
				if (snapshot.sequence() <= renderSequence) {
					before = snapshot;
				}
				if (snapshot.sequence() >= renderSequence) {
					after = snapshot;
					break;
				}
			}

			double sequenceSpan = after.sequence() - before.sequence();
			// Equal snapshots give a zero span, and alpha is fixed at 0 to avoid dividing by zero.
			double alpha = sequenceSpan <= 0.0D
				? 0.0D
				: class_3532.method_15350((renderSequence - before.sequence()) / sequenceSpan, 0.0D, 1.0D);
			return new RagdollRenderSample(
				before.root().method_35590(after.root(), alpha),
				before.pose().lerp(after.pose(), alpha)
			);
		}

		private float renderBodyRotation() {
			return renderBodyRotation;
		}

		private UUID playerId() {
			return playerId;
		}

		private void prepare(class_1657 player) {
			// Keep the hidden player entity still while the ragdoll is active.
			player.method_5875(true);
			player.field_5960 = true;
			// The pose is reset only when it has changed, and method_18382 follows each reset.
			if (!player.method_41328(poseBefore)) {
				player.method_18380(poseBefore);
				player.method_18382();
			}
			player.method_18799(class_243.field_1353);
			player.method_38785();
		}

		private void restore(class_1657 player) {
			// A null player, e.g. one that is no longer in the world, leaves nothing to restore.
			if (player == null) {
				return;
			}
			player.method_5875(noGravityBefore);
			player.field_5960 = noPhysicsBefore;
			if (!player.method_41328(poseBefore)) {
				player.method_18380(poseBefore);
				player.method_18382();
			}
		}
	}
}
