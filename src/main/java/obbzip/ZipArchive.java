/*
 * Indexes the central directories of zip files so their entries can be opened by name. Each
 * addPatchFile call finds the end-of-central-directory record near the file's tail, walks the
 * central directory and puts one ZipEntry2 per record into entries, so a later file's entry
 * replaces an earlier one of the same name. A ZipEntry2 keeps only its zip file and header fields.
 * Its data offset is read from the local header on first use and cached. getInputStream copies the
 * compressed bytes into memory and unpacks them, and getFileStream points a descriptor at stored
 * bytes.
 */
package obbzip;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Read-only view of one or more zip files (an OBB and its patches) by entry name. Entries of a
 * later file replace those of the same name in earlier ones. Stored (uncompressed) entries can be
 * handed out as file descriptors into the zip file.
 */
public final class ZipArchive {
    /**
     * Keyed by the entry name decoded as UTF-8; a put for a name already present drops the earlier
     * file's entry.
     */
    public final HashMap<String, ZipEntry2> entries = new HashMap<>();

    /**
     * Indexes the first file; patches added afterwards override its entries.
     */
    public ZipArchive(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /**
     * Indexes the entries of another zip file.
     */
    public void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            if (length < ZipConstants.EOCD_LENGTH) {
                throw new IOException("Not a zip file: " + zipFileName);
            }
            // The end record is 22 bytes followed by a comment of at most 65535 bytes, so it must
            // start within the last 22 + 65535 bytes; a 1000-byte file is read whole.
            int scan = (int) Math.min(length, ZipConstants.EOCD_LENGTH + 65535);
            byte[] tail = new byte[scan];
            raf.seek(length - scan);
            raf.readFully(tail);
            int eocd = -1;
            // Scanning backward from the last position where a full 22-byte record fits (978 for a
            // 1000-byte tail) finds the occurrence nearest the end first.
            for (int i = scan - ZipConstants.EOCD_LENGTH; i >= 0; i--) {
                if (le32(tail, i) == ZipConstants.EOCD_SIGNATURE) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("No end of central directory in " + zipFileName);
            }
            // Total entry count, directory size and directory offset sit at bytes 10, 12 and 16 of
            // the end record; the masks read the 32-bit fields as unsigned.
            int count = le16(tail, eocd + 10);
            long dirSize = le32(tail, eocd + 12) & 0xffffffffL;
            long dirOffset = le32(tail, eocd + 16) & 0xffffffffL;
            byte[] dir = new byte[(int) dirSize];
            raf.seek(dirOffset);
            raf.readFully(dir);
            int p = 0;
            // Each central record has a 46-byte fixed part followed by name, extra field and
            // comment, and their lengths move p to the next record.
            for (int n = 0; n < count; n++) {
                if (le32(dir, p) != ZipConstants.CENTRAL_SIGNATURE) {
                    throw new IOException("Bad central directory in " + zipFileName);
                }
                int method = le16(dir, p + 10);
                long compressed = le32(dir, p + 20) & 0xffffffffL;
                long uncompressed = le32(dir, p + 24) & 0xffffffffL;
                int nameLength = le16(dir, p + 28);
                int extraLength = le16(dir, p + 30);
                int commentLength = le16(dir, p + 32);
                long localOffset = le32(dir, p + 42) & 0xffffffffL;
                String name = new String(dir, p + 46, nameLength, StandardCharsets.UTF_8);
                entries.put(name, new ZipEntry2(file, name, method, compressed, uncompressed, localOffset));
                p += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    /**
     * The contents of the entry, or null when no file has it.
     */
    public InputStream getInputStream(String entryName) throws IOException {
        ZipEntry2 entry = entries.get(entryName);
        return entry == null ? null : entry.getInputStream();
    }

    public static final class ZipEntry2 {
        public final File zipFile;
        public final String name;
        public final int method;
        public final long compressedLength;
        public final long uncompressedLength;
        public final long localHeaderOffset;
        private long dataOffset = -1;

        ZipEntry2(File zipFile, String name, int method, long compressedLength, long uncompressedLength, long localHeaderOffset) {
            this.zipFile = zipFile;
            this.name = name;
            this.method = method;
            this.compressedLength = compressedLength;
            this.uncompressedLength = uncompressedLength;
            this.localHeaderOffset = localHeaderOffset;
        }

        /**
         * Offset of the entry's data in the zip file, read from its local header.
         */
        public synchronized long getDataOffset() throws IOException {
            if (dataOffset < 0) {
                try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
                    byte[] header = new byte[ZipConstants.LOCAL_HEADER_LENGTH];
                    raf.seek(localHeaderOffset);
                    raf.readFully(header);
                    if (le32(header, 0) != ZipConstants.LOCAL_SIGNATURE) {
                        throw new IOException("Bad local header of " + name);
                    }
                    // Data starts after the 30-byte local header plus the local header's own name
                    // and extra fields, whose lengths need not match the central directory's; the
                    // value is cached under the lock so the header is read once.
                    dataOffset = localHeaderOffset + ZipConstants.LOCAL_HEADER_LENGTH + le16(header, 26) + le16(header, 28);
                }
            }
            return dataOffset;
        }

        public InputStream getInputStream() throws IOException {
            // One spare zero byte at the end: the raw inflater needs it to see the end of the data.
            byte[] data = new byte[(int) compressedLength + 1];
            try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
                raf.seek(getDataOffset());
                raf.readFully(data, 0, (int) compressedLength);
            } catch (EOFException e) {
                throw new IOException("Truncated entry " + name, e);
            }
            // Stored entries expose exactly compressedLength bytes, while deflated ones also get
            // the spare byte; Inflater(true) expects raw deflate data without a zlib header, which
            // is what zip entries hold.
            InputStream raw = new ByteArrayInputStream(data, 0, method == ZipConstants.METHOD_STORED ? (int) compressedLength : data.length);
            if (method == ZipConstants.METHOD_STORED) {
                return raw;
            }
            if (method == ZipConstants.METHOD_DEFLATED) {
                return new InflaterInputStream(raw, new Inflater(true));
            }
            // Only method 0 (stored) and method 8 (deflated) can be read; any other method fails
            // here.
            throw new IOException("Unsupported compression method " + method + " of " + name);
        }

        /**
         * A descriptor of the entry's bytes inside the zip file; only stored entries have one,
         * compressed ones give null.
         */
        public AssetFileDescriptor getFileStream() {
            // A stored entry's bytes are its content, so the descriptor covers uncompressedLength
            // bytes from the data offset; an IOException while opening also yields null.
            if (method != ZipConstants.METHOD_STORED) {
                return null;
            }
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, getDataOffset(), uncompressedLength);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Little-endian 16-bit read; masking each byte stops sign extension, so the result lies from 0
     * to 65535, e.g. bytes 0x50, 0x4b give 0x4b50.
     */
    static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit read returned as a signed int; callers mask with 0xffffffffL where they
     * need an unsigned length or offset.
     */
    static int le32(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }
}
