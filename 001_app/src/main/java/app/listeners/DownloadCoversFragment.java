/*
 * Dialog fragment where the user enters cover image URLs for the game list. onCreateView inflates
 * the layout and checks each required child view in turn, building the binding only when all are
 * present. onViewCreated then makes the text field enable the download button and attaches click
 * listeners to both buttons.
 */
package app.listeners;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import app.databinding.DownloadCoversBinding;
import app.databinding.ViewFinder;
import xyz.calvevia.android.R;

public final class DownloadCoversFragment extends DialogFragment {

	public DownloadCoversFragment(xyz.calvevia.android.GameList gameList) {
		this.host = gameList;
	}

	public DownloadCoversBinding binding;

	public xyz.calvevia.android.GameList host;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_download_covers, container, false);
		// missingId tracks the view being looked for, so when a lookup returns null the exception
		// names that view; for example, a layout without the download button fails with
		// R.id.download's resource name.
		int missingId = R.id.buttonPanel;
		if ((LinearLayout) ViewFinder.findChildViewById(view, R.id.buttonPanel) != null) {
			missingId = R.id.cancel;
			MaterialButton cancelButton = (MaterialButton) ViewFinder.findChildViewById(view, R.id.cancel);
			if (cancelButton != null) {
				missingId = R.id.download;
				MaterialButton downloadButton = (MaterialButton) ViewFinder.findChildViewById(view, R.id.download);
				if (downloadButton != null) {
					missingId = R.id.panel;
					if ((LinearLayout) ViewFinder.findChildViewById(view, R.id.panel) != null) {
						missingId = R.id.title;
						if ((TextView) ViewFinder.findChildViewById(view, R.id.title) != null) {
							missingId = R.id.url_list;
							EditText urlList = (EditText) ViewFinder.findChildViewById(view, R.id.url_list);
							if (urlList != null) {
								// The root is cast to FrameLayout, so the layout's top-level view
								// must be a FrameLayout.
								FrameLayout root = (FrameLayout) view;
								this.binding = new DownloadCoversBinding(root, cancelButton, downloadButton, urlList);
								return root;
							}
						}
					}
				}
			}
		}
		String resourceName = view.getResources().getResourceName(missingId);
		// Failing here stops the dialog from running with a partly bound layout.
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.binding.urlList.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Download is enabled only while the URL field holds text; clearing the field
				// disables the button again.
				binding.downloadButton.setEnabled(!TextUtils.isEmpty(editable.toString()));
			}
		});
        // Starts disabled because the field is empty until the user types, and afterTextChanged
        // fires only on edits.
        this.binding.downloadButton.setEnabled(false);
        this.binding.downloadButton.setOnClickListener(new SwitchClickListener(this, 1));
        this.binding.cancelButton.setOnClickListener(new ViewClickListener(this, 0));
	}
}
