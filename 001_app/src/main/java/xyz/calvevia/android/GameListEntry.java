/*
 * Holds one entry in the game list and derives display data from it. The constructor maps integer
 * codes for region, entry type and compatibility to enum constants by position, so the order of
 * each enum has to match the numbering of whatever builds the entry. Other methods build a
 * launcher icon from the cover file or from a drawn placeholder, match titles case-insensitively
 * for search, format the stored second-based timestamps, and build file paths for covers and save
 * states.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;

public class GameListEntry {
    /**
     * Order is significant because the constructor indexes values() with the region code; toString
     * returns the label, so NTSC_U displays as "NTSC-U".
     */
    public enum Region {
        NTSC_B("NTSC-B"),
        NTSC_C("NTSC-C"),
        NTSC_HK("NTSC-HK"),
        NTSC_J("NTSC-J"),
        NTSC_K("NTSC-K"),
        NTSC_T("NTSC-T"),
        NTSC_U("NTSC-U"),
        Other("Other"),
        PAL_A("PAL-A"),
        PAL_AU("PAL-AU"),
        PAL_AF ("PAL-AF"),
        PAL_BE("PAL-BE"),
        PAL_E("PAL-E"),
        PAL_F("PAL-F"),
        PAL_FI("PAL-FI"),
        PAL_G("PAL-G"),
        PAL_GR("PAL-GR"),
        PAL_I("PAL-I"),
        PAL_IN("PAL-IN"),
        PAL_M("PAL-M"),
        PAL_NL("PAL-NL"),
        PAL_NO("PAL-NO"),
        PAL_P("PAL-P"),
        PAL_R("PAL-R"),
        PAL_S("PAL-S"),
        PAL_SC("PAL-SC"),
        PAL_SW("PAL-SW"),
        PAL_SWI("PAL-SWI"),
        PAL_UK("PAL-UK");

        public String label;

        Region(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }

    }

    public enum EntryType {
        Disc,
        Executable,
        Playlist
    }

    public enum CompatibilityRating {
        Unknown,
        Nothing,
        Intro,
        Menu,
        InGame,
        Playable,
        Perfect
    }

    public Region region;
    public EntryType type;

    public String path;
    public String serial;
    public String title;
    public CompatibilityRating compatibilityRating;

    public long size;
    public long playedTime;
    public long lastPlayed;
    public long modifiedTime;

    public String coverPath;

    public int crc;

    public GameListEntry(int region, int entryType, String path, String serial, String title, long size, long played, long lastPlayed,
                         long modified, int crc, int compatibility, String coverPath) {
        // Each code selects an enum constant by position; a region code of 6 gives NTSC_U, and a
        // code outside the range throws ArrayIndexOutOfBoundsException.
        this.region = Region.values()[region];
        this.type = EntryType.values()[entryType];
        this.path = path;
        this.serial = serial;
        this.title = title;
        this.size = size;
        this.playedTime = played;
        this.lastPlayed = lastPlayed;
        this.modifiedTime = modified;
        this.crc = crc;
        // Example: compatibility 0 gives Unknown and 5 gives Playable.
        this.compatibilityRating = CompatibilityRating.values()[compatibility];
        this.coverPath = coverPath;
    }

    public Region getRegion() {
        return this.region;
    }

    public EntryType getType() {
        return this.type;
    }

    public String getPath() {
        return this.path;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getTitle() {
        return this.title;
    }

    public long getSize() {
        return this.size;
    }

    public long getPlayedTime() {
        return this.playedTime;
    }

    public long getLastPlayed() {
        return this.lastPlayed;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }

    public int getCRC() {
        return this.crc;
    }

    public CompatibilityRating getCompatibilityRating() {
        return this.compatibilityRating;
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    /**
     * Executables and playlists get their own icons whatever the cover flag is; discs get the
     * cover placeholder when cover is true, otherwise a disc case icon.
     */
    public int getTypeDrawableId(boolean cover) {
        switch (this.type) {
            case Executable: return R.drawable.ic_emblem_system;
            case Playlist: return R.drawable.ic_baseline_playlist_play_24;
            default: return cover ? R.mipmap.cover_placeholder : R.drawable.ic_media_cdrom_case;
        }
    }

    // Generates a cover image by drawing the title onto the placeholder template
    public static Bitmap generateCover(Context context, String title) {
        // Returns null if the placeholder cannot be decoded; getIconForLauncher passes that on as
        // a null icon.
        Bitmap baseImg = BitmapFactory.decodeResource(context.getResources(), R.mipmap.cover_placeholder);

        if (baseImg == null)
            return null;

        // The placeholder is copied onto a new bitmap of the same size and config, because a
        // Canvas needs a mutable bitmap to draw into.
        Bitmap overlappedImg = Bitmap.createBitmap(baseImg.getWidth(), baseImg.getHeight(), baseImg.getConfig());
        Canvas c = new Canvas(overlappedImg);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        c.drawBitmap(baseImg, 0f, 0f, paint);

        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(75);
        paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.DKGRAY);
        // With centre alignment, the text lines are centred on the x origin, and the translate
        // below moves that origin to the middle of the image.
        paint.setTextAlign(Paint.Align.CENTER);

        // The layout width equals the image width, so long titles wrap onto several lines instead
        // of running off the edges.
        StaticLayout sl = new StaticLayout(title, paint, c.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        c.save();
        // Integer division centres the text block vertically; for a 512-pixel-high image and a
        // 150-pixel layout, the text starts at y = 256 - 75 = 181.
        c.translate(c.getWidth() / 2, c.getHeight() / 2 - sl.getHeight() / 2);

        sl.draw(c);
        c.restore();

        return overlappedImg;
    }

    public Icon getIconForLauncher(Context context) {
        // A cover file is tried first; if it is absent, empty or cannot be decoded, a generated
        // cover is used instead.
        if (coverPath != null && coverPath.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
            if (bitmap != null)
                return Icon.createWithBitmap(bitmap);
        }

        Bitmap generated = generateCover(context, title);
        return generated != null ? Icon.createWithBitmap(generated) : null;
    }

    public boolean titleMatchesForSearch(String partial) {
        return containsIgnoreCase(title, partial);
    }

    /**
     * Scans every start position from the last possible one down to 0, uses a cheap check of the
     * first character in both cases, and then compares the whole substring ignoring case. An empty
     * partial matches anything, and a partial longer than base makes end negative so the loop
     * never runs. Example: base "Final Fantasy" and partial "fan" give end 10; at i = 6 'F' passes
     * the check, and "Fan" matches.
     */
    public static boolean containsIgnoreCase(String base, String partial) {
        final int partialLen = partial.length();
        if (partialLen == 0)
            return true;

        final char partialLower = Character.toLowerCase(partial.charAt(0));
        final char partialUpper = Character.toUpperCase(partial.charAt(0));
        final int end = base.length() - partialLen;
        for (int i = end; i >= 0; --i) {
            final char c = base.charAt(i);
            if (c != partialLower && c != partialUpper)
                continue;

            if (base.regionMatches(true, i, partial, 0, partialLen))
                return true;
        }

        return false;
    }

    public void setCoverPath(String path) {
        this.coverPath = path;
    }

    public String getLastPlayedString() {
        java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
        // lastPlayed is in seconds and Date takes milliseconds, so 1 becomes 1000; the output uses
        // the default locale with a full date and a medium time.
        return dateFormat.format(new Date(this.lastPlayed * 1000));
    }

    public String getModifiedTimeString() {
        java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
        return dateFormat.format(new Date(this.modifiedTime * 1000));
    }

    public String getSaveCoverPath(String extension) {
        StringBuilder sb = new StringBuilder();

        // Slashes and asterisks become underscores so the title can serve as a file name, for
        // example "A/B*C" becomes "A_B_C".
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (c == '/' || c == '*')
                sb.append('_');
            else
                sb.append(c);
        }

        // The cover path is the covers directory, then the cleaned title, then a dot and the given
        // extension.
        return FileHelper.format("%s/%s.%s", NativeLibrary.getCoversDirectory(), sb.toString(), extension);
    }

    public String getSaveStatePath(Context context, int slot) {
        // The name pattern holds the serial, then the CRC as eight zero-padded uppercase hex
        // digits in parentheses, then the slot as two digits, with a .p2s extension.
        String saveStateName = FileHelper.format("%s (%08X).%02d.p2s", this.serial, this.crc, slot);
        // Save states go in a "sstates" folder under the app's external files directory.
        return Paths.get(context.getExternalFilesDir(null).getAbsolutePath(), "sstates", saveStateName).toString();
    }
}
