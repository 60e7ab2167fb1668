package com.milaren.reader.crypt;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Enables a file to be written to disk with block cipher encryption. The file
 * will have the prefix added, and will be padded out to the end of a block
 * with a 0x01 marker followed by zeros.
 */
public class TEAVOutputStream extends BlockCipherOutputStream {

    /**
     * Magic header of the current format.
     */
    private static final int TEAV_MAGIC = 0x54453256; // ascii bytes - TE2V

    /**
     * Create with a key.
     *
     * @param out OutputStream to write to
     * @param key key to use to encrypt
     * @throws IOException
     */
    public TEAVOutputStream(OutputStream out, byte[] key) throws IOException {
        // The header is written in the constructor, ahead of any data.
        super(out, new TEAV(key));
        writeHeader();
    }

    /**
     * Create with a default key
     *
     * @param out OutputStream to write to
     * @throws IOException
     */
    public TEAVOutputStream(OutputStream out) throws IOException {
        super(out, new TEAV());
        writeHeader();
    }

    /**
     * These bytes equal TEAV_MAGIC in big-endian order, which is the value TEAVInputStream checks
     * for.
     */
    private static final byte[] header = { 0x54, 0x45, 0x32, 0x56 };

    /**
     * Write the TEAV header to a file.
     *
     * @throws IOException
     */
    private void writeHeader() throws IOException {
        // The header goes straight to out, bypassing encryption and block buffering.
        out.write(header);
    }
}
