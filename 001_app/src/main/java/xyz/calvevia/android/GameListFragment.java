/*
 * Shows the game list in a RecyclerView and keeps it in step with the shared GameList held by
 * MainActivity. The fragment registers itself as a GameList listener when its view is created and
 * unregisters when the view is destroyed. Each onListUpdated call makes the adapter rebind every
 * row. The adapter reads filteredEntries when it is non-null and the full entries array otherwise.
 * Each row's view holder keeps its bound entry, so a tap opens the resume dialog and a long press
 * opens the entry menu for that entry.
 */
package xyz.calvevia.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.listeners.SettingsActionListener;

public final class GameListFragment extends Fragment implements GameList.GameListListener {
  public GameListAdapter adapter;
  public MainActivity activity;
  public RecyclerView recyclerView;
  public SwipeRefreshLayout swipeRefreshLayout;

  public GameListFragment(MainActivity activity) {
    super(R.layout.fragment_game_list);

    this.activity = activity;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Unregistering stops GameList from calling onListUpdated on a fragment whose adapter belongs
    // to a view that no longer exists.
    activity.gameList.listeners.remove(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The adapter is built before the listener is added, so an update callback never finds adapter
    // still null.
    adapter = new GameListAdapter(this.activity, this.activity.gameList);

    activity.gameList.addListener(this);

    recyclerView = view.findViewById(R.id.game_list_view);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
    recyclerView.setBackground(null);

    swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    swipeRefreshLayout.setOnRefreshListener(new SettingsActionListener(this));
  }

  @Override
  public void onListUpdated() {
    // The callback does not say which entries changed, so every visible row is rebound.
    adapter.notifyDataSetChanged();
  }

  public final static class GameListAdapter extends RecyclerView.Adapter {
    public MainActivity activity;
    public LayoutInflater inflater;
    public GameList gameList;

    public GameListAdapter(MainActivity activity, GameList gameList) {
      this.activity = activity;
      this.inflater = LayoutInflater.from(activity);
      this.gameList = gameList;
    }

    @Override
    public int getItemCount() {
      ArrayList<GameListEntry> filteredEntries = gameList.filteredEntries;
      // Only a null filter falls back to the whole entries array; a non-null but empty filtered
      // list gives zero rows.
      return filteredEntries != null ? filteredEntries.size() : gameList.entries.length;
    }

    @Override
    public int getItemViewType(int position) {
      // There is a single row type, and the layout id is used as its value, so onCreateViewHolder
      // can ignore viewType.
      return R.layout.layout_game_list_entry;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.layout_game_list_entry, parent, false);
      return new GameListViewHolder(activity, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      GameListViewHolder holder = (GameListViewHolder) viewHolder;

      ArrayList<GameListEntry> filteredEntries = gameList.filteredEntries;
      // This must pick the same source as getItemCount, or positions would index a different
      // collection than the one that was counted.
      GameListEntry entry = filteredEntries != null ? filteredEntries.get(position)
          : gameList.entries[position];
      // The holder keeps the entry so its click handlers act on whatever entry the recycled row
      // currently shows.
      holder.entry = entry;

      ((TextView) holder.itemView.findViewById(R.id.game_list_view_entry_title)).setText(entry.getTitle());
      ((TextView) holder.itemView.findViewById(R.id.game_list_view_entry_subtitle)).setText(String.format("%s (%s)",
        FileHelper.getFileNameForPath(holder.entry.getPath()), String.format("%.2f MB", holder.entry.getSize() / 1048576.0)));
      ((ImageView) holder.itemView.findViewById(R.id.game_list_view_entry_region_icon)).setImageDrawable(
        NativeLibrary.loadDrawableFromPackage(holder.itemView.getContext(), FileHelper.format("icons/flags/%s.png", entry.getRegion().label))
      );

      gameList.loadCover(entry, holder.itemView.findViewById(R.id.game_list_view_entry_type_icon), false);

      // An Unknown rating sets a null drawable, which also clears any icon left from a recycled
      // row. Other ratings load the star file numbered ordinal minus one; for example, a rating
      // with ordinal 3 loads icons/star-2.png.
      Drawable ratingDrawable = entry.getCompatibilityRating() != GameListEntry.CompatibilityRating.Unknown ? NativeLibrary.loadDrawableFromPackage(holder.itemView.getContext(), FileHelper.format("icons/star-%d.png", entry.getCompatibilityRating().ordinal() - 1)) : null;
      ((ImageView) holder.itemView.findViewById(R.id.game_list_view_compatibility_icon)).setImageDrawable(ratingDrawable);
    }
  }

  public final static class GameListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public MainActivity activity;
    public View itemView;

    public GameListEntry entry;

    public GameListViewHolder(MainActivity activity, View itemView) {
      super(itemView);

      this.activity = activity;
      this.itemView = itemView;

      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
      activity.showResumeDialog(entry);
    }

    @Override
    public boolean onLongClick(View v) {
      activity.showEntryMenu(v, entry);
      // Returning true consumes the long press, so Android does not also deliver a click to
      // onClick.
      return true;
    }
  }
}
