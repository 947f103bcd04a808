package app.listeners;

import android.os.Parcel;

import com.google.android.material.tabs.TabLayout;

import parcels.ParcelReader;

import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;

/**
 * Shared stateless instance that gives each game-properties tab its title by position.
 */
public final class TabTitleBinder implements com.google.android.material.tabs.c_2.b_2 {

    public static final TabTitleBinder INSTANCE = new TabTitleBinder();

    /**
     * The binder comes from parcel, and finishReading is called on reply, not on parcel.
     */
    public static remote.ObjectWrapper readWrapper(Parcel parcel, Parcel reply) {
        remote.ObjectWrapper wrapper = remote.ObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        ParcelReader.finishReading(reply);
        return wrapper;
    }

    @Override // com.google.android.material.tabs.c_2.b_2
    public final void c(TabLayout.f_2 tab, int position) {
        int defaultTab = GameSettingsFragment.defaultTab;
        // Positions 0 to 8 must follow the page order. Any other position leaves the tab untitled.
        if (position == 0) {
            tab.a(R.string.game_properties_tab_summary);
            return;
        }
        if (position == 1) {
            tab.a(R.string.game_properties_tab_general_settings);
            return;
        }
        if (position == 2) {
            tab.a(R.string.game_properties_tab_system_settings);
            return;
        }
        if (position == 3) {
            tab.a(R.string.game_properties_tab_graphics_settings);
            return;
        }
        if (position == 4) {
            tab.a(R.string.game_properties_tab_audio_settings);
            return;
        }
        if (position == 5) {
            tab.a(R.string.game_properties_tab_memory_card_settings);
            return;
        }
        if (position == 6) {
            tab.a(R.string.game_properties_tab_achievement_settings);
        } else if (position == 7) {
            tab.a(R.string.game_properties_tab_game_fixes);
        } else {
            if (position != 8) {
                return;
            }
            tab.a(R.string.game_properties_tab_advanced_settings);
        }
    }

    /**
     * Only 1 to 4 have names. Any other value throws NullPointerException instead of returning
     * null.
     */
    public static String renderModeName(int mode) {
        if (mode == 1) {
            return "beginToRender";
        }
        if (mode == 2) {
            return "definedByJavascript";
        }
        if (mode == 3) {
            return "onePixel";
        }
        if (mode == 4) {
            return "unspecified";
        }
        throw new NullPointerException();
    }
}
