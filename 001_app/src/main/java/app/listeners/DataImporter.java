/*
 * Finds importable emulator data in a folder tree, sorts each file into a fixed category, and
 * copies the chosen categories in or out with a progress dialog. DocumentTreeScanner walks a
 * document tree and records content Uris. FileScanner walks a local directory and records Files.
 * Each fills one bucket per entry of categories. ImportTask flattens the checked buckets into
 * items and works through them from a given index. It imports Uri items into the native data
 * directory or exports File items into a document tree. On an existing target it can pause to ask,
 * stop on a copy failure, and dismiss the progress dialog at the end.
 */
package app.listeners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * Both scanners file an item under the first category whose folder holds it and whose pattern
 * matches, and never under a later one.
 */
public final class DataImporter {
	/**
	 * The array order is the priority order that the class comment refers to. For example,
	 * "textures/a.png" does not start with "covers/", so it falls through to textures and matches
	 * ".*\.png$". Bucket and checkbox indexes follow this order.
	 */
	public static final DataCategory[] categories = new DataCategory[]{
		new DataCategory(R.string.data_importer_bios_images, "bios", new String[]{".*\\.bin$", ".*\\.mec$", ".*\\.nvr$"}),
		new DataCategory(R.string.data_importer_patch_codes, "cheats", new String[]{".*\\.pnach$"}),
		new DataCategory(R.string.data_importer_ni_patches, "cheats_ni", new String[]{".*\\.pnach$"}),
		new DataCategory(R.string.data_importer_ws_patches, "cheats_ws", new String[]{".*\\.pnach$"}),
		new DataCategory(R.string.data_importer_covers, "covers", new String[]{".*\\.jpg$", ".*\\.jpeg$", ".*\\.png$", ".*\\.webp$"}),
		new DataCategory(R.string.data_importer_game_settings, "gamesettings", new String[]{".*\\.ini$"}),
		new DataCategory(R.string.data_importer_input_profiles, "inputprofiles", new String[]{".*\\.ini$"}),
		new DataCategory(R.string.data_importer_memory_cards, "memcards", new String[]{".*\\.ps2$"}),
		new DataCategory(R.string.data_importer_save_states, "sstates", new String[]{".*\\.p2s$"}),
		new DataCategory(R.string.data_importer_textures, "textures", new String[]{".*\\.dds$", ".*\\.png$"}),
	};

	public static final class DataCategory {
		public final int nameResId;
		public final String folder;
		public final String[] patterns;

		public DataCategory(int nameResId, String folder, String[] patterns) {
			this.nameResId = nameResId;
			this.folder = folder;
			this.patterns = patterns;
		}
	}

	public static final class ImportItem {
		public final Object source;
		public final String path;
		public final long size;

		public ImportItem(Object source, String path, long size) {
			this.source = source;
			this.path = path;
			this.size = size;
		}
	}

	public final static class ImportTask {
		/**
		 * Holds ImportItem objects, kept in the order of the category lists and then of each list.
		 */
		public final ArrayList items;
		/**
		 * Holds every ancestor folder path of the items once, as relative strings joined with "/".
		 */
		public final ArrayList directories;
		public ProgressDialog progressDialog;

		public ImportTask(List<ImportItem>[] lists, boolean[] booleans) {
			this.items = new ArrayList();
			this.directories = new ArrayList();

			for (int ii = 0; ii < lists.length; ii++) {
				// booleans must have at least lists.length entries. Only lists whose flag is true
				// are copied.
				if (booleans[ii]) {
					for (ImportItem importItem : lists[ii]) {
						this.items.add(importItem);
					}
				}
			}

			// Example: "textures/SLUS/a.dds" splits into four parts. The loop skips the last part,
			// the file name, and adds "textures" and then "textures/SLUS".
			java.util.Iterator iterator = this.items.iterator();
			while (iterator.hasNext()) {
				String[] split = ((ImportItem) iterator.next()).path.split("/");
				String directory = null;

				for (int jj = 0; jj < split.length - 1; jj++) {
					if (directory != null) {
						directory = directory + "/" + split[jj];
					} else {
						directory = split[jj];
					}

					// indexOf is a linear search that keeps each path only once. The cost grows
					// with the number of distinct folders.
					if (this.directories.indexOf(directory) < 0) {
						this.directories.add(directory);
					}
				}
			}

			// A string sorts before any longer string it is a prefix of, so each parent folder
			// comes before its children.
			this.directories.sort((Comparator<String>) String::compareTo);
		}

