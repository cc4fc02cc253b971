package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in, not part of the app: writes a small SQLite 3 database file (the format of
 * the content databases that the app downloads from /rest/datapub/mobdb/) without any SQLite library.
 * Tables are plain rowid tables (no indexes), written as table b-trees of 4096-byte pages with overflow
 * pages for long rows; values are text, integers or null.
 */
final class SqliteFile {

    private static final int PAGE = 4096;
    /** Largest payload kept whole on a table leaf page (usable size - 35). */
    private static final int MAX_LOCAL = PAGE - 35;
    /** Smallest local part of a payload that spills to overflow pages. */
    private static final int MIN_LOCAL = (PAGE - 12) * 32 / 255 - 23;

    /** One table: its CREATE statement and its rows (String, Long/Integer or null values). */
    static final class Table {
        final String sql;
        final List<Object[]> rows = new ArrayList<>();

        Table(String sql) {
            this.sql = sql;
        }

        Table row(Object... values) {
            rows.add(values);
            return this;
        }
    }

    private final List<byte[]> pages = new ArrayList<>();

    private SqliteFile() {
    }

    /** The bytes of a database holding the given tables, in the given order. */
    static byte[] build(Map<String, Table> tables) {
        return new SqliteFile().write(tables);
    }

    private byte[] write(Map<String, Table> tables) {
        pages.add(null); // page 1: header and the schema table, written last
        Table schema = new Table(null);
        for (Map.Entry<String, Table> e : tables.entrySet()) {
            int root = writeTable(e.getValue().rows);
            schema.row("table", e.getKey(), e.getKey(), (long) root, e.getValue().sql);
        }
        List<byte[]> cells = cells(schema.rows);
        byte[] first = new byte[PAGE];
        if (!fillLeaf(first, 100, cells, 0, cells.size())) {
            throw new IllegalStateException("schema does not fit on the first page");
        }
        header(first);
        pages.set(0, first);
        ByteArrayOutputStream out = new ByteArrayOutputStream(pages.size() * PAGE);
        for (byte[] page : pages) {
            out.write(page, 0, PAGE);
        }
        return out.toByteArray();
    }

