/*
 * A full-screen dialog lists the game's leaderboards, sorted once in the constructor, in a
 * RecyclerView. Tapping a row records it in selectedLeaderboard, asks NativeLibrary for that
 * board's entries, shows the progress overlay and posts hideOverlayTask on the main-thread handler
 * after 100 ms. refreshContent() brings back the list view: it cancels any pending
 * hideOverlayTask, clears the selection, restores the list adapter, title and count, and hides the
 * overlay. Back in the dialog calls refreshContent() while another adapter is shown, and dismisses
 * only from the list. EntryListAdapter renders leaderboard entries and highlights the user's own
 * row.
 */
package xyz.calvevia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import app.listeners.BitmapLoadTask;
import app.listeners.LeaderboardClickListener2;
import app.listeners.LeaderboardNameComparator;
import app.listeners.LeaderboardRunnable;
import app.databinding.LeaderboardListBinding;
import app.databinding.ViewFinder;

public class LeaderboardListFragment extends DialogFragment {
	/**
	 * Kind value passed to the LeaderboardRunnable; it is the only kind this class creates.
	 */
	private static final int POLL_ENTRIES_KIND = 0;

	/**
	 * The caller's array itself, sorted in place by the constructor, so the caller sees the new
	 * order too; the list adapter shares it.
	 */
	public final Leaderboard[] leaderboards;
	/**
	 * Bound to the main looper, so the delayed hideOverlayTask runs on the UI thread;
	 * refreshContent() and onDismiss() cancel it.
	 */
	public final Handler handler;
	public final LeaderboardRunnable hideOverlayTask;
	public LeaderboardListBinding binding;
	public LeaderboardListAdapter leaderboardAdapter;
	/**
	 * Set by a row tap and cleared by refreshContent(), so it is non-null only while a single
	 * leaderboard is being shown.
	 */
	public Leaderboard selectedLeaderboard = null;
	public DialogInterface.OnDismissListener dismissListener;

	public LeaderboardListFragment(Context context, Leaderboard[] list) {
		leaderboards = list;
		handler = new Handler(context.getMainLooper());
		hideOverlayTask = new LeaderboardRunnable(this, POLL_ENTRIES_KIND);

		// Sorting before any adapter exists makes row positions follow the comparator's order for
		// the whole life of the fragment.
		Arrays.sort(leaderboards, LeaderboardNameComparator.INSTANCE);
	}

	/**
	 * Requires onCreateView and onViewCreated to have run, since binding and leaderboardAdapter
	 * must be set; removing the pending task first stops an earlier tap's delayed run from firing
	 * after the list is back.
	 */
	public final void refreshContent() {
		handler.removeCallbacks(hideOverlayTask);
		selectedLeaderboard = null;
		binding.recyclerView.setAdapter(leaderboardAdapter);

		String title = NativeLibrary.getCheevoGameTitle();
		// When the native title is null the title view keeps its current text, which can still be
		// a leaderboard name set by a row tap.
		if (title != null) {
			if (NativeLibrary.isCheevosChallengeModeActive()) {
				title = String.format(getString(R.string.achievement_title_challenge_mode_format_string), title);
			}

			binding.title.setText(title);
		}

		// Only the count is formatted in, e.g. 7 sorted leaderboards give the summary string with
		// 7 substituted.
		final String summary = String.format(getString(R.string.leaderboard_summary_format_string), leaderboards.length);
		binding.summary.setText(summary);
		binding.root.findViewById(R.id.progress_overlay).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_leaderboard_list, container, false);

		// Each required child is looked up in turn; missingId names the one that failed
		int missingId = R.id.close;
		// Missing children are reported in the order close, icon, header container, recycler view,
		// summary, title; the first missing one decides the message.
		ImageButton close = (ImageButton) ViewFinder.findChildViewById(view, R.id.close);
		if (close != null) {
			missingId = R.id.icon;
			ImageView icon = (ImageView) ViewFinder.findChildViewById(view, R.id.icon);
			if (icon != null) {
				missingId = R.id.navigation_header_container;
				// The header container is only checked for presence and is not kept in the
				// binding.
				if ((ConstraintLayout) ViewFinder.findChildViewById(view, R.id.navigation_header_container) != null) {
					missingId = R.id.recyclerView;
					RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildViewById(view, R.id.recyclerView);
					if (recyclerView != null) {
						missingId = R.id.summary;
						TextView summary = (TextView) ViewFinder.findChildViewById(view, R.id.summary);
						if (summary != null) {
							missingId = R.id.title;
							TextView title = (TextView) ViewFinder.findChildViewById(view, R.id.title);
							if (title != null) {
								// The layout's root must be a RelativeLayout or this cast throws
								// ClassCastException.
								RelativeLayout root = (RelativeLayout) view;
								binding = new LeaderboardListBinding(root, close, icon, recyclerView, summary, title);
								return root;
							}
						}
					}
				}
			}
		}
		// Reached only when a lookup returned null, with missingId still naming that view, e.g. a
		// layout without the icon reports R.id.icon.
		throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		// The external listener runs before the pending task is cancelled and before the base
		// class tears the dialog down.
		if (dismissListener != null)
			dismissListener.onDismiss(dialog);

		handler.removeCallbacks(hideOverlayTask);
		super.onDismiss(dialog);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Built here rather than in the constructor because the adapter calls getContext(), which
		// needs the fragment to be attached.
		leaderboardAdapter = new LeaderboardListAdapter(this, leaderboards);

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		binding.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

		binding.close.setOnClickListener(new LeaderboardClickListener2(this));