		/**
		 * Clears the field after dismissing, so repeated calls from the cancel listener, the end
		 * of the loop and the failure paths do nothing more.
		 */
		public void dismissProgress() {
			if (this.progressDialog == null) {
				return;
			}

			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		public void showProgress(Activity activity) {
			this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setCanceledOnTouchOutside(false);
			// The bar's maximum is the item count, so progress runnables
			// can report the item index directly.
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setIndeterminate(false);
			this.progressDialog.setMessage(activity.getString(R.string.android_progress_callback_please_wait));
			this.progressDialog.setMax(this.items.size());
			this.progressDialog.setProgress(0);
			this.progressDialog.show();
		}

		/**
		 * index lets a run resume at a given item. askOnExisting decides whether an existing
		 * target stops the loop to ask. overwrite decides, when not asking, whether an existing
		 * target is replaced or skipped.
		 */
		public void exportItems(Activity activity, Uri uri, int index, boolean askOnExisting, boolean overwrite) {
			int ii = index;
			while (ii < this.items.size()) {
				ImportItem item = (ImportItem) this.items.get(ii);
				// The progress update is posted because this loop does not touch views directly.
				activity.runOnUiThread(new ImportProgressRunnable(this, activity, item, ii));
				Pair<DocumentFile, String> selection = resolveDocument(activity, uri, item.path);
				DocumentFile existing = selection != null ? selection.first.findFile(selection.second) : null;
				// The loop returns here, leaving the rest of the items to whatever the overwrite
				// dialog does next. The current index ii is passed so that item is not lost.
				if (existing != null && askOnExisting) {
					activity.runOnUiThread(new ImportOverwriteDialogRunnable(this, activity, item, ii, selection, existing, uri));
					return;
				} else if (existing == null || overwrite) {
					Object source = item.source;
					// Export only handles items from FileScanner, whose source is a File.
					if (!(source instanceof File)) {
						throw new RuntimeException("This file is not a path");
					}

					// A failed copy has already shown its message, so the loop stops without
					// dismissing the progress dialog here.
					if (!copyFileToDocument(activity, (File) source, selection.first, selection.second, existing)) {
						return;
					}

					ii++;
				} else {
					ii++;
				}
			}

			activity.runOnUiThread(() -> {
				dismissProgress();
			});
		}

		/**
		 * Only walks folders that already exist and creates none. Example: "memcards/a.ps2" looks
		 * up "memcards" under the tree root and returns that folder with "a.ps2". A missing folder
		 * gives null.
		 */
		public Pair<DocumentFile, String> resolveDocument(Context context, Uri treeUri, String relativePath) {
			String[] parts = relativePath.split("/");
			DocumentFile folder = DocumentFile.fromTreeUri(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
			for (int ii = 0; ii < parts.length - 1; ii++) {
				folder = folder.findFile(parts[ii]);
				if (folder == null) {
					return null;
				}
			}
			return new Pair<>(folder, parts[parts.length - 1]);
		}

		/**
		 * Returns true only when the whole file was written. A delete failure, an open failure, a
		 * null from createFile or a write error shows the export-failed message.
		 */
		public boolean copyFileToDocument(Activity activity, File file, DocumentFile directory, String name, DocumentFile existing) {
			// The outer catch handles every Exception raised below, including the RuntimeException
			// for a failed delete. It turns each into the export-failed message and a false
			// return.
			ContentResolver resolver = activity.getContentResolver();
			try {
				InputStream input = new FileInputStream(file);
				boolean copied = false;
				try {
					// The old document is removed first, so the new one is created fresh under the
					// same name.
					if (existing != null && !existing.delete()) {
						throw new RuntimeException("Failed to delete " + existing.getUri());
					}

					DocumentFile document = directory.createFile("application/octet-stream", name);
					if (document != null) {
						try {
							OutputStream output = resolver.openOutputStream(document.getUri(), "w");
							try {
								// The copy uses a 512 KiB buffer and ends when read returns -1 at
								// end of stream.
								byte[] buffer = new byte[512 * 1024];
								int read;
								while ((read = input.read(buffer)) > 0) {
									output.write(buffer, 0, read);
								}

								output.flush();
								Log.i("DataImporter", String.format("Exported %s to %s", file.getName(), document.getUri()));
							} catch (Throwable e) {
								if (output != null) {
									try {
										output.close();
									} catch (Throwable suppressed) {
										e.addSuppressed(suppressed);
									}
								}

								throw e;
							}

							output.close();
							// copied becomes true only after the output has closed without error,
							// so a failure while closing still counts as failed.
							copied = true;
						} catch (Exception e) {
							// Remove the partially written document.
							e.printStackTrace();
							// Deletes the created document before rethrowing, so a failed copy
							// does not leave a half-written document behind.
							document.delete();
							throw e;
						}
					} else {
						throw new IOException("Failed to create " + name);
					}
				} catch (Throwable ee) {
					try {
						input.close();
					} catch (Throwable suppressed) {
						ee.addSuppressed(suppressed);
					}
					throw ee;
				}

				input.close();
				return copied;
			} catch (Exception e) {
				e.printStackTrace();
				activity.runOnUiThread(new ExportFailedRunnable(this, activity, name));
				return false;
			}
		}

		/**
		 * Mirrors exportItems for the opposite direction. Targets are data-directory paths built
		 * from each item's relative path. Existing files are asked about, skipped or replaced, and
		 * each source must be a Uri from DocumentTreeScanner.
		 */
		public void importItems(Activity activity, int index, boolean askOnExisting, boolean overwrite) {
			String dataDirectory = NativeLibrary.getDataDirectory();
			int ii = index;
			while (ii < this.items.size()) {
				ImportItem importItem = (ImportItem) this.items.get(ii);
				activity.runOnUiThread(new ImportProgressRunnable(this, activity, importItem, ii));
				File file = new File(dataDirectory + "/" + importItem.path);
				boolean exists = file.exists();
				if (exists && askOnExisting) {
					activity.runOnUiThread(new OverwriteDialogRunnable(this, activity, importItem, ii, file));
					return;
				} else if (exists && !overwrite) {
					ii++;
				} else {
					Object source = importItem.source;
					if (!(source instanceof Uri)) {
						throw new RuntimeException("This file is not a Uri.");
					}
					// copyUriToFile has already reported the failure and dismissed the progress
					// dialog, so the loop just stops.
					if (!copyUriToFile(activity, (Uri) source, file)) {
						return;
					}
					ii++;
				}
			}
			// Reached only when every item from index onward was copied or skipped.
			activity.runOnUiThread(new ActionRunnable(this, 0));
		}

		public boolean copyUriToFile(Activity activity, Uri uri, File file) {
			ContentResolver resolver = activity.getContentResolver();
			try {
				// The input stream is closed on both the success and failure paths. A failure
				// closes it in the catch below, with any close error attached as suppressed.
				InputStream input = resolver.openInputStream(uri);
				try {
					OutputStream output = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[512 * 1024];
						int read;
						while ((read = input.read(buffer)) > 0) {
							output.write(buffer, 0, read);
						}
						output.flush();
						Log.i("DataImporter", String.format("Imported %s to %s", uri, file.getPath()));
					} catch (Throwable throwable) {
						try {
							output.close();
						} catch (Throwable suppressed) {
							throwable.addSuppressed(suppressed);
						}
						throw throwable;
					}
					output.close();
					input.close();
					return true;
				} catch (Throwable throwable) {
					if (input != null) {
						try {
							input.close();
						} catch (Throwable suppressed) {
							throwable.addSuppressed(suppressed);
						}
					}
					throw throwable;
				}
			} catch (IOException e) {
				// Reported to the user below.
			}
			// The copy runs off the UI thread, where a toast cannot be made.
			activity.runOnUiThread(() -> Toast.makeText(activity, String.format("Failed to copy '%s'. Import cancelled.", file.getName()), Toast.LENGTH_LONG).show());
			// Dismissed after the toast is posted, so the failure ends the whole import and not
			// just this item.
			activity.runOnUiThread(() -> {
				dismissProgress();
			});
			return false;
		}
	}

