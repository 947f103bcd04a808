package app.listeners;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import app.files.ImportTarget;
import app.ui.ImportOptions;
import app.util.FileSelection;

/**
 * Copies a File-backed import item into the document target given by pathAndName, then resumes at
 * the following index with the same uri.
 */
public final class FileImportRunnable implements Runnable {

  public final DataImporter.ImportTask importer;
  public final Activity activity;
  public final DataImporter.ImportItem source;
  public final FileSelection pathAndName;
  public final ImportTarget handler;
  public final Uri uri;
  public final int index;
  public final ImportOptions dialog;

  public FileImportRunnable(DataImporter.ImportTask importer, Activity activity, DataImporter.ImportItem source, FileSelection pathAndName, ImportTarget handler, Uri uri, int index, ImportOptions dialog) {
    this.importer = importer;
    this.activity = activity;
    this.source = source;
    this.pathAndName = pathAndName;
    this.handler = handler;
    this.uri = uri;
    this.index = index;
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    Object location = source.location;
    // Only File locations are valid here. Uri locations go through FileImportTask.
    if (!(location instanceof File)) {
      throw new RuntimeException("This file is not a path");
    }
    // On success, carry on with the next item
    if (importer.copyFileToDocument(activity, (File) location, (ImportTarget) pathAndName.first, (String) pathAndName.second, handler)) {
      importer.continueToUri(activity, uri, index + 1, !dialog.checkBox.isChecked(), true);
    }
  }
}