    private void header(byte[] p) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, p, 0, 16);
        put2(p, 16, PAGE);
        p[18] = 1; // file format write version: rollback journal
        p[19] = 1;
        p[20] = 0; // reserved bytes per page
        p[21] = 64;
        p[22] = 32;
        p[23] = 32;
        put4(p, 24, 1); // change counter
        put4(p, 28, pages.size()); // pages in the file
        put4(p, 40, 1); // schema cookie
        put4(p, 44, 4); // schema format
        put4(p, 56, 1); // UTF-8
        put4(p, 92, 1); // version-valid-for = change counter
        put4(p, 96, 3039002);
    }

    /** Writes the rows as a table b-tree and returns its root page number. */
    private int writeTable(List<Object[]> rows) {
        List<byte[]> cells = cells(rows);
        // leaves
        List<int[]> children = new ArrayList<>(); // {page number, largest rowid}
        int i = 0;
        do {
            byte[] page = new byte[PAGE];
            int start = i;
            int used = 8;
            while (i < cells.size() && used + 2 + cells.get(i).length <= PAGE) {
                used += 2 + cells.get(i).length;
                i++;
            }
            if (i == start && i < cells.size()) {
                throw new IllegalStateException("row too large for a page");
            }
            fillLeaf(page, 0, cells, start, i);
            pages.add(page);
            children.add(new int[]{pages.size(), i});
        } while (i < cells.size());
        // interior levels until one page is left
        while (children.size() > 1) {
            List<int[]> parents = new ArrayList<>();
            int c = 0;
            while (c < children.size()) {
                byte[] page = new byte[PAGE];
                int used = 12;
                List<byte[]> entries = new ArrayList<>();
                // every child but the last of this page gets a cell; the last is the right-most pointer
                while (c < children.size() - 1) {
                    byte[] cell = interiorCell(children.get(c));
                    if (used + 2 + cell.length > PAGE) {
                        break;
                    }
                    entries.add(cell);
                    used += 2 + cell.length;
                    c++;
                }
                int[] right = children.get(c);
                c++;
                page[0] = 0x05;
                put2(page, 3, entries.size());
                int content = PAGE;
                for (int k = 0; k < entries.size(); k++) {
                    byte[] cell = entries.get(k);
                    content -= cell.length;
                    System.arraycopy(cell, 0, page, content, cell.length);
                    put2(page, 12 + 2 * k, content);
                }
                put2(page, 5, content);
                put4(page, 8, right[0]);
                pages.add(page);
                parents.add(new int[]{pages.size(), right[1]});
            }
            children = parents;
        }
        return children.get(0)[0];
    }

    private static byte[] interiorCell(int[] child) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] n = new byte[4];
        put4(n, 0, child[0]);
        b.write(n, 0, 4);
        varint(b, child[1]);
        return b.toByteArray();
    }

    private boolean fillLeaf(byte[] page, int offset, List<byte[]> cells, int from, int to) {
        int used = offset + 8 + 2 * (to - from);
        for (int k = from; k < to; k++) {
            used += cells.get(k).length;
        }
        if (used > PAGE) {
            return false;
        }
        page[offset] = 0x0D;
        put2(page, offset + 3, to - from);
        int content = PAGE;
        for (int k = from; k < to; k++) {
            byte[] cell = cells.get(k);
            content -= cell.length;
            System.arraycopy(cell, 0, page, content, cell.length);
            put2(page, offset + 8 + 2 * (k - from), content);
        }
        put2(page, offset + 5, content);
        return true;
    }

    /** Leaf cells of the rows (rowids 1..n); long payloads go to overflow pages written now. */
    private List<byte[]> cells(List<Object[]> rows) {
        List<byte[]> cells = new ArrayList<>();
        long rowid = 0;
        for (Object[] row : rows) {
            rowid++;
            byte[] payload = record(row);
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, payload.length);
            varint(cell, rowid);
            if (payload.length <= MAX_LOCAL) {
                cell.write(payload, 0, payload.length);
            } else {
                int local = MIN_LOCAL + (payload.length - MIN_LOCAL) % (PAGE - 4);
                if (local > MAX_LOCAL) {
                    local = MIN_LOCAL;
                }
                cell.write(payload, 0, local);
                byte[] first = new byte[4];
                put4(first, 0, overflow(payload, local));
                cell.write(first, 0, 4);
            }
            cells.add(cell.toByteArray());
        }
        return cells;
    }

    /** Writes payload[from..] as a chain of overflow pages; returns the first page number. */
    private int overflow(byte[] payload, int from) {
        List<byte[]> chain = new ArrayList<>();
        for (int pos = from; pos < payload.length; pos += PAGE - 4) {
            byte[] page = new byte[PAGE];
            System.arraycopy(payload, pos, page, 4, Math.min(PAGE - 4, payload.length - pos));
            chain.add(page);
        }
        int first = pages.size() + 1;
        for (int k = 0; k < chain.size(); k++) {
            if (k + 1 < chain.size()) {
                put4(chain.get(k), 0, first + k + 1);
            }
            pages.add(chain.get(k));
        }
        return first;
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                varint(types, 0);
            } else if (v instanceof Number) {
                long n = ((Number) v).longValue();
                if (n == 0) {
                    varint(types, 8);
                } else if (n == 1) {
                    varint(types, 9);
                } else {
                    int[] sizes = {1, 2, 3, 4, 6, 8};
                    int[] serial = {1, 2, 3, 4, 5, 6};
                    for (int k = 0; k < sizes.length; k++) {
                        int bits = sizes[k] * 8;
                        if (bits == 64 || (n >= -(1L << (bits - 1)) && n < (1L << (bits - 1)))) {
                            varint(types, serial[k]);
                            for (int s = sizes[k] - 1; s >= 0; s--) {
                                body.write((int) (n >>> (8 * s)) & 0xff);
                            }
                            break;
                        }
                    }
                }
            } else {
                byte[] text = v.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * text.length);
                body.write(text, 0, text.length);
            }
        }
        byte[] t = types.toByteArray();
        int headerSize = t.length + 1;
        if (varintLength(headerSize) > 1) {
            headerSize = t.length + varintLength(t.length + 2);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, headerSize);
        out.write(t, 0, t.length);
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static int varintLength(long v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varint(b, v);
        return b.size();
    }

    /** SQLite's big-endian variable-length integer (1 to 9 bytes). */
    private static void varint(ByteArrayOutputStream out, long v) {
        if ((v & 0xff00000000000000L) != 0) {
            byte[] buf = new byte[9];
            buf[8] = (byte) v;
            v >>>= 8;
            for (int i = 7; i >= 0; i--) {
                buf[i] = (byte) ((v & 0x7f) | 0x80);
                v >>>= 7;
            }
            out.write(buf, 0, 9);
            return;
        }
        byte[] buf = new byte[10];
        int n = 0;
        do {
            buf[n++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        } while (v != 0);
        buf[0] &= 0x7f;
        for (int i = n - 1; i >= 0; i--) {
            out.write(buf[i]);
        }
    }

    private static void put2(byte[] p, int at, int v) {
        p[at] = (byte) (v >>> 8);
        p[at + 1] = (byte) v;
    }

    private static void put4(byte[] p, int at, int v) {
        p[at] = (byte) (v >>> 24);
        p[at + 1] = (byte) (v >>> 16);
        p[at + 2] = (byte) (v >>> 8);
        p[at + 3] = (byte) v;
    }

    /** Shorthand for a table map in insertion order. */
    static Map<String, Table> tables() {
        return new LinkedHashMap<>();
    }
}
