package com.android.update.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An A/B OTA package as update_engine takes it: where payload.bin lies inside the zip and the
 * properties that go with it.
 */
public class UpdateConfig {

    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";

    private final String mName;
    private final PayloadSpec mPayload;

    public UpdateConfig(String name, PayloadSpec payload) {
        mName = name;
        mPayload = payload;
    }

    public String getName() {
        return mName;
    }

    public PayloadSpec getPayload() {
        return mPayload;
    }

    /**
     * Reads the OTA zip at path. payload.bin must be stored uncompressed, since the engine reads
     * it straight from the file at its offset.
     */
    public static UpdateConfig readDefCfg(String path) throws IOException {
        File file = new File(path);
        List<String> properties = new ArrayList<>();
        long size;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry payload = zip.getEntry(PAYLOAD_BIN);
            ZipEntry propertiesEntry = zip.getEntry(PAYLOAD_PROPERTIES);
            if (payload == null || propertiesEntry == null) {
                throw new IOException("Not an A/B OTA package: " + path);
            }
            if (payload.getMethod() != ZipEntry.STORED) {
                throw new IOException(PAYLOAD_BIN + " is compressed in " + path);
            }
            size = payload.getSize();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(zip.getInputStream(propertiesEntry), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) properties.add(line.trim());
                }
            }
        }
        long offset;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            offset = dataOffset(raf, PAYLOAD_BIN);
        }
        PayloadSpec spec = PayloadSpec.newBuilder()
                .url("file://" + file.getAbsolutePath())
                .offset(offset)
                .size(size)
                .properties(properties)
                .build();
        return new UpdateConfig(file.getName(), spec);
    }

    /**
     * Finds the entry in the zip's central directory and returns where its data starts, past its
     * local header.
     */
    private static long dataOffset(RandomAccessFile raf, String name) throws IOException {
        long length = raf.length();
        // The end-of-central-directory record is 22 bytes, followed by a comment of up to 64 KiB.
        for (long pos = length - 22; pos >= Math.max(0, length - 22 - 0xFFFF); pos--) {
            if (readInt(raf, pos, 4) != 0x06054b50L) continue;
            int entries = (int) readInt(raf, pos + 10, 2);
            long entry = readInt(raf, pos + 16, 4);
            for (int i = 0; i < entries; i++) {
                int nameLength = (int) readInt(raf, entry + 28, 2);
                int extraLength = (int) readInt(raf, entry + 30, 2);
                int commentLength = (int) readInt(raf, entry + 32, 2);
                long localHeader = readInt(raf, entry + 42, 4);
                byte[] entryName = new byte[nameLength];
                raf.seek(entry + 46);
                raf.readFully(entryName);
                if (name.equals(new String(entryName, StandardCharsets.UTF_8))) {
                    return localHeader + 30 + readInt(raf, localHeader + 26, 2)
                            + readInt(raf, localHeader + 28, 2);
                }
                entry += 46 + nameLength + extraLength + commentLength;
            }
            break;
        }
        throw new IOException(name + " not found in the zip's central directory");
    }

    /** Little-endian unsigned value of the given byte count at pos. */
    private static long readInt(RandomAccessFile raf, long pos, int bytes) throws IOException {
        raf.seek(pos);
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (long) raf.read() << (8 * i);
        }
        return value;
    }
}
