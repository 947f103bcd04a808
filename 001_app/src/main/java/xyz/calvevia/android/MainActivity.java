/*
 * Runs the main game-library screen: it sets up the toolbar, navigation drawer, a game list, and
 * list, grid and empty-state fragments, then scans for games. Drawer and menu actions go through
 * the static handleOptionsItem, which closes the drawer and then filters, rescans, opens dialogs
 * or starts other activities. Child activities and pickers report back through onActivityResult,
 * which uses the request code to choose between starting emulation, rescanning, recreating after a
 * theme or language change, saving a cover or background image, and building the import or export
 * dialog. onStart registers the activity with NativeLibrary, runs the setup wizard the first time,
 * and shows update notes after that, and onStop unregisters it.
 */
package xyz.calvevia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.albeto.highsystem.AccessGate;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.listeners.ActionClickListener;
import app.listeners.ChooseBackgroundClickListener;
import app.listeners.ClickDispatchListener;
import app.listeners.CopyVersionClickListener;
import app.listeners.DataImporter;
import app.listeners.DataImporterClickListener;
import app.listeners.DeleteFileClickListener;
import app.listeners.DialogButtonListener;
import app.listeners.DialogDismissListener;
import app.listeners.DismissClickListener2;
import app.listeners.DismissDialogListener;
import app.listeners.DismissOnCancelListener;
import app.listeners.DismissOnClickListener3;
import app.listeners.DownloadCoversFragment;
import app.listeners.DrawerToggleListener;
import app.listeners.EmptyGameListFragment;
import app.listeners.FinishOnDismissListener;
import app.listeners.GameDirectoriesFragment;
import app.listeners.GameListMenuListener;
import app.listeners.GenericDialogClickListener;
import app.listeners.ImportIntentClickListener;
import app.listeners.LaunchGameListener;
import app.listeners.LaunchGameWithSaveListener;
import app.listeners.MainActivityConfirmListener;
import app.listeners.MultiActionClickListener;
import app.listeners.MultiChoiceListener;
import app.listeners.MultiChoiceSelectionListener;
import app.listeners.NoOpClickListener;
import app.listeners.OptionDialogListener;
import app.listeners.ResetDialogListener;
import app.listeners.ResetMainActivityListener;
import app.listeners.ResetSettingsClickListener;
import app.listeners.SettingsActionListener;

import startup.StartupHook;

public class MainActivity extends AppCompatActivity {
  public static final int DEFAULT_REQUEST_CODE = 0;

  /**
   * Request codes matched in onActivityResult; the codes 2, 6, 7 and 8 appear there only as
   * literals.
   */
  private static final int IMPORT_BIOS_REQUEST_CODE = 3;
  private static final int CHOOSE_COVER_REQUEST_CODE = 5;
  private static final int CHOOSE_BACKGROUND_REQUEST_CODE = 9;
  private static final int SETTINGS_REQUEST_CODE = 1;

  private static final int CHOOSE_IMPORT_DATA_DIRECTORY = 10;
  private static final int CHOOSE_EXPORT_DATA_DIRECTORY = 11;


  public DrawerLayout drawerLayout;
  public GameList gameList;

  public GameListFragment gameListFragment;
  public GameGridFragment gameGridFragment;
  public EmptyGameListFragment emptyStateFragment;
  /**
   * Fragment last committed by switchFragment; comparing against it skips a fragment transaction
   * when the choice has not changed.
   */
  public Fragment currentFragment;
  /**
   * Read from "UI/GameGridView" in onCreate and written back whenever the switch-view menu item
   * flips it.
   */
  public boolean gridView = false;

  /**
   * Path of the entry whose cover is being picked; the CHOOSE_COVER_REQUEST_CODE result reads it,
   * clears it, and uses it to find that entry in gameList.entries.
   */
  public String pendingCoverEntryPath = null;
  /**
   * Preference values last seen by isThemeChanged and isLanguageChanged; while they are null the
   * first check always reports a change.
   */
  public String appliedTheme = null;
  public String appliedLanguage = null;
  /**
   * Null when no background image could be loaded; loadBackground uses this to decide how the
   * toolbar is drawn.
   */
  public Drawable backgroundDrawable = null;

  /**
   * Every drawer action in handleOptionsItem calls this first, so the drawer is already closed
   * when a dialog or activity opens.
   */
  public final void closeDrawer() {
    if (drawerLayout.isOpen()) {
      drawerLayout.close();
    }
  }

  /**
   * Each popup gets its own GameListMenuListener that holds the entry that was tapped, so menu
   * actions apply to that entry.
   */
  public final void showEntryMenu(View view, final GameListEntry entry) {
    PopupMenu popup = new PopupMenu(this, view);
    new SupportMenuInflater(this).inflate(R.menu.menu_game_list_entry, popup.getMenu());
    popup.setOnMenuItemClickListener(new GameListMenuListener(this, entry));
    popup.show();
  }

