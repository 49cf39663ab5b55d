/*
 * Both methods work on whole arrays in memory and pull output through a 4 KB buffer until the zlib
 * stream reports finished. Deflate ends its Deflater once done; inflate ends its Inflater in a
 * finally, on every path.
 */
package org.cocos2dx.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression of the voice clips sent to and fetched from the voice server.
 */
public class CustomCompress {
    public static byte[] zlibDeflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Only a starting size; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] zlibInflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output, not finished, and waiting for input or a dictionary means the data
                // stopped before the stream's end. Without this check the loop would spin forever.
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated or unsupported zlib data");
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // Malformed data surfaces as IOException, the only checked exception callers see.
            throw new IOException("bad zlib data", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
