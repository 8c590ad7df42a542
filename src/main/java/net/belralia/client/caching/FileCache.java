package net.belralia.client.caching;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.belralia.client.PacketBuffer;
import net.belralia.shared.ProtocolException;

/**
 * This class persists cache metadata in the "metaData" file
 *
 */

public final class FileCache {
    private int bufferSize = 100;
    private byte[] buffer;
    private PacketBuffer writer;
    private boolean resetOnOpen;
    private boolean upgraded = false;
    private Context context;
    private CacheRecord meta;

    /**
     * Fails with ProtocolException(-9) when the metadata file can be neither created nor read.
     * When trim is set, an existing file is discarded and rebuilt.
     */
    public FileCache(String fileName, long ts, boolean trim, Context context) throws ProtocolException {
        super();
        this.context = context;
        meta = new CacheRecord(fileName, ts);

        this.resetOnOpen = trim;

        buffer = new byte[bufferSize];
        writer = new PacketBuffer(buffer);

        if (!initMetaData()) {
            throw new ProtocolException(-9);
        }
    }

    /**
     * Returns false on any error, including a section longer than the 100-byte buffer, since the
     * read then throws and is caught. The marker is read from the fourth int, at offset 12.
     */
    private boolean loadFromFile(File cfile) {
        boolean filled = false;
        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(cfile, "rw");
            int recordStart = out.readInt();
            int configStart = out.readInt();
            out.readInt();
            int marker = out.readInt();

            // a file without the expected marker is migrated from the old layout
            if (marker != CacheRecord.MAGIC_WORD) {
                // A file in the old layout is rewritten in the current layout at once, and
                // wasUpgraded reports true.
                upgraded = true;

                out.readUTF();
                long offset = out.readLong();
                long timestamp = out.readLong();

                meta.setOffset(offset);
                meta.setTimestamp(timestamp);
                saveToFile(out);
            } else {
                writer.rewind();
                out.seek(recordStart);
                // Section bytes are copied to the start of buffer, which writer was rewound to, so
                // meta.read sees them from offset 0.
                out.read(buffer, 0, configStart - recordStart);
                meta.read(writer);
            }
            filled = true;
        } catch (Exception e) {
            e.printStackTrace();
            filled = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (Exception e) {
                }
            }
        }
        return filled;
    }


    /**
     * The first section starts at byte 12, just after the three header ints written below.
     */
    private boolean saveToFile(RandomAccessFile writer) {
        boolean rval = true;
        try {
            writer.seek(12);
            meta.write(this.writer);
            int recordSize = this.writer.getWriteOffset();
            writer.write(buffer, 0, recordSize);
            meta.writeConfig(this.writer);
            int configSize = this.writer.getWriteOffset();
            writer.write(buffer, 0, configSize);
            this.writer.rewind();
            writer.write(buffer, 0, 0);

            // header: offsets of the three sections
            writer.seek(0);
            // Example: with recordSize 20 and configSize 8 the header holds 12, 32 and 40.
            writer.writeInt(12);
            writer.writeInt(12 + recordSize);
            writer.writeInt(12 + recordSize + configSize);

        } catch (Exception e) {
            e.printStackTrace();
            rval = false;
        }
        return rval;
    }

    private boolean createFile(File file) {
        boolean created = false;
        RandomAccessFile writer = null;
        try {
            writer = new RandomAccessFile(file, "rw");
            created = saveToFile(writer);
        } catch (Exception e) {
            e.printStackTrace();
            created = false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                    writer = null;
                } catch (Exception e) {
                }
            }
        }
        return created;
    }

    private boolean initMetaData() {
        boolean loaded = false;
        try {
            File chk = context.getFileStreamPath("metaData");

            // Deleting here forces the createFile branch, so trim always yields a freshly written
            // file.
            if (resetOnOpen && chk.exists()) {
                chk.delete();
            }
            upgraded = false;
            if (!chk.exists()) {
                System.currentTimeMillis();
                loaded = createFile(chk);
                System.currentTimeMillis();
            } else {
                System.currentTimeMillis();
                loaded = loadFromFile(chk);
                System.currentTimeMillis();
            }

        } catch (Exception s) {
        }
        return loaded;
    }

    private boolean saveMetaData() throws IOException {
        RandomAccessFile out = null;
        try {
            File chk = context.getFileStreamPath("metaData");
            out = new RandomAccessFile(chk, "rw");
            out.seek(0);
            // The first header int is the offset of the metadata section; the record is rewritten
            // in place there.
            int recordStart = out.readInt();
            out.seek(recordStart);

            meta.write(writer);
            int currentPos = writer.getWriteOffset();
            out.write(buffer, 0, currentPos);

        } catch (Exception s) {
            throw s;
        } finally {
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    /**
     * setSize, putEntry, setMode and trimEntries update the record in memory even when the file
     * write fails. The error is swallowed, so the file can lag behind.
     */
    public final synchronized void setSize(int nsize) {
        try {
            meta.setVersion(nsize);
            saveMetaData();
        } catch (Exception ex) {
        }
    }

    public final synchronized void putEntry(long index, byte flags, int nsize) {
        try {
            meta.update(index, flags, nsize);
            saveMetaData();
        } catch (Exception ex) {
        }
    }

    public final boolean wasUpgraded() {
        return upgraded;
    }

    public final long getSize() {
        return meta.getOffset();
    }

    public final void setLimit(int nsize) {
        meta.setBase(nsize);
    }

    public final long getOffset() {
        return meta.getTimestamp();
    }

    public final synchronized void setMode(int order) {
        try {
            meta.addDelta(order);
            saveMetaData();
        } catch (Exception ex) {
        }
    }

    public final long getTimestamp() {
        return meta.getKey();
    }

    public final int getCount() {
        return meta.getTotal();
    }

    public final boolean isValid() {
        return meta.isChanged();
    }

    public final int getFlags() {
        return meta.getVersion();
    }

    public final byte getVersion() {
        return meta.getKind();
    }

    public final int getIndex() {
        return meta.getExtra();
    }

    /**
     * Rereads or recreates the file, with the same -9 failure as the constructor.
     */
    public final void ensureMetaData() throws ProtocolException {
        if (!initMetaData()) {
            throw new ProtocolException(-9);
        }
    }

    public final synchronized void clearEntries() {
        // Changes the record in memory only; nothing reaches the file until a later save or
        // commit.
        meta.markPending();
    }

    public final synchronized void trimEntries() {
        try {
            meta.reset();
            saveMetaData();
        } catch (Exception e) {

        }
    }

    public final synchronized void flush() {

    }

    /**
     * Unlike the other updates, a failed write here is reported to the caller as
     * ProtocolException.
     */
    public final synchronized void commit() throws ProtocolException {
        try {
            System.currentTimeMillis();
            meta.commit();
            saveMetaData();
            System.currentTimeMillis();
        } catch (Exception ex) {
            throw new ProtocolException(ex);
        }
    }
}
