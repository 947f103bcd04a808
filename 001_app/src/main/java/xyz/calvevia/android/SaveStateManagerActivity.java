/*
 * Builds a scrolling list of save states from the files in the sstates folder whose names match
 * SaveState.filenamePattern. Files are grouped by the serial and CRC taken from the name.
 * refreshStates throws the whole list away and rebuilds it: once at creation, again after any
 * started activity returns, and after a game's states are all deleted. Each game gets a header row
 * with its title and a delete-all button, followed by a RecyclerView whose SaveStateAdapter binds
 * one row per state and also handles the header button.
 */
package xyz.calvevia.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import app.listeners.DeleteSaveStateListener2;
import app.listeners.ListenerDispatcher;
import app.listeners.LoadSaveStateListener;
import app.listeners.TimestampComparator;

/**
 * The drawer's save-state cleanup: every save state in the data directory's sstates folder, listed
 * per game with its screenshot and date, newest first. A state loads on a tap and is deleted with
 * its button; a game's header deletes all of its states.
 */
public final class SaveStateManagerActivity extends AppCompatActivity
{
	public SwipeRefreshLayout swipeRefreshLayout;
	public LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The native side must be set up before refreshStates asks it for the data directory and
		// game list entries.
		NativeLibrary.initializeOnce(getApplicationContext(), false);
		setTitle(R.string.save_state_manager_title);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		final NestedScrollView scrollView = new NestedScrollView(this);
		scrollView.addView(list);
		swipeRefreshLayout = new SwipeRefreshLayout(this);
		swipeRefreshLayout.addView(scrollView);
		// Pull-to-refresh goes through this dispatcher; refreshStates turns the spinner off at its
		// end.
		swipeRefreshLayout.setOnRefreshListener(new ListenerDispatcher(this, 0));
		setContentView(swipeRefreshLayout);
		refreshStates();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A game that was played may have saved new states.
		refreshStates();
	}

	/** Reads the sstates folder again: one section per game (serial and CRC), its states newest first. */
	public void refreshStates()
	{
		// Old sections are removed first, so a refresh replaces the list instead of adding to it.
		list.removeAllViews();
		// The TreeMap orders the game sections by their "SERIAL (CRC)" key text.
		final Map<String, List<SaveState>> games = new TreeMap<>();
		// listFiles gives null when the folder is missing or unreadable; that case is treated as
		// no files and ends in the empty message.
		final File[] files = new File(NativeLibrary.getDataDirectory(), "sstates").listFiles();
		final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
		for (File file : files != null ? files : new File[0])
		{
			final Matcher matcher = SaveState.filenamePattern.matcher(file.getName());
			if (!matcher.matches())
				continue;
			// The slot group is either "resume", which becomes -1, or a number; 0 is the quick
			// save. For example, "3" gives slot 3 with the numbered label.
			final int slot = matcher.group(3).equals("resume") ? -1 : Integer.parseInt(matcher.group(3));
			final String label = slot < 0 ? getString(R.string.save_slot_resume_save)
				: slot == 0 ? getString(R.string.save_slot_quick_save) : getString(R.string.save_slot_n, slot);
			// The CRC is upper-cased with the root locale, so names that differ only in hex case
			// fall under one game key.
			final String game = matcher.group(1) + " (" + matcher.group(2).toUpperCase(Locale.ROOT) + ")";
			games.computeIfAbsent(game, key -> new ArrayList<>()).add(new SaveState(slot, file.length(), file.lastModified(),
				file.getPath(), label, format.format(new Date(file.lastModified()))));
		}

		for (Map.Entry<String, List<SaveState>> game : games.entrySet())
		{
			final List<SaveState> states = game.getValue();
			// A list exists only once a file has been added to it, so get(0) below always finds a
			// state. The sort runs first, so that state is the first one in sorted order.
			states.sort(TimestampComparator.INSTANCE);
			final SaveStateAdapter adapter = new SaveStateAdapter(this, states, gameTitle(game.getKey(), states.get(0)));

			final LinearLayout header = new LinearLayout(this);
			final TextView title = new TextView(this);
			title.setText(adapter.title);
			title.setTextSize(18);
			header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			final Button deleteAll = new Button(this);
			deleteAll.setText(R.string.save_state_manager_delete_all);
			// The adapter serves as the header button's listener and asks for confirmation before
			// deleting.
			deleteAll.setOnClickListener(adapter);
			header.addView(deleteAll);
			list.addView(header);

			final RecyclerView recyclerView = new RecyclerView(this);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			// Scrolling is left to the outer NestedScrollView, so the sections scroll as one page.
			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setAdapter(adapter);
			list.addView(recyclerView);
		}

		// Shown when no file name matched, including when the folder could not be listed.
		if (games.isEmpty())
		{
			final TextView empty = new TextView(this);
			empty.setText(R.string.save_state_manager_empty);
			list.addView(empty);
		}
		// Stops the refresh spinner whether a pull gesture started this refresh or not.
		swipeRefreshLayout.setRefreshing(false);
	}

	/** "Title (SERIAL)" for a game in the game list, else the file name's "SERIAL (CRC)". */
	public static String gameTitle(String game, SaveState state)
	{
		// The state's file name is parsed again to get the serial and CRC; if it does not match,
		// the plain key is used.
		final Matcher matcher = SaveState.filenamePattern.matcher(new File(state.path).getName());
		if (!matcher.matches())
			return game;
		// The CRC is parsed as unsigned hex, so values above 7FFFFFFF still fit in an int; for
		// example, "FFFFFFFF" becomes -1.
		final String path = NativeLibrary.getPathForSerialAndCRC(matcher.group(1), Integer.parseUnsignedInt(matcher.group(2), 16));
		final GameListEntry entry = path != null ? NativeLibrary.getGameListEntry(path) : null;
		// Falls back to the key when no game path is found for the serial and CRC, or the game
		// list has no entry for it.
		return entry != null ? entry.getTitle() + " (" + matcher.group(1) + ")" : game;
	}

	public static final class SaveStateHolder extends RecyclerView.ViewHolder
	{
		public final ImageView image;
		public final TextView summary;
		public final TextView timestamp;
		public final Button delete;

		public SaveStateHolder(View itemView, Button delete)
		{
			super(itemView);
			// These three views come from the inflated entry layout; the delete button is made in
			// code and passed in.
			this.image = itemView.findViewById(R.id.image);
			this.summary = itemView.findViewById(R.id.summary);
			this.timestamp = itemView.findViewById(R.id.timestamp);
			this.delete = delete;
		}
	}

	/** One game's save states; as a click listener it asks before deleting them all. */
	public static final class SaveStateAdapter extends RecyclerView.Adapter<SaveStateHolder> implements View.OnClickListener, DialogInterface.OnClickListener
	{
		public final SaveStateManagerActivity context;
		public final List<SaveState> saveStates;
		public final String title;
		/**
		 * With the default sizeOf, this cache counts entries, holding up to 16 screenshots per
		 * game section.
		 */
		public final LruCache<String, Bitmap> screenshotCache = new LruCache<>(16);

		public SaveStateAdapter(SaveStateManagerActivity context, List<SaveState> saveStates, String title)
		{
			this.context = context;
			this.saveStates = saveStates;
			this.title = title;
		}

		@Override
		public SaveStateHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final LinearLayout row = new LinearLayout(context);
			row.setBackgroundColor(0xFF303030);
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The entry layout takes all width the delete button leaves (weight 1 on zero width).
			row.addView(context.getLayoutInflater().inflate(R.layout.layout_save_state_grid_entry, row, false),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			final Button delete = new Button(context);
			delete.setText(R.string.save_state_manager_delete);
			row.addView(delete);
			return new SaveStateHolder(row, delete);
		}

		@Override
		public void onBindViewHolder(SaveStateHolder holder, int position)
		{
			final SaveState state = saveStates.get(position);
			state.loadScreenshot(holder.image, screenshotCache);
			holder.summary.setText(state.label);
			holder.timestamp.setText(state.dateText);
			// Click listeners are set again on every bind because a recycled holder may now show a
			// different state.
			holder.itemView.setOnClickListener(new LoadSaveStateListener(this, state));
			holder.delete.setOnClickListener(new DeleteSaveStateListener2(this, state));
		}

		@Override
		public int getItemCount()
		{
			return saveStates.size();
		}

		@Override
		public void onClick(View view)
		{
			// Only Yes has a listener, this adapter; No just closes the dialog.
			new AlertDialog.Builder(context)
				.setTitle(R.string.confirm_deletion)
				.setMessage(context.getString(R.string.save_state_manager_confirm_delete_all, title))
				.setPositiveButton(R.string.dialog_yes, this)
				.setNegativeButton(R.string.dialog_no, null)
				.create().show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only states that still have a file are deleted; the refresh that follows rebuilds
			// every section, this adapter included.
			for (SaveState state : saveStates)
				if (state.hasFile())
					state.deleteFile(context);
			context.refreshStates();
		}
	}
}
