/*
 * Mutable record of a game's name, serial, file path, CRC and region, with helpers that use the
 * CRC to locate its pnach patch file through the native library.
 */
package app.listeners;

import java.nio.file.Path;

import xyz.calvevia.android.NativeLibrary;

public final class GameInfo {
    public String name;
    public String serial;
    public String filePath;
    public int crc;
    public String region;

    public GameInfo(String name, String serial, String filePath, int crc, String region) {
        this.name = name;
        this.serial = serial;
        this.filePath = filePath;
        this.crc = crc;
        this.region = region;
    }

    public final Path getPnachPath() {
        int i = this.crc;
        Path path = null;
        // A CRC of zero counts as unknown and yields null without calling the native side.
        if (i != 0) {
            path = NativeLibrary.getPnachPath(i);
        }
        return path;
    }

    public final boolean hasPnach() {
        // Returns true only when the CRC is non-zero and a serial is present. For example, crc 0
        // gives false whatever the serial is.
        return (this.crc == 0 || this.serial == null) ? false : true;
    }
}
