/*
 * Builds small zip files with java.util.zip and reads them back through ZipArchive. Entries are
 * looked up by name, and a patch archive added later overrides entries of the same name while the
 * other entries stay readable. A missing name yields null, and a stored entry reports the byte
 * offset of its data in the archive file. A file of zero bytes is refused with IOException when
 * the archive is opened.
 */
package obbzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading the content OBB and its patch by entry name. */
public class ZipArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * nameAndText alternates entry names and contents, so an odd length makes nameAndText[i + 1]
     * throw. The comment is written after the end record, so with a non-empty comment that record
     * is not at the very end of the file.
     */
    private File zip(String name, String comment, String... nameAndText) throws IOException {
        File f = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                byte[] data = nameAndText[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(nameAndText[i]);
                // ZipOutputStream requires a STORED entry to have its size and CRC set before
                // putNextEntry, otherwise it throws ZipException.
                if (nameAndText[i].endsWith(".mp3")) { // media is stored, as in an OBB
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                e.setExtra(new byte[] {(byte) 0xca, (byte) 0xfe, 0, 0}); // local header longer than a bare one
                out.putNextEntry(e);
                out.write(data);
                out.closeEntry();
            }
            out.setComment(comment);
        }
        return f;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[100];
        // The loop copies chunks of up to 100 bytes until read returns -1 at the end of the
        // stream.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void patchEntriesReplaceMainOnesAndStoredEntriesPointIntoTheFile() throws IOException {
        // Fifteen characters repeated 50 times give 750 characters, or 800 UTF-8 bytes because of
        // the two-byte Ü, so the deflated entry needs several 100-byte reads.
        String text = "Über den Platz ".repeat(50);
        File main = zip("main.obb", "main obb", "db/city.sqlite", text, "audio/1.mp3", "ID3 audio", "old.txt", "old");
        File patch = zip("patch.obb", "", "db/city.sqlite", "patched");
        ZipArchive archive = new ZipArchive(main.getPath());
        assertEquals(text, read(archive.getInputStream("db/city.sqlite")));

        // After the patch is added, db/city.sqlite comes from patch.obb, while old.txt, which the
        // patch lacks, is still read from main.obb.
        archive.addPatchFile(patch.getPath());
        assertEquals("patched", read(archive.getInputStream("db/city.sqlite")));
        assertEquals("old", read(archive.getInputStream("old.txt")));
        assertNull(archive.getInputStream("missing.txt"));

        // The entries map is read directly. Nine bytes, the length of "ID3 audio", are then read
        // straight from main.obb at the reported offset to prove it points at the stored data.
        ZipArchive.ZipEntry2 audio = archive.entries.get("audio/1.mp3");
        assertEquals("ID3 audio", read(audio.getInputStream()));
        byte[] atOffset = new byte[9];
        try (RandomAccessFile raf = new RandomAccessFile(main, "r")) {
            raf.seek(audio.getDataOffset());
            raf.readFully(atOffset);
        }
        assertEquals("ID3 audio", new String(atOffset, StandardCharsets.UTF_8));
    }

    @Test(expected = IOException.class)
    public void fileThatIsNoZipIsRefused() throws IOException {
        File f = tmp.newFile("broken.obb");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Two hundred zero bytes contain no zip signature, so the constructor throws
            // IOException.
            out.write(new byte[200]);
        }
        new ZipArchive(f.getPath());
    }
}
