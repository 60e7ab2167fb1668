package com.milaren.core.system.io;

import com.google.common.base.Charsets;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.reader.crypt.TEAVException;
import com.milaren.reader.crypt.TEAVInputStream;
import com.milaren.util.debug.DebugController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File reader.
 *
 */
public class FileReader {

    /**
     * Markers SUBIN and SUBOUT pair the entry and exit log lines of readXMLFromURL.
     */
    private static final Logger logger = LoggerFactory.getLogger(FileReader.class);

    /**
     * Read XML data file located at URL.
     * This uses the "openFile" method, so potential UTF-8 BOM characters at the
     * beginning of UTF-8 encoded XMLs gets stripped
     *
     * @param url
     *            The URL to read from
     *
     * @return The XML {@link Tag} or <code>null</code> on failure
     *
     */
    public static Tag readXMLFromURL(final URL url) {
        logger.debug(DebugController.SUBIN, "readXMLFile : {}", url);
        Tag result = null;

        logger.trace(DebugController.MARK, "getting data file");
        try {
            // openFile decrypts, unzips, decodes as UTF-8 and drops a leading BOM, so the parser
            // never sees U+FEFF. Only IOException is caught here, and on it the method returns
            // null instead of throwing.
            Reader reader = openFile(url);
            DFParser parser = new DFParser(reader, "Reader File=" + url);
            result = parser.parse();
        } catch (IOException e) {
            logger.error("readXMLFromURL : Problem retrieving file : " + url, e);
            logger.debug(DebugController.SUBOUT, "unsuccesful {}", url);
            return null;
        }

        logger.debug(DebugController.SUBOUT, "readXMLFile : {}", url);
        return result;
    }


    /**
     * Handles a potential BOM character at the beginning
     * of a {@link Reader} stream.
     *
     * Whenever a BOM is found, it is stripped (removed) from the file header.
     *
     * @param reader The stream to handle
     * @throws IOException
     */
    private static void stripPotentialBom(final Reader reader) throws IOException {
        // One char is enough because a UTF-8 or UTF-16 BOM decodes to the single char U+FEFF. The
        // mark must be set before the read so that reset returns to the first char, and the reader
        // must support mark.
        int bufferSize = 1;

        reader.mark(bufferSize);

        char[] header = new char[bufferSize];
        // On an empty stream read returns -1 and header[0] stays '\0', so the reader is reset and
        // nothing is consumed.
        reader.read(header, 0, bufferSize);

        if (header[0] != 0xFEFF) {
            reader.reset();
        } // else drop BOM!
    }

    /**
     * Read arbitrary data file located at URL.
     *
     * @param url
     *            The URL to read data from
     * @return the String from the given URL
     * @throws IOException if an error occurs
     */
    public static String readStringFromURL(final URL url) throws IOException {

        // readLine drops CR, LF and CRLF, and every line gets "\n" appended, so line endings come
        // back as LF with a trailing newline. Empty input gives "".
        StringBuffer content = new StringBuffer();

        BufferedReader in = null;
        try {
            in = openFile(url);

            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine + "\n");
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        // Remove null characters near the end of the content
        int index = content.length() - 2;
        boolean deletedNull = false;
        for (int i = 0; i < 8 && index > 0; i++) {
            if (content.charAt(index) == '\0') {
                content.deleteCharAt(index);
                index--;
            }
        }
        if (deletedNull) {
            content.deleteCharAt(content.length() - 1);
        }

        return content.toString();
    }

    /**
     * Open any data file located at URL, decoded as UTF-8.
     *
     * @param url
     *            The URL to read data from
     * @return a BufferedReader containing the data from the given URL
     */
    public static BufferedReader openFile(final URL url) throws IOException {
        // Passing null selects UTF-8 in the two-argument overload.
        return openFile(url, null);
    }


    /**
     * Handles any stream decoding and opens the file located at the given URL
     * as a {@link BufferedReader}.
     *
     * This method may perform stream decoding such as decryption etc. if necessary.
     *
     * This method also attempts to strip potential UTF BOMs from the CDF/DF if the URL
     * is located in an UTF encoded file.
     *
     * @param url
     *            The URL to read data from
     * @param fileEncoding
     *            The encoding of the data
     * @return a BufferedReader containing the data from the given URL
     * @throws IOException
     */
    public static BufferedReader openFile(final URL url, String fileEncoding) throws IOException {
        // An empty encoding name is treated like null and means UTF-8.
        if (fileEncoding == null || fileEncoding.isEmpty()) {
            fileEncoding = Charsets.UTF_8.name();
        }

        // Bytes are already decrypted and unzipped here, before character decoding.
        InputStream input = openFileAsStream(url);

        InputStreamReader ireader = new InputStreamReader(input, fileEncoding);
        BufferedReader bufferedReader = new BufferedReader(ireader);

        // strip potential BOMs at the beginning
        if (fileEncoding.toLowerCase().startsWith("utf")) {
            // The prefix check ignores case, so "UTF-8", "utf-16" and "UTF-16LE" all qualify.
            // Other encodings keep any leading U+FEFF.
            stripPotentialBom(bufferedReader);
        }
        return bufferedReader;
    }


