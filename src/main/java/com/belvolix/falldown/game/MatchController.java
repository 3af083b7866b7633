/*
 * Runs one real-time multiplayer match inside a room, keeping a Player per participant keyed by
 * h() and exchanging binary messages whose first byte is a type tag. After sorting, the first
 * participant acts as host: it generates 420 rows, sends them and starts its countdown, while the
 * other peers wait in WaitingMap until those rows arrive. During the five-second Countdown,
 * tickCountdown sends time syncs that align the peers. Playing then streams throttled position and
 * score updates until every participant has left. updateRoom must run, through roomJoined or
 * restartMatch, before the send and receive paths, because they read participants, room and
 * localPlayer.
 */
package com.belvolix.falldown.game;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.games.b_2;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MatchController
		implements RowGenerator,
		com.google.android.gms.games.multiplayer.realtime.b,
		com.google.android.gms.games.multiplayer.realtime.c {

	private final Handler handler;

	private b_2 client;

	private ArrayList<Participant> participants = null;
	private Room room;
	private String localParticipantId = null;
	/**
	 * Because every peer sorts participants the same way, peers holding the same room pick the
	 * same host.
	 */
	String hostId = null;
	boolean mapLoaded = false;

	private GameState state = GameState.Idle;

	/**
	 * The game consumes these rows through generateRow. The host's generator or a decoded map
	 * message fills them, and each new match clears them.
	 */
	private ConcurrentLinkedQueue<boolean[]> rowQueue =
			new ConcurrentLinkedQueue<boolean[]>();
	private Map<String, Player> players = new HashMap<String, Player>();

	private Player localPlayer;

	// Time synchronization
	private long countdownStartNanos;
	/**
	 * Both the time-sync throttle and the player-state throttle use this one field. Entering
	 * Playing resets it to 0, so the first state update is sent at once.
	 */
	private long lastSendNanos;

	/**
	 * Existing Player objects are reused, so their scores and flags survive a room update.
	 * Newcomers start at (240, 0), and participants no longer in the room are dropped.
	 */
	private void updateRoom(Room r) {
		this.room = r;
		participants = room.g();
		Collections.sort(participants, new ParticipantIdComparator(this));
		Map<String, Player> newPlayerList = new HashMap<String, Player>();
		int playerCount = participants.size();
		Participant p;
		Player player;
		for (int i = 0; i < playerCount; i++) {
			p = participants.get(i);
			player = players.get(p.h());
			if (player == null) {
				player = new Player(p.h(), 240f,
						0f);
			}
			player.name = p.e();
			newPlayerList.put(p.h(), player);
		}
		players = newPlayerList;
		localParticipantId = room.a(client.d());
		localPlayer = newPlayerList.get(localParticipantId);
		hostId = participants.get(0).h();
	}

	/**
	 * Once every participant has left, this switches to Ended and posts message 4. As a side
	 * effect it clears every ready flag, so players must announce readiness again after it runs.
	 */
	private boolean allPlayersEnded() {
		if (state == GameState.Ended) {
			return true;
		}
		boolean allLeft = true;
		int playerCount = participants.size();
		Participant p;
		Player player;
		for (int i = 0; i < playerCount; i++) {
			p = participants.get(i);
			player = players.get(p.h());
			// Reset the ready state
			player.ready = false;
			// Status 4: participant has left the room
			if (!p.d()
					|| p.b() == 4) {
				player.left = true;
			}
			allLeft &= player.left;
		}
		if (allLeft) {
			state = GameState.Ended;
			handler.sendMessage(handler.obtainMessage(4));
		}
		return allLeft;
	}

	/**
	 * The message is tag 1 followed by one byte per row, so 420 rows make 421 bytes. It is sent to
	 * each other participant separately. Each row needs at least 8 entries.
	 */
	private void sendMapRows() {
		ByteBuffer buffer =
				ByteBuffer.allocate(1 + rowQueue.size());
		buffer.put((byte) 1);
		// Map row byte representation
		// ABCDEFGH
		for (boolean[] row : rowQueue) {
			byte rowByte = 0x0;
			for (byte b = 0; b < 8; b++) {
				if (row[b]) {
					// Column 0 goes to the high bit: a row with only columns 0 and 7 set encodes
					// as 0x81.
					rowByte |= 0x1 << (7 - b);
				}
			}
			buffer.put(rowByte);
		}
		int playerCount = participants.size();
		for (int i = 0; i < playerCount; i++) {
			Participant p = participants.get(i);
			if (!localParticipantId.equals(p.h())) {
				client.a(this, buffer.array(),
						room.b(),
						p.h());
			}
		}
	}

	/**
	 * Sends the elapsed countdown time as a 9-byte message (tag 2 plus a long), at most once per
	 * 200 ms.
	 */
	private void sendTimeSync() {
		long now = System.nanoTime();
		if (now - lastSendNanos < 200000000L) {
			return;
		}
		ByteBuffer buffer =
				ByteBuffer.allocate(1 + Long.SIZE / Byte.SIZE);
		buffer.put((byte) 2);
		buffer.putLong(System.nanoTime() - countdownStartNanos);
		client.a(buffer.array(),
				room.b());
		lastSendNanos = now;
	}

	/**
	 * Sends 13 bytes: tag 3, two floats for the position and an int for the score, at most once
	 * per 100 ms.
	 */
	private void sendPlayerState() {
		long now = System.nanoTime();
		if (now - lastSendNanos < 100000000L) {
			return;
		}
		ByteBuffer buffer =
				ByteBuffer.allocate(1 + 2 * Float.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE);
		buffer.put((byte) 3);
		buffer.putFloat(localPlayer.posX);
		buffer.putFloat(localPlayer.posY);
		buffer.putInt(localPlayer.score);
		client.a(buffer.array(),
				room.b());
		lastSendNanos = now;
	}

	/**
	 * Only participants with d() true are counted. If they are all ready the match starts;
	 * otherwise message 2 reports the ready count in arg1.
	 */
	private void checkAllReady() {
		int total = 0;
		int ready = 0;
		int playerCount = participants.size();
		Participant part;
		for (int i = 0; i < playerCount; i++) {
			part = participants.get(i);
			if (part.d()) {
				total++;
				if (players.get(part.h()).ready) {
					ready++;
				}
			}
		}
		if (total == ready) {
			startMatch();
		} else {
			handler.sendMessage(handler.obtainMessage(2, ready, 0));
		}
	}

	/**
	 * The position is also set as the target, so moveTowardTarget leaves the local player still.
	 */
	public void updateLocalState(double frametime, float posX, float posY, int score) {
		this.localPlayer.posX = posX;
		this.localPlayer.posY = posY;
		this.localPlayer.setTarget(posX, posY);
		this.localPlayer.score = score;
		if (state == GameState.Playing) {
			sendPlayerState();
		}
	}

	/**
	 * Marks the local player as out and sends tag 4 with the final score to each other
	 * participant, then checks whether everyone has left.
	 */
	public void sendLost(int score) {
		localPlayer.left = true;
		localPlayer.score = score;
		ByteBuffer buffer = ByteBuffer.allocate(
				1 + Integer.SIZE / Byte.SIZE);
		buffer.put((byte) 4);
		buffer.putInt(score);
		int playerCount = participants.size();
		String pid;
		for (int i = 0; i < playerCount; i++) {
			pid = participants.get(i).h();
			if (!pid.equals(localParticipantId)) {
				Log.w("BelvoLix",
						"Sending lost event to " + participants.get(i));
				client.a(this, buffer.array(),
						room.b(), pid);
			}
		}
		allPlayersEnded();
	}

	@Override
	public void a(
			int statusCode,
			int tokenId,
			String recipientId) {
	}

	/**
	 * The first byte selects the message type. Each type is acted on only in the states its guard
	 * allows and only if enough bytes remain; otherwise the message is dropped. A sender missing
	 * from players causes message 6 with obj 1.
	 */
	@Override
	public void a(RealTimeMessage realTimeMessage) {
		String pid = realTimeMessage.a();
		if (pid != localParticipantId) {
			ByteBuffer buffer = ByteBuffer.wrap(realTimeMessage.b());
			byte msgId;
			Player player;
			if (!buffer.hasRemaining()) {
				return;
			}
			msgId = buffer.get();
			player = (Player) players.get(pid);
			if (player == null) {
				handler.dispatchMessage(handler.obtainMessage(6, 1));
				return;
			}
			switch (msgId) {
			case 1: // Map rows
				if (state != GameState.WaitingMap
						&& state != GameState.Idle) {
					break;
				}
				if (localParticipantId.equals(hostId)) {
					// The host generates the map itself
					handler.dispatchMessage(handler.obtainMessage(6, 2));
					break;
				}
				// Map generation has not been started yet
				if (state == GameState.Idle) {
					// startMatch moves the state to WaitingMap and stamps the countdown start
					// before the rows are decoded.
					startMatch();
				}
				rowQueue.clear();
				while (buffer.hasRemaining()) {
					byte data = buffer.get();
					boolean[] row = new boolean[8];
					for (byte b = 0; b < 8; b++) {
						// This reverses the encoding in sendMapRows: bit b fills column 7 - b, so
						// 0x81 restores columns 0 and 7.
						row[8 - 1 - b] =
								(((0x1 << b) & data) != 0);
					}
					rowQueue.add(row);
				}
				state = GameState.Countdown;
				break;
			case 2: // Time sync
				if (state != GameState.Countdown
						|| buffer.remaining() < Long.SIZE / Byte.SIZE) {
					break;
				}
				long now = System.nanoTime();
				long offset = now - countdownStartNanos;
				long newOffset = buffer.getLong();
				// The countdown start only ever moves earlier. If local elapsed time is 1.0 s and
				// a peer reports 1.3 s, the start shifts so local elapsed becomes 1.3 s; smaller
				// reports are ignored, so peers converge on the clock furthest ahead.
				if (newOffset > offset) {
					countdownStartNanos = now - newOffset;
				}
				break;
			case 3: // Player state
				if (state != GameState.Playing
						|| buffer.remaining() < 2 * Float.SIZE / Byte.SIZE
								+ Integer.SIZE / Byte.SIZE) {
					break;
				}
				player.setTarget(buffer.getFloat(), buffer.getFloat());
				player.score = buffer.getInt();
				break;
			case 4: // Player lost
				if (state != GameState.Playing
						|| buffer.remaining() < Integer.SIZE / Byte.SIZE) {
					break;
				}
				player.score = buffer.getInt();
				player.left = true;
				allPlayersEnded();
				break;
			case 5: // Ready
				// In the Ended state startMatch returns at once, so the next match starts only
				// after restartMatch has set Idle and calls checkAllReady again.
				if (state != GameState.Idle
						&& state != GameState.Ended) {
					break;
				}
				player.ready = true;
				checkAllReady();
				break;
			}
		}
	}

	public void roomJoined(Room r) {
		updateRoom(r);
		allPlayersEnded();
	}

	@Override
	public boolean[] generateRow() {
		return rowQueue.poll();
	}

	/**
	 * Acts only from Idle. The host fills and sends 420 rows and enters Countdown immediately;
	 * other peers stay in WaitingMap until the map message arrives.
	 */
	public void startMatch() {
		if (state != GameState.Idle) {
			return;
		}
		rowQueue.clear();
		state = GameState.WaitingMap;
		if (localParticipantId.equals(hostId)) {
			RowGenerator randomRowGenerator = GameWorld.defaultGenerator;
			for (int i = 0; i < 420; i++) {
				rowQueue.add(randomRowGenerator.generateRow());
			}
			sendMapRows();
			state = GameState.Countdown;
		}
		countdownStartNanos = System.nanoTime();
	}

	/**
	 * Returns to Idle, clears the left flags, marks the local player ready and sends a one-byte
	 * tag 5 to each other participant with d() true. It then checks readiness, which starts the
	 * match if every counted participant is already ready.
	 */
	public void restartMatch(Room r) {
		updateRoom(r);
		state = GameState.Idle;
		rowQueue.clear();
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put((byte) 5);
		localPlayer.ready = true;
		Participant p;
		Player player;
		int playerCount = participants.size();
		for (int i = 0; i < playerCount; i++) {
			p = participants.get(i);
			player = players.get(p.h());
			// Reset left flag
			player.left = false;
			if (localParticipantId.equals(p.h())
					|| !p.d()) {
				continue;
			}
			client.a(this,
					buffer.array(), r.b(), p.h());
		}
		checkAllReady();
	}

	public boolean isPlaying() {
		return state == GameState.Playing;
	}

	/**
	 * Must be polled repeatedly. Before the 5 s run out, it posts message 1 with the seconds left
	 * as a float (2.5e9 ns left gives 2.5) and sends a throttled time sync. After that it enters
	 * Playing and posts message 3.
	 */
	public void tickCountdown() {
		if (state == GameState.Countdown) {
			long diff = 5000000000L - (System.nanoTime() - countdownStartNanos);
			if (diff < 0) {
				state = GameState.Playing;
				lastSendNanos = 0;
				handler.sendMessage(handler.obtainMessage(3));
			} else {
				Message m = handler.obtainMessage(1);
				m.obj = diff / 1000000000f;
				handler.sendMessage(m);
				sendTimeSync();
			}
		}
	}

	public GameState getState() {
		return state;
	}

	/**
	 * This is a view of the current map only; updateRoom replaces the map rather than updating it.
	 */
	public Collection<Player> getPlayers() {
		return players.values();
	}

	public Player getLocalPlayer() {
		return localPlayer;
	}

	public MatchController(Handler handler, b_2 client) {
		this.client = client;
		this.handler = handler;
	}

}
