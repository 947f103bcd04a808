/*
 * Shows the game list as a grid of cover images in a RecyclerView, with 2 columns in portrait and
 * 4 in landscape, and swaps the layout manager when the configuration changes. The adapter reads
 * the list's filtered entries when a filter is active and all entries otherwise, and loads each
 * cover through GameList.loadCover. The fragment registers as a list listener when its view is
 * created and unregisters when the view is destroyed, redrawing the whole grid on every list
 * update. A tap opens the resume dialog and a long press opens the entry menu.
 */
package xyz.calvevia.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.listeners.RefreshListener;

public final class GameGridFragment extends Fragment implements GameList.GameListListener
{
    /**
     * Listeners are attached once per holder, but entry is reassigned on every bind, so a click
     * always acts on the entry currently shown.
     */
    public static final class GameEntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public final MainActivity activity;
        public GameListEntry entry;
        public final ImageView imageView;

        public GameEntryViewHolder(MainActivity activity, View itemView)
        {
            super(itemView);
            this.activity = activity;

            imageView = itemView.findViewById(R.id.imageView);
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            activity.showResumeDialog(entry);
        }

        @Override
        public boolean onLongClick(View v)
        {
            activity.showEntryMenu(v, entry);
            // Returning true consumes the long press, so the tap action does not also fire.
            return true;
        }
    }

    public static final class GameGridAdapter extends RecyclerView.Adapter {

        public final MainActivity activity;
        public final LayoutInflater inflater;
        public final GameList cache;

        public GameGridAdapter(MainActivity activity, GameList cache)
        {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.cache = cache;
        }

        @Override
        public int getItemCount() {
            // getItemCount and onBindViewHolder must choose the same source: a non-null
            // filteredEntries means a filter is active even when it is empty, giving zero items.
            return cache.filteredEntries != null ? cache.filteredEntries.size() : cache.entries.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GameEntryViewHolder gameHolder = (GameEntryViewHolder)holder;
            if (cache.filteredEntries != null) {
                gameHolder.entry = cache.filteredEntries.get(position);
            } else {
                gameHolder.entry = cache.entries[position];
            }
            // Passing true lets loadCover start cover generation for entries without a cover file.
            cache.loadCover(gameHolder.entry, gameHolder.imageView, true);
        }

        @Override
        public int getItemViewType(int position) {
            // There is only one view type, so onCreateViewHolder ignores viewType.
            return R.layout.layout_game_grid_entry;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new GameEntryViewHolder(activity, inflater.inflate(R.layout.layout_game_grid_entry, parent, false));
        }
    }

    public final MainActivity activity;

    public SwipeRefreshLayout swipeRefresh;

    public RecyclerView recyclerView;

    public GameGridAdapter adapter;

    public GridLayoutManager portraitLayoutManager;
    public GridLayoutManager landscapeLayoutManager;

    public GameGridFragment(MainActivity activity)
    {
        super(R.layout.fragment_game_grid);
        this.activity = activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // This mirrors the addListener call in onViewCreated; without it the list would keep
        // notifying a fragment whose views are gone.
        this.activity.gameList.listeners.remove(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        adapter = new GameGridAdapter(activity, activity.gameList);
        activity.gameList.addListener(this);

        recyclerView = view.findViewById(R.id.game_list_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackground(null);

        // Both managers are built once and swapped, so each keeps its own span count.
        portraitLayoutManager = new GridLayoutManager(getContext(), 2);
        landscapeLayoutManager = new GridLayoutManager(getContext(), 4);
        updateLayoutManager();

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
    }

    public void updateLayoutManager() {
        // recyclerView must already be set, so this relies on onViewCreated having run before any
        // configuration change reaches it.
        Configuration configuration = getContext().getResources().getConfiguration();
        recyclerView.setLayoutManager(configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? portraitLayoutManager : landscapeLayoutManager);
    }

    @Override
    public void onListUpdated()
    {
        // Any list change rebinds every visible cell, because the listener gets no detail about
        // what changed.
        adapter.notifyDataSetChanged();
    }

}
