/*
 * Runs the game's main menu: one click handler serves every button, launching FallDownGame for
 * single or multiplayer play, opening leaderboard and achievement screens, and switching between a
 * sign-in and a sign-out bar. The signedOut flag picks the visible bar; it is recomputed from
 * gameHelper.c() in onCreate and onResume and set by the callbacks a() and b(). When b() fires,
 * progress saved locally by ScoreList is pushed to the GamesClient and then cleared.
 */
package com.belvolix.falldown;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.a.a.a.bm;
import com.google.a.a.a.n;
import com.google.ads.AdView;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.belvolix.falldown.game.FallDownGame;

public class FallDownMenu extends FragmentActivity implements View.OnClickListener, OnInvitationReceivedListener,
		com.google.b.a.a.b {

	private Button newGameButton;
	private Button multiplayerButton;
	private Button bestScoresButton;
	private Button achievementsButton;
	private Button preferencesButton;
	private SignInButton signInButton;
	private Button signOutButton;
	private ProgressBar signInProgress;
	private ViewGroup signInBar;
	private ViewGroup signOutBar;
	private AdView adView;

	private boolean signedOut = true;
	/**
	 * Set when a game activity is started and cleared in onResume, so repeated taps before the
	 * menu returns start only one game.
	 */
	private boolean gameLaunched = false;

	protected com.google.b.a.a.a gameHelper;
	private final int requestCode = 5001;
	private bm tracker;
	
	public FallDownMenu() {
		super();
		gameHelper = new com.google.b.a.a.a(this);
	}
	
	/**
	 * Holds ScoreList.lock for the whole load, submit, clear and save sequence, so other code
	 * synchronizing on that lock cannot interleave with it. Nothing is sent unless helper.c() and
	 * games.b() are both true and the file holds a count above zero or an entry.
	 */
	public static void updateAchievements(Context context, com.google.b.a.a.a helper) {
		synchronized (ScoreList.lock) {
			GamesClient games = helper.b();
			if(helper.c() && games.b()) {
				ScoreList scores = new ScoreList(15);
				scores.loadFromFile(context, "falldown_scores_1");
				if(scores.hasProgress()){
					if(scores.getCount(R.string.achievement_sunglass)>0) {
						games.b(context.getString(R.string.achievement_sunglass));
					}
					if(scores.getCount(R.string.achievement_scuba)>0) {
						games.b(context.getString(R.string.achievement_scuba));
					}
					if(scores.getCount(R.string.achievement_volcano)>0) {
						games.b(context.getString(R.string.achievement_volcano));
					}
					// Amateur and pro pass their stored count as a second argument; the other
					// achievements are sent with the id alone.
					if(scores.getCount(R.string.achievement_amateur)>0) {
						games.a(context.getString(R.string.achievement_amateur), scores.getCount(R.string.achievement_amateur));
					}
					if(scores.getCount(R.string.achievement_pro)>0) {
						games.a(context.getString(R.string.achievement_pro), scores.getCount(R.string.achievement_pro));
					}
					if(scores.getCount(R.string.achievement_multiplayer)>0) {
						games.b(context.getString(R.string.achievement_multiplayer));
					}
					if(scores.getCount(R.string.achievement_multiplayerwin)>0) {
						games.b(context.getString(R.string.achievement_multiplayerwin));
					}
					
					// The list is kept in descending score order, so entry 0 is the best score and
					// is the one sent to the highscores leaderboard.
					if(scores.size()>0) {
						games.a(context.getString(R.string.leaderboard_highscores), (long) ((ScoreEntry) scores.get(0)).score);
					}

					// clear() also marks the list dirty, so saveToFile really writes the empty
					// state; the next call then finds no progress and sends nothing again.
					scores.clear();
					scores.saveToFile(context, "falldown_scores_1");
				}
			}
		}
	}
	
	private void updateSignInViews() {
		// Always restores the sign-in button and hides the progress bar, undoing what the sign-in
		// click did, before picking a bar from signedOut.
		signInButton.setVisibility(View.VISIBLE);
		signInProgress.setVisibility(View.GONE);
		signOutBar.setVisibility(signedOut ? View.GONE : View.VISIBLE);
		signInBar.setVisibility(signedOut ? View.VISIBLE : View.GONE);
	}
	
	/** SIGN IN CALLBACKS */
    @Override
    public void a() {
    	// Logged as a failed sign-in; setting signedOut and refreshing the views also hides the
    	// progress bar that the sign-in click showed.
    	signedOut = true;
        updateSignInViews();
        tracker.a("Google+", "SignIn", "Failed", 0l);
    }
 
    @Override
	public void onInvitationReceived(Invitation invitation) {
		gameHelper.a("Invitation received");
		
	}

	/**
	 * Passes the invitation id as the "invitation" extra; unlike the buttons it does not check
	 * gameLaunched first, but it does set it.
	 */
	void launchMultiplayerGame(String invitationId){
   		Intent intent = new Intent(this, FallDownGame.class);
		intent.putExtra("multiplayer", true);
		intent.putExtra("invitation", invitationId);
		startActivity(intent);
		gameLaunched = true;
   	}

    @Override
    public void b() {
    	// Logged as a successful sign-in. Achievements are synced first, then the invitation
    	// listener is registered; if gameHelper.e() yields an id, the game is launched straight
    	// into that invitation.
    	signedOut = false;
        updateSignInViews();
        updateAchievements(this, gameHelper);
        //Register invitation listener
        gameHelper.b().registerInvitationListener(this);
        tracker.a("Google+", "SignIn", "Success", 1l);
        String invitationId = gameHelper.e();
        if(invitationId!=null) {
        	launchMultiplayerGame(invitationId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        gameHelper.a(requestCode, resultCode, intent);
    }

    public void onClick(View v) {
		// Views are matched by identity against the fields set in onCreate; any other view is
		// ignored.
		if(v==newGameButton) {
			if(!gameLaunched) {
				startActivity(new Intent(this, FallDownGame.class));
				gameLaunched = true;	//Avoid starting new game twice
			}
		}
		else if(v==multiplayerButton) {
			if(!gameLaunched) {
				if(gameHelper.c()) {
					Intent intent = new Intent(this, FallDownGame.class);
					intent.putExtra("multiplayer", true);
					startActivity(intent);
					gameLaunched = true;	//Avoid starting new game twice
				}
				else {
					gameHelper.a(getString(R.string.multiplayer_not_available));
				}
			}
		}
		else if(v==bestScoresButton) {
			if(gameHelper.c()) {
				startActivityForResult(gameHelper.b().a(getString(R.string.leaderboard_highscores)), requestCode);
			}
			else {
				gameHelper.a(getString(R.string.leaderboards_not_available));
			}
		}
		else if(v==achievementsButton) {
			if(gameHelper.c()) {
				startActivityForResult(gameHelper.b().e(), requestCode);
			}
			else {
				gameHelper.a(getString(R.string.achievements_not_available));
			}
		}
		else if(v==preferencesButton) {
			startActivity(new Intent(this, FallDownPreferences.class));
		}
		else if(v==signInButton) {
			// start the sign-in flow
			signInButton.setVisibility(View.GONE);
			signInProgress.setVisibility(View.VISIBLE);
			// If gameHelper.c() is already true the bars simply switch; otherwise gameHelper.h()
			// runs and the progress bar stays up until a() or b() calls updateSignInViews.
			if(gameHelper.c()) {
				signedOut = false;
		        updateSignInViews();
			}
			else {
				gameHelper.h();
			}
		}
		else if(v==signOutButton) {
			// gameHelper.f() is called before the flag changes, and the views flip to the sign-in
			// bar at once.
			gameHelper.f();
	    	signedOut = true;
	        updateSignInViews();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        Typeface font = Typeface.createFromAsset(getAssets(), "Play-Regular.ttf");
        newGameButton = (Button)findViewById(R.id.new_game_btn);
		multiplayerButton = (Button)findViewById(R.id.new_multiplayergame_btn);
        bestScoresButton = (Button)findViewById(R.id.best_scores_btn);
        preferencesButton = (Button)findViewById(R.id.preferences_btn);
        achievementsButton = (Button)findViewById(R.id.achievements_btn);
        signInButton = (SignInButton)findViewById(R.id.sign_in_button);
        signOutButton = (Button)findViewById(R.id.sign_out_button);
        signInProgress = (ProgressBar)findViewById(R.id.sign_in_progress);
        signInBar = (ViewGroup)findViewById(R.id.sign_in_bar);
        signOutBar = (ViewGroup)findViewById(R.id.sign_out_bar);
		newGameButton.setTypeface(font);
		multiplayerButton.setTypeface(font);
        bestScoresButton.setTypeface(font);
        achievementsButton.setTypeface(font);
        preferencesButton.setTypeface(font);
        newGameButton.setOnClickListener(this);
        multiplayerButton.setOnClickListener(this);
        bestScoresButton.setOnClickListener(this);
        preferencesButton.setOnClickListener(this);
        achievementsButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
        adView = (AdView)findViewById(R.id.ad_view);
        // Every view must be looked up before updateSignInViews below, which dereferences them;
        // signedOut is read from gameHelper.c() only after gameHelper.a(this, 1).
        gameHelper.a(this, 1);
        signedOut = !gameHelper.c();
        updateSignInViews();
        
        // Start analytics tracking
        n.a().a((Context) this);
        tracker = n.b();
        tracker.a(3, getString(R.string.medium));
    }

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the game buttons after returning to the menu and refreshes the bars, as
		// gameHelper.c() may differ now.
		gameLaunched = false;
		signedOut = !gameHelper.c();
        updateSignInViews();
	}

	/** Start this activity. */
	@Override
	protected void onStart() {
	    super.onStart();
	    // Paired with onStop: a(this) on both objects here, b(this) and gameHelper.d() there.
	    n.a().a(this);
	    gameHelper.a(this);
	}
	
	public void onStop() {
        super.onStop();
        n.a().b(this);
		gameHelper.d();
	}
}
