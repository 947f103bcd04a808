/*
 * Immutable holder of views that were already found: the root frame, the cancel and download
 * buttons and the urlList edit field, which callers then use as plain fields.
 */
package app.databinding;

import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;

/**
 * Views of fragment_download_covers, looked up by DownloadCoversFragment.
 */
public final class DownloadCoversBinding {
	public final FrameLayout root;
	public final MaterialButton cancelButton;
	public final MaterialButton downloadButton;
	public final EditText urlList;

	/**
	 * Stores the views as given; nothing is looked up or null-checked here.
	 */
	public DownloadCoversBinding(FrameLayout root, MaterialButton cancelButton, MaterialButton downloadButton, EditText urlList) {
		this.root = root;
		this.cancelButton = cancelButton;
		this.downloadButton = downloadButton;
		this.urlList = urlList;
	}
}
