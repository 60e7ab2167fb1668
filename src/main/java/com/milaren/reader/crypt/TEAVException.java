/*
 * Checked exception raised when a stream lacks a recognised header.
 */
package com.milaren.reader.crypt;

public class TEAVException extends Exception {

    public TEAVException(String msg) {
        super(msg);
    }

}
