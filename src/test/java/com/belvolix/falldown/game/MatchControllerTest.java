/*
 * Exercises MatchController with two GamesClient objects whose reliable send is replaced so the
 * bytes are recorded in sent and never delivered. Each test therefore passes the other side's
 * messages in by hand as RealTimeMessage objects through a. Messages that the controller gives its
 * handler are recorded only once the main looper runs, which countdown forces with idle. The
 * shared room names its participants "a" and "b", tied to the host's and guest's player ids.
 */
package com.belvolix.falldown.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchControllerTest {

	/** Reliable messages the controllers sent. */
	private final List<byte[]> sent = new ArrayList<byte[]>();
	/** Messages the controllers gave their handler. */
	private final List<Message> handled = new ArrayList<Message>();
	/**
	 * handleMessage runs only when the main looper dispatches, so handled stays empty until the
	 * looper is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			handled.add(Message.obtain(message));
		}
	};
	/**
	 * Each GamesClient takes a new player id in its constructor, so host.d() and guest.d() differ.
	 */
	private final GamesClient host = client(), guest = client();
	/** Listed out of order: the host is "a", the lowest id. */
	private final Room room = new Room("room", new ArrayList<Participant>(Arrays.asList(
			new Participant("b", guest.d(), "Guest", 2, true), new Participant("a", host.d(), "Host", 2, true))));

	private GamesClient client() {
		return new GamesClient() {
			@Override
			public int a(b listener, byte[] data, String roomId, String participantId) {
				sent.add(data);
				return 0;
			}
		};
	}

	/** A player's controller in the room, after the other participant's ready message. */
	private MatchController ready(GamesClient player, String other) {
		MatchController match = new MatchController(handler, player);
		// restartMatch comes first so the controller knows the room before the other participant's
		// byte 5 arrives through a.
		match.restartMatch(room);
		match.a(new RealTimeMessage(other, new byte[] {5}));
		return match;
	}

	private static RealTimeMessage timeSync(long elapsedNanos) {
		// Nine bytes from "a": a leading 2, then the elapsed nanoseconds as a big-endian long,
		// which is ByteBuffer's default order.
		return new RealTimeMessage("a", ByteBuffer.allocate(9).put((byte) 2).putLong(elapsedNanos).array());
	}

	/** Seconds left of the countdown, as the handler is told. */
	private float countdown(MatchController match) {
		match.tickCountdown();
		// tickCountdown hands the remaining seconds to the handler. Idling the main looper
		// delivers them, and the last handled message carries them as a Float.
		shadowOf(Looper.getMainLooper()).idle();
		return (Float) handled.get(handled.size() - 1).obj;
	}

	@Test
	public void lowestIdHostsAndItsPackedRowsUnpackTheSame() {
		// The host, "a", reaches Countdown once the guest is ready, and its last reliable send is
		// 421 bytes long. The guest waits in WaitingMap until those bytes come through a. After
		// that, both controllers yield the same 420 rows from generateRow, and then the guest's
		// returns null.
		MatchController hostMatch = ready(host, "b");
		assertEquals("a", hostMatch.hostId);
		assertEquals(GameState.Countdown, hostMatch.getState());
		byte[] map = sent.get(sent.size() - 1);
		assertEquals(421, map.length);
		MatchController guestMatch = ready(guest, "a");
		assertEquals("a", guestMatch.hostId);
		assertEquals(GameState.WaitingMap, guestMatch.getState());
		guestMatch.a(new RealTimeMessage("a", map));
		assertEquals(GameState.Countdown, guestMatch.getState());
		for (int i = 0; i < 420; i++)
			assertArrayEquals(hostMatch.generateRow(), guestMatch.generateRow());
		assertNull(guestMatch.generateRow());
	}

	@Test
	public void timeSyncOnlyMovesTheStartEarlier() {
		MatchController match = ready(guest, "a");
		match.a(new RealTimeMessage("a", new byte[] {1}));
		// A reported 3e9 ns leaves about 2 s of countdown. The next sync reports less elapsed
		// time, 1e9 ns, which would set the start later, so the 2 s stay as they were.
		match.a(timeSync(3000000000L));
		assertEquals(2f, countdown(match), 0.1f);
		match.a(timeSync(1000000000L));
		assertEquals(2f, countdown(match), 0.1f);
	}

	@Test
	public void messagesOutOfTurnAreRefused() {
		MatchController match = ready(guest, "a");
		Player other = MultiplayerTest.other(match);
		// Two messages come from the host before play: a 13-byte one holding two floats and an
		// int, and a 5-byte one holding an int. Neither changes the other player's score or left
		// flag.
		match.a(new RealTimeMessage("a", ByteBuffer.allocate(13).put((byte) 3).putFloat(1).putFloat(2).putInt(7).array()));
		match.a(new RealTimeMessage("a", ByteBuffer.allocate(5).put((byte) 4).putInt(9).array()));
		assertEquals(0, other.score);
		assertFalse(other.left);
		// "x" is not a participant of the room.
		match.a(new RealTimeMessage("x", new byte[] {5}));
		assertEquals(6, handled.get(handled.size() - 1).what);
	}
}
