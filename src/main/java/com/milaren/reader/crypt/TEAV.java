package com.milaren.reader.crypt;

import java.nio.charset.StandardCharsets;

/**
 * TEAV block cipher: 8-byte blocks, 128-bit key, 32 cycles of the XTEA (extended TEA) round function.
 * Blocks and keys are read as big-endian 32-bit words.
 */
public class TEAV {

    private static final int DELTA = 0x9E3779B9;

    private static final int CYCLES = 32;

    private static final int BLOCK_LENGTH = 8;

    /** Built-in key used by the streams when none is given; it is not a secret. */
    private static final byte[] DEFAULT_KEY = "MilaRen TEAV key".getBytes(StandardCharsets.US_ASCII);

    private final int[] key = new int[4];

    /**
     * Create a cipher with the built-in default key.
     */
    public TEAV() {
        this(DEFAULT_KEY);
    }

    /**
     * Create a cipher with the given key. The first 16 bytes form the 128-bit key;
     * a shorter key is padded with zeros, the bytes of a longer key are folded in by XOR.
     *
     * @param key the key bytes
     */
    public TEAV(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            this.key[(i / 4) % 4] ^= (key[i] & 0xff) << (24 - 8 * (i % 4));
        }
    }

    /**
     * Encrypt one block.
     *
     * @param block the 8 plaintext bytes
     * @param len the number of bytes in the block, always 8
     * @return the two ciphertext words, to be written big-endian
     */
    public int[] encode(byte[] block, int len) {
        int v0 = toInt(block, 0);
        int v1 = toInt(block, 4);
        int sum = 0;
        for (int i = 0; i < CYCLES; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
        }
        return new int[] { v0, v1 };
    }

    /**
     * Decrypt the blocks in the buffer in place.
     *
     * @param buf the ciphertext, as written by {@link BlockCipherOutputStream}
     * @param len the number of bytes to decrypt, a multiple of 8; nothing is done if it is not positive
     * @return buf, holding the plaintext
     */
    public byte[] decode(byte[] buf, int len) {
        for (int off = 0; off + BLOCK_LENGTH <= len; off += BLOCK_LENGTH) {
            int v0 = toInt(buf, off);
            int v1 = toInt(buf, off + 4);
            int sum = DELTA * CYCLES;
            for (int i = 0; i < CYCLES; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
            toBytes(v0, buf, off);
            toBytes(v1, buf, off + 4);
        }
        return buf;
    }

    private static int toInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void toBytes(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
