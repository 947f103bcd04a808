/*
 * Describes one hotkey by category, internal name and display name. Its binding config key fills
 * the pattern "Hotkeys/%s" with the internal name, not the display name.
 */
package xyz.calvevia.android;

public class HotkeyInfo {
    public String category;
    public String name;
    public String displayName;

    public HotkeyInfo(String category, String name, String displayName) {
        this.category = category;
        this.name = name;
        this.displayName = displayName;
    }

    public String getBindingConfigKey() {
        return FileHelper.format("Hotkeys/%s", this.name);
    }

    public String getCategory() {
        return this.category;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getName() {
        return this.name;
    }
}
