// Stand-in for the station server's image hosting (covers, logos, banners, backgrounds): every
// image is a solid-colour PNG generated on request, so no image files need to be shipped.
package stubs.station;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes solid-colour RGB PNG images (plain Java, no AWT).
 */
final class Png {

    private Png() {
    }

    /**
     * A colour taken from the hash of a name, kept away from black and white so that images are
     * visible on both light and dark backgrounds. Example: the same path always gives the same
     * colour.
     */
    static int colorFor(String name) {
        int h = name.hashCode();
        h ^= (h >>> 16);
        h *= 0x45d9f3b;
        h ^= (h >>> 16);
        int r = 48 + ((h >>> 16) & 0xff) * 160 / 255;
        int g = 48 + ((h >>> 8) & 0xff) * 160 / 255;
        int b = 48 + (h & 0xff) * 160 / 255;
        return (r << 16) | (g << 8) | b;
    }

    static byte[] solid(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});

            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(8);   // bit depth
            ihdr.write(2);   // colour type: RGB
            ihdr.write(0);   // compression
            ihdr.write(0);   // filter
            ihdr.write(0);   // interlace
            chunk(out, "IHDR", ihdr.toByteArray());

            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) {
                    z.write(row);
                }
            }
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