		String icon = NativeLibrary.getCheevoGameIconPath();
		if (icon != null) {
			// The icon is decoded on the shared thread pool, so inflation is not blocked by file
			// I/O.
			new BitmapLoadTask(binding.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, icon);
		}

		// Must come last: refreshContent() uses both the binding and the adapter created above.
		refreshContent();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		return new Dialog(requireContext(), getTheme()) {
			@Override
			public void onBackPressed() {
				// Identity check against the list adapter: only when the list itself is shown does
				// back dismiss; with any other adapter it returns to the list.
				if (binding.recyclerView.getAdapter() == leaderboardAdapter)
					super.onBackPressed();
				else
					refreshContent();
			}
		};
	}

	public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Both handlers are registered but do nothing; onLongClick returns false, so long presses are
	 * not consumed.
	 */
	public static final class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public final View itemView;

		public EntryViewHolder(View view) {
			super(view);
			this.itemView = view;
			this.itemView.setOnClickListener(this);
			this.itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {

		}

		@Override
		public boolean onLongClick(View view) {
			return false;
		}
	}

	/**
	 * Raw Adapter type, so holders are cast to EntryViewHolder when bound.
	 */
	public static final class EntryListAdapter extends RecyclerView.Adapter {
		public final LayoutInflater inflater;
		public final Leaderboard.Entry[] entries;
		public final boolean useTimeFormat;

		public EntryListAdapter(Context context, Leaderboard.Entry[] entries, boolean timeFormat) {
			this.inflater = LayoutInflater.from(context);
			this.entries = entries;
			this.useTimeFormat = timeFormat;
		}

		@Override
		public final int getItemCount() {
			// A null entry array yields an empty list instead of a crash.
			return (entries != null ? entries.length : 0);

		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.layout_leaderboard_entry;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new EntryViewHolder(inflater.inflate(R.layout.layout_leaderboard_entry, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			EntryViewHolder viewHolder = (EntryViewHolder) holder;
			// entry.isSelf() decides the highlight below.
			Leaderboard.Entry entry = entries[position];

			Context context = viewHolder.itemView.getContext();

			final TextView title = viewHolder.itemView.findViewById(R.id.title);
			title.setText(context.getString(R.string.leaderboard_score_title_format_string, entry.getRank(), entry.getUsername()));

			final TextView description = viewHolder.itemView.findViewById(R.id.description);
			// useTimeFormat only picks the format string; both variants get the same score and
			// submission-time arguments.
			description.setText(context.getString(useTimeFormat
					? R.string.leaderboard_score_description_time_format_string
					: R.string.leaderboard_score_description_format_string,
					entry.getScore(), entry.getSubmissionTimeString()));

			// Recycled holders may carry the gray from an earlier self row, so every other row
			// clears its background explicitly.
			if (entry.isSelf())
				viewHolder.itemView.setBackgroundColor(Color.GRAY);
			else
				viewHolder.itemView.setBackground(null);
		}
	}

	public static final class LeaderboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public final LeaderboardListFragment fragment;
		public final View itemView;
		/**
		 * Null until the first bind; onClick ignores taps before then.
		 */
		public Leaderboard boundLeaderboard = null;

		public LeaderboardViewHolder(LeaderboardListFragment leaderboardListFragment, View view) {
			super(view);
			this.fragment = leaderboardListFragment;
			this.itemView = view;
			this.itemView.setOnClickListener(this);
			this.itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (boundLeaderboard == null)
				return;

			fragment.selectedLeaderboard = boundLeaderboard;

			// The result is not used here; the entries are fetched by board id, and the overlay
			// stays up until refreshContent() hides it.
			NativeLibrary.getLeaderboardEntryList(boundLeaderboard.getId());
			// The 100 ms delay is measured from the tap; a second tap before it fires posts
			// another run without cancelling the first.
			fragment.handler.postDelayed(fragment.hideOverlayTask, 100);

			fragment.binding.title.setText(boundLeaderboard.getName());
			fragment.binding.summary.setText(boundLeaderboard.getDescription());
			fragment.binding.root.findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
		}

		@Override
		public boolean onLongClick(View view) {
			return false;
		}
	}

	/**
	 * Reads the fragment's own sorted array, so position n is the n-th leaderboard in comparator
	 * order.
	 */
	public static final class LeaderboardListAdapter extends RecyclerView.Adapter {
		public final LeaderboardListFragment fragment;
		public final LayoutInflater inflater;
		public final Leaderboard[] leaderboards;

		public LeaderboardListAdapter(LeaderboardListFragment leaderboardListFragment, Leaderboard[] leaderboards) {
			this.fragment = leaderboardListFragment;
			this.inflater = LayoutInflater.from(leaderboardListFragment.getContext());
			this.leaderboards = leaderboards;
		}

		@Override
		public final int getItemCount() {
			return (leaderboards != null ? leaderboards.length : 0);
		}

		@Override
		public int getItemViewType(int position) {
			// Rows reuse the entry layout, so both adapters rely on the same title and description
			// view IDs.
			return R.layout.layout_leaderboard_entry;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return new LeaderboardViewHolder(fragment, inflater.inflate(R.layout.layout_leaderboard_entry, viewGroup, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			LeaderboardViewHolder viewHolder = (LeaderboardViewHolder) holder;
			Leaderboard leaderboard = leaderboards[position];

			final TextView title = viewHolder.itemView.findViewById(R.id.title);
			title.setText(leaderboard.getName());

			final TextView description = viewHolder.itemView.findViewById(R.id.description);
			description.setText(leaderboard.getDescription());

			// Stored on every bind because holders are recycled; the tap must act on the board
			// currently shown, not an earlier one.
			viewHolder.boundLeaderboard = leaderboard;
		}
	}
}
