import java.io.IOException;
import java.io.InputStream;

// Reads the game's resources from the jar: resource id lies at <path><id>.
public final class TextTable {

    private String path;

    public TextTable(String path) {
        this.path = path;
    }

    public final InputStream getBytes(int id) {
        return this.getClass().getResourceAsStream(this.path + id);
    }

    // next number of a text resource, decimal or 0x hex; '#' starts a comment
    // that runs to the end of the line. Integer.MIN_VALUE at the end of the stream.
    public static final int readInt(InputStream in) throws IOException {
        int c = in.read();
        // Whitespace, meaning every char up to ' ', and comments come before a number.
        while (c == '#' || (c >= 0 && c <= ' ')) {
            if (c == '#') {
                skipLine(in);
            }
            c = in.read();
        }
        if (c == -1) {
            // Integer.MIN_VALUE marks the end, so the loaders that read to the end stop there.
            return Integer.MIN_VALUE;
        }
        // A '-' counts only as the first char of a number.
        boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        int radix = 10;
        int value = 0;
        while (c > ' ' && c != '#') {
            // 'x' switches to hex only while the value is 0. "0x1f" reads 0, then 1, then 31.
            if (c == 'x' && value == 0) {
                radix = 16;
            } else {
                value = value * radix + Character.digit((char) c, radix);
            }
            c = in.read();
        }
        // A comment right after a number is skipped with its line.
        if (c == '#') {
            skipLine(in);
        }
        return negative ? -value : value;
    }

    private static void skipLine(InputStream in) throws IOException {
        int c;
        do {
            c = in.read();
        } while (c != '\n' && c != -1);
    }
}
