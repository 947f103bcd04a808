/*
 * Drives the achievements login form on the settings screen and a game's achievement and
 * leaderboard dialogs against tab-separated files written into an "achievements" folder under
 * NativeLibrary's data directory. setUp clears NativeLibrary's static context, initialises it with
 * this test's application and writes an accounts file; the list test also adds a game file and a
 * badge image, then logs in before it opens either dialog. Pages, logins, images and leaderboard
 * entries arrive through posted or background work, so each step idles the main looper or polls it
 * with the await helper taken from DataTransferTest.
 */
package app.listeners;

import static app.listeners.DataTransferTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import xyz.calvevia.android.LeaderboardListFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SettingsActivity;
import xyz.calvevia.android.SettingsCollectionFragment;

/** The achievements account from the settings tab, and a game's achievement and leaderboard lists. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    private Application app;
    /**
     * Folder that holds the account, game and badge files; setUp creates it, and the list test
     * adds to it.
     */
    private File service;

    @Before
    public void setUp() throws Exception {
        // Clearing the private static context lets initializeOnce take this run's application
        // instead of one kept from an earlier test.
        java.lang.reflect.Field context = NativeLibrary.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        app = RuntimeEnvironment.getApplication();
        NativeLibrary.initializeOnce(app, false);
        service = new File(NativeLibrary.getDataDirectory(), "achievements");
        service.mkdirs();
        // One tab-separated account line; the tests expect "player" to log in with "secret" and to
        // be refused with any other password.
        Files.write(new File(service, "accounts.txt").toPath(), "account\tplayer\tsecret\n".getBytes());
    }

    /**
     * Fills the login form and presses its button without idling the looper, so each caller
     * decides how long to wait for the outcome.
     */
    private static void submit(View form, String name, String password) {
        ((EditText) form.findViewById(R.id.username)).setText(name);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.login).performClick();
    }

    @Test
    public void loginFromTheSettingsTab() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsCollectionFragment tabs = (SettingsCollectionFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Tab 7 is the achievements page; ViewPager2's fragment adapter tags each page "f" plus
        // its item id, which is why the page is looked up as "f7" once the looper has run.
        tabs.tabPager.setCurrentItem(7, false);
        shadowOf(Looper.getMainLooper()).idle();
        AchievementsPreferences screen = (AchievementsPreferences) tabs.getChildFragmentManager().findFragmentByTag("f7");
        Preference username = screen.findPreference("Achievements/Username");
        assertFalse(username.isVisible());

        screen.findPreference("Achievements/Login").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AchievementsPreferences.AchievementLoginFragment login = (AchievementsPreferences.AchievementLoginFragment)
            screen.getParentFragmentManager().findFragmentByTag("fragment_achievement_login");
        View form = login.getView();

        // An empty password leaves the button enabled and shows no error.
        submit(form, "player", "");
        assertTrue(form.findViewById(R.id.login).isEnabled());
        assertEquals("", ((TextView) form.findViewById(R.id.error)).getText().toString());

        submit(form, "player", "wrong");
        TextView error = form.findViewById(R.id.error);
        // The refusal arrives later, so the test polls until the error text is filled in.
        await(() -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.achievement_settings_login_failed), error.getText().toString());
        assertTrue(form.findViewById(R.id.login).isEnabled());

        submit(form, "player", "secret");
        // A successful login removes the login fragment; the page then shows the username and
        // token time and hides the login entry.
        await(() -> !login.isAdded());
        assertTrue(username.isVisible());
        assertEquals("player", username.getSummary().toString());
        assertFalse(screen.findPreference("Achievements/LoginTokenTime").getSummary().toString().isEmpty());
        assertFalse(screen.findPreference("Achievements/Login").isVisible());

        screen.findPreference("Achievements/Logout").performClick();
        // Logout asks first; only the positive button clears the stored username and brings the
        // login entry back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(username.isVisible());
        assertTrue(screen.findPreference("Achievements/Login").isVisible());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("Achievements/Username", ""));
    }

    /**
     * Measures and lays the list out at a fixed 800 by 1600 so it creates its row views; without
     * this getChildAt returns null. The height is large enough for every row the tests read.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void achievementAndLeaderboardListsOfTheGame() throws Exception {
        // The rows are neither in id order nor in file order: the list is expected to show
        // Drifter, First Win, Lap King. Only "player"'s unlock of 2 counts for the logged-in
        // account, so the summary below reads 1 of 3 unlocked and 5 of 5 + 10 + 25 = 40 points.
        Files.write(new File(service, "game.txt").toPath(), String.join("\n",
            "title\tSky Racer",
            "achievement\t3\tLap King\tWin every race\t25",
            "achievement\t1\tFirst Win\tWin a race\t10",
            "achievement\t2\tDrifter\tDrift for ten seconds\t5",
            "unlock\tplayer\t2",
            "unlock\trival\t1",
            "leaderboard\t7\tTime Trial\tFastest lap\ttime",
            "leaderboard\t4\tHigh Score\tMost points\tscore",
            "entry\t7\trival\t1:02.50\t1700000000",
            "entry\t7\tplayer\t1:03.10\t1700000100").getBytes());
        new File(service, "badges").mkdirs();
        // An 8 by 8 PNG serves as the badge for achievement 2; its width is what the check below
        // waits on.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(service, "badges/2.png"));
        assertTrue(NativeLibrary.cheevosLogin("player", "secret"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        AchievementListFragment achievements = new AchievementListFragment(NativeLibrary.getCheevoList());
        achievements.show(activity.getSupportFragmentManager(), "achievements");
        shadowOf(Looper.getMainLooper()).idle();
        View header = achievements.requireView();
        assertEquals("Sky Racer", text(header, R.id.title));
        assertEquals(app.getString(R.string.achievement_summary_format_string, 1, 3, 5, 40), text(header, R.id.summary));
        RecyclerView list = laidOut(achievements.recyclerView);
        assertEquals("Drifter", text(list.getChildAt(0), R.id.title));
        assertEquals("First Win", text(list.getChildAt(1), R.id.title));
        assertEquals("Lap King", text(list.getChildAt(2), R.id.title));
        assertEquals(app.getString(R.string.achievement_points_format_string, 5), text(list.getChildAt(0), R.id.points));
        ImageView badge = list.getChildAt(0).findViewById(R.id.icon);
        // The badge loads after the row is bound, so the test polls until the icon holds a bitmap
        // 8 pixels wide.
        await(() -> badge.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth() == 8);
        // First Win, locked for this player and with no badge file, shows the lock icon.
        assertEquals(R.drawable.ic_baseline_lock_24, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // With challenge mode on, the leaderboard title uses the challenge-mode format around the
        // game's title.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Achievements/ChallengeMode", true).commit();
        LeaderboardListFragment boards = new LeaderboardListFragment(activity, NativeLibrary.getLeaderboardList());
        boards.show(activity.getSupportFragmentManager(), "leaderboards");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.achievement_title_challenge_mode_format_string, "Sky Racer"), boards.binding.title.getText().toString());
        list = laidOut(boards.binding.recyclerView);
        assertEquals("High Score", text(list.getChildAt(0), R.id.title));
        assertEquals("Time Trial", text(list.getChildAt(1), R.id.title));

        // Opening Time Trial shows a progress overlay at once; after 150 ms of looper time the
        // overlay is gone and the board's entries are listed.
        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, boards.binding.root.findViewById(R.id.progress_overlay).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.GONE, boards.binding.root.findViewById(R.id.progress_overlay).getVisibility());
        list = laidOut(boards.binding.recyclerView);
        // Entries are ranked with rival's 1:02.50 ahead of player's 1:03.10.
        assertEquals("1. rival", text(list.getChildAt(0), R.id.title));
        assertEquals("2. player", text(list.getChildAt(1), R.id.title));
        assertTrue(text(list.getChildAt(1), R.id.description).startsWith("Time 1:03.10"));
        assertNull(list.getChildAt(0).getBackground());
        // Only the logged-in player's row gets a gray background.
        assertEquals(Color.GRAY, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

        // The first close goes from the entries back to the leaderboard list; the second dismisses
        // the dialog.
        boards.binding.close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(boards.leaderboardAdapter, boards.binding.recyclerView.getAdapter());
        boards.binding.close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(boards.isAdded());
    }
}
