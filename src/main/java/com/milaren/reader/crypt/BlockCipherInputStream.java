package com.milaren.reader.crypt;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This stream implements decoding using a block cipher in ECB mode. It
 * filters another stream, a encrypted input stream would look like this:<br>
 * <br>
 *
 * <pre>
 *  InputStream cis =
 *      new TEAVInputStream(
 *          new FileInputStream(&quot;in.dat&quot;), key);
 * </pre>
 *
 * If used on a file created with the BlockCipherOutputStream compatible utility (
 * {@link com.milaren.reader.crypt.TEAVOutputStream}) the trailing
 * padding characters are transparently removed.<br>
 * As the input is decrypted block-wise, it has to be a multiple of 8 bytes
 * length, it is buffered accordingly.
 */
public class BlockCipherInputStream extends FilterInputStream {
    /**
     * Whole blocks are decoded through cipher.decode, and one block is read ahead of the one being
     * handed out so that the last block is known before it is decoded.
     */
    private final TEAV cipher;

    // the default buffer length

    private static final int BUFFER_SIZE = 8;

    // decoded bytes we have

    private byte[] buf;

    // length of valid bytes in buf

    private int len;

    // number of decoded bytes available in buf

    private int count;

    // position of the next byte in buf to be consumed

    private int pos;

    // read underlying stream has been closed

    private boolean closed = false;

    /**
     * Create a BlockCipherFilterInputStream, that wraps around a given
     * stream and stream decode data, using a given cipher, and a given buffer.
     *
     * @param in the underlying input stream.
     * @param cipher an non-initialised cipher instance.
     * @param size the size of data to be decrypted in one call to cipher
     *            update. Note that this has to be divisible by 8.
     */
    public BlockCipherInputStream(InputStream in, TEAV cipher, int size) {
        super(in);

        // A size of zero or less is rejected, before the divisibility check.
        if (size <= 0) {
            throw new IllegalArgumentException("buffer size <= 0");
        }

        // The size must be whole 8-byte blocks: 16 is accepted and 12 is rejected.
        if (size % BUFFER_SIZE != 0) {
            throw new IllegalArgumentException("buffer size must be divisable by " + BUFFER_SIZE);
        }

        this.cipher = cipher;

        buf = new byte[size];
    }

    /**
     * Create a BlockCipherFilterInputStream, that wraps around a given
     * stream and stream decode data, using a cipher and a default sized
     * buffer.
     *
     * @param in the underlying input stream.
     * @param cipher an uninitialised cipher instance.
     */
    public BlockCipherInputStream(InputStream in, TEAV cipher) {
        // The default buffer holds exactly one block.
        this(in, cipher, BUFFER_SIZE);
    }

    /** Dummy buffer used to read a single byte. */
    private final byte[] singleByteBuf = new byte[1];

    /**
     * Read one byte from the stream.
     *
     * @exception IOException Propagated from underlying input stream.
     */

    public int read() throws IOException {
        // The mask maps the byte to 0..255, so a 0xFF byte is not taken for the -1 end-of-stream
        // value.
        return (read(singleByteBuf, 0, 1) == -1) ? -1 : (singleByteBuf[0] & 0xFF);
    }

