/*
 * Shows the achievements account screen and switches it between a logged-out view (login and
 * register rows) and a logged-in view (user name, login time, profile and logout rows). The stored
 * user name and login timestamp in the preference manager's shared preferences decide which view
 * applies. refreshLoginState applies it when the screen is created, after a confirmed logout
 * through the native library, and after a successful login. Login runs in a dialog fragment whose
 * LoginTask calls the native login off the UI thread, then posts back to close the form and
 * refresh this screen, or to show an error.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * Acts as the click listener for its own login, register, logout and profile rows;
 * refreshLoginState registers it on each of them.
 */
public class AchievementsPreferences extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
    public static final int defaultState = 0;
    /**
     * Filled from shared preferences by refreshLoginState; loggedIn becomes true only for a
     * non-null, non-empty user name.
     */
    public String username;
    /**
     * Login time already formatted for display, or null when the stored timestamp cannot be
     * parsed.
     */
    public String loginTime;
    public boolean loggedIn = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.achievements_preferences, rootKey);
        this.refreshLoginState();
    }

    public void refreshLoginState() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        this.username = prefs.getString("Achievements/Username", "");
        // A missing key yields the empty default, so an absent user name counts as logged out.
        this.loggedIn = username != null && !username.isEmpty();

        // When logged out, loginTime keeps whatever it held before, but its row is hidden further
        // down, so that value is not shown.
        if (loggedIn) {
            try {
                String timestampString = prefs.getString("Achievements/LoginTimestamp", "");
                long timestamp = Long.parseLong(timestampString);
                // The stored value is read as seconds while Date takes milliseconds, so a stored
                // "90" becomes 90000 ms after the epoch before it is formatted with a medium date
                // and short time in the default locale.
                Date timestampDate = new Date(timestamp * 1000);
                DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
                this.loginTime = format.format(timestampDate);
            }
            catch (Exception e) {
                // An empty or non-numeric timestamp throws NumberFormatException; the login time
                // then shows as an empty summary instead of failing the whole refresh.
                this.loginTime = null;
            }
        }

        // Each row is looked up by key and skipped if absent. Listeners are set again on every
        // refresh, which just replaces the one set before.
        PreferenceGroup group = getPreferenceScreen();
        Preference login = group.findPreference("Achievements/Login");
        if (login != null) {
            login.setVisible(!this.loggedIn);
            login.setOnPreferenceClickListener(this);
        }

        Preference register = group.findPreference("Achievements/Register");
        if (register != null) {
            register.setVisible(!this.loggedIn);
            register.setOnPreferenceClickListener(this);
        }

        Preference logout = group.findPreference("Achievements/Logout");
        if (logout != null) {
            logout.setVisible(this.loggedIn);
            logout.setOnPreferenceClickListener(this);
        }

        // This local Preference shadows the username field; the summary below reads the string
        // through this.username.
        Preference username = group.findPreference("Achievements/Username");
        if (username != null) {
            username.setVisible(this.loggedIn);
            username.setSummary((this.username != null ? this.username : ""));
        }

        Preference loginTime = group.findPreference("Achievements/LoginTokenTime");
        if (loginTime != null) {
            loginTime.setVisible(this.loggedIn);
            loginTime.setSummary((this.loginTime != null ? this.loginTime : ""));
        }

        Preference viewProfile = group.findPreference("Achievements/ViewProfile");
        if (viewProfile != null) {
            viewProfile.setVisible(this.loggedIn);
            viewProfile.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Returns true when the click is handled here. Null or unknown keys return false, so the
     * preference's default click handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        if (key == null) {
            return false;
        }

        switch (key) {
            case "Achievements/ViewProfile": {
                String url = null;
                try {
                    // The user name is URL-encoded as UTF-8 to form the profile path. If encoding
                    // throws, url stays null and nothing opens, yet the click still counts as
                    // handled.
                    url = "https://retroachievements.org/user/" + URLEncoder.encode(this.username, "UTF-8");
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if (url != null) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(newIntent);
                }
                return true;
            }
            case "Achievements/Register": {
                // Opens the account creation page in whichever app handles a VIEW intent for that
                // address.
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://retroachievements.org/createaccount.php"));
                startActivity(newIntent);
                return true;
            }
            case "Achievements/Login": {
                // The form keeps this screen as its parent so that a successful login can call
                // refreshLoginState on it.
                AchievementLoginFragment form = new AchievementLoginFragment(this);
                form.show(getFragmentManager(), "fragment_achievement_login");
                return true;
            }
            case "Achievements/Logout": {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(R.string.settings_achievements_confirm_logout_title);
                alertDialog.setMessage(R.string.settings_achievements_confirm_logout_message);
                // Logout happens only on confirmation. The refresh right after it reads the
                // preferences again, so the rows reflect the state the native logout left behind.
                alertDialog.setPositiveButton(R.string.settings_achievements_logout, (dialog, which) -> {
                    NativeLibrary.cheevosLogout();
                    this.refreshLoginState();
                });
                alertDialog.setNegativeButton(R.string.achievement_settings_login_cancel_button, DismissClickListener2.INSTANCE);
                alertDialog.create().show();
                return true;
            }
        }
        return false;
    }

    /**
     * Dialog holding the login form; parent is the settings screen that is refreshed after a
     * successful login.
     */
    public static final class AchievementLoginFragment extends DialogFragment {
        public AchievementsPreferences parent;

        public AchievementLoginFragment(AchievementsPreferences parent) {
            this.parent = parent;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_achievements_login, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The form's views exist only from this point on, so the buttons are wired here rather
            // than in onCreateView.
            super.onViewCreated(view, savedInstanceState);

            Button loginButton = view.findViewById(R.id.login);
            loginButton.setOnClickListener(new LoginClickListener(this));

            Button cancelButton = view.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new DismissClickListener3(this));
        }

        /**
         * With false, disables every input and shows the progress bar while a login runs; true
         * reverses both. getView() must be non-null, so call this only while the form's view
         * exists.
         */
        public void setLoginFormEnabled(boolean enabled) {
            View view = this.getView();
            EditText username = view.findViewById(R.id.username);
            username.setEnabled(enabled);

            EditText password = view.findViewById(R.id.password);
            password.setEnabled(enabled);

            Button login = view.findViewById(R.id.login);
            login.setEnabled(enabled);

            Button cancel = view.findViewById(R.id.cancel);
            cancel.setEnabled(enabled);

            ProgressBar bar = view.findViewById(R.id.progressBar);
            bar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }

        /**
         * Runs one native login attempt. success is written on the worker thread and then read in
         * the UI-thread callback posted right after it.
         */
        public static final class LoginTask extends AsyncTask<Void, Void, Void> {
            public AchievementLoginFragment owner;
            public String username;
            public String password;
            public boolean success;

            public LoginTask(AchievementLoginFragment owner, String username, String password) {
                this.owner = owner;
                this.username = username;
                this.password = password;
            }

            @Override
            public Void doInBackground(Void... ignore) {
                Activity activity = this.owner.getActivity();
                // If the fragment is no longer attached there is no activity to post results to,
                // so no login is attempted.
                if (activity == null) return null;

                // Blocking native call, which is why it runs in doInBackground instead of on the
                // UI thread.
                this.success = NativeLibrary.cheevosLogin(this.username, this.password);

                activity.runOnUiThread(() -> {
                    // On success the form closes and the parent screen refreshes; on failure the
                    // form is re-enabled for another attempt and shows the error.
                    if (success) {
                        owner.setLoginFormEnabled(true);
                        owner.dismiss();
                        // owner.parent is the screen that opened the form; refreshing it swaps its
                        // rows to the logged-in view once the stored user name is set.
                        this.owner.parent.refreshLoginState();
                    }
                    else {
                        owner.setLoginFormEnabled(true);
                        ((TextView) owner.getView().findViewById(R.id.error)).setText(R.string.achievement_settings_login_failed);
                    }
                });

                return null;
            }
        }
    }
}
