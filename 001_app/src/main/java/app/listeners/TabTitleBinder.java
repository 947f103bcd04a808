/*
 * Supplies fixed titles for the game-properties tabs by position, and also holds a small helper
 * that turns a render-mode number into a name string.
 */
package app.listeners;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import xyz.calvevia.android.R;

public final class TabTitleBinder implements TabLayoutMediator.TabConfigurationStrategy {

    public static final TabTitleBinder INSTANCE = new TabTitleBinder();

    @Override // com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        // Positions 0 to 8 map to summary, general, system, graphics, audio, memory card,
        // achievements, game fixes and advanced. Any other position leaves the tab text untouched.
        if (position == 0) {
            tab.setText(R.string.game_properties_tab_summary);
            return;
        }
        if (position == 1) {
            tab.setText(R.string.game_properties_tab_general_settings);
            return;
        }
        if (position == 2) {
            tab.setText(R.string.game_properties_tab_system_settings);
            return;
        }
        if (position == 3) {
            tab.setText(R.string.game_properties_tab_graphics_settings);
            return;
        }
        if (position == 4) {
            tab.setText(R.string.game_properties_tab_audio_settings);
            return;
        }
        if (position == 5) {
            tab.setText(R.string.game_properties_tab_memory_card_settings);
            return;
        }
        if (position == 6) {
            tab.setText(R.string.game_properties_tab_achievement_settings);
        } else if (position == 7) {
            tab.setText(R.string.game_properties_tab_game_fixes);
        } else {
            if (position != 8) {
                return;
            }
            tab.setText(R.string.game_properties_tab_advanced_settings);
        }
    }

    /**
     * Maps 1 to 4 to fixed names; any other value, including 0, throws instead of returning.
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
