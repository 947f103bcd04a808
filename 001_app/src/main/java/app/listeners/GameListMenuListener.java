/*
 * Handles the popup menu for one game list entry, matching the clicked item's id against fixed
 * menu ids. Depending on the id, it starts the game, resumes the game from a save state, offers a
 * save-state picker, opens game properties, requests a cover image, or pins a launcher shortcut.
 * The activity and the entry are captured once, when the menu is built. Any other id returns false
 * so the click can be handled elsewhere; every branch listed above returns true, even when it ends
 * up doing nothing.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GamePropertiesActivity;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateGridFragment;

public final class GameListMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
{

    public final MainActivity activity;

    public final GameListEntry gameEntry;

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        MainActivity activity = this.activity;
        GameListEntry gameEntry = this.gameEntry;
        Objects.requireNonNull(activity);
        int itemId = item.getItemId();
        boolean handled = true;
        if(itemId == R.id.game_list_entry_menu_start_game)
        {
            // A null save-state path boots the game without loading a state.
            activity.startEmulation(gameEntry.getPath(), null);
        }
        else if(itemId == R.id.game_list_entry_menu_resume_game)
        {
            // Asks the native layer for the path using slot argument -1. The game is resumed only
            // if a file already exists at that path; otherwise a toast is shown and nothing is
            // launched.
            String saveStatePath = NativeLibrary.getSaveStatePath(gameEntry.getSerial(), gameEntry.getCRC(), -1).toString();
            if(!new File(saveStatePath).exists())
            {
                Toast.makeText(activity, R.string.resume_game_state_not_found, Toast.LENGTH_LONG).show();
            }
            else
            {
                activity.startEmulation(gameEntry.getPath(), saveStatePath);
            }
        }
        else if(itemId == R.id.game_list_entry_menu_load_state)
        {
            // The picker needs both a serial and a non-zero CRC to find this game's states. If
            // either is missing, or no states are found, the click is consumed silently.
            if(gameEntry.getSerial() != null && gameEntry.getCRC() != 0)
            {
                List<SaveState> saveStates = SaveState.listSaveStates(activity, gameEntry.getSerial(), gameEntry.getCRC());
                if(!saveStates.isEmpty())
                {
                    SaveStateGridFragment fragment = new SaveStateGridFragment(saveStates, activity.getString(R.string.emulation_menu_load_state));
                    // The grid fragment calls back into a GameEntrySelectListener bound to this
                    // activity and entry once the user picks a state.
                    fragment.selectionListener = new GameEntrySelectListener(activity, gameEntry);
                    fragment.show(activity.getSupportFragmentManager(), "SaveStateGridFragment");
                }
            }
        }
        else if(itemId == R.id.game_list_entry_menu_properties)
        {
            String path = gameEntry.getPath();
            Intent intent = new Intent(activity, GamePropertiesActivity.class);
            intent.putExtra("path", path);
            activity.startActivity(intent);
        }
        else if(itemId == R.id.game_list_entry_menu_choose_cover_image)
        {
            String path = gameEntry.getPath();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The entry path is stored on the activity before the chooser opens. The picked image
            // arrives later, in a separate result callback for request code 5, which carries no
            // reference to this entry.
            activity.pendingCoverEntryPath = path;
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.menu_game_list_entry_choose_cover_image)), 5);
        }
        else
        {
            boolean created = false;
            if(itemId == R.id.game_list_entry_menu_create_launcher_shortcut)
            {
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                // Pinning needs both the service and launcher support. If either is missing,
                // created stays false and the failure toast is shown.
                if(shortcutManager != null && shortcutManager.isRequestPinShortcutSupported())
                {
                    Intent intent = new Intent(activity, EmulationActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("bootPath", gameEntry.getPath());
                    // The game path is used as the shortcut id, so requests for the same game use
                    // the same id. The shortcut's intent opens EmulationActivity with that path
                    // under "bootPath".
                    ShortcutInfo.Builder shortcutInfo = new ShortcutInfo.Builder(activity, gameEntry.getPath());
                    shortcutInfo.setIntent(intent);
                    shortcutInfo.setIcon(gameEntry.getIconForLauncher(activity));
                    shortcutInfo.setShortLabel(gameEntry.getTitle());
                    shortcutInfo.setLongLabel(FileHelper.format("%s (NetherSX2)", gameEntry.getTitle()));
                    // requestPinShortcut returns false when the request cannot be made; that also
                    // falls through to the failure toast.
                    created = shortcutManager.requestPinShortcut(shortcutInfo.build(), null);
                }
                if(!created)
                {
                    Toast.makeText(activity, R.string.cannot_create_shortcut, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Unknown ids are reported as unhandled so other listeners or the framework can
                // process them.
                handled = false;
            }
        }
        return handled;
    }

    public GameListMenuListener(MainActivity activity, GameListEntry gameEntry)
    {
        this.activity = activity;
        this.gameEntry = gameEntry;
    }

}
