/*
 * Shares one Random, seeded from the clock on first use, and converts text to and from UTF-8 bytes
 * for the record stores, with the platform default encoding as a fallback.
 */
import java.io.UnsupportedEncodingException;
import java.util.Random;

// ============================================================
// Util - 随机数与记录存储的文字编码
// ============================================================
final class Util {
    private static Random generator = null;

    public static boolean isInitialized() {
        return generator != null;
    }

    public static void initialize() {
        generator = new Random(System.currentTimeMillis());
    }

    /** A number from min up to, but not including, max. */
    public static int random(int min, int max) {
        if (!isInitialized()) initialize();
        // >>> 1 clears the sign bit so the remainder is never negative; random(0, 4) gives 0 to 3.
        // max must exceed min, or % fails or gives a wrong range.
        return min + (generator.nextInt() >>> 1) % (max - min);
    }

    /** The record-store codec: every store keeps its text as UTF-8. */
    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String toText(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }
}
