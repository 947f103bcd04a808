/*
 * Does one import step: it copies a Uri source into a local File and, if the copy succeeds,
 * resumes importItems at the next index. The "apply to remaining" checkbox state is passed on
 * negated. A source that is not a Uri throws a RuntimeException instead of copying, and a failed
 * copy ends the chain here.
 */
package app.listeners;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import app.databinding.ImportOptions;

public final class FileImportTask implements Runnable {

  public final DataImporter.ImportTask importer;
  public final Activity activity;
  public final DataImporter.ImportItem source;
  public final File file;
  public final int index;
  public final ImportOptions options;

  public FileImportTask(DataImporter.ImportTask importer, Activity activity, DataImporter.ImportItem source, File file, int index, ImportOptions options) {
    this.importer = importer;
    this.activity = activity;
    this.source = source;
    this.file = file;
    this.index = index;
    this.options = options;
  }

  @Override
  public final void run() {
    Object location = source.source;
    if (!(location instanceof Uri)) {
      throw new RuntimeException("This file is not a Uri.");
    }
    // On success, carry on with the next item
    if (importer.copyUriToFile(activity, (Uri) location, file)) {
      importer.importItems(activity, index + 1, !options.applyToRemaining.isChecked(), true);
    }
  }

}
