/*
 * Fragment for managing the folders searched for games. The folders are stored as two string sets
 * in the default shared preferences: GameList/Paths for non-recursive folders and
 * GameList/RecursivePaths for recursive ones. The floating button gets an
 * ActivityLaunchClickListener built with this fragment and 1. onActivityResult handles request
 * code 1 by taking persistent read permission on the returned URI and adding it as a recursive
 * path. PathListAdapter rebuilds a sorted entry array from both sets on each reload, and each
 * row's buttons either move a path between the two sets or remove it.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import xyz.calvevia.android.PreferenceHelpers;
import xyz.calvevia.android.R;

public class GameDirectoriesFragment extends Fragment {
    /**
     * Set in onViewCreated. onActivityResult and the row handlers dereference it, so they rely on
     * the view having been created first.
     */
    public PathListAdapter mAdapter;
    public RecyclerView mRecyclerView;
    public static final int DefaultOrder = 0;
    static final String LogTag = "GameDirectoriesActivity";

    /**
     * recursive picks which set is edited, so it must match the set the path was added to.
     */
    public static void removePath(Context context, String path, boolean recursive) {
        // The log line below is written unconditionally, whether or not the path was present under
        // that key.
        PreferenceHelpers.removeFromStringList(PreferenceManager.getDefaultSharedPreferences(context), recursive ? "GameList/RecursivePaths" : "GameList/Paths", path);
        Log.i(LogTag, "Removed path '" + path + "' from game list search directories");
    }

    public static void addPath(Context context, String path, boolean recursive) {
        // Uses the same key mapping as removePath. reloadPaths reads both keys independently, so a
        // path stored under both keys appears as two rows.
        PreferenceHelpers.addToStringList(PreferenceManager.getDefaultSharedPreferences(context), recursive ? "GameList/RecursivePaths" : "GameList/Paths", path);
        Log.i(LogTag, "Added path '" + path + "' to game list search directories");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Acts only on request code 1 with RESULT_OK and a URI, so a cancelled picker changes
        // nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent.getData() != null) {
            try {
                // FLAG_GRANT_READ_URI_PERMISSION keeps read access across
                // restarts. If it fails the path is still added after the toast, but access may
                // not survive a restart.
                getContext().getContentResolver().takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.game_list_settings_failed_to_take_persistable_permission, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            // The value is stored as the URI string from getDataString, not a file path, and this
            // route always stores it as recursive. reloadPaths then rebuilds and re-sorts the
            // list.
            addPath(getContext(), intent.getDataString(), true);
            this.mAdapter.reloadPaths();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The adapter reads the preferences in its constructor, so the list is already filled
        // before it is attached to the RecyclerView.
        this.mAdapter = new PathListAdapter(getContext());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        this.mRecyclerView = recyclerView;
        recyclerView.setAdapter(this.mAdapter);
        // Vertical layout that is not reversed, with a divider drawn between rows.
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        this.mRecyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(this.mRecyclerView.getContext(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));
        // The 1 passed here is the same value that onActivityResult checks as its request code.
        view.findViewById(R.id.fab).setOnClickListener(new ActivityLaunchClickListener(this, 1));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching to the parent, because the fragment framework adds the
        // returned view to the container itself.
        return layoutInflater.inflate(R.layout.fragment_game_list_settings, viewGroup, false);
    }

    /**
     * Adapter over a snapshot array of PathEntry built by reloadPaths. Only the recursive toggle
     * changes an entry in place, and it rebinds its own row; every other change rebuilds the whole
     * array.
     */
    public final class PathListAdapter extends RecyclerView.Adapter {
        public Context context;
        /**
         * Replaced in full by reloadPaths. The toggle mutates an entry's recursive flag in place,
         * which keeps the sort order because the path itself does not change.
         */
        public PathEntry[] entries;

        public PathListAdapter(Context context) {
            this.context = context;
            reloadPaths();
        }

        @Override
        public final long getItemId(int position) {
            // Uses the path's hash as the item id, so two rows with the same path, one from each
            // set, share an id.
            return this.entries[position].path.hashCode();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // getItemViewType returns a layout resource id, so viewType is inflated directly as
            // the row layout.
            return new PathViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
        }

        public final void reloadPaths() {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            ArrayList arrayList = new ArrayList();
            // Each key is read in its own try block. If a read throws, for example getStringSet
            // throwing ClassCastException because the key holds another type, only that key's
            // paths are left out and the other key is still loaded.
            try {
                // The null default means a missing key contributes no rows.
                Set<String> stringSet = defaultSharedPreferences.getStringSet("GameList/Paths", null);
                if (stringSet != null) {
                    for (String path : stringSet) {
                        arrayList.add(new PathEntry(path, false));
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                Set<String> stringSet2 = defaultSharedPreferences.getStringSet("GameList/RecursivePaths", null);
                if (stringSet2 != null) {
                    for (String path : stringSet2) {
                        arrayList.add(new PathEntry(path, true));
                    }
                }
            } catch (Exception ignored) {
            }
            this.entries = new PathEntry[arrayList.size()];
            arrayList.toArray(this.entries);
            // Sorted by String.compareTo on the path, which is case-sensitive and compares by
            // UTF-16 code unit, so "Z..." sorts before "a...". Arrays.sort on objects is stable,
            // so a path present in both sets lists its non-recursive entry first.
            Arrays.sort(this.entries, new PathComparator());
            // Full refresh: no per-item change events are sent.
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            // entries is assigned in the constructor through reloadPaths, so this never reads
            // null.
            return this.entries.length;
        }

        @Override
        public final int getItemViewType(int position) {
            // There is a single row type, and its value doubles as the layout to inflate.
            return R.layout.layout_game_directory_entry;
        }

        /**
         * Orders PathEntry objects by path alone and ignores recursive.
         */
        public final class PathComparator implements Comparator {
            PathComparator() {
            }

            @Override
            public final int compare(Object o1, Object o2) {
                PathEntry pathEntry = (PathEntry) o1;
                PathEntry pathEntry2 = (PathEntry) o2;
                return pathEntry.path.compareTo(pathEntry2.path);
            }
        }

        /**
         * Mutable pair of a stored path string and the preference key it lives under. The toggle
         * button flips recursive in place.
         */
        public final class PathEntry {
            public String path;
            public boolean recursive;

            public PathEntry(String path, boolean recursive) {
                this.path = path;
                this.recursive = recursive;
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PathViewHolder pathViewHolder = (PathViewHolder) viewHolder;
            // The holder keeps the entry itself, so its click handler acts on the row's current
            // data.
            pathViewHolder.entry = this.entries[position];
            pathViewHolder.bindEntry();
        }

        /**
         * Row holder that is also the click listener for its own two buttons, telling them apart
         * by view identity in onClick.
         */
        public final class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView pathView;
            public TextView recursiveView;
            public ImageButton removeButton;
            public ImageButton toggleButton;
            public PathEntry entry;

            public PathViewHolder(View view) {
                super(view);
                this.pathView = view.findViewById(R.id.path);
                this.recursiveView = view.findViewById(R.id.recursive);
                this.toggleButton = view.findViewById(R.id.toggle_recursive);
                this.toggleButton.setOnClickListener(this);
                this.removeButton = view.findViewById(R.id.remove);
                this.removeButton.setOnClickListener(this);
            }

            public final void bindEntry() {
                this.pathView.setText(this.entry.path);
                // The text and the icon both follow entry.recursive. A recursive entry shows the
                // scanning-subdirectories text and the folder icon; a non-recursive entry shows
                // the other text and the open-folder icon.
                this.recursiveView.setText(GameDirectoriesFragment.this.getString(this.entry.recursive ? R.string.game_directories_scanning_subdirectories : R.string.game_directories_not_scanning_subdirectories));
                this.toggleButton.setImageDrawable(GameDirectoriesFragment.this.getContext().getDrawable(this.entry.recursive ? R.drawable.ic_baseline_folder_24 : R.drawable.ic_baseline_folder_open_24));
            }

            @Override
            public final void onClick(View view) {
                if (this.toggleButton == view) {
                    // The toggle moves the path between keys: it removes the path under the old
                    // flag before the flag flips, then adds it under the new flag. Reversing these
                    // steps would remove from the wrong set. Only this row is rebound, since the
                    // path and therefore its sort position are unchanged.
                    GameDirectoriesFragment.removePath(PathListAdapter.this.context, this.entry.path, this.entry.recursive);
                    PathEntry pathEntry = this.entry;
                    pathEntry.recursive = !pathEntry.recursive;
                    GameDirectoriesFragment.addPath(PathListAdapter.this.context, this.entry.path, this.entry.recursive);
                    bindEntry();
                    return;
                }
                if (this.removeButton == view) {
                    // Removal reloads all entries instead, because the row count changes.
                    GameDirectoriesFragment.removePath(PathListAdapter.this.context, this.entry.path, this.entry.recursive);
                    PathListAdapter.this.reloadPaths();
                }
            }
        }
    }
}
