/*
 * Runs the single-player and multiplayer game screen. It binds the layout views, a GL surface with
 * its renderer and a GameWorld, and it turns accelerometer readings, d-pad keys or touches into
 * the world's tilt value. Lifecycle callbacks start and stop an UpdateThread and a PhysicsThread.
 * startGame, resumeGame, showMenu and stopGame move the world between ready, playing and paused,
 * and they show or hide the pause button, music switch, ad banner and game-over panel to match. In
 * multiplayer mode onCreate adds a MatchController and a MultiplayerFragment, and room callbacks,
 * results for request codes 10000 to 10002 and the fragment's button callbacks keep the room field
 * current and pick the fragment screen.
 */
package com.belvolix.falldown.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.a.a.a.bm;
import com.google.a.a.a.n;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.b_2;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.belvolix.btools.SoundPlayer;
import com.belvolix.btools.view.VolumeSwitch;
import com.belvolix.falldown.FallDownMenu;
import com.belvolix.falldown.R;
import com.belvolix.falldown.ScoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FallDownGame extends FragmentActivity implements SensorEventListener, SurfaceHolder.Callback,
		View.OnClickListener, View.OnTouchListener, Animation.AnimationListener, AdListener,
		com.google.android.gms.games.multiplayer.c, com.google.android.gms.games.multiplayer.realtime.h,
		com.google.android.gms.games.multiplayer.realtime.i, com.google.b.a.a.b, MultiplayerListener {

	/**
	 * Band edges used by formatRange to label a score for analytics. Each edge is the exclusive
	 * upper end of the band below it.
	 */
	private static final int[] scoreBands = {10, 20, 50, 100, 150, 200, 250, 300};
	/**
	 * Band edges for the number of games played in one session, reported from onStop.
	 */
	private static final int[] gameCountBands = {2, 5, 10, 15, 20, 30, 50};
	
	private FallDownGLView glView;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * startGame replaces this thread only when it is dead. onStart replaces it when its running
	 * flag is false. stopGame and onStop only clear that flag.
	 */
	private UpdateThread gameLoopThread = null;
	/**
	 * It is interrupted on every switch between playing and paused. onStop also clears its running
	 * flag, so the next onStart creates a new one.
	 */
	private PhysicsThread backgroundThread = null;
	/**
	 * Passed to GameRenderer in onCreate. Key, touch and sensor handlers write its tilt field
	 * directly, and surfaceChanged writes its screenHeight.
	 */
	GameWorld gameEngine;
	private GameRenderer renderer = null;
	/**
	 * Obtained from signInClient in onCreate and shared with the MatchController. createRoom,
	 * joinRoom and the leave paths call it with room configs or with room.b().
	 */
	private b_2 roomClient;
	
	private SharedPreferences preferences;

	private TextView multiplayerInfoText = null;
	private FragmentManager fragmentManager;
	private MultiplayerFragment multiplayerFragment;
	private ViewGroup fragmentContainer;
	private SignInButton signInButton;
	private ViewGroup signInBar;
	
	private bm analyticsTracker;
	private AdView adView;
	private Animation adAnimation;

	/**
	 * Zeroed in onStart and reported in bands from onStop. It rises only when resumeGame starts
	 * from STATE_READY, so unpausing a game does not count as a new one.
	 */
	private int gameCount;
	/**
	 * Session maximum over the scores passed to finishGame. It is reset in onStart.
	 */
	private int bestScore;

	protected boolean isPaused = false;
	private int displayRotation;

	Vibrator vibrator = null;
	/**
	 * Set once in onCreate from the ball_control preference. When it is false, the accelerometer
	 * is registered in onResume and unregistered in onPause.
	 */
	private boolean touchControl = false;
	/**
	 * The d-pad key that last set tilt. Suppose the player presses left, then right, then releases
	 * left: tilt stays at +1.6, because only releasing right resets it.
	 */
	private int lastKeyCode = 0;
	/**
	 * Ids of the fingers still down, in press order. onTouch steers by the last one, so the newest
	 * finger wins.
	 */
	private Vector<Integer> pointerIds;

	SoundPlayer soundPlayer = null;

	// GUI Components
	TextView scoreText;
	private ImageView pauseButton;
	ImageView gameplayButton;
	private View gameOverDialog;

	private TextView gameOverTitle;
	private Button replayButton;
	private Button menuButton;
	private VolumeSwitch musicSwitch;

	/**
	 * onStart shows this while the background scene is enabled and renderer.endNotified is false.
	 * onPause dismisses it.
	 */
	ProgressDialog loadingDialog;

	/**
	 * Given to GameWorld in onCreate. stateHandler goes to the MatchController in multiplayer
	 * mode.
	 */
	private final GameMessageHandler messageHandler = new GameMessageHandler(this);
	private final GameStateHandler stateHandler = new GameStateHandler(this);

	// Multiplayer
	boolean multiplayer = false;
	/**
	 * Created only when the multiplayer intent extra is true. The room callbacks, hasTooFewPlayers
	 * and the fragment callbacks call it without a null check.
	 */
	MatchController multiplayerController;
	/**
	 * Most room callbacks replace this with the room object they receive, so later leave and
	 * replay calls use the newest copy. Leaving the room sets it to null.
	 */
	private Room room  = null;
	/**
	 * Set by cancelRoomActivity so the result that then comes back for request 10002 is dropped.
	 * startWaitingRoom clears it for the next launch.
	 */
	private boolean ignoreRoomResult = false;
	// True while the waiting room started for 10002 covers this activity.
	private boolean waitingRoomShown = false;
	/**
	 * Built with this activity. onCreate, onStart, onStop and onActivityResult forward to it, and
	 * its a(String) is called with the error and status texts.
	 */
	com.google.b.a.a.a signInClient = new com.google.b.a.a.a(this);
	
	/**
	 * Finds the first edge above value and labels the range below it. For 57 with scoreBands, the
	 * first edge above is 100, so the label is "50-99". Values below the first edge, negatives
	 * included, give "0-9". Values at or past the last edge, such as 300 or 412, give "300+". The
	 * bands must be ascending for the first match to be the right range.
	 */
	private String formatRange(int value, int[] bands){
		String result = null;
		for (int i=0; i<bands.length; i++){
			if (value < bands[i]){
				if (i == 0)
					result = "0-" + (bands[0]-1);
				else{
					result = "" + bands[i-1] + "-" + (bands[i]-1);
				}
				break;
			}
		}
		if (result == null)
			result = "" + bands[bands.length-1] + "+";
		return result;
	}

	/**
	 * Does nothing while the world is already paused, so a focus loss followed by onPause does not
	 * replay the ad animation. Otherwise it pauses the world and music and interrupts the
	 * background thread. It then slides in the ad banner, loading an ad only when none is ready,
	 * and shows the gameplay button only in single-player when asked.
	 */
	private void showMenu(boolean showGameplayButton) {
		if (gameEngine.getState() != GameWorld.STATE_PAUSED) {
			pauseButton.setVisibility(View.GONE);
			musicSwitch.setVisibility(View.VISIBLE);
			gameEngine.pause();
			soundPlayer.pause();
			if (backgroundThread != null)
				backgroundThread.interrupt();

			adView.setVisibility(View.VISIBLE);
			adView.startAnimation(adAnimation);
			if (!adView.isReady())
				adView.loadAd(new AdRequest());
			if (showGameplayButton && !multiplayer)
				gameplayButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called with the final local score. In single-player it clears the update thread's running
	 * flag, shows the menu and game-over panel, then saves the stored scores. In multiplayer it
	 * only reports the loss to the controller and leaves the screen as it is.
	 */
	void finishGame(int score){
		bestScore = Math.max(bestScore,  score);
		if (!multiplayer){
			stopGame();
			showMenu(false);
			showGameOver();
			// Holding ScoreList.lock across load, change and save stops any other holder of that
			// lock from saving in between and losing this update.
			synchronized(ScoreList.lock){
				ScoreList list = new ScoreList(15);
				list.loadFromFile(this, "falldown_scores_1");
				list.addScore(gameEngine.getScore(), "NONAME");
				list.increment(R.string.achievement_amateur);
				list.increment(R.string.achievement_pro);
				list.saveToFile(this, "falldown_scores_1");
			}
			openMainMenu();
		}
		else{
			multiplayerController.sendLost(score);
		}
		// Both modes log the end. The second event buckets the score, so for example 120 is
		// labelled "100-149".
		analyticsTracker.a("Game", "End", "end", (long)score);
		analyticsTracker.a("Game", "EndHist", formatRange(score, scoreBands), (long)score);
	}
	
	/**
	 * 0 hides the container; any other value is shown by multiplayerFragment, which exists only in
	 * multiplayer mode.
	 */
	private void setFragmentState(int state){
		// Callers pass 1 after failures, cancellations or leaving a room, 2 while a room request
		// is pending, and 3 after finishMultiplayerGame has filled in the scores.
		if (state == 0)
			fragmentContainer.setVisibility(View.GONE);
		else{
			fragmentContainer.setVisibility(View.VISIBLE);
			multiplayerFragment.showScreen(state);
		}
	}
	
	/**
	 * Marks the 10002 activity as covering this one before launching it, so onStop does not leave
	 * the room while it is shown. It also re-enables result handling that an earlier
	 * cancelRoomActivity turned off.
	 */
	private void startWaitingRoom(Room room) {
		ignoreRoomResult = false;
		waitingRoomShown = true;
		startActivityForResult(roomClient.a(room, 2), 10002);
	}

	/**
	 * The title is the localized score label followed by the world's current score.
	 */
	private void showGameOver() {
		gameOverTitle.setText(getText(R.string.game_score)
				+ Integer.toString(gameEngine.getScore()));
		gameOverDialog.setVisibility(View.VISIBLE);
	}

	private void hideGameOver() {
		if (gameOverDialog != null)
			gameOverDialog.setVisibility(View.GONE);
	}

	/**
	 * Resets the world, rewinds the music to track 0 and starts a new update thread only if none
	 * is alive. It does not call start on the world, so onClick follows it with resumeGame.
	 */
	private void startGame() {
		scoreText.setText(getText(R.string.game_score) + "0");
		gameEngine.reset();
		if (soundPlayer != null)
			soundPlayer.setTrack(0);
		if (gameLoopThread == null || !gameLoopThread.isAlive()) {
			gameLoopThread = new UpdateThread(this);
			gameLoopThread.start();
		}
	}

	/**
	 * Does nothing while the world is playing. Otherwise it hides the game-over panel and gameplay
	 * button and shows the pause button only in single-player. It counts a game when starting from
	 * STATE_READY, starts the world and music, and hides the ad banner after stopping any load in
	 * progress.
	 */
	private void resumeGame() {
		if (gameEngine != null && gameEngine.getState() != GameWorld.STATE_PLAYING) {
			hideGameOver();
			gameplayButton.setVisibility(View.GONE);
			if (!multiplayer && pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
			if (musicSwitch != null)
				musicSwitch.setVisibility(View.GONE);
			if (gameEngine.getState() == GameWorld.STATE_READY)
				gameCount++;
			gameEngine.start();
			if (soundPlayer != null)
				soundPlayer.play();
			if (backgroundThread != null)
				backgroundThread.interrupt();

			if (adView != null) {
				adView.stopLoading();
				adView.setVisibility(View.GONE);
			}
		}
	}

	private void pauseGame() {
		showMenu(true);
	}

	/**
	 * Clears the update thread's flag and interrupts the background thread without joining either.
	 * The world's state is not changed here.
	 */
	private void stopGame() {
		if (gameLoopThread != null)
			gameLoopThread.running = false;
		if (soundPlayer != null) {
			soundPlayer.pause();
		}
		if (backgroundThread != null)
			backgroundThread.interrupt();
	}

	/**
	 * Only calls FallDownMenu.updateAchievements with this activity and the sign-in client. It is
	 * reached after single-player finishGame and after a successful sign-in.
	 */
	private void openMainMenu() {
		FallDownMenu.updateAchievements(this, signInClient);
	}
	
	/**
	 * Has the controller restart the match in the current room, then logs the size of room.j().
	 * The room must be non-null here.
	 */
	private void startMultiplayerGame() {
		multiplayerController.restartMatch(room);
		analyticsTracker.a("Multiplayer", "game", "start", (long)room.j().size());
	}

	// Multiplayer
	private com.google.android.gms.games.multiplayer.realtime.f newRoomBuilder() {
		return com.google.android.gms.games.multiplayer.realtime.d.a(this).a(multiplayerController)
				.a(this);
	}

	/**
	 * Sets the flag before finishActivity, so whatever result 10002 then delivers is already
	 * marked to be dropped when onActivityResult sees it.
	 */
	private void cancelRoomActivity() {
		ignoreRoomResult = true;
		finishActivity(10002);
	}
	
	/**
	 * Builds a config for the invitation id, hands it to roomClient and shows fragment state 2
	 * until a room callback reports back.
	 */
	private void joinRoom(String invitationId) {
		// accept invitation
		com.google.android.gms.games.multiplayer.realtime.f builder = newRoomBuilder().a(invitationId);

		com.google.android.gms.games.multiplayer.realtime.d roomConfig = builder.a();
		roomClient.b(roomConfig);
		setFragmentState(2);
	}

	/**
	 * Uses the same bundle factory that the 10000 result feeds with minimum and maximum auto-match
	 * counts, here both 1, then shows fragment state 2 while the request is pending.
	 */
	private void createRoom() {
		Bundle autoMatchCriteria = com.google.android.gms.games.multiplayer.realtime.d.a(1, 1, 0L);
		com.google.android.gms.games.multiplayer.realtime.f roomBuilder = newRoomBuilder();
		roomBuilder.a(autoMatchCriteria);
		com.google.android.gms.games.multiplayer.realtime.d roomConfig = roomBuilder.a();
		roomClient.a(roomConfig);
		setFragmentState(2);
	}
	
	
	/**
	 * Closes the 10002 activity first so its result is ignored, and leaves the current room if
	 * there is one. It then stops play, shows the menu and returns the fragment to state 1. It is
	 * called from onStop and from the callbacks that find too few players.
	 */
	final void leaveMultiplayerRoom() {
		cancelRoomActivity();
		if (room != null)
			roomClient.a(this, room.b());
		room = null;
		stopGame();
		showMenu(false);
		setFragmentState(1);
	}



	
	@Override
	public void a() {
		signInBar.setVisibility(View.VISIBLE);
		analyticsTracker.a("Google+", "SignIn", "Failed", 0L);
	}

	/**
	 * Rounds the remaining seconds up: 2.3 shows 3, and any fraction above zero shows at least 1.
	 */
	public void showCountdown(float countdown) {
		multiplayerInfoText.setVisibility(View.VISIBLE);
		multiplayerInfoText.setText(String.format(getString(R.string.game_multiplayer_countdown), (int)Math.ceil(countdown)));
	}
	
	/**
	 * Fills the format with count + 1 and the controller's player count, so a count of 2 with four
	 * players gives 3 and 4.
	 */
	public void showPlayerCount(int count){
		String text = String.format(getString(R.string.game_multiplayer_nplayers), count + 1, multiplayerController.getPlayers().size());
		multiplayerInfoText.setVisibility(View.VISIBLE);
		multiplayerInfoText.setText(text);		
	}

	@Override
	public void a(int statusCode, Room room) {
		if (statusCode != 0) {
			signInClient.a("Error " + statusCode + " encountred while creating the room.");
			setFragmentState(1);
		} else{
			setFragmentState(0);
			this.room = room;
			startWaitingRoom(room);
		}
		
	}

	@Override
	public void a(int statusCode, String roomId) {
	}

	@Override
	public void a(Invitation invitation) {
		signInClient.a("Invitation received");
		
	}

	@Override
	public void a(Room r) {
	}

	@Override
	public void a(Room room, List<String> peers) {
	}

	@Override
	public void b() {
		signInBar.setVisibility(View.GONE);
		openMainMenu();
		roomClient.a(this);
		// An invitation handed over by the menu is joined once.
		String invitationId = getIntent().getStringExtra("invitation");
		if (invitationId != null) {
			getIntent().removeExtra("invitation");
			joinRoom(invitationId);
		}

		analyticsTracker.a("Google+", "SignIn", "Success", 1L);
	}

	@Override
	public void b(int statusCode, Room room) {
		if (statusCode != 0) {
			signInClient.a("Error " + statusCode + " encountred while joining the room.");
			setFragmentState(1);
		} else{
			setFragmentState(0);
			this.room = room;
			startWaitingRoom(room);
		}
	}

	@Override
	public void b(Room r) {
	}

	@Override
	public void b(Room room, List<String> peers) {
		this.room = room;
		if (hasTooFewPlayers(room)){
			leaveMultiplayerRoom();
			signInClient.a("Game cancelled: other players quit.");
		}
	}

	/**
	 * Hides the countdown text, resets the world and starts it through resumeGame.
	 */
	public void onCountdownFinished(){
		multiplayerInfoText.setVisibility(View.GONE);
		gameEngine.reset();
		resumeGame();
	}

	@Override
	public void c(int statusCode, Room room) {
		if (statusCode != 0) {
			signInClient.a("Error " + statusCode + " encountred while joining the room.");
			setFragmentState(1);
		} else{
			this.room = room;
		}
		
	}

	@Override
	public void c(Room r) {
		this.room = r;
	}


	@Override
	public void c(Room room, List<String> peers) {
		this.room = room;
	}

	/**
	 * Stops play and logs the room size. It then sorts a copy of the controller's players in
	 * reverse natural order, so the first entry is the one that compares highest; the sort is
	 * stable, so on a tie the player listed first takes the top slot. The win achievement counts
	 * only when the local id matches that entry. Counters are saved under ScoreList.lock, and
	 * fragment state 3 shows the sorted list.
	 */
	public void finishMultiplayerGame() {
		stopGame();
		showMenu(false);
		analyticsTracker.a("Multiplayer", "game", "end", (long)room.j().size());
		
		List<Player> players = new ArrayList<Player>(multiplayerController.getPlayers());
		Collections.sort(players, Collections.reverseOrder());
		
		synchronized(ScoreList.lock){
			ScoreList list = new ScoreList(15);
			list.loadFromFile(this, "falldown_scores_1");
			
			String myId = multiplayerController.getLocalPlayer().playerId;
			list.increment(R.string.achievement_multiplayer);
			if (myId.equals(players.get(0).playerId))
				list.increment(R.string.achievement_multiplayerwin);
			list.saveToFile(this, "falldown_scores_1");
		}
		
		FallDownMenu.updateAchievements(this, signInClient);
		multiplayerFragment.showScores(players);
		setFragmentState(3);
	}

	@Override
	public void d(Room r) {
	}

	@Override
	public void d(Room room, List<String> peers) {
		this.room = room;
		if (hasTooFewPlayers(room) && multiplayerController.getState() != GameState.Ended){
			leaveMultiplayerRoom();
			signInClient.a("Game cancelled: other players quit.");
		}else{
			multiplayerController.roomJoined(room);
		}
	}

	@Override
	public void onQuickGame() {
		createRoom();
	}

	@Override
	public void e(Room room, List<String> peers) {
		this.room = room;
	}

	/**
	 * Always false while the controller is playing. Otherwise it counts the participants for which
	 * p.d() is true and p.b() equals 2, and returns true below 2. For example, one such
	 * participant among three gives true.
	 */
	boolean hasTooFewPlayers(Room r){
		if (multiplayerController.isPlaying())
			return false;
		
		int count = 0;
		for (Participant p: r.g()){
			if (p.d() && p.b() == 2)
				count++;
		}
		return (count < 2);
	}
	
	@Override
	public void onInvite() {
		startActivityForResult(roomClient.a(1, 3), 10000);
		setFragmentState(0);
	}
	
	@Override
	public void f(Room room, List<String> peers) {
		this.room = room;
		if (hasTooFewPlayers(room)){
			leaveMultiplayerRoom();
			signInClient.a("Game cancelled: other players quit.");
		}
	}
	
	@Override
	public void onSeeInvites() {
		startActivityForResult(roomClient.f(), 10001);
		setFragmentState(0);
	}

	@Override
	public void onReplay() {
		startGame();
		if (hasTooFewPlayers(room)){
			roomClient.a(this, room.b());
			createRoom();
		}
		else{
			setFragmentState(0);
			startMultiplayerGame();
		}
	}

	@Override
	public void onMenu() {
		roomClient.a(this, room.b());
		room = null;
		setFragmentState(1);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// Every result goes to signInClient before the request codes below are handled.
		super.onActivityResult(requestCode, responseCode, intent);
		
		signInClient.a(requestCode, responseCode, intent);
		
		// 10001 joins the invitation returned in the extras, 10000 builds a room for the chosen
		// invitees, and 10002 starts or abandons the match.
		if (requestCode == 10001) { // Accept invitation
			if (responseCode != Activity.RESULT_OK) {
				setFragmentState(1);
				return;
			}
			Bundle extras = intent.getExtras();
					
			Invitation invitation = (Invitation) extras
					.getParcelable("invitation");
			joinRoom(invitation.c());
		} else if (requestCode == 10000) { // Create or invite players
			if (responseCode != Activity.RESULT_OK) {
				setFragmentState(1);
				return;
			}
			ArrayList<String> invitees = intent.getStringArrayListExtra("players");
			int minAutoMatchPlayers = intent.getIntExtra("min_automatch_players", 0);
			int maxAutoMatchPlayers = intent.getIntExtra("max_automatch_players", 0);
			Bundle autoMatchCriteria = null;
			
			// With no auto-match minimum above zero, the room is built from the invitees alone.
			if (minAutoMatchPlayers > 0)
				autoMatchCriteria = com.google.android.gms.games.multiplayer.realtime.d.a(minAutoMatchPlayers, maxAutoMatchPlayers, 0L);
			
			com.google.android.gms.games.multiplayer.realtime.f builder = newRoomBuilder();
			builder.a(invitees);

			if (autoMatchCriteria != null)
				builder.a(autoMatchCriteria);	
			
			com.google.android.gms.games.multiplayer.realtime.d roomConfig = builder.a();
			roomClient.a(roomConfig);
			setFragmentState(2);
		} else if (requestCode == 10002){ //WaitingRoom result
			// Cleared before the ignore check, so onStop leaves the room normally again even when
			// this result is dropped.
			waitingRoomShown = false;
			if (ignoreRoomResult){
				return;
			}
			if (responseCode == Activity.RESULT_OK) { //Start
				setFragmentState(0);
				startMultiplayerGame();
			} else if (responseCode == Activity.RESULT_CANCELED){	//Back
				if (room != null)
					roomClient.a(this, room.b());
				setFragmentState(1);
			} else if (responseCode == 10005){
				if (room != null)
					roomClient.a(this, room.b());
				setFragmentState(1);
			}
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		adView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void onBackPressed() {
		if (gameEngine.getState() == GameWorld.STATE_PLAYING
				|| gameEngine.getState() == GameWorld.STATE_PAUSED) {
			showMenu(false);
			showDialog(1);
		} else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (fragmentContainer.getVisibility() != View.VISIBLE){
			if (v == replayButton) {
				startGame();
				resumeGame();
			} else if (v == menuButton) {
				finish();
			} else if (v == signInButton){
				signInClient.h();
			} else if (v == pauseButton) {
				analyticsTracker.a("Game", "Pause", "press", 0L);
				pauseGame();
			} else if (gameOverDialog.getVisibility() != View.VISIBLE
					&& (gameEngine.getState() == GameWorld.STATE_READY || gameEngine
							.getState() == GameWorld.STATE_PAUSED) && !multiplayer)
				resumeGame();
		}
	}

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Binds the views, creates the world and renderer, reads the multiplayer extra and the
		// preferences, then prepares sound, vibration, input, sign-in and the ad banner. The
		// threads start in onStart and the sensor is registered in onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The rotation is read once here, and onSensorChanged maps axes by this value for the
		// activity's whole life.
		displayRotation = display.getRotation();

		glView = (FallDownGLView) findViewById(R.id.game_surface);
		scoreText = (TextView) findViewById(R.id.score_txt);
		pauseButton = (ImageView) findViewById(R.id.pause_btn);
		gameplayButton = (ImageView) findViewById(R.id.gameplay_btn);
		gameOverDialog = findViewById(R.id.game_over_dialog);
		gameOverTitle = (TextView) findViewById(R.id.game_over_title_txt);
		replayButton = (Button) findViewById(R.id.replay_btn);
		menuButton = (Button) findViewById(R.id.menu_btn);
		multiplayerInfoText = (TextView) findViewById(R.id.txt_multiplayer_infos);
		musicSwitch = (VolumeSwitch) findViewById(R.id.music_switch);

		scoreText.setText(getText(R.string.game_score) + "0");
		glView.getHolder().setFormat(PixelFormat.RGBA_8888);
		glView.getHolder().addCallback(this);
		glView.setOnTouchListener(this);

		gameEngine = new GameWorld(messageHandler);
		gameEngine.reset();

		if (renderer == null)
			renderer = new GameRenderer(this, gameEngine, new GameEventHandler(this));
		glView.setRenderer(renderer);

		pauseButton.setVisibility(View.GONE);
		
		signInClient.a(this, 3);
		roomClient = signInClient.b();
		
		multiplayer = getIntent().getBooleanExtra("multiplayer", false);
		fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
		// In multiplayer the container starts visible, which makes onClick ignore all buttons
		// until a callback hides it.
		if (multiplayer){ // Init multiplayer
			gameplayButton.setVisibility(View.GONE);
			fragmentManager = getSupportFragmentManager();
			multiplayerFragment = new MultiplayerFragment();
			fragmentManager.beginTransaction().add(R.id.fragment_container, multiplayerFragment).commit();
			multiplayerController = new MatchController(stateHandler, roomClient);
			fragmentContainer.setVisibility(View.VISIBLE);
			gameEngine.setObserver(multiplayerController);
		}
		
		gameOverDialog.setVisibility(View.GONE);

		// **************************************************
		// Find shared preferences and sensor
		// **************************************************
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean enableVibrations = preferences.getBoolean("enable_vibrations",
				false);
		// Any ball_control value other than "touch", including the default "accel", selects the
		// accelerometer.
		String ballControl = preferences.getString("ball_control", "accel");
		touchControl = ballControl.equals("touch");
		renderer.sceneActive = preferences.getBoolean("show_background", true);

		// **************************************************
		// Setup sounds
		// **************************************************
		soundPlayer = new SoundPlayer(this, R.raw.ecriture_remix, new int[0]);
		musicSwitch.setSoundPlayer(soundPlayer);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// **************************************************
		// Setup vibrator
		// **************************************************
		if (enableVibrations)
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// **************************************************
		// Setup controls
		// **************************************************
		if (touchControl) {
			glView.setOnTouchListener(this);
		} else {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        signInBar = (ViewGroup) findViewById(R.id.sign_in_bar);
        
        n.a().a((Context) this);
		analyticsTracker = n.b();
		
		// Ad View
		adView = (AdView) findViewById(R.id.ad_view);
		adView.setAdListener(this);
		adAnimation = AnimationUtils.loadAnimation(this, R.anim.ad_show_anim);
		
		replayButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		
	}

	/**
	 * Builds dialog 1 as the exit confirmation and dialogs 4 to 6 as one-button notices. Any other
	 * id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 1: // exit confirm
			builder
					.setMessage(getText(R.string.game_exit_confirm))
					.setCancelable(false)
					.setPositiveButton(getText(android.R.string.yes),
							new FinishOnClickListener(this))
					.setNegativeButton(getText(android.R.string.no),
							new ShowViewOnClickListener(this));
			dialog = builder.create();
			break;
		case 4: // Not connected
			builder.setMessage(getText(R.string.game_not_connected))
					.setCancelable(false)
					.setPositiveButton(getText(android.R.string.ok), null);
			builder.setTitle(R.string.error).setIcon(
					android.R.drawable.ic_dialog_alert);
			dialog = builder.create();
			break;
		case 5: // Score OK
			builder.setMessage(getText(R.string.game_score_sent_ok))
					.setCancelable(false)
					.setPositiveButton(getText(android.R.string.ok), null);
			builder.setTitle(R.string.congrats).setIcon(
					android.R.drawable.ic_dialog_info);
			dialog = builder.create();
			break;
		case 6: // Score NOK
			builder.setMessage(getText(R.string.game_score_sent_failure))
					.setCancelable(false)
					.setPositiveButton(getText(android.R.string.ok), null);
			builder.setTitle(R.string.error).setIcon(
					android.R.drawable.ic_dialog_alert);
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		soundPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			gameEngine.tilt = -1.6f;
			lastKeyCode = keyCode;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
			gameEngine.tilt = 1.6f;
			lastKeyCode = keyCode;
			break;
		default:
			success = super.onKeyDown(keyCode, event);
			break;
		}
		return success;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean success;
		// Keys other than the last steering key fall through to the default handler, even other
		// d-pad keys.
		if (keyCode == lastKeyCode){
			gameEngine.tilt = 0.0f;
			lastKeyCode = 0;
			success = true;
		}
		else
			success = super.onKeyUp(keyCode, event);
		return success;
	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	protected void onPause() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
		if (!touchControl)
			sensorManager.unregisterListener(this);
		if (!multiplayer){
			pauseGame();
		}
		super.onPause();
		glView.onPause();
	}

	@Override
	public void onPresentScreen(Ad ad) {

	}

	@Override
	public void onReceiveAd(Ad ad) {
		if (adView.getVisibility() == View.VISIBLE)
			adView.startAnimation(adAnimation);
	}

	@Override
	public void onResume() {
		super.onResume();
		glView.onResume();
		if (!touchControl) 
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		glView.setOnClickListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (displayRotation) {
		case Surface.ROTATION_0:
			gameEngine.tilt = -event.values[0];
			break;
		case Surface.ROTATION_90:
			gameEngine.tilt = event.values[1];
			break;
		case Surface.ROTATION_180:
			gameEngine.tilt = event.values[0];
			break;
		case Surface.ROTATION_270:
			gameEngine.tilt = -event.values[1];
			break;
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();
		gameCount = 0;
		bestScore = 0;

		if (renderer.sceneActive && !renderer.endNotified) {
			loadingDialog = ProgressDialog.show(FallDownGame.this, "",
					getText(R.string.game_loading), true, false);
		}
		// Checks the running flag rather than isAlive, so a thread whose flag onStop cleared is
		// replaced even if it has not yet exited.
		if (gameLoopThread == null || !gameLoopThread.running) {
			gameLoopThread = new UpdateThread(this);
			gameLoopThread.start();
		}
		if (backgroundThread == null || !backgroundThread.running) {
			backgroundThread = new PhysicsThread(this);
			backgroundThread.start();
		}

		signInClient.a(this);
		gameplayButton.setVisibility(multiplayer ? View.GONE: View.VISIBLE);
		n.a().a(this);
	}

	@Override
	public void onStop() {
		gameLoopThread.running = false;
		backgroundThread.running = false;
		backgroundThread.interrupt();
		if (gameCount > 0){
			// Analytics exceptions are caught and ignored, so the rest of onStop still runs.
			try {
				analyticsTracker.a("GameSerie", "BestScore", formatRange(bestScore, scoreBands), (long)bestScore);
				analyticsTracker.a("GameSerie", "GameNumber", formatRange(gameCount, gameCountBands), (long)gameCount);
			}catch(Exception e){
				
			}
		}
		// Leaving the activity leaves the room, unless the waiting room covers it and answers.
		if (multiplayer && !waitingRoomShown)
			leaveMultiplayerRoom();
		super.onStop();
		n.a().b(this);
		signInClient.d();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (touchControl && gameEngine != null
				&& gameEngine.getState() == GameWorld.STATE_PLAYING) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerIds = new Vector<Integer>();
				pointerIds.add(event.getPointerId(0));
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointerIds == null)
					pointerIds = new Vector<Integer>();
				pointerIds.add(event.getPointerId(event.getActionIndex()));
				break;
			case MotionEvent.ACTION_UP:
				// The last finger leaving clears the list and zeroes tilt at once.
				pointerIds = null;
				gameEngine.tilt = 0;
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				int index = event.getActionIndex();
				int id = event.getPointerId(index);
				if (pointerIds != null)
					pointerIds.removeElement(id);
				break;
			}
			// A finger pressed before the game ran is not tracked.
			if (pointerIds == null || pointerIds.isEmpty()) {
				gameEngine.tilt = 0;
				return true;
			}
			// findPointerIndex gives -1 when that id is not in this event, and then tilt is left
			// as it was.
			int pointerIndex = event.findPointerIndex(pointerIds.lastElement());
			if (pointerIndex == -1)
				return true;
			float x = event.getX(pointerIndex);
			if (x < v.getWidth() / 2d)
				gameEngine.tilt = -1.6f;
			else
				gameEngine.tilt = 1.6f;
			return true;
		}
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus)
			pauseGame();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Scales the surface aspect ratio to a width of 480. A 720×1280 surface gives 1280 / 720 ×
		// 480 ≈ 853.3.
		gameEngine.screenHeight = (float)height / (float)width * 480;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}


}