  /**
   * Returns true only when "UI/Language" differs from the last value seen, and records the new
   * value. A missing key reads as "none", so the first call after construction returns true. The
   * value is only tracked here, never applied.
   */
  public final boolean isLanguageChanged() {
    final String language =
        PreferenceManager.getDefaultSharedPreferences(this).getString("UI/Language", "none");
    if (language == null || language.equals(appliedLanguage)) {
      return false;
    }

    appliedLanguage = language;
    return true;
  }

  /**
   * Applies the night mode for "UI/Theme" and returns true when it differs from the last value
   * seen. For example, going from "dark" to "light" sets MODE_NIGHT_NO and returns true, and a
   * second call with "light" returns false. An unrecognised value is still recorded and still
   * returns true, but the night mode is left as it was.
   */
  public final boolean isThemeChanged() {
    final String theme =
        PreferenceManager.getDefaultSharedPreferences(this).getString("UI/Theme", "follow_system");
    if (theme == null || theme.equals(appliedTheme)) {
      return false;
    }

    // On releases below Q this branch leaves the night mode unchanged while still recording the
    // theme as applied.
    if (theme.equals("follow_system")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
      }
    } else if (theme.equals("light")) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    } else if (theme.equals("dark")) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    appliedTheme = theme;
    return true;
  }

  /**
   * The CHOOSE_BACKGROUND_REQUEST_CODE result writes this path and loadBackground reads it, so the
   * two always use the same file.
   */
  public final String getBackgroundPath() {
    return Paths.get(NativeLibrary.getDataDirectory(), "background.jpg").toString();
  }

  public final void showHtmlAsset(String url) {
    // Converts 10dp into pixels for the padding around the web view; at a density of 2.0 this is
    // 20 pixels on each side.
    final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setCancelable(false)
        .setNegativeButton("Close", DismissOnClickListener3.INSTANCE)
        .create();
    WebView webview = new WebView(MainActivity.this);

    webview.setVerticalScrollBarEnabled(true);
    webview.loadUrl(url);

    dialog.setView(webview, margin, margin, margin, margin);
    dialog.setOnCancelListener(DismissOnCancelListener.INSTANCE);
    dialog.show();
  }

  /**
   * A null discPath sends no "bootPath" extra, and the BIOS action calls this with both arguments
   * null. If no BIOS is available, only the prompt dialog appears and EmulationActivity is not
   * started.
   */
  public final void startEmulation(String discPath, String saveStatePath) {
    boolean biosAvailable = true;
    if (!NativeLibrary.isBIOSAvailable()) {
      biosAvailable = false;

      new AlertDialog.Builder(MainActivity.this)
          .setTitle(R.string.main_activity_missing_bios_image)
          .setMessage(R.string.main_activity_missing_bios_image_prompt)
          .setPositiveButton(R.string.dialog_yes, new GenericDialogClickListener(this, 2))
          .setNegativeButton(R.string.dialog_no, MultiActionClickListener.SECOND_INSTANCE).create()
          .show();
    }

    // Each extra is added only when its value is non-null, so EmulationActivity sees a missing key
    // instead of a null value.
    if (biosAvailable) {
      Intent intent = new Intent(MainActivity.this, EmulationActivity.class);

      if (discPath != null) {
        intent.putExtra("bootPath", discPath);
      }

      if (saveStatePath != null) {
        intent.putExtra("saveStatePath", saveStatePath);
      }

      MainActivity.this.startActivity(intent);
    }
  }

  /**
   * Finds the resume save for the entry. If it exists, asks whether to load it, boot normally or
   * delete it, and shows its screenshot; if it does not, boots the game at once.
   */
  public final void showResumeDialog(final GameListEntry entry) {
    String serial = entry.getSerial();
    int crc = entry.getCRC();
    // Slot -1 is the resume slot, and the SaveState built below uses the same slot number.
    String savePath = NativeLibrary.getSaveStatePath(serial, crc, -1).toString();
    File saveFile = new File(savePath);
    SaveState resumeSave;
    if (!saveFile.exists()) {
      resumeSave = null;
    } else {
      // The save's modification time is shown with a full date and a medium time, in the device's
      // locale.
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
      long lastModified = saveFile.lastModified();
      String dateText = dateFormat.format(new Date(lastModified));
      resumeSave = new SaveState(-1, saveFile.length(), lastModified, savePath,
          getString(R.string.save_slot_resume_save), dateText);
    }

    // With no resume file there is nothing to ask, so the game boots without a dialog.
    if (resumeSave == null) {
      startEmulation(entry.getPath(), null);
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.resume_game_summary,
        entry.getTitle(), resumeSave.dateText));

    builder.setPositiveButton(R.string.emulation_menu_load_state,
        new LaunchGameWithSaveListener(this, entry, resumeSave));

    builder.setNegativeButton(R.string.resume_game_boot,
        new LaunchGameListener(this, entry));

    builder.setNeutralButton(R.string.resume_game_delete,
        new DeleteFileClickListener(this, resumeSave, entry));

    // setMaxWidth and setMaxHeight take effect only when adjustViewBounds is true, so the preview
    // stays within 400 by 300 pixels while keeping its aspect ratio.
    ImageView preview = new ImageView(this);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setMaxWidth(400);
    preview.setMaxHeight(300);
    preview.setAdjustViewBounds(true);
    resumeSave.loadScreenshot(preview, null);
    builder.setView(preview);
    builder.create().show();
  }

  /**
   * Offers two ways to reset settings plus Cancel. The two reset buttons use different listeners:
   * ClickDispatchListener with action 1 and ResetSettingsClickListener.
   */
  public final void showResetSettingsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.reset_settings_title);
    builder.setMessage(R.string.setup_wizard_settings_message);
    builder.setPositiveButton(R.string.reset_settings_safe,
        new ClickDispatchListener(this, 1));
    builder.setNegativeButton(R.string.reset_settings_unsafe,
        new ResetSettingsClickListener(this));
    builder.setNeutralButton(R.string.dialog_cancel, NoOpClickListener.instance);
    builder.create().show();
  }

  /**
   * Opens the system document picker for any openable file. The chosen URI comes back through
   * request code 2 in onActivityResult, which passes it as a string boot path to startEmulation.
   */
  public final void openDiscPicker() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(Intent.createChooser(intent, "Choose Disc Image"), 2);
  }

  /**
   * Loads the background image from the data directory and applies it to the drawer layout.
   */
  public final void loadBackground() {
    final String path = getBackgroundPath();

    // The drawable is reset first, so a deleted or unreadable file leaves the drawer without a
    // background instead of keeping an old image.
    backgroundDrawable = null;
    if (path != null && new File(path).exists()) {
      backgroundDrawable = Drawable.createFromPath(path);
      // Gravity.FILL stretches the bitmap over the whole drawer layout instead of drawing it once
      // at its natural size.
      if (backgroundDrawable instanceof BitmapDrawable) {
        ((BitmapDrawable) backgroundDrawable)
            .setGravity(Gravity.FILL);
      }
    }

    drawerLayout.setBackground(backgroundDrawable);

    // With an image, the toolbar background is removed so the image shows behind it. Without one,
    // the toolbar is painted with the theme's colorSurface.
    if (backgroundDrawable != null) {
      findViewById(R.id.toolbar)
          .setBackground(null);
    } else {
      TypedValue colorSurface = new TypedValue();
      getTheme().resolveAttribute(R.attr.colorSurface,
          colorSurface, true);
      findViewById(R.id.toolbar)
          .setBackgroundColor(colorSurface.data);
    }
  }

  /**
   * Dispatches each returned request by its code. Several cases return or break early on
   * cancellation or bad input, so the steps after them run only on success. Unknown codes go to
   * the superclass.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent result) {
    Uri uri;

    switch (requestCode) {
      case 2:
        // Request code 2 is the disc picker from openDiscPicker; a cancelled picker returns no
        // intent or no data, and nothing starts.
        if (result == null || result.getData() == null) {
          return;
        }

        uri = result.getData();
        startEmulation(uri.toString(), null);

        break;

      case SETTINGS_REQUEST_CODE: {
        // The || stops after the first true result, so when the theme changed the language is not
        // checked here; the recreated activity checks both again in onCreate.
        if (isThemeChanged() || isLanguageChanged()) {
          recreate();
        } else {
          // Game folders are edited in the settings, so the list is rescanned like after case 6
          // (a recreated screen scans in onCreate).
          gameList.scanGames(false);
        }

      } break;

      case IMPORT_BIOS_REQUEST_CODE:
        if (resultCode != RESULT_OK) {
          return;
        }

        uri = result.getData();
        NativeLibrary.importBIOS(this, uri);
        break;

      // Rescans with false, the same mode used for the scan-for-new-games action, which is not the
      // full rescan.
      case 6:
        gameList.scanGames(false);
        break;

      // Tries to keep read access to the chosen folder across restarts. If that fails it shows a
      // toast, but the path is still added and scanned.
      case 7:
        if (resultCode == RESULT_OK && result.getData() != null) {
          try {
            getContentResolver().takePersistableUriPermission(result.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
          } catch (Exception e) {
            Toast.makeText(this, "Failed to take persistable permission.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
          }

          GameDirectoriesFragment.addPath(this, result.getDataString(), true);
          gameList.scanGames(false);
        }
        break;

      // Request code 8 is the setup wizard started from onStart; the list is rescanned first, then
      // the activity is recreated if the wizard changed the theme or language.
      case 8:
        gameList.scanGames(false);
        if (isThemeChanged() || isLanguageChanged()) {
          recreate();
        }
        break;

      case CHOOSE_COVER_REQUEST_CODE: {
        GameListEntry entry = null;
        // The pending path is read and cleared before the result code is checked, so a cancelled
        // pick does not leave a stale path for the next one.
        String path = pendingCoverEntryPath;
        pendingCoverEntryPath = null; // Clear out the pending path

        // just assume cancelled.
        if (resultCode != RESULT_OK) {
          return;
        }

        uri = result.getData();
        // Entries are matched on exact path equality; if no entry matches, or the pending path was
        // null, the image is ignored without a message.
        for (GameListEntry e : gameList.entries) {
          if (e.getPath().equals(path)) {
            entry = e;
            break;
          }
        }
        if (entry == null) {
          break;
        }

        // A null bitmap means the picked document could not be decoded; nothing is written.
        Bitmap bitmap = FileHelper.loadBitmapFromUri(this, uri);
        if (bitmap == null) {
          Toast.makeText(this, "Failed to open/decode image.", Toast.LENGTH_LONG).show();
          break;
        }

        // Detect type, change file extension
        Bitmap.CompressFormat type;
        String ext;
        String documentName = FileHelper.getDocumentNameFromUri(this, uri);
        if (documentName == null) {
          // Assume PNG if we don't know what it is
          type = Bitmap.CompressFormat.PNG;
          ext = "png";
        } else {
          // The extension comes from the document's display name, so "Cover.JPEG" gives "jpeg" and
          // is saved as JPEG with the extension "jpg". Anything other than jpeg, jpg or webp is
          // saved as PNG.
          String inputExt = FileHelper.getPathExtension(documentName).toLowerCase();
          if (inputExt.equals("jpeg") || inputExt.equals("jpg")) {
            type = Bitmap.CompressFormat.JPEG;
            ext = "jpg";
          } else if (inputExt.equals("webp")) {
            type = Bitmap.CompressFormat.WEBP;
            ext = "webp";
          } else {
            type = Bitmap.CompressFormat.PNG;
            ext = "png";
          }
        }

        // The target file name is taken from the entry for the chosen extension, so a cover saved
        // as jpg and one saved as png go to different files.
        final String covFn = entry.getSaveCoverPath(ext);
        FileOutputStream fos;
        try {
          File file = new File(covFn);
          fos = new FileOutputStream(file);
          // Quality 100 is the highest setting; PNG ignores the value. If compress reports
          // failure, the partly written file is deleted and the catch block shows a toast.
          boolean ok = bitmap.compress(type, 100, fos);
          fos.close();
          if (!ok) {
            file.delete();
            throw new Exception("Failed to compress bitmap.");
          }

          entry.setCoverPath(covFn);
          // Dropping the cached bitmap for this entry's path under the cache's lock makes the next
          // draw load the new cover; notifyListeners then tells the views to redraw.
          synchronized (gameList.bitmapCache) {
            gameList.bitmapCache.remove(entry.getPath());
          }
          gameList.notifyListeners();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(this, "Failed to save image.", Toast.LENGTH_LONG).show();
        }

        // Runs after both success and failure of the save, so the decoded bitmap's memory is
        // released either way.
        bitmap.recycle();
      } break;

      case CHOOSE_BACKGROUND_REQUEST_CODE: {
        // just assume cancelled if resultcode != ok.
        if (resultCode != RESULT_OK) {
          return;
        }

        uri = result.getData();
        Bitmap bitmap = FileHelper.loadBitmapFromUri(this, uri);
        if (bitmap == null) {
          Toast.makeText(this, R.string.choose_cover_image_failed_decode, Toast.LENGTH_LONG).show();
          break;
        }

        FileOutputStream fos;
        try {
          // The background is always saved as JPEG to background.jpg, whatever format the picked
          // image had, and any old file is deleted first.
          File file = new File(getBackgroundPath());
          if (file.exists()) {
            file.delete();
          }

          fos = new FileOutputStream(file);
          boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.close();
          if (!ok) {
            file.delete();
            throw new Exception("Failed to compress bitmap.");
          }

          // Reloads from the file just written, so the drawer shows what is actually on disk.
          loadBackground();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(this, R.string.choose_cover_image_failed_save, Toast.LENGTH_LONG).show();
        }

        bitmap.recycle();
      } break;

      case CHOOSE_IMPORT_DATA_DIRECTORY: {
        if (resultCode == RESULT_OK && result != null) {
          uri = result.getData();
          DataImporter.DocumentTreeScanner scanner =
              new DataImporter.DocumentTreeScanner(this, uri);
          // The scanner's treeUri replaces the returned URI, and the root document URI is then
          // built from it so DocumentFile can walk the tree from its top.
          uri = scanner.treeUri;

          uri = DocumentsContract.buildDocumentUriUsingTree(
              uri, DocumentsContract.getTreeDocumentId(uri));

          final DocumentFile baseDirectory = DocumentFile.fromTreeUri(this, uri);
          scanner.scanDocuments(baseDirectory, "");
          List<DataImporter.ImportItem>[] results = scanner.buckets;

          // Only non-empty buckets become dialog rows, so the arrays below are sized to that
          // count. For example, buckets sized 3, 0 and 5 give two rows, taken from buckets 0 and
          // 2.
          int foundCategories = 0;
          for (List<DataImporter.ImportItem> bucket : results) {
            if (!bucket.isEmpty()) {
              foundCategories++;
            }
          }

          if (foundCategories == 0) {
            Toast.makeText(this, R.string.data_importer_no_compatible_files_found,
                Toast.LENGTH_LONG).show();
            break;
          }

          String[] fileTypeChoices = new String[foundCategories];
          List<DataImporter.ImportItem>[] fileTypes = new List[foundCategories];
          int i = 0;
          int index = 0;
          int fileCount = 0;
          long fileSize = 0;
          boolean[] isChecked = new boolean[foundCategories];
          // One bucket per data category.
          for (i = 0; i < 10; i++) {
            // The loop reads results[i] and DataImporter.categories[i] at the same index, so both
            // arrays need at least 10 entries in the same category order.
            if ((fileCount = results[i].size()) != 0) {
              fileSize = 0;
              for (DataImporter.ImportItem item : results[i]) {
                fileSize += item.size;
              }
              // The total size is shown in mebibytes as a float; for example, 5,242,880 bytes
              // gives 5.0.
              fileTypeChoices[index] = getString(R.string.data_importer_file_summary,
                  getString(DataImporter.categories[i].nameResId),
                  fileCount,
                  fileSize / (float) (1024 * 1024));
              fileTypes[index] = results[i];
              isChecked[index] = true;
              index++;
            }
          }

          // Every row starts checked, and the same isChecked array is given to both the
          // multi-choice listener and the import button listener.
          new AlertDialog.Builder(this)
              .setTitle(R.string.data_importer_select_files)
              .setMultiChoiceItems(fileTypeChoices, isChecked, new MultiChoiceListener(isChecked))
              .setPositiveButton(R.string.data_importer_import,
                  new DataImporterClickListener(fileTypes, isChecked, this, 0))
              .setNegativeButton(R.string.dialog_cancel, DismissDialogListener.zeroInstance)
              .create().show();
        }
      } break;

      case CHOOSE_EXPORT_DATA_DIRECTORY: {
        if (resultCode == RESULT_OK && result != null) {
          uri = result.getData();

          DataImporter.FileScanner scanner = new DataImporter.FileScanner();
          // Export scans the app's local data directory instead of the picked folder; the picked
          // result intent is passed on to ImportIntentClickListener along with the selected
          // buckets.
          scanner.scanDirectory(NativeLibrary.getDataDirectory(), "");
          List<DataImporter.ImportItem>[] results = scanner.buckets;

          int foundCategories = 0;
          for (List<DataImporter.ImportItem> bucket : results) {

            if (!bucket.isEmpty()) {
              foundCategories++;
            }
          }

          if (foundCategories == 0) {
            Toast.makeText(this, R.string.data_importer_no_compatible_files_found,
                Toast.LENGTH_LONG).show();
            break;
          }

          String[] fileTypeChoices = new String[foundCategories];
          List<DataImporter.ImportItem>[] fileTypes = new List[foundCategories];
          int i = 0;
          int index = 0;
          int fileCount = 0;
          long fileSize = 0;
          boolean[] isChecked = new boolean[foundCategories];
          // One bucket per data category.
          for (i = 0; i < 10; i++) {
            if ((fileCount = results[i].size()) != 0) {
              fileSize = 0;
              for (DataImporter.ImportItem item : results[i]) {
                fileSize += item.size;
              }
              fileTypeChoices[index] = getString(R.string.data_importer_file_summary,
                  getString(DataImporter.categories[i].nameResId),
                  fileCount,
                  fileSize / (float) (1024 * 1024));
              fileTypes[index] = results[i];
              isChecked[index] = true;
              index++;
            }
          }

          new AlertDialog.Builder(this)
              .setTitle(R.string.data_importer_select_files)
              .setMultiChoiceItems(
                  fileTypeChoices,
                  isChecked,
                  new MultiChoiceSelectionListener(isChecked))
              .setPositiveButton(R.string.data_importer_export,
                  new ImportIntentClickListener(fileTypes, isChecked, this, result))
              .setNegativeButton(R.string.dialog_cancel, DialogDismissListener.DISMISS_AND_CLOSE)
              .create().show();
        }
      } break;

      // Any request code not listed above goes to the superclass, which includes those made by
      // fragments.
      default:
        super.onActivityResult(requestCode, resultCode, result);
    }
  }

  /**
   * Back first closes an open drawer; only when the drawer is closed does it use the default back
   * behaviour.
   */
  @Override
  public final void onBackPressed() {
    if (drawerLayout.isOpen()) {
      drawerLayout.close();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The order matters: night mode is set before super.onCreate so the activity is built with the
   * right theme, and gameList is created before updateFilterMenu reads its filter fields.
   * loadBackground runs only after drawerLayout has been found.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {

    // Apply theme and language before the activity is created.
    isThemeChanged();
    isLanguageChanged();

    gridView = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("UI/GameGridView", false);

    // A null title leaves the toolbar's own title text view, which updateFilterMenu fills in, as
    // the only visible title.
    setTitle(null);
    // Passing null instead of savedInstanceState means the fragment manager restores no old
    // fragments, so only the instances created below are shown.
    super.onCreate(null);
    // When AccessGate.ensure returns false, onCreate returns before any view, list or native setup
    // happens.
    if (!AccessGate.ensure(this)) return;

    // If native initialisation fails, the activity shows a dialog and finishes right away, and
    // FinishOnDismissListener is attached to the dialog's dismissal.
    if (!NativeLibrary.initializeOnce(getApplicationContext(), false)) {
      new AlertDialog.Builder(this)
          .setMessage("Failed to initialize native library")
          .setOnDismissListener(
              new FinishOnDismissListener(this, 1))
          .show();

      finish();
      return;
    }

    setContentView(R.layout.activity_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    getDelegate().setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(
        new DrawerToggleListener(this));

    drawerLayout = findViewById(R.id.drawer_layout);
    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(
        new SettingsActionListener(this));

    findViewById(R.id.fab_start).setOnClickListener(
        new ActionClickListener(this, 0));

    gameList = new GameList(this);
    gameList.addListener(new MainActivityConfirmListener(this));

    gameListFragment = new GameListFragment(this);
    gameGridFragment = new GameGridFragment(this);
    emptyStateFragment = new EmptyGameListFragment(this);
    // Not forced, so this first call shows the list or grid view even before any games are found.
    switchFragment(false);
    updateFilterMenu();

    loadBackground();

    // The scan runs last, after the listener, fragments and filter menu it reports to are all in
    // place.
    gameList.scanGames(false);

    StartupHook.run(ResetMainActivityListener.INSTANCE);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // The switch-view item shows the other mode: in grid view it offers the list, and in list view
    // it offers the grid.
    final MenuItem switchView = menu.findItem(R.id.action_switch_view);
    if (switchView != null) {
      switchView.setTitle(gridView
          ? R.string.action_show_game_list
          : R.string.action_show_game_grid);
      switchView.setIcon(gridView
          ? R.drawable.ic_baseline_view_list_24
          : R.drawable.ic_baseline_grid_view_24);
    }

    final MenuItem searchItem = menu.findItem(R.id.action_search);
    if (searchItem != null) {
      SearchView searchView = (SearchView) searchItem.getActionView();
      View searchPlate = searchView.findViewById(R.id.search_plate);
      if (searchPlate != null) {
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
      }

      // Both submit and each change of text update the search filter. Returning false leaves the
      // SearchView to do its default handling.
      searchView.setOnQueryTextListener(
          new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
              gameList.setSearch(query);
              switchFragment(false);
              return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
              gameList.setSearch(query);
              switchFragment(false);
              return false;
            }
          });
    }

    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.action_switch_view) {
      gridView = !gridView;
      // commit writes the preference at once rather than in the background, so the choice is
      // stored before the fragment is switched.
      PreferenceManager.getDefaultSharedPreferences(this)
          .edit()
          .putBoolean("UI/GameGridView", gridView)
          .commit();
      // Cached bitmaps are cleared under the cache's lock before switching, so the new fragment
      // loads its images again.
      synchronized (gameList.bitmapCache) {
        gameList.bitmapCache.evictAll();
      }
      // Forced, so an empty game list switches to the empty-state fragment instead of an empty
      // list or grid.
      switchFragment(true);
      // Rebuilding the menu runs onCreateOptionsMenu again, which updates the switch-view item's
      // title and icon.
      invalidateOptionsMenu();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Refused at the gate in onCreate: nothing was set up, so nothing runs here.
    if (isFinishing()) return;
    // Registered here and cleared in onStop, so NativeLibrary holds this activity only while it is
    // started.
    NativeLibrary.setMainActivity(this);
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // After the first run, at most one update-note dialog is shown per start, chosen by the stored
    // revision. For example, a stored 2 shows the revision-3 note. Any revision other than 4,
    // including the default 1000 for a missing key, then has 4 written to
    // "Main/UpdateNotesVersion", so notes for later revisions are skipped.
    if (preferences.getBoolean("UI/HasRunWizard", false)) {
      int revision = 1000;

      // getInt throws if the key holds a value of another type, and in that case the default 1000
      // is kept.
      try {
        revision = PreferenceManager.getDefaultSharedPreferences(this).getInt("Main/UpdateNotesVersion", 1000);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (revision < 1) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_notes_title);
        builder.setMessage("This NetherSX2 update includes support for multiple controllers.\n\n"
            + "If you experience performance loss after the update, please try resetting settings.\n\n"
            + "If you are using a gamepad controller, you must re-bind it, otherwise it will no longer function.\n\n"
            + "Do you want to bind your controller now?");
        builder.setPositiveButton(R.string.main_activity_yes, new OptionDialogListener(this, 1));
        builder.setNegativeButton(R.string.main_activity_no, DismissClickListener2.INSTANCE);
        builder.create().show();

      } else if (revision < 2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_notes_title);
        builder.setMessage("This NetherSX2 update includes automatic GS hardware fixes for some games.\n\n"
            + "All upscaling and hardware fixes have been moved from global to per-game settings only.\n\n"
            + "We recommend resetting settings if you have previously set any of these globally.\n\n"
            + "Do you want to reset global settings now?");
        builder.setPositiveButton(R.string.main_activity_yes, new ClickDispatchListener(this, 1));
        builder.setNegativeButton(R.string.main_activity_no, DismissClickListener2.INSTANCE);
        builder.create().show();
      } else if (revision < 3) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_notes_title);
        builder.setMessage(Html.fromHtml("This NetherSX2 update includes support for macro buttons, which can be used to create combo buttons.\n\n" +
            "A tutorial on creating macros is posted at <a href='https://news.example/posts/macro-buttons'>https://news.example/posts/macro-buttons</a>"));
        builder.setPositiveButton(R.string.dialog_done, DismissClickListener2.INSTANCE);
        Dialog dialog = builder.create();
        dialog.show();
        TextView view = dialog.findViewById(android.R.id.message);
        if (view != null) {
          view.setMovementMethod(LinkMovementMethod.getInstance());
        }
      } else if (revision < 4) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_notes_title);
        builder.setMessage(Html.fromHtml("This NetherSX2 update includes support for input profiles, which can be used to automatically change the touchscreen controller layout for different games.\n\n" +
            "For more details, see <a href='https://news.example/posts/input-profiles'>https://news.example/posts/input-profiles</a>"));
        builder.setPositiveButton(R.string.dialog_done, DismissOnClickListener3.INSTANCE);
        Dialog dialog = builder.create();
        dialog.show();
        TextView view = dialog.findViewById(android.R.id.message);
        if (view != null) {
          view.setMovementMethod(LinkMovementMethod.getInstance());
        }

      } else if (revision == 4) {
        // Revision 4 is already up to date, so nothing is shown and nothing is written.
        return;
      }

      // Remember that the update notes have been shown.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Main/UpdateNotesVersion", 4).commit();
    } else {
      // First run: the flag is saved before the wizard opens, so it does not run again. Defaults
      // are then set, and the wizard's result comes back through request code 8.
      preferences.edit().putBoolean("UI/HasRunWizard", true).commit();
      NativeLibrary.setDefaultSettings(false);
      NativeLibrary.setDefaultPadSettings();
      Intent intent = new Intent(this, SetupWizardActivity.class);
      startActivityForResult(intent, 8);
    }
  }

  /**
   * Pairs with setMainActivity in onStart.
   */
  @Override
  public final void onStop() {
    super.onStop();
    NativeLibrary.clearMainActivity(this);
  }

  /**
   * Chooses the empty-state fragment only when forced and no entries exist; otherwise it picks the
   * grid or the list. For example, a search with no results calls this with false and keeps the
   * list, while the view toggle passes true and can show the empty state.
   */
  public final void switchFragment(boolean force) {
    Fragment fragment;
    if (force && gameList.entries.length == 0) {
      fragment = emptyStateFragment;
    } else if (gridView) {
      fragment = gameGridFragment;
    } else {
      fragment = gameListFragment;
    }

    // Committing the same fragment again would replace it with itself, so that case returns early.
    if (currentFragment == fragment) {
      return;
    }

    currentFragment = fragment;
    final FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
    // Reordering lets the fragment manager optimise the replace operation within this transaction.
    ts.setReorderingAllowed(true);
    ts.replace(R.id.content_fragment, fragment);
    ts.commit();
  }

  /**
   * Checks the drawer filter item that matches gameList's filter state and copies that item's
   * title into the toolbar title. For example, with the filter on and type Disc, only the disc
   * item is checked and the toolbar shows its title.
   */
  public final void updateFilterMenu() {
    GameListEntry.EntryType executableType = GameListEntry.EntryType.Executable;
    GameListEntry.EntryType playlistType = GameListEntry.EntryType.Playlist;
    GameListEntry.EntryType discType = GameListEntry.EntryType.Disc;

    NavigationView navigationView = findViewById(R.id.nav_view);
    Menu menu = navigationView.getMenu();

    final boolean filter = gameList.typeFilterEnabled;
    final GameListEntry.EntryType type = gameList.typeFilter;
    menu.findItem(R.id.game_list_filter_all).setChecked(!filter);
    menu.findItem(R.id.game_list_filter_disc).setChecked(filter && type == discType);
    menu.findItem(R.id.game_list_filter_playlist).setChecked(filter && type == playlistType);
    menu.findItem(R.id.game_list_filter_executable).setChecked(filter && type == executableType);

    TextView title = findViewById(R.id.toolbar_title);
    if (!filter) {
      title.setText(menu.findItem(R.id.game_list_filter_all).getTitle());
    } else if (type == discType) {
      title.setText(menu.findItem(R.id.game_list_filter_disc).getTitle());
    } else if (type == playlistType) {
      title.setText(menu.findItem(R.id.game_list_filter_playlist).getTitle());
    } else if (type == executableType) {
      title.setText(menu.findItem(R.id.game_list_filter_executable).getTitle());
    }
  }

  /**
   * Static so it can be called with any MainActivity; handled items return true. The FAQ,
   * third-party notices, reset-settings and download-covers cases break instead, so their items
   * also reach the superclass through the private bridge.
   */
  public static boolean handleOptionsItem(MainActivity activity, MenuItem item) {
    GameListEntry.EntryType discType = GameListEntry.EntryType.Disc;
    switch (item.getItemId()) {
      case R.id.action_rescan_all_games: {
        activity.closeDrawer();
        activity.gameList.scanGames(true);
        return true;
      }
      case R.id.action_scan_for_new_games: {
        activity.closeDrawer();
        activity.gameList.scanGames(false);
        return true;
      }
      case R.id.game_list_filter_all: {
        activity.closeDrawer();
        // "All" switches the filter off by setting the fields directly and calling applyFilter.
        // The type is set back to Disc but is not used while the filter is off.
        activity.gameList.typeFilter = discType;
        activity.gameList.typeFilterEnabled = false;
        activity.gameList.applyFilter();
        activity.updateFilterMenu();
        return true;
      }
      case R.id.game_list_filter_disc: {
        activity.closeDrawer();
        activity.gameList.setTypeFilter(discType);
        activity.updateFilterMenu();
        return true;
      }
      case R.id.game_list_filter_executable: {
        activity.closeDrawer();
        activity.gameList.setTypeFilter(GameListEntry.EntryType.Executable);
        activity.updateFilterMenu();
        return true;
      }
      case R.id.game_list_filter_playlist: {
        activity.closeDrawer();
        activity.gameList.setTypeFilter(GameListEntry.EntryType.Playlist);
        activity.updateFilterMenu();
        return true;
      }
      case R.id.action_transfer_data: {
        activity.closeDrawer();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.data_importer_title);
        builder.setMessage(R.string.data_importer_help);

        builder.setPositiveButton(R.string.data_importer_import,
                new OptionDialogListener(activity, 0));

        builder.setNegativeButton(R.string.data_importer_export,
                new DialogButtonListener(activity, 1));

        builder.create().show();
        return true;
      }
      case R.id.action_show_faq: {
        activity.closeDrawer();
        activity.showHtmlAsset("file:///android_asset/faq.html");
        break;
      }
      case R.id.action_third_party_notices: {
        activity.closeDrawer();
        activity.showHtmlAsset("file:///android_asset/3rdparty.html");
        break;
      }
      case R.id.action_show_version: {
        activity.closeDrawer();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        StringBuilder message = new StringBuilder();

        // The same StringBuilder is shown in the dialog and passed to the Copy button's listener,
        // so Copy gets exactly the text that is displayed.
        message.append("Java Version:\n").append(15210).append(" ").append("v1.5-4248").append(" ").append("release");

        message.append("\nNative Version:\n")
            .append(NativeLibrary.getFullScmVersion());

        builder
            .setTitle("App Version")
            .setMessage(message.toString())
            .setPositiveButton("Close", NoOpClickListener.instance)
            .setNeutralButton("Copy",
                new CopyVersionClickListener(activity, message))
            .create().show();

        return true;
      }
      case R.id.action_save_state_cleanup: {
        activity.closeDrawer();
        activity.startActivity(new Intent(activity, SaveStateManagerActivity.class));
        return true;
      }
      case R.id.action_controller_settings: {
        activity.closeDrawer();
        Intent controllerIntent = new Intent(activity, ControllerSettingsActivity.class);
        activity.startActivity(controllerIntent);
        return true;
      }
      case R.id.action_settings: {
        activity.closeDrawer();
        Intent intent = new Intent(activity, SettingsActivity.class);
        // Started for a result so that onActivityResult can react to theme, language or folder
        // changes when settings closes.
        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
        return true;
      }
      case R.id.action_reset_settings: {
        activity.closeDrawer();
        activity.showResetSettingsDialog();
      }
      break;

      case R.id.action_download_covers: {
        activity.closeDrawer();
        new DownloadCoversFragment(activity.gameList).show(activity.getSupportFragmentManager(), "DownloadCoversFragment");
      }
      break;

      //launch
      case R.id.action_start_file: {
        activity.closeDrawer();
        activity.openDiscPicker();
        return true;
      }

      //bios
      case R.id.action_start_bios: {
        activity.closeDrawer();
        activity.startEmulation(null, null);
        return true;
      }
      case R.id.action_change_background: {
        activity.closeDrawer();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.game_list_change_background);
        builder.setPositiveButton(R.string.game_list_change_background_change,
            new ChooseBackgroundClickListener(activity));
        builder.setNegativeButton(R.string.game_list_change_background_clear,
            new ResetDialogListener(activity, 1));
        builder.create().show();
        return true;
      }
    }

    // Items handled above return before this line; everything else goes to the superclass.
    return activity.superOnOptionsItemSelected(item);
  }

  /**
   * A static method cannot call super, so this private method gives handleOptionsItem access to
   * the superclass's onOptionsItemSelected.
   */
  private boolean superOnOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
}
