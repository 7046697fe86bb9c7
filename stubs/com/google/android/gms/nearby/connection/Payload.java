// Stand-in for Nearby Connections' Payload: bytes, or a file read from a descriptor on the sending
// side and written to a file on the receiving side.
package com.google.android.gms.nearby.connection;

import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds bytes or a file under a random positive id; the Type list names STREAM, but nothing here
 * builds a stream payload, unlike the library, which has Payload.fromStream, and fromFile takes
 * only a descriptor, without the library's java.io.File overload.
 */
public class Payload {
    public static final class Type {
        public static final int BYTES = 1, FILE = 2, STREAM = 3;
    }

    public static class File {
        private final java.io.File javaFile;
        private final ParcelFileDescriptor descriptor;
        private final long size;

        File(java.io.File javaFile, ParcelFileDescriptor descriptor, long size) {
            this.javaFile = javaFile;
            this.descriptor = descriptor;
            this.size = size;
        }

        public java.io.File asJavaFile() {
            return javaFile;
        }

        public ParcelFileDescriptor asParcelFileDescriptor() {
            try {
                return descriptor != null ? descriptor
                        : ParcelFileDescriptor.open(javaFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        public long getSize() {
            return javaFile != null ? javaFile.length() : size;
        }
    }

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    private Payload(long id, int type, byte[] bytes, File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
    }

    /** The receiving side's copy: same id, the file written there. */
    Payload(long id, java.io.File received) {
        this(id, Type.FILE, null, new File(received, null, 0));
    }

    private static long newId() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(newId(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(ParcelFileDescriptor descriptor) {
        return new Payload(newId(), Type.FILE, null, new File(null, descriptor, descriptor.getStatSize()));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }
}
