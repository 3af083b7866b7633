/*
 * Shows a multiplayer menu, a loading screen and an end screen with ranked scores, and forwards
 * button presses to the hosting activity. onAttach captures the activity as a MultiplayerListener.
 * onCreateView inflates the layout, finds the screens and buttons, and starts on the menu;
 * showScreen then switches between the screens. showScores relies on onCreateView having run,
 * since it uses scoresList and the typeface.
 */
package com.belvolix.falldown.game;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.belvolix.falldown.R;

import java.util.Collections;
import java.util.List;

public class MultiplayerFragment
		extends Fragment
		implements android.view.View.OnClickListener {

	private ViewGroup menuScreen;
	private ViewGroup loadingScreen;
	private ViewGroup endScreen;

	private Button quickGameButton;
	private Button inviteButton;
	private Button seeInvitesButton;

	private Button replayButton;
	private Button menuButton;

	private ListView scoresList;

	private ViewGroup rootView;

	private MultiplayerListener listener;

	Typeface typeface;

	/**
	 * Any value other than 1, 2 or 3 hides all three screens.
	 */
	public void showScreen(int screen) {
		// Set visibility:
		// 1 - menu
		// 2 - loading
		// 3 - end
		menuScreen.setVisibility(screen == 1 ? View.VISIBLE : View.GONE);
		loadingScreen.setVisibility(screen == 2 ? View.VISIBLE : View.GONE);
		endScreen.setVisibility(screen == 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sorts the caller's list in place, highest score first through Player.compareTo, so each
	 * row's position is its rank. The elements must be Player objects, because ScoreAdapter casts
	 * them.
	 */
	public void showScores(List scores) {
		Collections.sort(scores, Collections.reverseOrder());
		scoresList
				.setAdapter(new ScoreAdapter(this, getActivity(), scores));
		scoresList.postInvalidate();
	}

	/**
	 * The cast fails right here, with a clearer message, when the activity does not implement
	 * MultiplayerListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (MultiplayerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MultiplayerListener");
		}
	}

	/**
	 * The clicked view is matched by identity against the five buttons; any other view is ignored.
	 */
	public void onClick(View view) {
		if (view == quickGameButton) {
			listener.onQuickGame();
		} else if (view == inviteButton) {
			listener.onInvite();
		} else if (view == seeInvitesButton) {
			listener.onSeeInvites();
		} else if (view == replayButton) {
			listener.onReplay();
		} else if (view == menuButton) {
			listener.onMenu();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The font is loaded again on every onCreateView and shared with ScoreAdapter through this
		// field.
		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"Play-Regular.ttf");

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_multiplayer,
				container, false);

		menuScreen = (ViewGroup) rootView.findViewById(R.id.menu_screen);
		loadingScreen = (ViewGroup) rootView.findViewById(R.id.loading_screen);
		endScreen = (ViewGroup) rootView.findViewById(R.id.end_screen);

		// Each button is looked up inside its own screen group, so each id must exist under that
		// group in the layout.
		quickGameButton = (Button) menuScreen.findViewById(R.id.quickgame_btn);
		inviteButton = (Button) menuScreen.findViewById(R.id.invite_btn);
		seeInvitesButton = (Button) menuScreen
				.findViewById(R.id.seeinvites_btn);

		replayButton = (Button) endScreen.findViewById(R.id.replay_btn);
		menuButton = (Button) endScreen.findViewById(R.id.menu_btn);

		scoresList = (ListView) endScreen.findViewById(R.id.scores_list);

		quickGameButton.setTypeface(typeface);
		inviteButton.setTypeface(typeface);
		seeInvitesButton.setTypeface(typeface);

		replayButton.setTypeface(typeface);
		menuButton.setTypeface(typeface);

		quickGameButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		seeInvitesButton.setOnClickListener(this);
		replayButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);

		showScreen(1); // menu

		return rootView;
	}

}
