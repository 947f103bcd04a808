/*
 * Keeps the download queue as a JSON string in private preferences and drains it on one background
 * thread inside a foreground service. enqueue appends and starts the service, and onStartCommand
 * starts the runner unless one exists. The runner reads the head entry, downloads it, removes it
 * by file and repeats until the queue is empty, then stops the service. Queue access, runner and
 * lastStart all share the class lock. Pause and cancel act on CatalogActivity.active.
 */
package com.albeto.highsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Runs the catalog's queued downloads one at a time through CatalogActivity.download. The queue is
 * saved, so restoreIfNeeded can start the service again after the process was ended.
 */
public final class DownloadService extends Service {
    /**
     * The pause state asked for by the user; a job that starts takes it over.
     */
    static volatile boolean desiredPause;
    /**
     * Non-null while a drain thread exists. next clears it in the same locked step that ends the
     * loop, so any later start creates a fresh thread.
     */
    private static Thread runner;
    /**
     * The latest start; the runner stops the service with it, so a start that came later keeps it.
     */
    private static int lastStart;

    private static SharedPreferences pref(Context c) { return c.getSharedPreferences("highsystem_downloads", Context.MODE_PRIVATE); }

    private static synchronized JSONArray queue(Context c) {
        // Stored text that cannot be parsed is read as an empty queue rather than an error.
        try { return new JSONArray(pref(c).getString("queue", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Saved entries are arrays of file, title, cover and url.
     */
    static synchronized void enqueue(Context c, CatalogActivity.Entry entry) {
        JSONArray saved = queue(c);
        saved.put(new JSONArray().put(entry.file).put(entry.title).put(entry.cover).put(entry.url));
        pref(c).edit().putString("queue", saved.toString()).commit();
        // If the service already runs, this only delivers another onStartCommand, which finds the
        // runner and returns.
        c.startService(new Intent(c, DownloadService.class));
    }

    private static synchronized CatalogActivity.Entry next(Context c) {
        JSONArray saved = queue(c);
        // The empty check and the clearing of runner share the lock that onStartCommand checks
        // under, so no start can fall between them unseen.
        if (saved.length() == 0) { runner = null; return null; }
        // Only the head is read; it stays saved until done removes it, so an entry that is
        // mid-download survives the process ending.
        JSONArray e = saved.optJSONArray(0);
        return new CatalogActivity.Entry(e.optString(0), e.optString(1), e.optString(2), e.optString(3));
    }

    private static synchronized void done(Context c, CatalogActivity.Entry entry) {
        JSONArray saved = queue(c), keep = new JSONArray();
        // Drops every entry with the same file, so duplicates of one file go together.
        for (int i = 0; i < saved.length(); i++) if (!entry.file.equals(saved.optJSONArray(i).optString(0))) keep.put(saved.opt(i));
        pref(c).edit().putString("queue", keep.toString()).commit();
    }

    static void togglePause(Context c) {
        CatalogActivity.Job job = CatalogActivity.active;
        // With a job, the new state is the opposite of that job's flag. Without one, the stored
        // wish itself flips, e.g. false becomes true.
        desiredPause = job != null ? !job.paused : !desiredPause;
        if (job != null) job.paused = desiredPause;
    }

    /**
     * Cancels the active job; its connection is closed so a blocking read ends at once.
     */
    static void cancel(Context c) {
        CatalogActivity.Job job = CatalogActivity.active;
        // Only the active job is marked; queued entries stay saved.
        if (job == null) return;
        job.cancelled = true;
        HttpURLConnection connection = job.connection;
        if (connection != null) connection.disconnect();
    }

    static void restoreIfNeeded(Context c) {
        JSONArray saved = queue(c);
        if (saved.length() == 0) return;
        // Each saved file is marked in CatalogActivity.queued before the service restarts and
        // works through them in saved order.
        for (int i = 0; i < saved.length(); i++) CatalogActivity.queued.add(saved.optJSONArray(i).optString(0));
        c.startService(new Intent(c, DownloadService.class));
    }

    static void batterySettings(Activity a) {
        PowerManager power = (PowerManager) a.getSystemService(POWER_SERVICE);
        try {
            // An app that is already exempt gets the general settings list; otherwise the request
            // screen for this package opens. Failure shows a dialog instead.
            if (power.isIgnoringBatteryOptimizations(a.getPackageName())) a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            else a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            new AlertDialog.Builder(a).setMessage("Abra as configurações de bateria do aparelho e permita que o app funcione em segundo plano.").setPositiveButton("OK", null).show();
        }
    }

    /**
     * Shown once: downloads go on with the app closed, better with battery optimization off.
     */
    static void explainBackground(Activity a) {
        SharedPreferences p = pref(a);
        // The flag is saved before the dialog appears, so it never shows again, even if it is
        // dismissed without a choice.
        if (p.getBoolean("explained", false)) return;
        p.edit().putBoolean("explained", true).apply();
        new AlertDialog.Builder(a).setTitle("Downloads em segundo plano")
            .setMessage("O download continua com o app fechado. Para que o aparelho não o interrompa, permita o uso da bateria em segundo plano.")
            .setPositiveButton("Permitir", (d, w) -> batterySettings(a)).setNegativeButton("Agora não", null).show();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing new, so this is safe to repeat on
        // every start.
        manager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "downloads").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Baixando jogos").setOngoing(true).build();
        // From Android 10 on, the service declares the data sync foreground type; older versions
        // use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, notification);
        synchronized (DownloadService.class) {
            // Each start records its id even when a runner already exists, so the runner's final
            // stop uses the newest one.
            lastStart = startId;
            if (runner != null) return START_STICKY;
            Context app = getApplicationContext();
            File external = app.getExternalFilesDir(null);
            // Files go into "roms" under the external files directory, or under internal files
            // when there is no external one.
            File roms = new File(external != null ? external : app.getFilesDir(), "roms");
            runner = new Thread(() -> {
                CatalogActivity.Entry entry;
                int stopId;
                while (true) {
                    // stopId is read under the same lock as next. If a start arrives after the
                    // queue ran empty, its newer id makes stopSelf(stopId) leave the service
                    // running.
                    synchronized (DownloadService.class) { stopId = lastStart; if ((entry = next(app)) == null) break; }
                    CatalogActivity.download(app, roms, entry);
                    // Runs once download returns, taking the entry out of the saved queue.
                    done(app, entry);
                }
                stopSelf(stopId);
            }, "highsystem-download");
            runner.start();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Only started, never bound, so no binder is offered.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