    /**
     * Read <code>len</code> bytes into <code>b</code>, starting at
     * <code>off</code>.<br>
     * This implemenation differs from the
     * {@link java.io.InputStream#read(byte[], int, int)} method as it tries
     * really hard to read something.
     *
     * @exception IOException Propagated from underlying input stream.
     */

    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        // The OR is negative if any term is, including off + len overflowing past
        // Integer.MAX_VALUE.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            // Reached only after ensureOpen, so a zero-length read on a closed stream still
            // throws.
            return 0;
        }

        int n = 0;

        A: for (;;) {

            // decode bytes from the buffer or from the underlying stream

            int nread = readDecoded(b, off + n, len - n);

            if (nread <= 0) {
                // Returns -1 only when nothing was copied in this call; otherwise it returns the
                // bytes gathered so far.
                return (n == 0) ? nread : n;
            }

            n += nread;

            if (n >= len) {
                return n;
            }

            // keep reading while the underlying stream has data available

            InputStream input = in;

            // Stops with a partial count instead of blocking once the underlying stream reports
            // nothing available.
            if (input != null && input.available() <= 0) {
                return n;
            }

            continue A;
        }
    }

    /**
     * Read already decoded bytes.
     */
    private int readDecoded(byte[] b, int off, int len) throws IOException {
        // avail is the number of decoded bytes not yet handed out.
        int cnt, avail = count - pos;

        if (avail <= 0) {

            // buffer is empty, fill it

            fill();

            avail = count - pos;

            // Still empty after a fill means end of stream.
            if (avail <= 0) {
                return -1;
            }
        }

        // Copies min(avail, len) bytes, for example 3 when 3 are buffered and 10 are asked for.
        cnt = avail < len ? avail : len;

        System.arraycopy(buf, pos, b, off, cnt);

        pos += cnt;

        return cnt;
    }

    /** This buffer stores the data read from the underlying stream, but not used yet. */
    private byte[] nextBuf = new byte[BUFFER_SIZE];

    /** This is the number of valid bytes in <code>nextBuf</code>. */
    private int nextLen;

    /** Whether the first block still has to be preloaded. */
    private boolean firstTime = true;

    /** Whether the padding has been stripped already. */
    private boolean alreadyStripped;

    /**
     * Decode the next block into <code>buf</code>, preloading the block after it.
     */
    private void fill() throws IOException {
        ensureOpen();

        // Each fill starts consuming the new block from its first byte.
        pos = 0;

        // preload the next to be decoded bytes

        if (firstTime) {
            // The first block is preloaded only once, so every later fill already holds the block
            // after the current one.
            nextLen = fillBuffer(nextBuf);
            firstTime = false;
        }

        if (buf.length < BUFFER_SIZE) {
            return;
        }

        // make a buffer swap: move the next to be decoded bytes to the
        // current buffer

        byte[] tmp = buf;

        // The swap reuses the old array as the next preload target instead of allocating a new
        // one.
        buf = nextBuf;

        nextBuf = tmp;

        // nextLen is -1 once the underlying stream is exhausted, and that value is carried into
        // len.
        len = nextLen;

        // preload the next to be decoded bytes

        nextLen = fillBuffer(nextBuf);

        // and decode the real data

        buf = cipher.decode(buf, len);

        // eat padding, if at the end

        if (nextLen == -1) {
            // Padding is stripped only from the block whose successor hit end of stream, which is
            // the last block.
            len -= stripPadding(buf);
        }

        // and store it

        count = len;
    }

    /**
     * This method eats bytes not belonging to the real stream at the end.<br>
     * <br>
     * In the old format the trailing zeros are removed, in the new format
     * everything from the last 0x01 marker on is removed. Padding is only
     * stripped once.
     *
     * @return the number of padding bytes to drop.
     */
    private int stripPadding(byte[] buf) {
        int j;

        // Later calls drop nothing, so padding is removed at most once per stream.
        if (alreadyStripped) {
            j = 0;
        } else {
            if(!newFormat) {
                // j ends at the last non-zero byte, or at -1 if the whole block is zero.
                for (j = BUFFER_SIZE - 1; j >= 0 && buf[j] == 0; j--) {
                    // nop
                }
                alreadyStripped = true;
                // Zero padding cannot be told apart from data zeros, so a trailing newline is only
                // taken as a hint that the data is text.
                if (j >= 0 && buf[j] == '\n') {
                    // is it a \n?
                    if (j >= 1 && buf[j - 1] == '\r') {
                        System.out.println("BlockCipherInputStream.stripPadding - Stripping "
                                + (BUFFER_SIZE - 1 - j) + " zeros from OLD FORMAT encrypted file. Detected Windows CRLF so this is probably ok!");
                    }
                    else {
                        System.out.println("BlockCipherInputStream.stripPadding - Stripping "
                                + (BUFFER_SIZE - 1 - j) + " zeros from OLD FORMAT encrypted file. Detected *NIX LF so this might be ok!");
                    }
                }
                else {
                        System.out.println("BlockCipherInputStream.stripPadding - Stripping "
                        + (BUFFER_SIZE - 1 - j) + " zeros from OLD FORMAT encrypted file. This will NOT WORK on binary files!");
                }
                // Bytes to drop are those after index j: a last non-zero byte at index 4 drops 3,
                // and an all-zero block drops 8.
                j = BUFFER_SIZE - (j + 1);
            }
            else {
                // j ends at the last 0x01 marker in the block.
                for(j = BUFFER_SIZE - 1; j >= 0 && buf[j] != 0x01; j--) {
                    // nop
                }
                alreadyStripped = true;
                // The marker and every byte after it are dropped: a marker at index 5 drops 3, and
                // a marker at index 0 drops 8.
                j = BUFFER_SIZE - j;
            }
        }

        return j;
    }

    /**
     * Try to read one block of {@link #BUFFER_SIZE} bytes from the underlying
     * stream into a buffer.
     *
     * @return the number of valid bytes read, or -1 at the end of the stream.
     * @throws EOFException if only a partial block could be read.
     */
    private int fillBuffer(byte[] buf) throws IOException, EOFException {
        int len = in.read(buf, 0, BUFFER_SIZE);

        // Keeps reading until a full block arrives or the stream ends.
        while (len > 0 && len < BUFFER_SIZE) {
            int n = in.read(buf, len, BUFFER_SIZE - len);
            if (n < 0) {
                break;
            }
            len += n;
        }

        // Decoding works on whole 8-byte blocks, so a partial block is an error, not data.
        if (len > 0 && len % BUFFER_SIZE != 0) {
            throw new EOFException("Unexpected end of TEAV input stream. length=" + len);
        }
        // The result is -1 at end of stream, or else a full block of 8.
        return len;
    }

    /**
     * Close the underlying input stream.
     */
    public void close() throws IOException {
        // A second close does nothing; closed is set only after in.close returns.
        if (!closed) {
            in.close();
            closed = true;
        }
    }

    /**
     * Flag to indicate if we are using the new format to encrypt and decrypt
     * data.
     */
    private boolean newFormat = false;

    /**
     * Sets whether we are dealing with data stored in the new format (i.e.
     * padded with a 0x01 marker followed by zeros) or in the old format (i.e.
     * padded with zeros only).
     *
     * @param newFormat
     *            true for the new format, false otherwise
     */
    void setNewFormat(boolean newFormat) {
        // This must be set before the last block is decoded, because it chooses which padding rule
        // stripPadding applies.
        this.newFormat = newFormat;
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
