/*
 * Immutable holder of the leaderboard list screen's views: the root layout, close button, icon,
 * title, summary and RecyclerView. Callers read them as fields instead of finding each view again.
 */
package app.databinding;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of fragment_leaderboard_list, looked up by LeaderboardListFragment.
 */
public final class LeaderboardListBinding {
	public final RelativeLayout root;
	public final ImageButton close;
	public final ImageView icon;
	public final RecyclerView recyclerView;
	public final TextView summary;
	public final TextView title;

	/**
	 * Keeps each view exactly as passed in; no lookup or null check is done.
	 */
	public LeaderboardListBinding(RelativeLayout root, ImageButton close, ImageView icon, RecyclerView recyclerView, TextView summary, TextView title) {
		this.root = root;
		this.close = close;
		this.icon = icon;
		this.recyclerView = recyclerView;
		this.summary = summary;
		this.title = title;
	}
}
