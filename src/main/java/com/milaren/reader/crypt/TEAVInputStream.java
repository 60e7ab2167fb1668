package com.milaren.reader.crypt;

import java.io.IOException;
import java.io.InputStream;

/**
 * Enables an encrypted file to be read from disk using the TEAV block
 * cipher.
 */
public class TEAVInputStream extends BlockCipherInputStream {

    /**
     * Magic header of the current format.
     */
    private static final int TEAV_MAGIC = 0x54453256; // ascii bytes - TE2V

    /**
     * Files with this header use zero-only padding.
     */
    private static final int TEAV_MAGIC_OLD = 0x54454156; // ascii bytes - TEAV

    /**
     * Create with a key.
     *
     * @param in
     *            InputStream to read from
     * @param key
     *            key to use to decrypt
     * @throws TEAVException
     *             if there was a fault in the stream format
     * @throws IOException
     */
    public TEAVInputStream(InputStream in, byte[] key) throws IOException,
            TEAVException {
        // The header is read in the constructor, so the padding format is fixed before any data is
        // decoded.
        super(in, new TEAV(key));
        readHeader();
    }

    /**
     * Create with a default key
     *
     * @param in
     *            InputStream to read from
     * @throws TEAVException
     *             if there was a fault in the stream format
     * @throws IOException
     */
    public TEAVInputStream(InputStream in) throws IOException, TEAVException {
        super(in, new TEAV());
        readHeader();
    }

    /**
     * Read the TEAV header.
     *
     * @throws IOException
     * @throws TEAVException if the header is not a known TEAV header
     */
    private void readHeader() throws IOException, TEAVException {
        byte[] buf = new byte[4];
        int len = 0;
        // A short stream leaves the rest of buf zero, which then fails the magic check below.
        while (len < 4) {
            int n = in.read(buf, len, 4 - len);
            if (n < 0) {
                break;
            }
            len += n;
        }
        // The bytes are read big-endian, and buf[0] needs no mask because the shift by 24 drops
        // its sign bits.
        int magic = ((buf[0] << 24) | ((0xff & buf[1]) << 16) | ((0xff & buf[2]) << 8) | (0xff & buf[3]));

        // check header
        if (magic == TEAV_MAGIC_OLD) {
            System.out
                    .println("Old TEAV encrypted file found. Please re-encrypt.");
            setNewFormat(false);
            return;
        } else if (magic == TEAV_MAGIC) {
            setNewFormat(true);
            return;
        } else {
            // Any other header is rejected before any decryption is attempted.
            throw new TEAVException("Not in TEAV format");
        }

    }
}
