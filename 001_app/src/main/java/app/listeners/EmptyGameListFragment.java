/*
 * Fragment that fills a supported-formats message and wires an add-directory button to a
 * ConfigurableClickListener of kind 1.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.R;

public final class EmptyGameListFragment extends Fragment {

    public MainActivity mainActivity;

    @Override
    public final void onViewCreated(View v, Bundle i) {
        super.onViewCreated(v, i);

        TextView supportedFormats = v.findViewById(R.id.supported_formats);
        // The extension list is passed as the format argument of the resource string, with one
        // format per line.
        supportedFormats.setText(getString(R.string.main_activity_empty_game_list_supported_formats, ".bin/.iso (ISO Disc Images)\n.chd (Compressed Hunks of Data)\n.cso (Compressed ISO)\n.gz (Gzip Compressed ISO)"));

        Button addDirectory = v.findViewById(R.id.add_game_directory);
        addDirectory.setOnClickListener(new ConfigurableClickListener(this, 1));
    }

    public EmptyGameListFragment(MainActivity mainActivity) {
        // The layout id goes to Fragment's constructor, so the base onCreateView inflates it and
        // no override is needed.
        super(R.layout.fragment_empty_game_list);
        this.mainActivity = mainActivity;
    }

}
