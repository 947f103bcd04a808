/*
 * Shows save-state slots as a dialog grid of screenshot, label and date cards, four columns in
 * landscape and two in portrait. The adapter reads the fragment's saveStates list directly and
 * shares a 16-entry screenshot cache across all cards. A tap goes through onStateSelected to
 * selectionListener, and the dialog closes only when that listener returns true. A long press
 * opens a popup whose load entry takes the fragment's title and whose delete entry stays only for
 * slots with a file. selectionListener and dismissListener are public fields the caller sets, the
 * first before any tap.
 */
package xyz.calvevia.android;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.listeners.ActivityLaunchClickListener;
import app.listeners.MenuItemListener;

public final class SaveStateGridFragment extends DialogFragment
{
    public static final int defaultValue = 0;

    /**
     * Returning true closes the dialog.
     */
    public interface SaveStateSelectionListener
    {
        public boolean onSaveStateChosen(SaveState save);
    }

    public static final class SaveStateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public final SaveStateGridFragment owner;
        public final View itemView;
        public final ImageView image;
        public final TextView summary;
        public final TextView timestamp;

        /**
         * Set on bind and null until then, so taps and long presses on an unbound holder do
         * nothing.
         */
        public SaveState state = null;

        public SaveStateViewHolder(SaveStateGridFragment owner, View itemView)
        {
            super(itemView);

            this.owner = owner;
            this.itemView = itemView;
            this.image = itemView.findViewById(R.id.image);
            this.summary = itemView.findViewById(R.id.summary);
            this.timestamp = itemView.findViewById(R.id.timestamp);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (this.state == null)
                return;

            onStateSelected(this.owner, this.state);
        }

        @Override
        public boolean onLongClick(View v)
        {
            if (this.state == null)
                return false;

            PopupMenu popup = new PopupMenu(this.itemView.getContext(), this.itemView);
            new SupportMenuInflater(this.itemView.getContext()).inflate(R.menu.menu_save_state_grid, popup.getMenu());
            // The load entry reuses the dialog title so the menu names the same action as the
            // dialog.
            popup.getMenu().findItem(R.id.load_state).setTitle(this.owner.title);

            // Empty slots have nothing to delete, so their menu drops the delete entry.
            if (!this.state.hasFile())
                popup.getMenu().removeItem(R.id.delete_state);

            popup.setOnMenuItemClickListener(new MenuItemListener(this));
            popup.show();
            return true;
        }
    }

    public static final class SaveStateGridAdapter extends RecyclerView.Adapter<SaveStateViewHolder>
    {
        public final SaveStateGridFragment owner;
        public final LayoutInflater inflater;

        /**
         * With LruCache's default size of one per entry, this holds at most 16 bitmaps, keyed by
         * save file path.
         */
        public final LruCache<String, Bitmap> screenshotCache = new LruCache<String, Bitmap>(16);

        public SaveStateGridAdapter(SaveStateGridFragment owner)
        {
            this.owner = owner;
            this.inflater = LayoutInflater.from(owner.getContext());
        }

        @Override
        public SaveStateViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = this.inflater.inflate(R.layout.layout_save_state_grid_entry, parent, false);
            return new SaveStateViewHolder(this.owner, view);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Single view type; the layout id serves as its value.
            return R.layout.layout_save_state_grid_entry;
        }

        @Override
        public int getItemCount()
        {
            return this.owner.saveStates.size();
        }

        @Override
        public void onBindViewHolder(SaveStateViewHolder holder, int position)
        {
            SaveState state = this.owner.saveStates.get(position);
            // Reuses a cached screenshot or starts a load, and retags the recycled image view for
            // this slot's path.
            state.loadScreenshot(holder.image, this.screenshotCache);
            holder.summary.setText(state.label);
            holder.timestamp.setText(state.dateText);
            // Assigned last so the click handlers act on the state for this position.
            holder.state = state;
        }
    }

    public GridLayoutManager landscapeLayoutManager, portraitLayoutManager;
    public RecyclerView gridView;
    public SaveStateGridAdapter adapter;
    public List<SaveState> saveStates;
    public String title;
    public SaveStateSelectionListener selectionListener;
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * The list is kept as given, so later changes to it show up in the adapter's count and binds.
     */
    public SaveStateGridFragment(List<SaveState> saveStates, String title) {
        super(R.layout.fragment_save_state_grid);

        this.saveStates = saveStates;
        this.title = title;
    }

    public static void onStateSelected(SaveStateGridFragment owner, SaveState state)
    {
        // selectionListener is called without a null check, so it must be set before any card is
        // tapped; the dismiss listener is then called directly with the fragment's dialog.
        if (owner.selectionListener.onSaveStateChosen(state)) {
            owner.dismiss();
            if (owner.dismissListener != null)
                owner.dismissListener.onDismiss(owner.getDialog());
        }
    }

    /**
     * Needs gridView and both managers from onViewCreated; onConfigurationChanged calls it again
     * so the column count follows orientation.
     */
    public void updateLayoutManager()
    {
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            this.gridView.setLayoutManager(this.portraitLayoutManager);
        else
            this.gridView.setLayoutManager(this.landscapeLayoutManager);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.adapter = new SaveStateGridAdapter(this);

        TextView title = view.findViewById(R.id.title);
        title.setText(this.title);
        this.gridView = view.findViewById(R.id.grid);
        this.gridView.setAdapter(this.adapter);
        view.findViewById(R.id.close).setOnClickListener(new ActivityLaunchClickListener(this, 2));
        this.landscapeLayoutManager = new GridLayoutManager(getContext(), 4);
        // Both managers are kept so an orientation change only swaps them instead of building new
        // ones.
        this.portraitLayoutManager = new GridLayoutManager(getContext(), 2);

        updateLayoutManager();

        // Set on the dialog here because the dialog exists by this point; the field must be
        // assigned before the view is created to take effect.
        if (this.dismissListener != null)
            getDialog().setOnDismissListener(this.dismissListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
