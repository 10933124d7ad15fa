/*
 * Rewrites a resource apk and the R.java files under a directory so that two type ids of package
 * 0x7f trade places. main copies every zip entry, patching resources.arsc through table, pkg and
 * entries and binary XML through xml, and swap and value exchange the type byte of each id they
 * get. The helpers read the static fields a and b, so main sets them first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * aapt 1 always gives the attr type the id 1, while the committed R.java (made by a newer aapt) has anim
 * at 0x7f01 and attr at 0x7f04. This swaps two type ids of the app's package everywhere they occur: in
 * resources.arsc (type chunks, type names, references, style keys), in the compiled XML files of the
 * resource apk, and in the R.java files aapt wrote for the libraries.
 * Usage: java build/SwapTypes.java resources.ap_ gen-dir 1 4
 */
public class SwapTypes {
    /**
     * The two type ids to exchange, each taken as one byte; pkg also uses them as 1-based indexes
     * into the type-name offsets.
     */
    static int a, b;

    public static void main(String[] args) throws IOException {
        a = Integer.parseInt(args[2]);
        b = Integer.parseInt(args[3]);
        Path apk = Path.of(args[0]), tmp = Path.of(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data;
                try (InputStream s = in.getInputStream(e)) { data = s.readAllBytes(); }
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Binary XML starts with chunk type 0x0003 and an 8-byte header, so its child
                // chunks begin at offset 8.
                if (e.getName().equals("resources.arsc")) table(buf);
                else if (e.getName().endsWith(".xml") && data.length > 8 && buf.getShort(0) == 0x0003) xml(buf, 8, data.length);
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written, so they are computed from the patched bytes; other entries are deflated
                // again.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED); n.setSize(data.length); n.setCompressedSize(data.length); n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        // The original apk is replaced only after both zip files are closed.
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<Path> rs = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(args[1]))) { files.filter(p -> p.toString().endsWith("R.java")).forEach(rs::add); }
        String from = String.format("0x7f%02x", a), to = String.format("0x7f%02x", b);
        for (Path r : rs) {
            // "@@" holds the first prefix while the second is renamed, so with a=1, b=4 0x7f01
            // becomes 0x7f04 and 0x7f04 becomes 0x7f01 instead of both ending as one.
            String s = Files.readString(r).replace(from, "@@").replace(to, from).replace("@@", to);
            Files.writeString(r, s);
        }
    }

    static int swap(int id) {
        // Ids outside package 0x7f, such as framework 0x01 ids, pass unchanged.
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >>> 16) & 0xff;
        // The type is bits 16 to 23: with a=1, b=4, 0x7f010003 becomes 0x7f040003.
        return t == a ? (id & 0xff00ffff) | (b << 16) : t == b ? (id & 0xff00ffff) | (a << 16) : id;
    }

    /** A Res_value at pos: references and attribute references get swapped. */
    static void value(ByteBuffer buf, int pos) {
        // The data type byte sits at offset 3 of a Res_value and the data at 4; types 1, 2, 7 and
        // 8 hold resource ids.
        int type = buf.get(pos + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) buf.putInt(pos + 4, swap(buf.getInt(pos + 4)));
    }

    static void table(ByteBuffer buf) {
        int pos = buf.getShort(2) & 0xffff;
        while (pos < buf.limit()) {
            int type = buf.getShort(pos) & 0xffff, size = buf.getInt(pos + 4);
            if (type == 0x0200) pkg(buf, pos, size);
            pos += size;
        }
    }

    static void pkg(ByteBuffer buf, int start, int size) {
        if (buf.getInt(start + 8) != 0x7f) return;
        // The type-strings offset follows the 4-byte id and the 256-byte name; type string i names
        // type id i+1, hence the index a-1.
        int typeStrings = start + buf.getInt(start + 8 + 4 + 256);
        int offsets = typeStrings + (buf.getShort(typeStrings + 2) & 0xffff);
        int oa = buf.getInt(offsets + 4 * (a - 1)), ob = buf.getInt(offsets + 4 * (b - 1));
        buf.putInt(offsets + 4 * (a - 1), ob);
        buf.putInt(offsets + 4 * (b - 1), oa);
        int pos = start + (buf.getShort(start + 2) & 0xffff);
        while (pos < start + size) {
            int type = buf.getShort(pos) & 0xffff, chunk = buf.getInt(pos + 4);
            if (type == 0x0201 || type == 0x0202) {
                // Type and typeSpec chunks both keep their type id at byte 8.
                int id = buf.get(pos + 8) & 0xff;
                buf.put(pos + 8, (byte) (id == a ? b : id == b ? a : id));
            }
            if (type == 0x0201) entries(buf, pos);
            pos += chunk;
        }
    }

    static void entries(ByteBuffer buf, int chunk) {
        int count = buf.getInt(chunk + 12), entriesStart = chunk + buf.getInt(chunk + 16);
        int offsets = chunk + (buf.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < count; i++) {
            int off = buf.getInt(offsets + 4 * i);
            // An offset of -1 marks a configuration with no value for that entry.
            if (off == -1) continue;
            int e = entriesStart + off, esize = buf.getShort(e) & 0xffff, flags = buf.getShort(e + 2);
            // Flag 1 marks a map entry: its parent id is at offset 8, its count at 12, and each
            // 12-byte map item is a key attribute id followed by a Res_value.
            if ((flags & 1) == 0) { value(buf, e + esize); continue; }
            buf.putInt(e + 8, swap(buf.getInt(e + 8)));
            int n = buf.getInt(e + 12);
            for (int m = 0, p = e + esize; m < n; m++, p += 12) {
                buf.putInt(p, swap(buf.getInt(p)));
                value(buf, p + 4);
            }
        }
    }

    static void xml(ByteBuffer buf, int pos, int end) {
        while (pos < end) {
            int type = buf.getShort(pos) & 0xffff, header = buf.getShort(pos + 2) & 0xffff, size = buf.getInt(pos + 4);
            if (type == 0x0180) {
                // The resource map lists the attribute id of each leading string, so every 4-byte
                // id is swapped.
                for (int p = pos + header; p < pos + size; p += 4) buf.putInt(p, swap(buf.getInt(p)));
            } else if (type == 0x0102) {
                int ext = pos + header;
                int attrStart = buf.getShort(ext + 8) & 0xffff, attrSize = buf.getShort(ext + 10) & 0xffff, n = buf.getShort(ext + 12) & 0xffff;
                // Each attribute holds three 4-byte fields, namespace, name and raw value, before
                // its typed value.
                for (int i = 0; i < n; i++) value(buf, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {
                value(buf, pos + header + 4);
            }
            pos += size;
        }
    }
}
