package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import xyz.calvevia.android.R;

/**
 * Views of layout_data_importer_overwrite: the overwrite question and the box that applies the
 * answer to the remaining items.
 */
public final class ImportOptions {
	public final View root;
	public final TextView message;
	public final CheckBox applyToRemaining;

	public ImportOptions(View root, TextView message, CheckBox applyToRemaining) {
		this.root = root;
		this.message = message;
		this.applyToRemaining = applyToRemaining;
	}

	public static ImportOptions inflate(LayoutInflater inflater) {
		View root = inflater.inflate(R.layout.layout_data_importer_overwrite, null, false);
		return new ImportOptions(root, root.findViewById(R.id.message), root.findViewById(R.id.apply_to_remaining));
	}
}