    /**
     * Opens the file located at the given URL as an {@link InputStream}.
     *
     * This method may perform stream decoding such as
     * decryption etc. if necessary.
     *
     * @param url The URL to read the data from
     * @return The {@link InputStream} of the given resource file
     * @throws FileNotFoundException if the file could not be found (HTTP 404/ not a file)
     * @throws IOException           is thrown on generic IOExceptions.
     */
    public static InputStream openFileAsStream(final URL url) throws IOException {
        // A null URL fails as IOException, so callers handle it with other IO failures.
        if (url == null) {
            throw new IOException("Null url");
        }

        InputStream inputStream = null;
        try {
            // Layers are applied in order: raw stream, then TEAV decryption, then gzip. Content
            // that was zipped and then encrypted reads correctly. Swapping the two calls would
            // probe gzip on ciphertext.
            inputStream = url.openStream();

            // decrypt data stream if necessary
            inputStream = openStreamAsTEAV(inputStream);

            // unpack zip stream if necessary
            inputStream = openStreamAsZip(inputStream);


            return inputStream;
        } catch (IOException e) { // will catch FileNotFound exceptions too as it's a subclass
            // inputStream holds the last layer assigned before the failure, so closing it releases
            // the stream opened from the URL.
            if (inputStream != null) {
                inputStream.close();
            }
            throw e; // re-throw
        }
    }

    /**
     * Tries to wrap the given {@link InputStream} into a {@link TEAVInputStream}.
     *
     * The {@link InputStream} is first wrapped into a {@link BufferedInputStream}.
     *
     * If the {@link InputStream} was not encrypted, that {@link BufferedInputStream}
     * is returned.
     *
     * @param inputStream The input stream
     * @return This method always returns a valid InputStream
     * @throws IOException on generic IO Errors
     */
    private static InputStream openStreamAsTEAV(final InputStream inputStream) throws IOException {
        // The buffer makes the format probe undoable. The TEAV header check must read at most 4096
        // bytes before failing, or reset throws IOException.
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);

        // mark the start so the stream can be reset if it is not TEAV encrypted
        bufferedInput.mark(4096);

        InputStream bufferedTEAVInput = null;

