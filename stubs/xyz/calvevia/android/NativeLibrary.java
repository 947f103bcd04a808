package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the native emulator core (an engine, not rebuilt here): only the members that the
 * app's callers use. Its state lives in files under the data directory and is computed from its
 * input (scanned game folders, settings, save-state files); it emulates nothing.
 */
public final class NativeLibrary {
    private NativeLibrary() {}

    // --- core set-up, settings, game list ---
    private static final long BIOS_SIZE = 4 * 1024 * 1024;
    private static final String[] DISC_EXTENSIONS = {"iso", "bin", "img", "mdf", "nrg", "cso", "gz", "chd", "cue"};
    /** Setting sections that a settings reset keeps: the front end's own state, pads apart. */
    private static final Pattern KEPT_SECTIONS =
        Pattern.compile("(UI|GameList|Main|HighSystem|Filenames|Achievements|TouchscreenController|Pad\\d*|Hotkeys|InputSources)/.*");
    private static final Pattern PAD_SECTIONS = Pattern.compile("(Pad\\d*|Hotkeys|InputSources)/.*");
    /** The application context that initializeOnce got; the settings are its default preferences. */
    static Context context;
    private static String dataDirectory;
    private static GameListEntry[] gameListEntries;
    private static MainActivity mainActivity;

    /**
     * Once per application: the data directory is the app's external files folder (its files
     * folder without one).
     */
    public static synchronized boolean initializeOnce(Context appContext, boolean unused) {
        if (context != appContext.getApplicationContext()) {
            File dir = appContext.getExternalFilesDir(null);
            if (dir == null)
                dir = appContext.getFilesDir();
            if (!dir.isDirectory() && !dir.mkdirs())
                return false;
            context = appContext.getApplicationContext();
            dataDirectory = dir.getAbsolutePath();
            gameListEntries = null;
        }
        return true;
    }

    public static String getDataDirectory() {
        return dataDirectory;
    }

    public static String getCoversDirectory() {
        File dir = new File(dataDirectory, "covers");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True when the BIOS chosen in Filenames/BIOS lies in the bios folder and is described. */
    public static boolean isBIOSAvailable() {
        String name = preferences().getString("Filenames/BIOS", null);
        return name != null && getBIOSDescription(new File(new File(dataDirectory, "bios"), name).getPath()) != null;
    }

    /**
     * A BIOS image is 4 MiB. Its region and version come from its ROMVER record (e.g.
     * "0230AC20080220" gives "USA v2.30 (2008/02/20)"), else from its file name's words (e.g.
     * "..._USA_230.bin" gives "USA v2.30"). Null for any other file.
     */
    public static String getBIOSDescription(String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() != BIOS_SIZE)
            return null;
        String romver = readRomVersion(file);
        if (romver != null && romver.matches("\\d{4}[A-Z].\\d{8}.*"))
            return biosRegion(romver.charAt(4)) + " v" + Integer.parseInt(romver.substring(0, 2)) + "." + romver.substring(2, 4)
                + " (" + romver.substring(6, 10) + "/" + romver.substring(10, 12) + "/" + romver.substring(12, 14) + ")";
        String region = "Unknown", version = null;
        for (String word : file.getName().replaceFirst("\\.[^.]*$", "").toUpperCase(Locale.ROOT).split("[^A-Z0-9]+")) {
            if (word.matches("USA?|NTSC-?U"))
                region = "USA";
            else if (word.matches("EUR(OPE)?|PAL"))
                region = "Europe";
            else if (word.matches("JA?PA?N?|JPN"))
                region = "Japan";
            else if (word.matches("\\d{3}"))
                version = word.charAt(0) + "." + word.substring(1);
        }
        return version == null ? region : region + " v" + version;
    }

    private static String biosRegion(char code) {
        switch (code) {
            case 'A': return "USA";
            case 'E': return "Europe";
            case 'J': return "Japan";
            case 'H': return "Asia";
            case 'C': return "China";
            default: return "Unknown";
        }
    }

    /** Walks the ROMDIR table (16-byte entries from "RESET") to the ROMVER file's text. */
    private static String readRomVersion(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[0x10000];
            in.readFully(head);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            for (int at = text.indexOf("RESET\0"); at >= 0; at = text.indexOf("RESET\0", at + 1)) {
                if (at % 16 != 0)
                    continue;
                long offset = 0;
                for (int entry = at; entry + 16 <= head.length && head[entry] != 0; entry += 16) {
                    String name = text.substring(entry, entry + 10).replace("\0", "");
                    long size = ByteBuffer.wrap(head, entry + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                    if (name.equals("ROMVER") && offset + 14 <= BIOS_SIZE) {
                        byte[] version = new byte[14];
                        in.seek(offset);
                        in.readFully(version);
                        return new String(version, StandardCharsets.ISO_8859_1);
                    }
                    offset += (size + 15) & ~15L;
                }
            }
        } catch (IOException e) {
            Log.w("NativeLibrary", "Reading " + file + ": " + e);
        }
        return null;
    }

