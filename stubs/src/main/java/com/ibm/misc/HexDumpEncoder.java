/*
 * Stand-in for the runtime's hex dump encoder, which is not served by any
 * registry: only the members this project calls, handing on to commons-io.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.HexDump;
import org.apache.commons.io.IOUtils;

public class HexDumpEncoder {

    /**
     * Dumps the buffer's remaining bytes, which it consumes.
     */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        dump(data, out);
    }

    /**
     * Dumps the stream's bytes, to its end.
     */
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        dump(IOUtils.toByteArray(in), out);
    }

    private static void dump(byte[] data, OutputStream out) throws IOException {
        if (data.length > 0) {
            HexDump.dump(data, 0, out, 0);
        }
    }
}
