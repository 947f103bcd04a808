/*
 * Does one file-to-document copy step of an export sequence and, if the copy succeeds, continues
 * the sequence at the next index. The item's source must be a File. pathAndName supplies the
 * target parent DocumentFile as first and the file name as second, and existing is passed on to
 * the copy. The "apply to remaining" checkbox is read when the task runs and passed on negated.
 */
package app.listeners;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import app.databinding.ImportOptions;

public final class FileImportRunnable implements Runnable {

  public final DataImporter.ImportTask importer;
  public final Activity activity;
  public final DataImporter.ImportItem source;
  public final Pair pathAndName;
  public final DocumentFile existing;
  public final Uri uri;
  public final int index;
  public final ImportOptions options;

  public FileImportRunnable(DataImporter.ImportTask importer, Activity activity, DataImporter.ImportItem source, Pair pathAndName, DocumentFile existing, Uri uri, int index, ImportOptions options) {
    this.importer = importer;
    this.activity = activity;
    this.source = source;
    this.pathAndName = pathAndName;
    this.existing = existing;
    this.uri = uri;
    this.index = index;
    this.options = options;
  }

  @Override
  public final void run() {
    Object location = source.source;
    if (!(location instanceof File)) {
      // A source that is not a File is rejected with an unchecked exception, before any copy is
      // attempted.
      throw new RuntimeException("This file is not a path");
    }
    // On success, carry on with the next item
    if (importer.copyFileToDocument(activity, (File) location, (DocumentFile) pathAndName.first, (String) pathAndName.second, existing)) {
      // index + 1 resumes after this item; for example, after item 2 the sequence continues at 3.
      // If the copy fails, nothing further is scheduled.
      importer.exportItems(activity, uri, index + 1, !options.applyToRemaining.isChecked(), true);
    }
  }
}