    /**
     * Copies the picked file into the bios folder under its document name. A file that is no BIOS
     * is removed again; one that is becomes the chosen BIOS when the chosen one is missing.
     */
    public static boolean importBIOS(Context ctx, Uri uri) {
        String name = FileHelper.getDocumentNameFromUri(ctx, uri);
        if (name == null)
            name = "bios.bin";
        File dir = new File(dataDirectory, "bios");
        dir.mkdirs();
        File target = new File(dir, name);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.e("NativeLibrary", "Importing BIOS failed: " + e);
            target.delete();
            return false;
        }
        if (getBIOSDescription(target.getPath()) == null) {
            target.delete();
            Toast.makeText(ctx, "The file is no BIOS image.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!isBIOSAvailable())
            preferences().edit().putString("Filenames/BIOS", name).commit();
        Toast.makeText(ctx, "BIOS imported: " + getBIOSDescription(target.getPath()), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * The emulator settings that a reset writes ("Section/Name" -> value as text). The unsafe set
     * turns on the speed-ups that break some games: the VU thread and fast CDVD.
     */
    static Map<String, String> defaultSettings(boolean unsafe) {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("EmuCore/EnableCheats", "false");
        settings.put("EmuCore/Speedhacks/EECycleRate", "0");
        settings.put("EmuCore/Speedhacks/vuThread", String.valueOf(unsafe));
        settings.put("EmuCore/Speedhacks/WaitLoop", "true");
        settings.put("EmuCore/Speedhacks/fastCDVD", String.valueOf(unsafe));
        settings.put("EmuCore/GS/Renderer", "-1");
        settings.put("EmuCore/GS/AspectRatio", "Auto 4:3/3:2");
        settings.put("EmuCore/GS/upscale_multiplier", "1.000000");
        settings.put("EmuCore/Gamefixes/FpuMulHack", "false");
        settings.put("EmuCore/Gamefixes/SkipMPEGHack", "false");
        settings.put("SPU2/Output/OutputVolume", "100");
        settings.put("Achievements/ChallengeMode", "false");
        settings.put("MemoryCards/Slot1_Enable", "true");
        settings.put("MemoryCards/Slot2_Enable", "true");
        return settings;
    }

    /**
     * Drops the emulator's settings, then writes defaultSettings (true and false as booleans, the
     * rest as text) and which preset that was to UI/PerformancePreset; the front end's own state,
     * the chosen BIOS and the pads stay.
     */
    public static void setDefaultSettings(boolean unsafe) {
        removeSettings(false);
        SharedPreferences.Editor editor = preferences().edit();
        editor.putString("UI/PerformancePreset", unsafe ? "unsafe" : "safe");
        for (Map.Entry<String, String> setting : defaultSettings(unsafe).entrySet()) {
            String value = setting.getValue();
            if (value.equals("true") || value.equals("false"))
                editor.putBoolean(setting.getKey(), Boolean.parseBoolean(value));
            else
                editor.putString(setting.getKey(), value);
        }
        editor.commit();
    }

    /** Drops the pad, hotkey and input source bindings. */
    public static void setDefaultPadSettings() {
        removeSettings(true);
    }

    private static void removeSettings(boolean pads) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : preferences().getAll().keySet())
            if (pads ? PAD_SECTIONS.matcher(key).matches() : !KEPT_SECTIONS.matcher(key).matches())
                editor.remove(key);
        editor.commit();
    }

    /**
     * The core's copy of the settings: every "Section/Name" setting but the front end's own (UI,
     * Main, HighSystem) is written to inis/settings.ini in the data directory, replacing it.
     */
    public static void applySettings() {
        File file = new File(dataDirectory, "inis/settings.ini");
        file.getParentFile().mkdirs();
        file.delete();
        app.listeners.FilePreferenceStore store = new app.listeners.FilePreferenceStore(file.getPath());
        store.beginBatch();
        for (Map.Entry<String, ?> setting : preferences().getAll().entrySet()) {
            if (!setting.getKey().contains("/") || setting.getKey().matches("(UI|Main|HighSystem)/.*"))
                continue;
            if (setting.getValue() instanceof Set)
                store.putStringSet(setting.getKey(), (Set<String>) setting.getValue());
            else
                store.putString(setting.getKey(), String.valueOf(setting.getValue()));
        }
        store.endBatch();
    }

    /** Named after the game's serial and CRC, e.g. "SLUS-20946 (1A2B3C4D).03.p2s"; slot -1, the resume save, is ".resume.p2s". */
    public static String getSaveStatePath(String serial, int crc, int slot) {
        return Paths.get(dataDirectory, "sstates", FileHelper.format("%s (%08X).%s.p2s", serial, crc, slot < 0 ? "resume" : FileHelper.format("%02d", slot))).toString();
    }

    public static synchronized void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static synchronized void clearMainActivity(MainActivity activity) {
        if (mainActivity == activity)
            mainActivity = null;
    }

    public static String getFullScmVersion() {
        return "stand-in core 1.0 (no emulation)";
    }

    /** An image of the core's bundled resources (the app's assets), e.g. "icons/flags/NTSC-U.png"; null when missing. */
    public static android.graphics.drawable.Drawable loadDrawableFromPackage(Context ctx, String path) {
        try (InputStream in = ctx.getAssets().open(path)) {
            return android.graphics.drawable.Drawable.createFromStream(in, path);
        } catch (IOException e) {
            return null;
        }
    }

    /** The stand-in core asks no questions of its own, so an answer only closes the dialog. */
    public static void handleDialogClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /** The last scan's entries, read back from the data directory's gamelist.cache when none is held. */
    public static synchronized GameListEntry[] getGameListEntries() {
        if (gameListEntries == null)
            gameListEntries = readGameListCache().values().toArray(new GameListEntry[0]);
        return gameListEntries.clone();
    }

    /**
     * Scans the folders of GameList/Paths and, with their subfolders, GameList/RecursivePaths
     * (file paths or document tree URIs). Unless invalidateCache is set, an entry whose file kept its
     * size and time is taken from the cache unread. The result goes to gamelist.cache. A folder that
     * can't be read is reported as an error, and the scan goes on once it is closed.
     */
    public static void refreshGameList(boolean invalidateCache, boolean invalidateDatabase, AndroidProgressCallback callback) {
        SharedPreferences prefs = preferences();
        List<Object[]> found = new ArrayList<>();
        callback.setTitle("Scanning directories...");
        for (String dir : folders(prefs, "GameList/Paths"))
            if (!listGameFiles(dir, false, found))
                callback.modalError("Could not read the game folder " + dir);
        for (String dir : folders(prefs, "GameList/RecursivePaths"))
            if (!listGameFiles(dir, true, found))
                callback.modalError("Could not read the game folder " + dir);
        Map<String, GameListEntry> cache = invalidateCache ? new HashMap<>() : readGameListCache();
        List<GameListEntry> entries = new ArrayList<>();
        callback.setTitle("Scanning games...");
        callback.setProgressRange(found.size());
        for (int i = 0; i < found.size(); i++) {
            callback.setProgressValue(i);
            String path = (String) found.get(i)[0];
            long size = (Long) found.get(i)[1], modified = (Long) found.get(i)[2];
            GameListEntry entry = cache.get(path);
            if (entry == null || entry.getSize() != size || entry.getModifiedTime() != modified)
                entry = scanGame(path, size, modified);
            entry.setCoverPath(findCover(entry));
            entries.add(entry);
        }
        callback.setProgressValue(found.size());
        synchronized (NativeLibrary.class) {
            gameListEntries = entries.toArray(new GameListEntry[0]);
        }
        writeGameListCache(entries);
    }

    private static Set<String> folders(SharedPreferences prefs, String key) {
        Set<String> set = PreferenceHelpers.getStringSet(prefs, key);
        return set != null ? set : Collections.emptySet();
    }

    private static int typeOf(String name) {
        String ext = FileHelper.getPathExtension(name).toLowerCase(Locale.ROOT);
        if (ext.equals("m3u"))
            return GameListEntry.EntryType.Playlist.ordinal();
        if (ext.equals("elf"))
            return GameListEntry.EntryType.Executable.ordinal();
        return Arrays.asList(DISC_EXTENSIONS).contains(ext) ? GameListEntry.EntryType.Disc.ordinal() : -1;
    }

    /** Adds {path, size, modified seconds} of each game file of dir to found; false if dir can't be read. */
    private static boolean listGameFiles(String dir, boolean recursive, List<Object[]> found) {
        if (dir.startsWith("content:")) {
            Uri uri = Uri.parse(dir);
            return listGameDocuments(DocumentFile.fromTreeUri(context, uri), recursive, found);
        }
        File[] files = new File(dir).listFiles();
        if (files == null)
            return false;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive)
                    listGameFiles(file.getPath(), true, found);
            } else if (typeOf(file.getName()) >= 0) {
                found.add(new Object[] {file.getPath(), file.length(), file.lastModified() / 1000});
            }
        }
        return true;
    }

    private static boolean listGameDocuments(DocumentFile dir, boolean recursive, List<Object[]> found) {
        if (dir == null || !dir.isDirectory())
            return false;
        for (DocumentFile file : dir.listFiles()) {
            if (file.isDirectory()) {
                if (recursive)
                    listGameDocuments(file, true, found);
            } else if (file.getName() != null && typeOf(file.getName()) >= 0) {
                found.add(new Object[] {file.getUri().toString(), file.length(), file.lastModified() / 1000});
            }
        }
        return true;
    }

    private static InputStream openGame(String path) throws IOException {
        return path.startsWith("content:") ? context.getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path);
    }

    /** Up to length bytes of the game file from offset; fewer at its end. */
    private static byte[] readGame(String path, long offset, int length) throws IOException {
        try (InputStream in = openGame(path)) {
            for (long skipped = 0; skipped < offset; ) {
                long n = in.skip(offset - skipped);
                if (n <= 0)
                    return new byte[0];
                skipped += n;
            }
            byte[] data = new byte[length];
            int read = 0;
            for (int n; read < length && (n = in.read(data, read, length - read)) > 0; )
                read += n;
            return Arrays.copyOf(data, read);
        }
    }

    /**
     * Title from the file name; serial from SYSTEM.CNF's BOOT2 line on an ISO 9660 disc (e.g.
     * "cdrom0:\SLUS_209.46;1" gives "SLUS-20946"), region from the serial's prefix; CRC is the
     * CRC-32 of the file's first MiB.
     */
    private static GameListEntry scanGame(String path, long size, long modified) {
        String name = FileHelper.getFileNameForPath(path);
        int type = typeOf(name);
        String serial = "";
        CRC32 crc = new CRC32();
        try {
            crc.update(readGame(path, 0, 1 << 20));
            if (type == GameListEntry.EntryType.Disc.ordinal())
                serial = readDiscSerial(path);
        } catch (IOException e) {
            Log.w("NativeLibrary", "Reading " + path + ": " + e);
        }
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        return new GameListEntry(regionOf(serial), type, path, serial, title, size, 0, 0, modified, (int) crc.getValue(), 0, null);
    }

    private static String readDiscSerial(String path) throws IOException {
        ByteBuffer pvd = ByteBuffer.wrap(readGame(path, 16 * 2048, 2048)).order(ByteOrder.LITTLE_ENDIAN);
        if (pvd.limit() < 2048 || pvd.get(0) != 1 || !new String(pvd.array(), 1, 5, StandardCharsets.US_ASCII).equals("CD001"))
            return "";
        byte[] root = readGame(path, (pvd.getInt(156 + 2) & 0xffffffffL) * 2048, Math.min(pvd.getInt(156 + 10), 1 << 16));
        ByteBuffer dir = ByteBuffer.wrap(root).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 0; at + 33 < root.length; ) {
            int length = root[at] & 0xff;
            if (length == 0) {
                at = (at / 2048 + 1) * 2048;
                continue;
            }
            String fileName = new String(root, at + 33, Math.min(root[at + 32] & 0xff, root.length - at - 33), StandardCharsets.US_ASCII);
            if (fileName.toUpperCase(Locale.ROOT).startsWith("SYSTEM.CNF")) {
                String cnf = new String(readGame(path, (dir.getInt(at + 2) & 0xffffffffL) * 2048, Math.min(dir.getInt(at + 10), 4096)), StandardCharsets.US_ASCII);
                Matcher m = Pattern.compile("BOOT2\\s*=\\s*cdrom0:\\\\?([^;\\r\\n]+)").matcher(cnf);
                return m.find() ? m.group(1).substring(m.group(1).lastIndexOf('\\') + 1).replace('_', '-').replace(".", "") : "";
            }
            at += length;
        }
        return "";
    }

    private static int regionOf(String serial) {
        GameListEntry.Region region = GameListEntry.Region.Other;
        if (serial.matches("(SLUS|SCUS|LSP|PBPX)-.*"))
            region = GameListEntry.Region.NTSC_U;
        else if (serial.matches("(SLES|SCES|SCED)-.*"))
            region = GameListEntry.Region.PAL_E;
        else if (serial.matches("(SLPS|SLPM|SCPS|SCAJ|SLAJ)-.*"))
            region = GameListEntry.Region.NTSC_J;
        else if (serial.matches("(SLKA|SCKA)-.*"))
            region = GameListEntry.Region.NTSC_K;
        else if (serial.matches("(SCCS|SLCS)-.*"))
            region = GameListEntry.Region.NTSC_C;
        return region.ordinal();
    }

    /** A file in the covers folder named after the entry's title or serial, with an image extension. */
    private static String findCover(GameListEntry entry) {
        for (String base : new String[] {entry.getTitle().replace('/', '_').replace('*', '_'), entry.getSerial()})
            for (String ext : new String[] {"jpg", "png", "webp"}) {
                File file = new File(getCoversDirectory(), base + "." + ext);
                if (!base.isEmpty() && file.isFile())
                    return file.getPath();
            }
        return null;
    }

    private static Map<String, GameListEntry> readGameListCache() {
        Map<String, GameListEntry> entries = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(dataDirectory, "cache", "gamelist.cache"))) {
                String[] f = line.split("\t", -1);
                if (f.length == 9)
                    entries.put(f[2], new GameListEntry(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], f[4],
                        Long.parseLong(f[5]), 0, 0, Long.parseLong(f[6]), Integer.parseInt(f[7]), 0, f[8].isEmpty() ? null : f[8]));
            }
        } catch (IOException | RuntimeException e) {
            // No cache yet, or an unreadable one: everything is scanned again.
        }
        return entries;
    }

    private static void writeGameListCache(List<GameListEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (GameListEntry e : entries)
            sb.append(e.region.ordinal()).append('\t').append(e.type.ordinal()).append('\t').append(e.path).append('\t')
                .append(e.serial).append('\t').append(e.title).append('\t').append(e.size).append('\t')
                .append(e.modifiedTime).append('\t').append(e.crc).append('\t').append(e.coverPath == null ? "" : e.coverPath).append('\n');
        try {
            Files.createDirectories(Paths.get(dataDirectory, "cache"));
            Files.write(Paths.get(dataDirectory, "cache", "gamelist.cache"), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("NativeLibrary", "Writing the game list cache failed: " + e);
        }
    }


    // --- settings, BIOS, memory cards ---
    /** A card file of size index 1 is 8 MB of 528-byte pages (512 data, 16 ECC); each index doubles it. */
    private static final long MEMORY_CARD_8MB = 16384L * 528;

    /** The stand-in has no GPU driver to describe. */
    public static String getDriverInfo() {
        return null;
    }

    /** No renderer runs here, so there is no GS state to dump. */
    public static boolean saveGSDump(int frames) {
        return false;
    }

    /** Cards are the files and folders of the data directory's memcards folder. */
    public static String getMemoryCardPath(String name) {
        File dir = new File(dataDirectory, "memcards");
        dir.mkdirs();
        return new File(dir, name).getPath();
    }

    /** A folder is a folder card; a file (name or name.ps2) is a card when its size is 8, 16, 32 or 64 MB of pages. Else null. */
    public static MemoryCardInfo getMemoryCardInfo(String name) {
        if (name == null || name.isEmpty())
            return null;
        File file = new File(getMemoryCardPath(name));
        if (!file.exists())
            file = new File(getMemoryCardPath(name + ".ps2"));
        if (file.isDirectory())
            return new MemoryCardInfo(name, 2, 0);
        for (int size = 1; size <= 4; size++)
            if (file.isFile() && file.length() == MEMORY_CARD_8MB << (size - 1))
                return new MemoryCardInfo(name, 1, size);
        return null;
    }

    /** The cards of the memcards folder; folder cards only when includeFolders is set. */
    public static MemoryCardInfo[] getAvailableMemoryCards(boolean includeFolders) {
        List<MemoryCardInfo> cards = new ArrayList<>();
        String[] names = new File(getMemoryCardPath(".")).getParentFile().list();
        for (String name : names != null ? names : new String[0]) {
            MemoryCardInfo card = getMemoryCardInfo(name);
            if (card != null && (includeFolders || card.type != 2))
                cards.add(card);
        }
        return cards.toArray(new MemoryCardInfo[0]);
    }

    /** Type 1 makes a card file name.ps2 of size index 1 to 4 (8 to 64 MB), type 2 a folder card; an existing name is kept. */
    public static boolean createMemoryCard(String name, int type, int size) {
        File file = new File(getMemoryCardPath(type == 1 ? name + ".ps2" : name));
        if (file.exists())
            return false;
        if (type == 2)
            return file.mkdir();
        if (type != 1 || size < 1 || size > 4)
            return false;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(MEMORY_CARD_8MB << (size - 1));
            return true;
        } catch (IOException e) {
            Log.e("NativeLibrary", "Creating memory card " + name + " failed: " + e);
            file.delete();
            return false;
        }
    }

    // --- controllers, bindings, profiles ---
    /** Per pad type: its inputs as {config name, shown name, "b" button or "a" axis}. */
    private static final Map<String, String[][]> PAD_BINDS = new LinkedHashMap<>();
    private static final Map<String, SettingInfo[]> PAD_SETTINGS = new LinkedHashMap<>();
    /** Per USB device type and subtype: its inputs, as for the pads. */
    private static final Map<String, String[][][]> USB_BINDS = new LinkedHashMap<>();
    private static final Map<String, String[]> USB_SUBTYPES = new LinkedHashMap<>();
    private static final Map<String, SettingInfo[]> USB_SETTINGS = new LinkedHashMap<>();
    private static final String[][] USB_NAMES = {{"None", "None"}, {"lightgun", "Light Gun"}, {"Pad", "Wheel Device"}};
    private static final String[][] HOTKEYS = {
        {"System", "TogglePause", "Pause/Resume"}, {"System", "ToggleFrameLimit", "Toggle Frame Limit"},
        {"System", "ToggleTurbo", "Toggle Turbo"}, {"System", "ToggleSlowMotion", "Toggle Slow Motion"},
        {"Save States", "QuickSave", "Save To Selected Slot"}, {"Save States", "QuickLoad", "Load From Selected Slot"},
    };

    static {
        PAD_BINDS.put("DualShock2", new String[][] {
            {"Up", "D-Pad Up", "b"}, {"Right", "D-Pad Right", "b"}, {"Down", "D-Pad Down", "b"}, {"Left", "D-Pad Left", "b"},
            {"Triangle", "Triangle", "b"}, {"Circle", "Circle", "b"}, {"Cross", "Cross", "b"}, {"Square", "Square", "b"},
            {"Select", "Select", "b"}, {"Start", "Start", "b"}, {"L1", "L1", "b"}, {"L2", "L2", "b"}, {"R1", "R1", "b"},
            {"R2", "R2", "b"}, {"L3", "L3", "b"}, {"R3", "R3", "b"}, {"Analog", "Analog Toggle", "b"},
            {"Pressure", "Pressure Modifier", "b"}, {"LUp", "Left Stick Up", "a"}, {"LRight", "Left Stick Right", "a"},
            {"LDown", "Left Stick Down", "a"}, {"LLeft", "Left Stick Left", "a"}, {"RUp", "Right Stick Up", "a"},
            {"RRight", "Right Stick Right", "a"}, {"RDown", "Right Stick Down", "a"}, {"RLeft", "Right Stick Left", "a"},
        });
        PAD_BINDS.put("Guitar", new String[][] {
            {"Up", "Strum Up", "b"}, {"Down", "Strum Down", "b"}, {"Select", "Select", "b"}, {"Start", "Start", "b"},
            {"Green", "Green Fret", "b"}, {"Red", "Red Fret", "b"}, {"Yellow", "Yellow Fret", "b"},
            {"Blue", "Blue Fret", "b"}, {"Orange", "Orange Fret", "b"}, {"Whammy", "Whammy Bar", "a"}, {"Tilt", "Tilt Up", "b"},
        });
        PAD_SETTINGS.put("DualShock2", new SettingInfo[] {
            new SettingInfo("Deadzone", "Analog Deadzone", SettingInfo.TYPE_FLOAT, "0", 0f, 1f, 0.01f),
            new SettingInfo("AxisScale", "Analog Sensitivity", SettingInfo.TYPE_FLOAT, "1.33", 0.01f, 2f, 0.01f),
            new SettingInfo("PressureModifier", "Modifier Pressure", SettingInfo.TYPE_FLOAT, "0.5", 0.01f, 1f, 0.01f),
            new SettingInfo("InvertLeftStick", "Invert Left Stick", SettingInfo.TYPE_BOOLEAN, "false", 0f, 0f, 0f),
        });
        PAD_SETTINGS.put("Guitar", new SettingInfo[] {
            new SettingInfo("Deadzone", "Whammy Deadzone", SettingInfo.TYPE_FLOAT, "0", 0f, 1f, 0.01f),
        });
        USB_BINDS.put("lightgun", new String[][][] {{
            {"Up", "D-Pad Up", "b"}, {"Down", "D-Pad Down", "b"}, {"Left", "D-Pad Left", "b"}, {"Right", "D-Pad Right", "b"},
            {"Trigger", "Trigger", "b"}, {"ShootOffscreen", "Shoot Offscreen", "b"}, {"A", "A", "b"}, {"B", "B", "b"},
            {"C", "C", "b"}, {"Select", "Select", "b"}, {"Start", "Start", "b"},
        }});
        USB_SETTINGS.put("lightgun", new SettingInfo[] {
            new SettingInfo("scale_x", "X Scale (Sensitivity)", SettingInfo.TYPE_FLOAT, "1", 0.01f, 2f, 0.01f),
            new SettingInfo("scale_y", "Y Scale (Sensitivity)", SettingInfo.TYPE_FLOAT, "1", 0.01f, 2f, 0.01f),
        });
        String[][] wheel = {
            {"SteeringLeft", "Steer Left", "a"}, {"SteeringRight", "Steer Right", "a"}, {"Throttle", "Throttle", "a"},
            {"Brake", "Brake", "a"}, {"Cross", "Cross", "b"}, {"Square", "Square", "b"}, {"Circle", "Circle", "b"},
            {"Triangle", "Triangle", "b"}, {"L1", "L1", "b"}, {"R1", "R1", "b"}, {"Select", "Select", "b"}, {"Start", "Start", "b"},
        };
        String[][] wheelPro = Arrays.copyOf(wheel, wheel.length + 2);
        wheelPro[wheel.length] = new String[] {"L2", "L2", "b"};
        wheelPro[wheel.length + 1] = new String[] {"R2", "R2", "b"};
        USB_BINDS.put("Pad", new String[][][] {wheel, wheelPro, wheel});
        USB_SUBTYPES.put("Pad", new String[] {"Wheel", "Wheel with L2 and R2", "Compact Wheel"});
        USB_SETTINGS.put("Pad", new SettingInfo[] {
            new SettingInfo("SteeringDeadzone", "Steering Deadzone", SettingInfo.TYPE_FLOAT, "0", 0f, 1f, 0.01f),
        });
    }

    /** A row's bind index is its position in the type's table; axes are left out unless asked for. */
    private static InputBindingInfo[] bindingInfos(String[][] table, boolean includeAxes) {
        if (table == null)
            return null;
        List<InputBindingInfo> infos = new ArrayList<>();
        for (int i = 0; i < table.length; i++)
            if (includeAxes || table[i][2].equals("b"))
                infos.add(new InputBindingInfo(table[i][0], table[i][1], i));
        return infos.toArray(new InputBindingInfo[0]);
    }

    /** Null for "None" and any unknown type. */
    public static InputBindingInfo[] getPadBinds(String type, boolean includeAxes) {
        return bindingInfos(PAD_BINDS.get(type), includeAxes);
    }

    public static SettingInfo[] getPadSettings(String type) {
        return PAD_SETTINGS.get(type);
    }

    /** 1: a large and a small motor; 0: none. */
    public static int getPadVibrationCapabilities(String type) {
        return type.equals("DualShock2") ? 1 : 0;
    }

    public static String[] getUSBDeviceNames(boolean displayNames) {
        String[] names = new String[USB_NAMES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = USB_NAMES[i][displayNames ? 1 : 0];
        return names;
    }

    /** Null for a device type without subtypes. */
    public static String[] getUSBDeviceSubtypes(String type) {
        return USB_SUBTYPES.get(type);
    }

    /** An out-of-range subtype gives the first subtype's inputs. */
    public static InputBindingInfo[] getUSBDeviceBinds(String type, int subtype, boolean includeAxes) {
        String[][][] tables = USB_BINDS.get(type);
        if (tables == null)
            return null;
        return bindingInfos(tables[subtype >= 0 && subtype < tables.length ? subtype : 0], includeAxes);
    }

    public static SettingInfo[] getUSBDeviceSettings(String type, int subtype) {
        return USB_SETTINGS.get(type);
    }

    public static HotkeyInfo[] getHotkeyInfoList() {
        HotkeyInfo[] hotkeys = new HotkeyInfo[HOTKEYS.length];
        for (int i = 0; i < hotkeys.length; i++)
            hotkeys[i] = new HotkeyInfo(HOTKEYS[i][0], HOTKEYS[i][1], HOTKEYS[i][2]);
        return hotkeys;
    }

    private static File inputProfileDirectory() {
        File dir = new File(dataDirectory, "inputprofiles");
        dir.mkdirs();
        return dir;
    }

    /** The names of the .ini files in the inputprofiles folder, sorted; a new list each call. */
    public static List<String> getInputProfileNames() {
        List<String> names = new ArrayList<>();
        File[] files = inputProfileDirectory().listFiles();
        if (files != null)
            for (File file : files)
                if (file.isFile() && file.getName().endsWith(".ini"))
                    names.add(file.getName().substring(0, file.getName().length() - 4));
        Collections.sort(names);
        return names;
    }

    public static String getInputProfilePath(String name) {
        return new File(inputProfileDirectory(), name + ".ini").getAbsolutePath();
    }


    // --- game properties ---
    /** Set by runVMThread while it runs; the session's played time counts from sessionStartMillis. */
    static volatile Thread emulationThread;
    static volatile long sessionStartMillis;

    /** The scanned entry whose path is the given one, or null. */
    public static GameListEntry getGameListEntry(String path) {
        GameListEntry[] entries = getGameListEntries();
        if (entries != null)
            for (GameListEntry entry : entries)
                if (entry.getPath().equals(path))
                    return entry;
        return null;
    }

    /** The game's own settings file, named by its CRC, under gamesettings/ in the data directory. */
    public static String getGameSettingsPath(int crc) {
        java.io.File dir = new java.io.File(getDataDirectory(), "gamesettings");
        dir.mkdirs();
        return new java.io.File(dir, String.format("%08X.ini", crc)).getPath();
    }

    /** Rewrites the game's settings file with the defaults (safe or unsafe); false when it fails. */
    public static boolean setDefaultSettingsForGame(String path, boolean unsafe) {
        new java.io.File(path).delete();
        app.listeners.FilePreferenceStore store = new app.listeners.FilePreferenceStore(path);
        store.beginBatch();
        for (java.util.Map.Entry<String, String> setting : defaultSettings(unsafe).entrySet())
            store.putString(setting.getKey(), setting.getValue());
        store.endBatch();
        return !store.hasError && new java.io.File(path).isFile();
    }

    public static boolean hasEmulationThread() {
        Thread thread = emulationThread;
        return thread != null && thread.isAlive();
    }

    /** Seconds since the running session started, or 0 without one. */
    public static long getCurrentSessionTime() {
        return hasEmulationThread() ? (System.currentTimeMillis() - sessionStartMillis) / 1000L : 0L;
    }

    // --- emulation, save states, patches ---
    /*
     * The VM stand-in. runVMThread boots the game at the given path (title, serial and CRC as the
     * game list scan finds them), loads the save state it is given, then counts frames until
     * shutdownVM: one each FRAME_MILLIS[limiterMode] ms, none while paused. The machine's state is
     * that count, the inputs held on the pads and the loaded patches. A save state is a zip of that
     * state as "key<TAB>value" lines (state.txt) and a screenshot (screenshot.png): as nothing is
     * rendered, a blank frame in a colour taken from the game's CRC.
     */
    private static final Object vm = new Object();
    private static app.listeners.GameInfo vmGame;
    private static long vmFrames;
    private static boolean vmPaused, vmShutdown;
    /** 0 nominal speed, 1 turbo, 2 slow motion, 3 unlimited. */
    private static int limiterMode;
    private static final int[] FRAME_MILLIS = {16, 8, 33, 1};
    /** Inputs held, by "port/bind" ("USBn/bind" for USB devices, "Pointer/..." for the pointer); released ones are absent. */
    private static final java.util.TreeMap<String, Float> vmInputs = new java.util.TreeMap<>();
    /** The "patch=" lines of the game's pnach file; they are in force while EmuCore/EnableCheats is on. */
    private static final List<String> vmPatches = new ArrayList<>();

    /** Runs on the EmulationThread until shutdownVM or an interrupt; false when there is nothing to boot. */
    public static boolean runVMThread(EmulationActivity activity, String path, String saveStatePath) {
        GameListEntry entry = path == null ? null : getGameListEntry(path);
        if (entry == null && path != null && new File(path).isFile())
            entry = scanGame(path, new File(path).length(), new File(path).lastModified() / 1000);
        if (entry == null) {
            Log.e("NativeLibrary", "Nothing to boot at " + path);
            return false;
        }
        synchronized (vm) {
            vmGame = new app.listeners.GameInfo(entry.getTitle(), entry.getSerial(), path, entry.getCRC(), entry.getRegion().label);
            vmFrames = 0;
            vmPaused = vmShutdown = false;
            limiterMode = 0;
            vmInputs.clear();
            emulationThread = Thread.currentThread();
            sessionStartMillis = System.currentTimeMillis();
        }
        reloadPatches();
        if (saveStatePath != null && !loadState(saveStatePath))
            Log.e("NativeLibrary", "Failed to load " + saveStatePath);
        try {
            synchronized (vm) {
                while (!vmShutdown) {
                    if (!vmPaused)
                        vmFrames++;
                    vm.wait(vmPaused ? 0 : FRAME_MILLIS[limiterMode]);
                }
            }
        } catch (InterruptedException e) {
            Log.i("NativeLibrary", "VM thread interrupted");
        } finally {
            synchronized (vm) {
                vmGame = null;
                emulationThread = null;
            }
        }
        return true;
    }

    /** A running game's state is first written to its resume save (slot -1), as a slot save is. */
    public static void shutdownVM() {
        saveStateSlot(-1);
        synchronized (vm) {
            vmShutdown = true;
            vm.notifyAll();
        }
    }

    public static void resetVM() {
        synchronized (vm) {
            vmFrames = 0;
            vmInputs.clear();
        }
    }

    public static void pauseVM(boolean paused) {
        synchronized (vm) {
            vmPaused = paused;
            vm.notifyAll();
        }
    }

    public static boolean isVMPaused() {
        synchronized (vm) {
            return vmPaused;
        }
    }

    /** A limiter mode that is on already goes back to nominal speed. */
    public static void toggleLimiterMode(int mode) {
        synchronized (vm) {
            limiterMode = limiterMode == mode ? 0 : mode;
            vm.notifyAll();
        }
    }

    /** The running game, or null. */
    public static app.listeners.GameInfo getGameInfo() {
        synchronized (vm) {
            return vmGame;
        }
    }

    /** The disc now in the drive; false without a running game. */
    public static boolean changeDisc(String path) {
        synchronized (vm) {
            if (vmGame == null)
                return false;
            vmGame.filePath = path;
            return true;
        }
    }

    private static void setInput(String key, float value) {
        synchronized (vm) {
            if (value == 0.0f)
                vmInputs.remove(key);
            else
                vmInputs.put(key, value);
        }
    }

    public static void setPadValue(int port, int bind, float value) {
        setInput(port + "/" + bind, value);
    }

    public static void setUSBDeviceBind(int port, int bind, float value) {
        setInput("USB" + port + "/" + bind, value);
    }

    /** state 1 puts the pointer down, 0 lifts it, -1 only moves it. */
    public static void handlePointerEvent(int state, float x, float y) {
        setInput("Pointer/X", x);
        setInput("Pointer/Y", y);
        if (state >= 0)
            setInput("Pointer/Down", state);
    }

    /**
     * A physical controller's input ("descriptor/Button<key code>", "descriptor/+Axis<n>" or
     * "-Axis<n>") reaches every pad input bound to it in the Pad<n>/<input> settings.
     */
    public static void setControllerInput(String input, float value) {
        SharedPreferences prefs = preferences();
        for (int pad = 1; pad <= 8; pad++) {
            InputBindingInfo[] binds = getPadBinds(prefs.getString("Pad" + pad + "/Type", pad == 1 ? "DualShock2" : "None"), true);
            for (InputBindingInfo bind : binds != null ? binds : new InputBindingInfo[0]) {
                Set<String> bound = PreferenceHelpers.getStringSet(prefs, "Pad" + pad + "/" + bind.getName());
                if (bound != null && bound.contains(input))
                    setPadValue(pad - 1, bind.getBindIndex(), value);
            }
        }
    }

    /** The stand-in runs no game code, so the pad motors never turn: the vibrators are stopped. */
    public static void vibrate(android.os.Vibrator vibrator) {
        vibrator.cancel();
    }

    public static void vibrate(android.os.Vibrator large, android.os.Vibrator small) {
        vibrate(large);
        vibrate(small);
    }

    public static boolean saveStateSlot(int slot) {
        app.listeners.GameInfo game = getGameInfo();
        return game != null && saveState(getSaveStatePath(game.serial, game.crc, slot));
    }

    public static boolean loadStateSlot(int slot) {
        app.listeners.GameInfo game = getGameInfo();
        return game != null && loadState(getSaveStatePath(game.serial, game.crc, slot));
    }

    private static boolean saveState(String path) {
        StringBuilder state = new StringBuilder();
        int colour;
        synchronized (vm) {
            if (vmGame == null)
                return false;
            state.append("serial\t").append(vmGame.serial).append("\ncrc\t").append(String.format("%08X", vmGame.crc))
                .append("\ndisc\t").append(vmGame.filePath).append("\nframes\t").append(vmFrames).append("\nlimiter\t").append(limiterMode).append('\n');
            for (Map.Entry<String, Float> input : vmInputs.entrySet())
                state.append("input\t").append(input.getKey()).append('\t').append(input.getValue()).append('\n');
            if (preferences().getBoolean("EmuCore/EnableCheats", false))
                for (String patch : vmPatches)
                    state.append("patch\t").append(patch).append('\n');
            colour = 0xff000000 | (vmGame.crc & 0xffffff);
        }
        android.graphics.Bitmap screenshot = android.graphics.Bitmap.createBitmap(160, 112, android.graphics.Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(colour);
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            out.putNextEntry(new java.util.zip.ZipEntry("state.txt"));
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new java.util.zip.ZipEntry("screenshot.png"));
            screenshot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.closeEntry();
            return true;
        } catch (IOException e) {
            Log.e("NativeLibrary", "Saving " + path + ": " + e);
            file.delete();
            return false;
        }
    }

    /** False when the file is no save state of the running game; the machine is then left as it was. */
    private static boolean loadState(String path) {
        List<String[]> lines = new ArrayList<>();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path)) {
            java.util.zip.ZipEntry entry = zip.getEntry("state.txt");
            if (entry == null)
                return false;
            for (String line : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                lines.add(line.split("\t", -1));
        } catch (IOException e) {
            Log.e("NativeLibrary", "Loading " + path + ": " + e);
            return false;
        }
        synchronized (vm) {
            if (vmGame == null || lines.size() < 4 || !lines.get(0)[1].equals(vmGame.serial)
                    || !lines.get(1)[1].equals(String.format("%08X", vmGame.crc)))
                return false;
            vmFrames = Long.parseLong(lines.get(3)[1]);
            vmInputs.clear();
            for (String[] line : lines)
                if (line[0].equals("input"))
                    vmInputs.put(line[1], Float.parseFloat(line[2]));
                else if (line[0].equals("limiter"))
                    limiterMode = Integer.parseInt(line[1]);
            vm.notifyAll();
        }
        return true;
    }

    /** The screenshot in a save state, or null. */
    public static android.graphics.Bitmap readSaveStateScreenshot(String path) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path)) {
            java.util.zip.ZipEntry entry = zip.getEntry("screenshot.png");
            return entry == null ? null : android.graphics.BitmapFactory.decodeStream(zip.getInputStream(entry));
        } catch (IOException e) {
            return null;
        }
    }

    /** The path of the scanned game with this serial and CRC, or null. */
    public static String getPathForSerialAndCRC(String serial, int crc) {
        for (GameListEntry entry : getGameListEntries())
            if (serial.equals(entry.getSerial()) && entry.getCRC() == crc)
                return entry.getPath();
        return null;
    }

    /** The game's patch file: cheats/<CRC>.pnach in the data directory. */
    public static java.nio.file.Path getPnachPath(int crc) {
        return Paths.get(dataDirectory, "cheats", String.format("%08X.pnach", crc));
    }

    /**
     * Appends "[name]" and the code's lines to the running game's pnach file and reloads it. Each
     * line that is not blank must be "key=value", as in a pnach file; else nothing is written.
     */
    public static boolean addPatch(String name, String body) {
        app.listeners.GameInfo game = getGameInfo();
        if (game == null || game.crc == 0)
            return false;
        StringBuilder text = new StringBuilder("[").append(name.trim()).append("]\n");
        for (String line : body.split("\r?\n")) {
            if (line.trim().isEmpty())
                continue;
            if (!line.contains("="))
                return false;
            text.append(line.trim()).append('\n');
        }
        File file = getPnachPath(game.crc).toFile();
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.e("NativeLibrary", "Writing " + file + ": " + e);
            return false;
        }
        reloadPatches();
        return true;
    }

    /** Deletes the running game's pnach file; true when none is left. */
    public static boolean deletePatches() {
        app.listeners.GameInfo game = getGameInfo();
        if (game == null || game.crc == 0)
            return false;
        File file = getPnachPath(game.crc).toFile();
        return !file.exists() || file.delete();
    }

    /** Reads the running game's pnach file again. */
    public static void reloadPatches() {
        List<String> patches = new ArrayList<>();
        app.listeners.GameInfo game = getGameInfo();
        try {
            if (game != null && game.crc != 0)
                for (String line : Files.readAllLines(getPnachPath(game.crc), StandardCharsets.UTF_8))
                    if (line.trim().startsWith("patch="))
                        patches.add(line.trim());
        } catch (IOException e) {
            // No file holds no patches.
        }
        synchronized (vm) {
            vmPatches.clear();
            vmPatches.addAll(patches);
        }
    }

    // --- achievements, leaderboards, covers, import ---
    /*
     * The achievements service is a sign-in service, so it is a stand-in as well: its data are text
     * files of tab-separated lines under <data>/achievements. accounts.txt holds
     * "account <name> <password>" lines; game.txt describes the loaded game's set:
     *   title <game title> / icon <image file under achievements/>
     *   achievement <id> <name> <description> <points> [<badge URL>]
     *   unlock <user> <achievement id>
     *   leaderboard <id> <name> <description> <score|time>
     *   entry <leaderboard id> <user> <score text> <submitted, seconds>   (ranked in file order)
     * A login stores the user and its time in the settings, where the app reads them. The set is
     * loaded only while someone is logged in.
     */
    private static File cheevoFile(String name) {
        return new File(new File(dataDirectory, "achievements"), name);
    }

    private static List<String[]> cheevoLines(String file, String kind) {
        List<String[]> lines = new ArrayList<>();
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(cheevoFile(file)))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                if (fields[0].equals(kind))
                    lines.add(fields);
            }
        } catch (IOException e) {
            // A missing file holds nothing.
        }
        return lines;
    }

    private static String cheevoUser() {
        String user = preferences().getString("Achievements/Username", "");
        return user.isEmpty() ? null : user;
    }

    private static List<String[]> cheevoGame(String kind) {
        return cheevoUser() == null ? new ArrayList<>() : cheevoLines("game.txt", kind);
    }

    public static boolean cheevosLogin(String username, String password) {
        for (String[] account : cheevoLines("accounts.txt", "account")) {
            if (account.length > 2 && account[1].equals(username) && account[2].equals(password)) {
                preferences().edit().putString("Achievements/Username", username)
                    .putString("Achievements/LoginTimestamp", Long.toString(System.currentTimeMillis() / 1000)).commit();
                return true;
            }
        }
        return false;
    }

    public static void cheevosLogout() {
        preferences().edit().remove("Achievements/Username").remove("Achievements/LoginTimestamp").commit();
    }

    private static String cheevoValue(String kind) {
        List<String[]> lines = cheevoGame(kind);
        return lines.isEmpty() || lines.get(0).length < 2 ? null : lines.get(0)[1];
    }

    public static String getCheevoGameTitle() {
        return cheevoValue("title");
    }

    public static String getCheevoGameIconPath() {
        String icon = cheevoValue("icon");
        return icon == null ? null : cheevoFile(icon).getPath();
    }

    public static boolean isCheevosChallengeModeActive() {
        return cheevoUser() != null && preferences().getBoolean("Achievements/ChallengeMode", false);
    }

    /** Null without a loaded set. A badge is achievements/badges/<id>.png, there or downloadable. */
    public static Achievement[] getCheevoList() {
        List<String[]> lines = cheevoGame("achievement");
        if (lines.isEmpty())
            return null;
        List<String> unlocked = new ArrayList<>();
        for (String[] unlock : cheevoGame("unlock"))
            if (unlock.length > 2 && unlock[1].equals(cheevoUser()))
                unlocked.add(unlock[2]);
        cheevoFile("badges").mkdirs();
        Achievement[] list = new Achievement[lines.size()];
        for (int i = 0; i < list.length; i++) {
            String[] f = lines.get(i);
            File badge = cheevoFile("badges/" + f[1] + ".png");
            boolean hasBadge = badge.isFile() || getCheevoBadgeURL(Integer.parseInt(f[1])) != null;
            list[i] = new Achievement(Integer.parseInt(f[1]), f[2], f[3], hasBadge ? badge.getPath() : null,
                Integer.parseInt(f[4]), !unlocked.contains(f[1]));
        }
        return list;
    }

    public static String getCheevoBadgeURL(int id) {
        for (String[] f : cheevoGame("achievement"))
            if (f[1].equals(Integer.toString(id)) && f.length > 5 && !f[5].isEmpty())
                return f[5];
        return null;
    }

    private static Achievement[] cheevos() {
        Achievement[] list = getCheevoList();
        return list == null ? new Achievement[0] : list;
    }

    public static int getCheevoCount() {
        return cheevos().length;
    }

    public static int getUnlockedCheevoCount() {
        int count = 0;
        for (Achievement achievement : cheevos())
            count += achievement.isLocked() ? 0 : 1;
        return count;
    }

    public static int getCheevoPointsForGame() {
        int points = 0;
        for (Achievement achievement : cheevos())
            points += achievement.isLocked() ? 0 : achievement.getPoints();
        return points;
    }

    public static int getCheevoMaximumPointsForGame() {
        int points = 0;
        for (Achievement achievement : cheevos())
            points += achievement.getPoints();
        return points;
    }

    /** Null without leaderboards in the loaded set. */
    public static Leaderboard[] getLeaderboardList() {
        List<String[]> lines = cheevoGame("leaderboard");
        if (lines.isEmpty())
            return null;
        Leaderboard[] list = new Leaderboard[lines.size()];
        for (int i = 0; i < list.length; i++) {
            String[] f = lines.get(i);
            list[i] = new Leaderboard(Integer.parseInt(f[1]), f[2], f[3], f[4].equals("time"));
        }
        return list;
    }

    /** The board's entries ranked in file order; the logged-in user's own entry is marked. */
    public static Leaderboard.Entry[] getLeaderboardEntryList(int id) {
        List<Leaderboard.Entry> entries = new ArrayList<>();
        for (String[] f : cheevoGame("entry"))
            if (f[1].equals(Integer.toString(id)))
                entries.add(new Leaderboard.Entry(entries.size() + 1, f[2], f[3], Long.parseLong(f[4]), f[2].equals(cheevoUser())));
        return entries.toArray(new Leaderboard.Entry[0]);
    }

    /**
     * For each scanned game without a cover, tries the URL templates in turn (${title}, ${filetitle}
     * and ${serial} filled in, URL-encoded) and saves the first image that downloads under the
     * game's cover name. A game that no template finds is skipped. At the end it tells how many
     * covers were saved.
     */
    public static void downloadCovers(String[] urlTemplates, AndroidProgressCallback callback) {
        GameListEntry[] entries = getGameListEntries();
        callback.setTitle("Downloading covers...");
        callback.setProgressRange(entries.length);
        int missing = 0, saved = 0;
        for (int i = 0; i < entries.length; i++) {
            callback.setProgressValue(i);
            GameListEntry entry = entries[i];
            if (entry.getCoverPath() != null)
                continue;
            missing++;
            String fileTitle = FileHelper.getFileNameForPath(entry.getPath()).replaceFirst("\\.[^.]*$", "");
            for (String template : urlTemplates) {
                URLDownloader downloader = new URLDownloader(null);
                if (!downloader.get(template.replace("${title}", urlEncode(entry.getTitle()))
                        .replace("${filetitle}", urlEncode(fileTitle)).replace("${serial}", urlEncode(entry.getSerial()))))
                    continue;
                String type = String.valueOf(downloader.getContentType());
                String ext = type.contains("png") ? "png" : type.contains("webp") ? "webp" : "jpg";
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(entry.getSaveCoverPath(ext))) {
                    out.write(downloader.getData());
                    saved++;
                    break;
                } catch (IOException e) {
                    Log.e("NativeLibrary", "Failed to save the cover of " + entry.getTitle() + ": " + e);
                }
            }
        }
        callback.setProgressValue(entries.length);
        callback.modalInformation("Saved covers for " + saved + " of " + missing + " games without one.");
    }

    private static String urlEncode(String text) {
        try {
            return java.net.URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
