/*
 * Launches emulation from a save state chosen in the save state manager. The serial comes from the
 * SaveState object, and the CRC is parsed from the save file's name using
 * SaveState.filenamePattern. The native layer resolves that serial and CRC to a boot path.
 * EmulationActivity is then started with both the boot path and the save state path. Each failure
 * along the way ends in a toast, and no activity is started.
 */
package app.listeners;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateManagerActivity;

public final class LoadSaveStateListener implements View.OnClickListener {
    public final SaveStateManagerActivity.SaveStateAdapter adapter;

    public final SaveState saveState;


    @Override
    public final void onClick(View view) {
        SaveStateManagerActivity.SaveStateAdapter adapter = this.adapter;
        SaveState saveState = this.saveState;
        Objects.requireNonNull(adapter);
        String serial = saveState.getSerial();
        String path = saveState.path;
        int crc = 0;
        // Only the file name is matched, so the directory part of the path plays no role in
        // extracting the CRC.
        String fileName = Paths.get(path).getFileName().toString();
        Matcher matcher = SaveState.filenamePattern.matcher(fileName);
        if(matcher.matches())
        {
            try
            {
                // Group 2 is read as unsigned hexadecimal, so values above Integer.MAX_VALUE still
                // parse. For example, "0000abcd" gives 43981 and "ffffffff" gives -1, which is
                // accepted because only zero is rejected.
                crc = Integer.parseUnsignedInt(matcher.group(2), 16);
            }
            catch(NumberFormatException e)
            {
            }
        }
        // An empty serial and a CRC of zero are treated alike, as an unparseable file name.
        if(!TextUtils.isEmpty(serial) && crc != 0)
        {
            Intent intent;
            String bootPath = NativeLibrary.getPathForSerialAndCRC(serial, crc);
            // A non-empty serial and CRC can still fail to match any known game, which is reported
            // separately from a parse failure.
            if(TextUtils.isEmpty(bootPath))
            {
                Toast.makeText(adapter.context, R.string.save_state_load_failed_to_find_game, Toast.LENGTH_LONG).show();
            }
            else
            {
                intent = new Intent(adapter.context, EmulationActivity.class);
                intent.putExtra("bootPath", bootPath);
                intent.putExtra("saveStatePath", saveState.path);
                // Started through the adapter's context with request code 1, so that context must
                // be an activity able to receive the result.
                adapter.context.startActivityForResult(intent, 1);
            }

        }
        else
        {

            Toast.makeText(adapter.context, R.string.save_state_load_failed_to_parse_filename, Toast.LENGTH_LONG).show();
        }
    }

    public LoadSaveStateListener(SaveStateManagerActivity.SaveStateAdapter adapter, SaveState saveState){
        this.adapter = adapter;
        this.saveState = saveState;
    }

}
