/*
 * Build step, run after aapt: Debian's aapt always gives type id 1 to attr, so the drawables get
 * 0x7f02xxxx, while R.java gives them 0x7f01xxxx. This swaps types 1 and 2 in the package's
 * resources.arsc (the type-name offsets and the ids of the typeSpec and type chunks), points the
 * compiled manifest's references at the new ids and writes the package back, every entry stored.
 * Usage: java build/ResourceIds.java PACKAGE.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ResourceIds {
    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries()))
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
        }
        swapTypes(ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN));
        ByteBuffer manifest = ByteBuffer.wrap(entries.get("AndroidManifest.xml")).order(ByteOrder.LITTLE_ENDIAN);
        // A typed value is size 8, a zero byte, type 1 (reference) and the id; chunks are 4-byte aligned.
        for (int at = 0; at + 8 <= manifest.limit(); at += 4)
            if (manifest.getInt(at) == 0x01000008 && manifest.getInt(at + 4) >>> 16 == 0x7f02)
                manifest.putInt(at + 4, manifest.getInt(at + 4) - 0x10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(item.getKey());
                CRC32 crc = new CRC32();
                crc.update(item.getValue());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(item.getValue().length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(item.getValue());
                zip.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());
    }

    private static void swapTypes(ByteBuffer table) {
        int offset = table.getShort(2);
        while (offset < table.limit()) {
            int type = table.getShort(offset), size = table.getInt(offset + 4);
            if (type == 0x0200) {
                int header = table.getShort(offset + 2);
                // The package header: chunk header (8), id (4), a 128-character name, then the
                // offset of the type-name string pool, whose offset array follows its own header.
                int pool = offset + table.getInt(offset + 8 + 4 + 256);
                int names = pool + table.getShort(pool + 2);
                int first = table.getInt(names);
                table.putInt(names, table.getInt(names + 4));
                table.putInt(names + 4, first);
                for (int chunk = offset + header; chunk < offset + size; chunk += table.getInt(chunk + 4)) {
                    int kind = table.getShort(chunk);
                    int id = table.get(chunk + 8);
                    if ((kind == 0x0201 || kind == 0x0202) && (id == 1 || id == 2))
                        table.put(chunk + 8, (byte) (3 - id));
                }
            }
            offset += size;
        }
    }
}
