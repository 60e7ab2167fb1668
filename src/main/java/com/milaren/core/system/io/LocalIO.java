/*
 * Declares loading, saving and deleting of text by URL or by File, plus writing raw bytes to a
 * File; every operation signals failure through IOException.
 */
package com.milaren.core.system.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface LocalIO {

    String load(URL url) throws IOException;

    void save(final URL url, final String fileContent) throws IOException;

    void delete(final URL url) throws IOException;

    String load(File file) throws IOException;

    void save(File file, String fileContent) throws IOException;

    void saveBinary(File file, byte[] fileContent) throws IOException;

    void delete(File file) throws IOException;

}
