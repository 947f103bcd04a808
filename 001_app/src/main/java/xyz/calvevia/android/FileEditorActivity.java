package xyz.calvevia.android;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.listeners.DialogClickListener;
import app.listeners.FileEditorDismissListener;

/**
 * A plain text editor for the file of the intent's data Uri (e.g. a game's pnach file). Save writes
 * it back; leaving with unsaved changes asks whether to save them first.
 */
public final class FileEditorActivity extends AppCompatActivity
{
	public Uri uri;
	public EditText editText;
	/** The text as the file holds it. */
	public String savedText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		uri = getIntent().getData();
		// A file that does not exist yet opens empty; saving creates it.
		try (InputStream in = "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists() ? new ByteArrayInputStream(new byte[0]) : getContentResolver().openInputStream(uri))
		{
			savedText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.file_editor_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setTitle(uri.getLastPathSegment());

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final Button save = new Button(this);
		save.setText(R.string.file_editor_save);
		save.setOnClickListener(view -> save());
		layout.addView(save);
		editText = new EditText(this);
		editText.setTypeface(Typeface.MONOSPACE);
		editText.setGravity(Gravity.TOP);
		editText.setText(savedText);
		layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	public boolean save()
	{
		final String text = editText.getText().toString();
		// As ContentResolver.openInputStream does, a file Uri is opened as the file itself, in a folder made if missing.
		if ("file".equals(uri.getScheme()))
			new File(uri.getPath()).getParentFile().mkdirs();
		try (OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : getContentResolver().openOutputStream(uri, "wt"))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.file_editor_failed, Toast.LENGTH_LONG).show();
			return false;
		}
		savedText = text;
		setResult(RESULT_OK);
		Toast.makeText(this, R.string.file_editor_saved, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onBackPressed()
	{
		if (editText.getText().toString().equals(savedText))
		{
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.file_editor_unsaved_title)
			.setMessage(R.string.file_editor_unsaved_message)
			.setPositiveButton(R.string.dialog_yes, new DialogClickListener(this, 0))
			.setNegativeButton(R.string.dialog_no, new FileEditorDismissListener(this))
			.setNeutralButton(R.string.dialog_cancel, null)
			.create().show();
	}

	/** Yes in the unsaved-changes question: saves, and leaves when that worked. */
	public void onDialogConfirmed()
	{
		if (save())
			finish();
	}
}