	public static final class DocumentTreeScanner {
		public final Uri treeUri;
		/**
		 * Holds one list per category, indexed like categories.
		 */
		public final List<ImportItem>[] buckets;

		public DocumentTreeScanner(Context context, Uri uri) {
			context.getContentResolver();
			this.treeUri = uri;
			this.buckets = new List[DataImporter.categories.length];

			for (int ii = 0; ii < this.buckets.length; ii++) {
				this.buckets[ii] = new ArrayList();
			}
		}

		/**
		 * folderPath is the path of target relative to the scan root, and is empty at the root. A failing
		 * entry is logged and skipped so the rest of the folder is still scanned.
		 */
		public void scanDocuments(DocumentFile target, String folderPath) {
			try {
				NEXT:
				for (DocumentFile importTarget : target.listFiles()) {
					try {
						String path = importTarget.getName();
						if (!TextUtils.isEmpty(folderPath)) {
							path = folderPath + "/" + path;
						}

						if (!importTarget.isDirectory()) {
							Uri uri = importTarget.getUri();
							long length = importTarget.length();
							int ii = 0;

							while (true) {
								if (ii >= DataImporter.categories.length) {
									// No category took this file, so it is dropped and the scan
									// moves to the next entry of the folder.
									continue NEXT;
								}

								DataCategory dataCategory = DataImporter.categories[ii];
								// The full relative path is checked, so only files under the
								// category's top-level folder qualify. Nested subfolders such as
								// "textures/x/y.dds" still match.
								if (path.startsWith(dataCategory.folder + "/")) {
									String[] patterns = dataCategory.patterns;
									int patternCount = patterns.length;
									int jj = 0;

									boolean isAnyMatch;
									while (true) {
										if (jj >= patternCount) {
											isAnyMatch = false;
											break;
										}

										// matches() must match the whole string. The leading ".*"
										// lets each pattern match the full path while only
										// checking its extension.
										if (path.matches(patterns[jj])) {
											isAnyMatch = true;
											break;
										}

										jj++;
									}

									if (isAnyMatch) {
										this.buckets[ii].add(new ImportItem(uri, path, length));
										// Stops at the first category that accepts the file, so a
										// file is never filed twice.
										break;
									}
								}

								ii++;
							}
						} else {
							// Passes the extended path down, so entries in subfolders keep their
							// path relative to the scan root.
							scanDocuments(importTarget, path);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final static class FileScanner {
		/**
		 * Holds one list per category, indexed like categories, as in DocumentTreeScanner.
		 */
		public final List<ImportItem>[] buckets;

		public FileScanner() {
			this.buckets = new List[DataImporter.categories.length];

			for (int ii = 0; ii < this.buckets.length; ii++) {
				this.buckets[ii] = new ArrayList();
			}

		}

		/**
		 * path is the relative path used to choose the folder. Unlike DocumentTreeScanner, the
		 * patterns are tested against the bare file name. Example: a file named "x.p2s" with path
		 * "sstates/x.p2s" goes into the save-state bucket.
		 */
		public void addFile(File file, String path) {
			int index = 0;

			while (true) {
				if (index >= DataImporter.categories.length) {
					return;
				}

				DataCategory dataCategory = DataImporter.categories[index];
				if (path.startsWith(dataCategory.folder + "/")) {
					String name = file.getName();
					String[] patterns = dataCategory.patterns;
					int length = patterns.length;
					int ii = 0;

					boolean isAnyMatch;
					while (true) {
						if (ii >= length) {
							isAnyMatch = false;
							break;
						}

						if (name.matches(patterns[ii])) {
							isAnyMatch = true;
							break;
						}

						ii++;
					}

					if (isAnyMatch) {
						this.buckets[index].add(new ImportItem(file, path, file.length()));
						return;
					}
				}

				index++;
			}
		}

		/**
		 * fileName is the real location on disk, and path is the same folder relative to the scan
		 * root, empty at the root.
		 */
		public void scanDirectory(String fileName, String path) {
			try {
				File file = new File(fileName);
				if (!file.exists()) {
					return;
				}

				File[] subFiles = file.listFiles();
				// listFiles returns null for a non-directory or an unreadable one. Either case
				// ends the scan of this folder without an error.
				if (subFiles == null) {
					return;
				}

				for (File child : subFiles) {
					try {
						String childPath = child.getName();
						if (!TextUtils.isEmpty(path)) {
							childPath = path + "/" + child.getName();
						}

						if (child.isDirectory()) {
							scanDirectory(child.getPath(), childPath);
						} else if (child.isFile()) {
							addFile(child, childPath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
