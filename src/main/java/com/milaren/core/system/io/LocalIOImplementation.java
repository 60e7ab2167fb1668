/*
 * Implements LocalIO on the local file system. URL variants turn the URL into a File through
 * toFile and hand off to the File variants, while loading goes the other way, turning a File into
 * a URL and reading through FileReader.readStringFromURL, so lines come back joined with "\n".
 * Text saves are encoded as UTF-8, and relative targets of save(File, String) are resolved against
 * the savePath given at construction. append, outside the interface, reports failure by returning
 * false instead of throwing.
 */
package com.milaren.core.system.io;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local input/output.
 *
 */
public class LocalIOImplementation implements LocalIO {

    private final static Logger logger = LoggerFactory.getLogger(LocalIOImplementation.class);

    // character set name
    private final static String charsetname = "UTF-8";

    /**
     * Base for relative save targets; null when built with the no-arg constructor.
     */
    private final URI savePath;

    public LocalIOImplementation() {
        this(null);
    }

    public LocalIOImplementation(URI savePath) {
        this.savePath = savePath;
    }

    /*
     * (non-Javadoc)
     *
     * @see LocalIO#delete(URL)
     */
    @Override
    public void delete(URL url) throws IOException {
        File file = toFile(url);

        // Gives a FileNotFoundException naming the URL's file part, separate from the generic
        // IOException that delete(File) throws.
        if (!file.exists()) {
            throw new FileNotFoundException(url.getFile());
        }

        delete(file);
    }

    @Override
    public void delete(File file) throws IOException {
        // File.delete reports failure only through its return value, so false is turned into an
        // exception here.
        boolean success = file.delete();
        if (!success) {
            throw new IOException("delete unsuccessful for file: " + file);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see LocalIO#load(File)
     */
    @Override
    public String load(File file) throws IOException {
        // Routes through the URL path so file loads get FileReader's BOM stripping and encrypted
        // or gzip stream detection.
        URL url = file.toURI().toURL();
        return load(url);
    }

    /*
     * (non-Javadoc)
     *
     * @see LocalIO#load(URL)
     */
    @Override
    public String load(URL url) throws IOException {
        return FileReader.readStringFromURL(url);
    }

    /*
     * (non-Javadoc)
     *
     * @see LocalIO#save(URL, String)
     */
    @Override
    public void save(URL url, String fileContent) throws IOException {
        File file = toFile(url);
        save(file, fileContent);
    }

    @Override
    public void save(File file, String fileContent) throws IOException {

        // With savePath file:/data/ and file cfg/a.txt, the target becomes /data/cfg/a.txt;
        // absolute files ignore savePath.
        final File absoluteFile = file.isAbsolute() ? file : getAbsoluteSaveFile(file);

        // create parent directories
        absoluteFile.getParentFile().mkdirs();

        BufferedWriter out = null;
        try {
            // The finally block closes the writer even if writing fails.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(absoluteFile), charsetname));
            out.write(fileContent);
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    /**
     * If savePath is null or not an absolute file URI, new File(URI) throws, and the fallback
     * resolves the child against the working directory.
     */
    private File getAbsoluteSaveFile(File child) {
        try {
            final File parent = new File(savePath);
            final File absolute = new File(parent, child.getPath());
            return absolute;
        } catch (Exception e) {
            e.printStackTrace();
            return child.getAbsoluteFile();
        }
    }

    public boolean append(File file, String fileContent) {
        if (file == null) {
            return false;
        }
        FileWriter fw = null;
        try {
            // The true flag appends rather than truncates; FileWriter uses the platform default
            // charset, not the UTF-8 that save uses.
            fw = new FileWriter(file, true);
        } catch (IOException exp) {
            logger.error("Unable to open " + file, exp);
            return false;
        }
        try {
            fw.write(fileContent);
            fw.flush();
            fw.close();
            return true;
        } catch (IOException exp) {
            logger.error("Could not save the file to " + file, exp);
            return false;
        }
    }

    @Override
    public void saveBinary(File file, byte[] fileContent) throws IOException {
        BufferedOutputStream out = null;

        try {
            // Unlike save, the file is used as given: no savePath resolution and no parent
            // directory creation.
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(fileContent);
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    private File toFile(URL url) {
        String fileName = url.getFile();
        try {
            // The decoded URI path is preferred, so file:/tmp/a%20b.txt becomes "/tmp/a b.txt"; an
            // invalid URI, such as one with raw spaces, keeps getFile unchanged.
            String path = url.toURI().getPath();
            if (path != null) {
                fileName = path;
            }
        } catch (URISyntaxException e) {
            // not a valid URI, use the file part as it is
        }
        File file = new File(fileName);
        return file;
    }

}
