/*
 * A shared singleton startup callback whose onStartup performs no action.
 */
package app.listeners;

import startup.StartupHook;

public final class ResetMainActivityListener implements StartupHook.Callback {

    public static final ResetMainActivityListener INSTANCE = new ResetMainActivityListener();

    @Override
    public final void onStartup() {
    }

}
