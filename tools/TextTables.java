/*
 * Takes the text directory and the output directory as its two arguments and writes one file per
 * language, named by its table number. table collects each file's texts into a map sorted by id
 * and emits one entry for every id up to the highest. writeShort turns each count, offset and
 * length into two bytes, low byte first, and rejects values that do not fit.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;

// Build step: writes the string tables 1090..1094 (de, en, es, fr, it) from the
// lines "id=text" of src/main/text/<language>.txt, in the layout that
// BoxingCanvas.loadTextTable reads: 2 bytes, entry count and char count as
// little-endian shorts, an offset and a length per entry, then one Latin-1 byte a char.
public class TextTables {

    public static void main(String[] args) throws IOException {
        String[] languages = {"de", "en", "es", "fr", "it"};
        Files.createDirectories(Paths.get(args[1]));
        for (int i = 0; i < languages.length; i++) {
            Path source = Paths.get(args[0], languages[i] + ".txt");
            Files.write(Paths.get(args[1], String.valueOf(1090 + i)), table(source));
        }
    }

    static byte[] table(Path source) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
        for (String line : lines) {
            int equals = line.indexOf('=');
            // Lines starting with # and lines without = are skipped. The text after the first = is
            // kept untrimmed, so it may contain = and leading spaces. A repeated id keeps its last
            // line.
            if (line.startsWith("#") || equals < 0) {
                continue;
            }
            // A non-numeric id makes Integer.valueOf throw, which stops the build.
            texts.put(Integer.valueOf(line.substring(0, equals).trim()), line.substring(equals + 1));
        }
        // Ids 0, 2 and 5 give 6 entries, with 1, 3 and 4 empty. A file with no entries makes
        // lastKey throw.
        int count = texts.lastKey() + 1;
        StringBuilder chars = new StringBuilder();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (int id = 0; id < count; id++) {
            String text = texts.getOrDefault(id, "");
            // Each offset is the char count written before it: "ab" then "cde" give entries (0,2)
            // and (2,3).
            writeShort(entries, chars.length());
            writeShort(entries, text.length());
            chars.append(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        writeShort(out, count);
        writeShort(out, chars.length());
        entries.writeTo(out);
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // Only chars up to 255 fit in one byte; any other char aborts the whole table.
            if (c > 255) {
                throw new IOException(source + ": not Latin-1: " + c);
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) throws IOException {
        if (value > 0xffff) {
            throw new IOException("table too large");
        }
        out.write(value & 0xff);
        // write keeps the low 8 bits of value >> 8, and the check above keeps that shift below
        // 256.
        out.write(value >> 8);
    }
}
