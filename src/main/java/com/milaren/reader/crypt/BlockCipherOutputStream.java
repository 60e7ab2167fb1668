package com.milaren.reader.crypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This stream implements encoding using a block cipher in ECB mode. It
 * filters another stream, a encrypted output stream would look like this:<br>
 * <br>
 *
 * <pre>
 *   OutputStream cipherstream =
 *       new TEAVOutputStream(
 *           new FileOutputStream(&quot;out.dat&quot;), key);
 * </pre>
 *
 * The data written to such a stream will be encrypted by TEAV and
 * written to the underlying stream.<br>
 * The data is padded out at the end to a multiple of 8 bytes, for later
 * decoding, using a special utility, that strips the padding data (
 *  {@link com.milaren.reader.crypt.TEAVInputStream}).
 */

public class BlockCipherOutputStream extends FilterOutputStream {

    /**
     * the associated encryption algorithm.
     */
    private final TEAV cipher;

    // the buffer length
    private final static int BLOCK_LENGTH = 8;

    // the buffered data is held in this array

    private final byte[] currentBlock;

    // the next char to write in currentBlock

    private int currentChar;

    /** Flag to indicate if the final padding has been written, by flush or close. */
    private boolean flushedFromClose = false;

    /** The amount of padding used at the end. */
    private int padding;

    /**
     * Create a filtered output stream, that stream encrypted data automatically
     * into an underlying stream.
     *
     * @param out the underlying output stream.
     * @param cipher a non-initialised cipher.
     */

    public BlockCipherOutputStream(OutputStream out, TEAV cipher) {

        super(out);

        this.cipher = cipher;

        this.currentBlock = new byte[BLOCK_LENGTH];

        currentChar = 0;
        padding = 0;
    }


    /**
     * Write <code>len</code> bytes from <code>b</code>, starting at
     * <code>off</code>.
     */

    public void write(byte[] b, int off, int len) throws IOException {
        for(int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }


    /**
     * Write an byte to the stream.<br>
     * The byte is collected in the current block, which is encrypted and
     * written to the underlying stream once it is full.
     */

    public void write(int i) throws IOException {

        // collect chars

        currentBlock[currentChar++] = (byte)i;

        // and encrypt if we have a full block collected

        if (currentChar >= currentBlock.length) {

            encrypt();
            currentChar = 0;

        }
    }

    private void encrypt() throws IOException {

        // and store the encrypted buffer
        int[] encoded = cipher.encode(currentBlock, currentBlock.length);

        currentBlock[0] = (byte) (encoded[0] >>> 24);

        currentBlock[1] = (byte) (encoded[0] >>> 16);

        currentBlock[2] = (byte) (encoded[0] >>> 8);

        currentBlock[3] = (byte) (encoded[0]);

        currentBlock[4] = (byte) (encoded[1] >>> 24);

        currentBlock[5] = (byte) (encoded[1] >>> 16);

        currentBlock[6] = (byte) (encoded[1] >>> 8);

        currentBlock[7] = (byte)(encoded[1]);

        out.write(currentBlock, 0, currentBlock.length);

    }

    /*
     * Unlike the standard implementation, this method does not do a real flush,
     * it just ends output with the final padding bytes.
     */
    public void flush() throws IOException {

        if (!flushedFromClose) {
            // pad first if needed

            padding = 0;

            if (currentChar > 0) {
                // add leading one
                currentBlock[currentChar++] = 0x01;
                padding++;
                for (; currentChar < currentBlock.length;) {
                    currentBlock[currentChar++] = 0x00;
                    padding++;
                }
                // and encrypt that padded data
                encrypt();

                currentChar = 0;
            }
            else {
                // no pending data
                // fill with padding block

                currentBlock[0] = 0x01;

                currentBlock[1] = 0x00;

                currentBlock[2] = 0x00;

                currentBlock[3] = 0x00;

                currentBlock[4] = 0x00;

                currentBlock[5] = 0x00;

                currentBlock[6] = 0x00;

                currentBlock[7] = 0x00;

                padding = BLOCK_LENGTH;

                encrypt();
            }
            flushedFromClose = true;
        }

        super.flush();
    }

    public void close() throws IOException {
        flush();
        super.close();
    }

    /**
     * Returns the number of padding bytes added by the last flush.<br>
     * All but the first padding byte are 0 (nulls).
     */
    public int getPadding() {
        return padding;
    }
}