        try {
            // The constructor detects the format. TEAVException means the data is not encrypted,
            // while IOException propagates.
            bufferedTEAVInput = new TEAVInputStream(bufferedInput);
            return bufferedTEAVInput;
        } catch (IOException ex) {
            // handle IO errors
            throw ex;
        } catch (TEAVException ex) {
            // if this was no TEAV stream, reset the buffered input stream to
            // buffer start
            bufferedInput.reset();

            // The returned stream is positioned at the first byte again.
            return bufferedInput;
        }
    }

    /**
     * Tries to wrap the given {@link InputStream} into a {@link GZIPInputStream}.
     *
     * The {@link InputStream} is first wrapped into a {@link BufferedInputStream}.
     *
     * If the InputStream was not zipped, that {@link BufferedInputStream} is returned.
     * If the InputStream was zipped, the decompressing {@link GZIPInputStream} is returned.
     *
     * @param inputStream The input stream
     * @return This method always returns a valid InputStream
     * @throws IOException on generic IO errors
     */
    private static InputStream openStreamAsZip(final InputStream inputStream) throws IOException {
        // GZIPInputStream reads the header in its constructor, so the same mark-and-reset pattern
        // as for TEAV applies, again with a 4096-byte limit.
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);


        // mark the start so the stream can be reset if it is not zipped
        bufferedInput.mark(4096);

        InputStream bufferedZipInput = null;

        try {
            bufferedZipInput = new GZIPInputStream(bufferedInput);
            return bufferedZipInput;
        } catch (IOException ex) {

            String message = ex.getMessage();
            // Only the exact JDK message "Not in GZIP format" counts as plain data. Any other
            // IOException from the header probe is rethrown.
            if (message != null && message.equalsIgnoreCase("Not in GZIP format")) {
                // if this was not a zipped stream, nothing broke and we can reset the buffered input
                // stream and just continue with the non decoded inputstream.
                bufferedInput.reset();
                return bufferedInput;
            } else {
                // unknown exception => re-throw original exception
                throw ex;
            }

        }

    }


    private static File tempDir() {

        // A fixed folder under java.io.tmpdir, so every run that uses the same temp directory
        // shares it.
        return new File(System.getProperty("java.io.tmpdir"), "MilaRen Configurator");
    }

    private static URL getJarUrl(final URL url) throws MalformedURLException {

        // For "jar:file:/a/app.jar!/res/x.txt" this gives "jar:file:/a/app.jar!/". 6 is the length
        // of ".jar!/" and of ".exe!/". The URL must contain one of them.
        int index = url.toExternalForm().indexOf(".jar!/");
        if (index == -1) {
            index = url.toExternalForm().indexOf(".exe!/");
        }
        return new URL(url.toExternalForm().substring(0, index + 6));
    }

    private static String getJarUrlResource(final URL url) {

        int index = url.toExternalForm().indexOf(".jar!/");
        if (index == -1) {
            index = url.toExternalForm().indexOf(".exe!/");
        }
        // For the same example this gives "res/x.txt".
        return url.toExternalForm().substring(index + 6);
    }

    private static boolean isJarProtocol(final URL url) {
        return "jar".equals(url.getProtocol());
    }

    private static URL getPath(final URL url) throws MalformedURLException {
        // This drops the last path segment and keeps the trailing slash.
        final String withoutFile = getPath(url.toExternalForm());
        return new URL(withoutFile);
    }

    /**
     * Get path that cuts the resource after the first occurrence
     * of the slash character starting from the right (the slash is kept)
     *
     * @param path The path to cut
     * @return The cut path
     */
    private static String getPath(final String path) {
        // "file:/a/b/c.txt" gives "file:/a/b/". A string without "/" gives "" because idx is -1.
        final int idx = path.lastIndexOf("/");
        return path.substring(0, idx + 1);
    }

    /**
     * Generate the file list for a given URL.
     *
     * <p><b>Note:</b> This returns the paths to the files relatively to
     * the {@code URL}
     *
     * @param src The source URL
     * @return The file list
     * @throws URISyntaxException if the URI is malformed
     * @throws IOException        On IO Errors
     */
    private static List<String> generateFileList(final URL src) throws URISyntaxException, IOException {
        if (isJarProtocol(src)) {
            logger.trace("Generating file list from JAR protocol");
            // Seems to be in Jar-Archive
            final URL newUrl = getJarUrl(src);
            // resource is the directory inside the archive, e.g. "res/", and is used as the entry
            // name prefix.
            final String resource = getPath(getJarUrlResource(src));

            final URLConnection conn = newUrl.openConnection();

            if (conn instanceof JarURLConnection) {
                // A "jar:" URL normally opens a JarURLConnection. Anything else yields an empty
                // list rather than an exception.
                return generateFileList((JarURLConnection) conn, resource);
            } else {
                logger.error("Protocol was JAR when connection was not a JarURLConnection. Generated empty file list.");
                return Collections.emptyList();
            }
        } else {
            // Not a JAR file: list the directory
            logger.trace("Generating file list from non-JAR protocol");
            // The non-jar branch needs a URL convertible to a File, i.e. the "file:" protocol.
            final File[] files = new File(getPath(src).toURI()).listFiles();

            return generateFileList("", files);
        }
    }

    /**
     * Generate the file list for a jar file.
     *
     * @param conn          The jar URL connection
     * @param rootDirectory The root in the jar URL connection to start searching in
     * @return A list of files
     */
    private static List<String> generateFileList(final JarURLConnection conn, final String rootDirectory) {
        List<String> fileList = new ArrayList<String>();
        try {
            JarFile jarFile = conn.getJarFile();
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                String filePath = entry.getName();
                if (filePath.startsWith(rootDirectory)) {
                    // replaceFirst treats rootDirectory as a regular expression. Entry names
                    // become relative, e.g. "res/img/a.png" becomes "img/a.png". Directory entries
                    // end with "/" and are skipped.
                    String filePathWithoutRootDir = filePath.replaceFirst(rootDirectory, "");
                    boolean isDirectory = filePath.endsWith("/");
                    if (!isDirectory) {
                        fileList.add(filePathWithoutRootDir);
                    }
                }
            }
        } catch (IOException e1) {
            // IO failures are only logged, and the caller gets whatever entries were collected,
            // possibly none.
            logStackTrace(e1);
        }
        return fileList;
    }

    /**
     * Recursion adds "sub/" to the prefix, so names are relative to the starting folder, e.g.
     * "img/a.png". Only files are listed.
     */
    private static List<String> generateFileList(final String path, final File[] files) {
        List<String> fileList = new ArrayList<String>();
        for (File file : files) {
            if (file.isDirectory()) {
                fileList.addAll(generateFileList(path + file.getName() + "/", file.listFiles()));
            } else {
                fileList.add(path + file.getName());
            }
        }
        return fileList;
    }

    /**
     * The map goes from the source folder URL to the temp folder URL. It is not synchronised, and
     * URL keys use URL.equals and hashCode.
     */
    private static Map<URL, URL> resourceUrlsCache = new HashMap<URL, URL>();

    public static URL copyResourceDirectoryToTemp(String srcFolder, String anyFile, ClassLoader loader) {

        final URL url = getFolderUrl(srcFolder, anyFile, loader);

        if (resourceUrlsCache.containsKey(url)) {
            return resourceUrlsCache.get(url);
        }

        File destDir = new File(tempDir(), srcFolder);
        logger.debug("Copying directory of " + url.toExternalForm() + " to " + destDir.getAbsolutePath());

        // Files land under tempDir()/srcFolder because each copied path keeps the srcFolder
        // prefix, which matches destDir.
        boolean success = copyResourceDirectory(srcFolder, anyFile, tempDir(), loader);
        if (!success) {
            logger.error("Copying directory of "
                    + url.toExternalForm()
                    + " to "
                    + destDir.getAbsolutePath()
                    + " failed");
        }

        URL destination = null;
        try {
            // Only successful copies are cached, so a failed copy is retried on the next call.
            // Null is returned on failure.
            if (success) {
                destination = destDir.toURI().toURL();
                resourceUrlsCache.put(url, destination);
            }
        } catch (MalformedURLException e) {
            logStackTrace(e);
        }

        return destination;
    }

    /**
     * Copy the contents of a resource directory to another directory.
     *
     * @param srcFolder The source resource folder
     * @param anyFile   Any file in the resource folder, used to determine the folder itself.
     * @param destDir   The target directory to copy to
     * @return <code>true</code> if all files were copied successfully,
     * <code>false</code> otherwise
     */
    private static boolean copyResourceDirectory(final String srcFolder, final String anyFile,
                                                 final File destDir, final ClassLoader loader) {
        // The folder is located through anyFile, which must exist as a resource inside srcFolder.
        final URL url = getFolderUrl(srcFolder, anyFile, loader);
        boolean success = true;
        try {
            final List<String> files = generateFileList(url);

            // One failing file does not stop the others. It only makes the result false.
            for (String file : files) {
                try {
                    final String srcPath = srcFolder + "/" + file;
                    copyResource(srcPath, destDir, loader);
                } catch (FileNotFoundException e) {
                    success = false;
                    logStackTrace(e);
                } catch (IOException e) {
                    success = false;
                    logStackTrace(e);
                }
            }
        } catch (URISyntaxException e) {
            success = false;
            logStackTrace(e);
        } catch (IOException e) {
            success = false;
            logStackTrace(e);
        }
        return success;
    }

    private static void logStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        logger.error(sw.toString());
    }

    /**
     * This resolves anyFile and strips its name to get the folder URL. A MalformedURLException is
     * logged and null is returned.
     */
    private static URL getFolderUrl(final String srcFolder, final String anyFile, ClassLoader loader) {
        URL url = null;
        String filePath = srcFolder + "/" + anyFile;
        try {
            url = loader.getResource(filePath);
            logger.trace("URL to file in folder: " + url);
            String s = getPath(url.toExternalForm());
            url = new URL(s);
            logger.trace("URL to folder: " + url);
        } catch (MalformedURLException e2) {
            logger.error("Could not find resource: " + filePath);
            e2.printStackTrace();
        }
        return url;
    }

    /**
     * Copy a resource file and recreate the directory, if necessary.
     *
     * @param src     The source resource
     * @param destDir The destination directory
     * @throws FileNotFoundException When the file was not found.
     * @throws IOException           When an generic IO Error occurred.
     */
    private static void copyResource(final String src, final File destDir, final ClassLoader loader)
            throws FileNotFoundException, IOException {
        InputStream fileStream = loader.getResourceAsStream(src);

        // The destination mirrors the full resource path under destDir.
        final File destFile = new File(destDir, src);

        // create the parent directories of the target file
        destFile.getParentFile().mkdirs();

        copyStream(fileStream, destFile);

    }

    /**
     * This method takes ownership of the input stream and closes it together with the new file
     * stream.
     */
    private static void copyStream(final InputStream is, final File f)
            throws FileNotFoundException, IOException {
        copyStream(is, new FileOutputStream(f));

    }

    private static void copyStream(final InputStream is, final OutputStream os)
            throws IOException {
        final byte[] buf = new byte[1024];

        int len = 0;
        // read returns 0 only for an empty buffer, so with 1024 bytes the loop runs until -1 (end
        // of stream).
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
        is.close();
        os.close();
    }
}
