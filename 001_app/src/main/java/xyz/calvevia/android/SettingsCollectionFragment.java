/*
 * Builds the settings screen as nine swipeable tabs in a ViewPager2, linked to a TabLayout through
 * TabLayoutMediator. Four tabs inflate plain preference XML, while the memory card, BIOS and
 * advanced tabs add behaviour in code. The memory card tab adds two card categories and imports
 * picked .ps2 files by copying them through a temporary file with a size cap. The BIOS tab lists
 * recognised files from the bios data folder as radio choices and rebuilds after an import. Picker
 * results arrive through onActivityResult, with request code 2 for memory cards and 1 for BIOS
 * files.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;

import app.handlers.GsDumpActionHandler;
import app.listeners.AchievementsPreferences;
import app.listeners.BiosSelectListener;
import app.listeners.CreateMemoryCardClickListener2;
import app.listeners.DataImporterClickListener;
import app.listeners.DismissDialogListener;
import app.listeners.GameDirectoriesFragment;
import app.listeners.ImportPickerListener;
import app.listeners.PreferenceClickListener2;
import app.listeners.SettingsClickListener;
import app.listeners.SwapMemoryCardsClickListener;

public class SettingsCollectionFragment extends Fragment
{
    public ViewPager2 tabPager;
    public SettingsPagerAdapter pagerAdapter;

    /**
     * Pages are created on demand by position; getItemCount must match the switch's nine cases, or
     * positions past it get an empty Fragment.
     */
    public static final class SettingsPagerAdapter extends FragmentStateAdapter
    {
        public SettingsPagerAdapter(Fragment fragment)
        {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position)
        {
            switch (position) {
                case 0:
                    return new PreferenceXmlFragment(R.xml.general_preferences);
                case 1:
                    return new PreferenceXmlFragment(R.xml.system_preferences);
                case 2:
                    return new PreferenceXmlFragment(R.xml.graphics_preferences);
                case 3:
                    return new PreferenceXmlFragment(R.xml.audio_preferences);
                case 4:
                    return new MemoryCardSettingsFragment();
                case 5:
                    return new GameDirectoriesFragment();
                case 6:
                    return new BiosSettingsFragment();
                case 7:
                    return new AchievementsPreferences();
                case 8:
                    return new AdvancedSettingsFragment();
            }

            // Fallback for any position outside 0 to 8.
            return new Fragment();
        }

        @Override
        public int getItemCount() {
            return 9;
        }
    }

    public static class AdvancedSettingsFragment extends PreferenceFragmentCompat
    {
        public static final int defaultValue = 0;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            this.setPreferencesFromResource(R.xml.advanced_preferences, rootKey);

            // Shows manufacturer and device name joined by a space.
            PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(this.getPreferenceScreen(), "__DEVICE_INFO__",
                    FileHelper.format("%s %s", Build.MANUFACTURER, Build.DEVICE));

            String driverInfo = NativeLibrary.getDriverInfo();
            // When the native call returns null, a localised unavailable text is shown instead.
            if (driverInfo == null)
                driverInfo = getContext().getString(R.string.settings_driver_info_unavailable);

            PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(this.getPreferenceScreen(), "__DRIVER_INFO__", driverInfo);
            // The GS dump action gets its handler only while an emulation thread exists; otherwise
            // null is passed.
            PreferenceHelpers.bindPreferenceClick(this.getPreferenceScreen(), "__SAVE_GS_DUMP__", NativeLibrary.hasEmulationThread() ? GsDumpActionHandler.INSTANCE : null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            // Keeps the scrollbar visible on long lists; every settings page does the same.
            getListView().setScrollbarFadingEnabled(false);
        }
    }

    public static class MemoryCardSettingsFragment extends PreferenceFragmentCompat
    {
        /**
         * Static, so it is shared by every instance and holds the two name preferences from the
         * most recent onCreatePreferences, index 0 for slot 1 and index 1 for slot 2.
         */
        public static final MemoryCardNamePreference[] cardPreferences = new MemoryCardNamePreference[2];

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            this.setPreferencesFromResource(R.xml.memory_card_preferences, rootKey);

            Preference createBtn = this.getPreferenceScreen().findPreference("__CREATE_NEW_MEMORY_CARD__");
            if (createBtn != null)
                createBtn.setOnPreferenceClickListener(new CreateMemoryCardClickListener2(this, 1));

            Preference importBtn = this.getPreferenceScreen().findPreference("__IMPORT_MEMORY_CARD__");
            if (importBtn != null)
                importBtn.setOnPreferenceClickListener(new PreferenceClickListener2(this, 1));

            Preference swapBtn = this.getPreferenceScreen().findPreference("__SWAP_MEMORY_CARDS__");
            if (swapBtn != null)
                swapBtn.setOnPreferenceClickListener(new SwapMemoryCardsClickListener(this, 1));

            // One category per card slot, 1 and 2, each with an enable switch keyed
            // MemoryCards/Slot1_Enable or MemoryCards/Slot2_Enable and a name preference bound to
            // that slot.
            for (int i = 1; i <= 2; i++) {
                PreferenceCategory category = new PreferenceCategory(getContext(), null);
                category.setTitle(getContext().getString(R.string.memory_card_category_title, i));
                category.setIconSpaceReserved(false);
                this.getPreferenceScreen().addPreference(category);

                SwitchPreferenceCompat enabledPref = new SwitchPreferenceCompat(getContext());
                enabledPref.setKey(FileHelper.format("MemoryCards/Slot%d_Enable", i));
                // True for both slots, since i is only 1 or 2, so both cards default to enabled.
                enabledPref.setDefaultValue(i <= 2);
                enabledPref.setTitle(R.string.memory_card_enabled);
                enabledPref.setSummary(R.string.memory_card_enabled_summary);
                enabledPref.setIconSpaceReserved(false);
                category.addPreference(enabledPref);

                cardPreferences[i - 1] = new MemoryCardNamePreference(getContext());
                cardPreferences[i - 1].setTitle(R.string.memory_card_name);
                cardPreferences[i - 1].setSlot(i);
                category.addPreference(cardPreferences[i - 1]);
            }
        }

        /**
         * Copies the picked document into the memory card folder under newFileName. Data goes to a
         * .tmp file beside the target and is renamed to the final path only after the whole copy
         * finishes, so a failed or oversized copy leaves no partial card there. Any exception,
         * including the size limit and a failed rename, ends in a failure toast with its message;
         * success shows the imported toast.
         */
        public void importMemoryCard(String newFileName, Uri uri) {
            try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
                String fullPath = NativeLibrary.getMemoryCardPath(newFileName);
                File file = new File(fullPath);
                File tmpFile = new File(fullPath + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    // Limit of 8 * 8 * 1024 * 1120 = 73,400,320 bytes; it is checked after each
                    // chunk is written, so the temporary file can pass it by up to one buffer
                    // before removal.
                    int maxSize = 8 * 8 * 1024 * 1120;
                    // Reads in 512 KiB chunks, 524,288 bytes each.
                    byte[] buffer = new byte[512 * 1024];
                    int total = 0;
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                        total += read;
                        if (total > maxSize) {
                            fos.close();
                            tmpFile.delete();
                            throw new IOException(getString(R.string.memory_card_import_too_large));
                        }
                    }
                    // Closed before renaming so all data is in the file first; the later close by
                    // try-with-resources has no further effect.
                    fos.close();
                    if (!tmpFile.renameTo(file)) {
                        throw new IOException("Failed to rename temporary file.");
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "Failed to import memory card: " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getContext(), getString(R.string.memory_card_imported, newFileName), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Code 2 is the memory card picker; any other code goes to the superclass.
            if (requestCode == 2) {
                if (resultCode != Activity.RESULT_OK)
                    return;

                Uri uri = data.getData();
                String newFileName = FileHelper.getDocumentNameFromUri(getContext(), uri);
                // The check is case-sensitive, so a name ending in .PS2 is rejected.
                if (newFileName == null || !newFileName.endsWith(".ps2")) {
                    Toast.makeText(getContext(), "Memory card file must have a .ps2 extension.", Toast.LENGTH_LONG).show();
                    return;
                }

                // A non-null info result means a card with this name already exists, so the user
                // confirms first; the Yes listener carries the name and URI, and No only
                // dismisses.
                if (NativeLibrary.getMemoryCardInfo(newFileName) != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage(getString(R.string.memory_card_import_already_exists, newFileName));
                    alertDialog.setPositiveButton(R.string.dialog_yes, new DataImporterClickListener(this, newFileName, uri, 1));
                    alertDialog.setNegativeButton(R.string.dialog_no, DismissDialogListener.oneInstance);
                    alertDialog.create().show();
                } else {
                    importMemoryCard(newFileName, uri);
                }

                return;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            getListView().setScrollbarFadingEnabled(false);
        }
    }

    public static class BiosSettingsFragment extends PreferenceFragmentCompat
    {
        /**
         * Request code matched in onActivityResult for BIOS picker results.
         */
        public int importRequestCode = 1;
        public static final int defaultValue = 0;
        public ArrayList<RadioButtonPreference> biosPreferences = new ArrayList<>();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // The screen is built in code, starting empty, instead of from XML.
            this.setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));
            reloadBiosList();
        }

        /**
         * Rebuilds the whole screen from the folder: clears entries and biosPreferences, adds the
         * import entry first, then one radio entry per file in the bios folder under the data
         * directory that NativeLibrary recognises. Because it clears first, it can run again after
         * each import without duplicating entries.
         */
        public void reloadBiosList() {
            this.getPreferenceScreen().removeAll();
            this.biosPreferences.clear();

            Preference importButton = new Preference(getContext());
            importButton.setTitle(R.string.settings_import_bios);
            importButton.setSummary(R.string.settings_summary_import_bios);
            importButton.setIcon(android.R.drawable.ic_input_add);
            importButton.setOnPreferenceClickListener(new ImportPickerListener(this));
            this.getPreferenceScreen().addPreference(importButton);

            String biosFolder = Paths.get(NativeLibrary.getDataDirectory(), "bios").toAbsolutePath().toString();
            // File name of the chosen BIOS, or null when none is stored; compared by exact name
            // below.
            final String selected = getPreferenceManager().getSharedPreferences().getString("Filenames/BIOS", null);

            File folder = new File(biosFolder);
            File[] files = folder.listFiles();
            // listFiles returns null when the folder is missing or unreadable, leaving only the
            // import entry; entries follow listFiles order, which is unsorted.
            if (files != null) {
                for (File file : files) {
                    String desc = NativeLibrary.getBIOSDescription(file.getAbsolutePath());
                    // Files without a BIOS description get no entry.
                    if (desc == null) continue;

                    String biosName = file.getName();
                    final RadioButtonPreference pref = new RadioButtonPreference(getContext(), null);
                    final boolean isSelected = biosName.equals(selected);
                    pref.setTitle(desc);
                    pref.setSummary(biosName);
                    pref.setChecked(isSelected);
                    pref.setOnPreferenceClickListener(new BiosSelectListener(this, biosName));

                    // The flag icon follows the description's leading region word; any other
                    // prefix gets a help icon.
                    if (desc.startsWith("USA"))
                        pref.setIcon(R.drawable.flag_us);
                    else if (desc.startsWith("Europe"))
                        pref.setIcon(R.drawable.flag_eu);
                    else if (desc.startsWith("Japan"))
                        pref.setIcon(R.drawable.flag_jp);
                    else
                        pref.setIcon(R.drawable.ic_baseline_help_24);

                    this.getPreferenceScreen().addPreference(pref);
                    this.biosPreferences.add(pref);
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (requestCode != this.importRequestCode) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            if (resultCode != Activity.RESULT_OK)
                return;

            Uri uri = data.getData();

            // The list is rebuilt only when the import reports success.
            if (NativeLibrary.importBIOS(getContext(), uri))
                reloadBiosList();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            getListView().setScrollbarFadingEnabled(false);
        }
    }

    public static final class PreferenceXmlFragment extends PreferenceFragmentCompat
    {
        public final int xmlRes;

        /**
         * Takes the preference XML resource to inflate; the pager passes it when creating the
         * page.
         */
        public PreferenceXmlFragment(int xmlRes)
        {
            this.xmlRes = xmlRes;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            getListView().setScrollbarFadingEnabled(false);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            this.setPreferencesFromResource(this.xmlRes, rootKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Built with this fragment, so pages live under its child fragment manager and lifecycle.
        this.pagerAdapter = new SettingsPagerAdapter(this);
        this.tabPager = view.findViewById(R.id.view_pager);
        this.tabPager.setAdapter(this.pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // The mediator links tab selection with the pager; the SettingsClickListener built with
        // this fragment and 4 is the strategy that configures each tab.
        new TabLayoutMediator(tabLayout, this.tabPager,
                new SettingsClickListener(this, 4)).attach();
    }
}
