package xyz.calvevia.android;

/**
 * Stand-in for the native emulator core (an engine, not rebuilt here): only the members that the
 * app's callers use. Its state lives in files under the data directory and is computed from its
 * input (scanned game folders, settings, save-state files); it emulates nothing.
 */
public final class NativeLibrary {
    private NativeLibrary() {}

    // --- issue 4: core set-up, settings, game list ---

    // --- issue 5: settings, BIOS, memory cards ---

    // --- issue 6: controllers, bindings, profiles ---

    // --- issue 7: game properties ---

    // --- issue 8: emulation, save states, patches ---

    // --- issue 9: achievements, leaderboards, covers, import ---
}
