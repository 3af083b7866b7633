/*
 * Stand-in for the Google Play Games real-time client: a room service inside the process. Each
 * client is one player; rooms, invitations and messages pass between the clients of the process,
 * and every callback is posted to the main looper, as the service delivers them.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.d;
import com.google.android.gms.games.multiplayer.realtime.h;
import com.google.android.gms.games.multiplayer.realtime.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class b_2 {
	private static final Object lock = new Object();
	private static int playerCount = 0;
	private static int roomCount = 0;
	private static int tokenCount = 0;
	/** Open rooms by id; a room closes when its last player leaves. */
	private static final Map<String, OpenRoom> rooms = new HashMap<String, OpenRoom>();
	/** Clients by player id, for invitations. */
	private static final Map<String, b_2> clients = new HashMap<String, b_2>();

	private final String playerId;
	private final String displayName;
	private com.google.android.gms.games.multiplayer.c invitationListener;
	OnInvitationReceivedListener invitationReceivedListener;
	/** Ids of the rooms this player was invited to and not yet handed over. */
	private final LinkedList<String> invitations = new LinkedList<String>();

	b_2() {
		synchronized (lock) {
			playerCount++;
			playerId = "player" + playerCount;
			displayName = "Player " + playerCount;
			clients.put(playerId, this);
		}
	}

	/** The player id. */
	public String d() {
		return playerId;
	}

	/** Registers for invitations. */
	public void a(com.google.android.gms.games.multiplayer.c listener) {
		invitationListener = listener;
	}

	/** The waiting room screen. */
	public Intent a(Room room, int minParticipants) {
		Intent intent = new Intent("com.google.android.gms.games.WAITING_ROOM");
		intent.putExtra("room", room.b());
		intent.putExtra("min_participants", minParticipants);
		return intent;
	}

	/** The select-players screen. */
	public Intent a(int minPlayers, int maxPlayers) {
		Intent intent = new Intent("com.google.android.gms.games.SELECT_PLAYERS");
		intent.putExtra("min_players", minPlayers);
		intent.putExtra("max_players", maxPlayers);
		return intent;
	}

	/** The invitation inbox screen. */
	public Intent f() {
		return new Intent("com.google.android.gms.games.INVITATION_INBOX");
	}

	/**
	 * Creates a room and invites the config's invitees; with auto-match criteria, an open
	 * auto-match room that still has room is joined instead.
	 */
	public void a(d config) {
		synchronized (lock) {
			if (config.autoMatchCriteria != null) {
				for (OpenRoom r : rooms.values()) {
					if (r.autoMatch && r.joined() < r.size && r.participantOf(playerId) == null) {
						join(r, config, true);
						return;
					}
				}
			}
			roomCount++;
			int others = config.invitees.size();
			if (config.autoMatchCriteria != null)
				others += config.autoMatchCriteria.getInt("max_automatch_players");
			OpenRoom room = new OpenRoom("room" + roomCount, config.autoMatchCriteria != null, 1 + others);
			rooms.put(room.id, room);
			join(room, config, true);
			for (String invitee : config.invitees) {
				b_2 client = clients.get(invitee);
				if (client != null)
					client.invite(room.id);
			}
		}
	}

	/** Joins the room the config's invitation names; status 1 when no open room has that id. */
	public void b(final d config) {
		synchronized (lock) {
			OpenRoom room = rooms.get(config.invitationId);
			if (room != null) {
				join(room, config, false);
				return;
			}
		}
		post(new Runnable() {
			public void run() {
				config.roomListener.b(1, null);
			}
		});
	}

	/** Leaves a room: this player's participant is left and no longer connected. */
	public void a(final h listener, final String roomId) {
		synchronized (lock) {
			OpenRoom room = rooms.get(roomId);
			Participant p = room == null ? null : room.participantOf(playerId);
			if (p == null || p.b() == 4)
				return;
			room.put(new Participant(p.h(), playerId, displayName, 4, false), room.configs.get(p.h()));
			post(new Runnable() {
				public void run() {
					listener.a(0, roomId);
				}
			});
			final Room snapshot = room.snapshot();
			final ArrayList<String> peers = new ArrayList<String>();
			peers.add(p.h());
			for (Participant other : room.participants) {
				if (other.b() == 2) {
					final i status = room.configs.get(other.h()).statusListener;
					post(new Runnable() {
						public void run() {
							status.d(snapshot, peers);
							status.f(snapshot, peers);
						}
					});
				}
			}
			if (room.joined() == 0)
				rooms.remove(roomId);
		}
	}

	/** Sends data reliably to one participant; the listener hears how it went. Returns the token. */
	public int a(final com.google.android.gms.games.multiplayer.realtime.b listener, byte[] data, String roomId,
			final String participantId) {
		final int token;
		final int status;
		synchronized (lock) {
			token = ++tokenCount;
			status = send(data, roomId, participantId) ? 0 : 1;
		}
		post(new Runnable() {
			public void run() {
				listener.a(status, token, participantId);
			}
		});
		return token;
	}

	/** Sends data to every other connected participant of the room. */
	public void a(byte[] data, String roomId) {
		synchronized (lock) {
			OpenRoom room = rooms.get(roomId);
			if (room == null)
				return;
			for (Participant p : room.participants) {
				if (!p.getPlayerId().equals(playerId))
					send(data, roomId, p.h());
			}
		}
	}

	/** The id of an open invitation to this player, each handed over once; else null. */
	public String takeInvitation() {
		synchronized (lock) {
			while (!invitations.isEmpty()) {
				String id = invitations.removeFirst();
				if (rooms.containsKey(id))
					return id;
			}
			return null;
		}
	}

	/** Joins this player to a room, connected, and tells the room. Runs under the lock. */
	private void join(OpenRoom room, final d config, final boolean created) {
		final String id = "p_" + playerId;
		room.put(new Participant(id, playerId, displayName, 2, true), config);
		room.toldConnected.remove(id);
		invitations.remove(room.id);
		final Room snapshot = room.snapshot();
		post(new Runnable() {
			public void run() {
				if (created)
					config.roomListener.a(0, snapshot);
				else
					config.roomListener.b(0, snapshot);
			}
		});
		final ArrayList<String> peers = new ArrayList<String>();
		peers.add(id);
		for (Participant p : room.participants) {
			if (p.b() == 2 && !p.h().equals(id)) {
				final i status = room.configs.get(p.h()).statusListener;
				post(new Runnable() {
					public void run() {
						status.c(snapshot, peers);
						status.e(snapshot, peers);
					}
				});
			}
		}
		// Once two or more are connected, each connected member hears it once.
		if (room.joined() >= 2) {
			for (Participant p : room.participants) {
				if (p.d() && room.toldConnected.add(p.h())) {
					final h listener = room.configs.get(p.h()).roomListener;
					post(new Runnable() {
						public void run() {
							listener.c(0, snapshot);
						}
					});
				}
			}
		}
	}

	/** Posts a copy of data to a connected participant's message listener. Runs under the lock. */
	private boolean send(byte[] data, String roomId, String participantId) {
		OpenRoom room = rooms.get(roomId);
		if (room == null)
			return false;
		Participant sender = room.participantOf(playerId);
		Participant recipient = room.participant(participantId);
		if (sender == null || recipient == null || !recipient.d())
			return false;
		final com.google.android.gms.games.multiplayer.realtime.c listener =
				room.configs.get(participantId).messageListener;
		final RealTimeMessage message = new RealTimeMessage(sender.h(), data.clone());
		post(new Runnable() {
			public void run() {
				listener.a(message);
			}
		});
		return true;
	}

	/** Keeps an invitation for this player and tells its invitation listeners. */
	private void invite(final String roomId) {
		invitations.add(roomId);
		post(new Runnable() {
			public void run() {
				Invitation invitation = new Invitation(roomId);
				if (invitationListener != null)
					invitationListener.a(invitation);
				if (invitationReceivedListener != null)
					invitationReceivedListener.onInvitationReceived(invitation);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** A room as the service keeps it: its participants and the config each one joined with. */
	private static class OpenRoom {
		final String id;
		final boolean autoMatch;
		final int size;
		final ArrayList<Participant> participants = new ArrayList<Participant>();
		/** Configs by participant id. */
		final Map<String, d> configs = new HashMap<String, d>();
		/** Participants told that the room is connected. */
		final Set<String> toldConnected = new HashSet<String>();

		OpenRoom(String id, boolean autoMatch, int size) {
			this.id = id;
			this.autoMatch = autoMatch;
			this.size = size;
		}

		/** Adds a participant, or replaces the one with its id. */
		void put(Participant p, d config) {
			Participant old = participant(p.h());
			if (old == null)
				participants.add(p);
			else
				participants.set(participants.indexOf(old), p);
			configs.put(p.h(), config);
		}

		Participant participant(String id) {
			for (Participant p : participants) {
				if (p.h().equals(id))
					return p;
			}
			return null;
		}

		Participant participantOf(String playerId) {
			for (Participant p : participants) {
				if (p.getPlayerId().equals(playerId))
					return p;
			}
			return null;
		}

		int joined() {
			int count = 0;
			for (Participant p : participants) {
				if (p.b() == 2)
					count++;
			}
			return count;
		}

		Room snapshot() {
			return new Room(id, participants);
		}
	}
}
