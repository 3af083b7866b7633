/*
 * Binds a list of Player objects to score rows, each showing rank, name and points in the
 * fragment's font.
 */
package com.belvolix.falldown.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvolix.falldown.R;

import java.util.List;

public class ScoreAdapter
		extends ArrayAdapter {
	private final Context context;
	private final List scores;

	final MultiplayerFragment fragment;

	@SuppressWarnings("unchecked")
	public ScoreAdapter(MultiplayerFragment fragment, Context context, List scores) {
		super(context, R.layout.online_score_element, scores);

		this.fragment = fragment;

		this.context = context;
		this.scores = scores;
	}

	/**
	 * Inflates a new row for each position. The rank is position + 1, so the ranks match the
	 * scores only if the list is already sorted, as showScores does. The points come from
	 * formatting the scoreboard_player_points string with the int score.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.online_score_element, parent,
				false);

		TextView rankingText = (TextView) rowView
				.findViewById(R.id.score_ranking);
		TextView nameText = (TextView) rowView
				.findViewById(R.id.score_name);
		TextView pointsText = (TextView) rowView
				.findViewById(R.id.score_points);

		// fragment.typeface is set in onCreateView, so that must run before any rows are built.
		rankingText.setTypeface(fragment.typeface);
		nameText.setTypeface(fragment.typeface);
		pointsText.setTypeface(fragment.typeface);

		Player player = (Player) scores.get(position);

		nameText.setText(player.name);
		rankingText.setText(Integer.toString(position + 1) + ".");
		pointsText.setText(String.format(
				fragment.getString(R.string.scoreboard_player_points),
				player.score));
		return rowView;
	}
}
