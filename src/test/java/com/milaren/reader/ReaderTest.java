/*
 * Exercises the reader package end to end. DFParser turns XML text into a Tag tree that is read
 * through Tag's accessors, and cloning yields an editable TagOld whose toXML output parses back.
 * ParserUtil converts attribute strings to numbers, lists, booleans and coordinates, and the TEAV
 * streams encrypt and decrypt bytes, including a file that DFParser opens from a URL. The shared
 * XML constant and the parse and names helpers serve several tests.
 */
package com.milaren.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.reader.crypt.TEAVInputStream;
import com.milaren.reader.crypt.TEAVOutputStream;
import com.milaren.util.geometry.VBCoordSys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReaderTest {

    /**
     * The sample holds a comment before the root, an escaped ampersand in an attribute, a param
     * without a value attribute, and a CDATA section with a less-than sign, which DFParser's
     * coalescing turns into readable content.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n"
            + "<!-- model -->\n"
            + "<Config3df version=\"2\">\n"
            + "  <param name=\"a\" value=\"x &amp; y\"/>\n"
            + "  <param name=\"b\"/>\n"
            + "  <text><![CDATA[a < b]]></text>\n"
            + "</Config3df>\n";

    /**
     * Names the source "test", so messages from these parses start with that name.
     */
    private static Tag parse(String xml) throws IOException {
        return new DFParser(new StringReader(xml), "test").parse();
    }

    /**
     * Iterating a Tag visits its child tags in document order, which is what the expected name
     * lists compare against.
     */
    private static List<String> names(Tag tag) {
        List<String> result = new ArrayList<>();
        for (Tag each : tag) {
            result.add(each.getName());
        }
        return result;
    }

    @Test
    void parsedDocumentIsReadThroughTagAndClonesToTagOld() throws IOException {
        Tag root = parse(XML);
        assertEquals("Config3df", root.getName());
        // nameIs and getSubtag match names regardless of case, while getName keeps the spelling
        // from the file.
        assertTrue(root.nameIs("CONFIG3DF"));
        // Only the three elements count as children, not the comment or the whitespace between
        // tags.
        assertEquals(List.of("param", "param", "text"), names(root));
        assertEquals(3, root.getNumberTags());
        assertEquals("2", root.getParameter("version"));
        assertNull(root.getParameter("missing"));
        // The default is returned only when the attribute is absent, so version keeps "2".
        assertEquals("2", root.getParameter("version", "1"));
        assertEquals("1", root.getParameter("missing", "1"));
        // getSubtag returns the first match, the param named a, which is the one carrying the
        // value.
        Tag param = root.getSubtag("PARAM");
        assertEquals("x & y", param.getParameter("value"));
        assertEquals("a < b", root.getSubtag("text").getContent());

        // The clone is a separate TagOld that can be changed, and setting a parameter on it leaves
        // the parsed root untouched.
        Tag clone = Tag.cloneTag(root);
        assertInstanceOf(TagOld.class, clone);
        clone.setParameter("added", "yes");
        assertNull(root.getParameter("added"));

        // The round trip only works if toXML escapes the ampersand and the less-than sign again.
        Tag reparsed = parse(clone.toXML());
        assertEquals(List.of("param", "param", "text"), names(reparsed));
        assertEquals("x & y", reparsed.getSubtag("param").getParameter("value"));
        assertEquals("a < b", reparsed.getSubtag("text").getContent());
        assertEquals("yes", reparsed.getParameter("added"));
    }

    @Test
    void malformedXmlGivesIOException() {
        // The mismatched end tag is a fatal SAX error, which DFParser rethrows as an IOException
        // prefixed with the source name.
        IOException e = assertThrows(IOException.class, () -> new DFParser(new StringReader("<a><b></a>"), "broken").parse());
        assertTrue(e.getMessage().startsWith("broken"), e.getMessage());
        // Input without a root element fails the same way.
        assertThrows(IOException.class, () -> parse(""));
    }

    @Test
    void parserUtilReadsListsAndRejectsBadNumbers() throws IOException {
        // Lists may be wrapped in parentheses and spaced unevenly, and exponent notation is
        // accepted.
        assertArrayEquals(new float[] {1f, 0.5f, -2f, 1.0E-5f}, ParserUtil.parseFloats("(1, 0.5,-2,1.0E-5)"));
        assertArrayEquals(new int[] {3, 4}, ParserUtil.parseIntegers("(3,4)"));
        // An empty list and null both give an empty list, and parseInt(null) gives 0 instead of
        // throwing.
        assertEquals(List.of(), ParserUtil.parseStrings("()"));
        assertEquals(List.of(), ParserUtil.parseStrings(null));
        assertEquals(List.of("dof1", "dof2"), ParserUtil.parseStrings("dof1, dof2"));
        assertTrue(ParserUtil.isList("(1.0,2.0,3.0)"));
        assertFalse(ParserUtil.isList("1.0"));
        assertEquals(0, ParserUtil.parseInt(null));

        // Malformed numbers throw NumberFormatException, and one bad element fails the whole list.
        assertThrows(NumberFormatException.class, () -> ParserUtil.parseInt("1.5"));
        assertThrows(NumberFormatException.class, () -> ParserUtil.parseFloat("abc"));
        assertThrows(NumberFormatException.class, () -> ParserUtil.parseFloats("(1,x,3)"));
        assertFalse(ParserUtil.isInt("1.5"));
        // isInt ignores surrounding spaces, parseBoolean ignores case, and cap clamps 1.7 to the
        // upper bound 1.
        assertTrue(ParserUtil.isInt(" 12 "));
        assertFalse(ParserUtil.isBoolean("yes"));
        assertTrue(ParserUtil.parseBoolean("TRUE"));
        assertEquals(1f, ParserUtil.cap(1.7f, 0f, 1f));

        // The fourth rotation value comes back as the angle.
        VBCoordSys coord = ParserUtil.parseCoord(parse("<coord id=\"plug\" position=\"(1,2,3)\" rotation=\"(0,1,0,1.5)\"/>"));
        assertEquals("plug", coord.getID());
        assertArrayEquals(new float[] {1f, 2f, 3f}, coord.getPosition().toFloatArray());
        assertEquals(1.5f, coord.getRotation().getAngle(), 1e-5f);
    }

    @Test
    void teavStreamsRoundTrip(@TempDir Path dir) throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Random random = new Random(3);
        // one length ends in a partial block, the other needs a whole padding block
        for (int length : new int[] {4099, 4096}) {
            byte[] plain = new byte[length];
            random.nextBytes(plain);
            plain[length - 2] = 0x01;
            plain[length - 1] = 0x00;
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            OutputStream out = new TEAVOutputStream(encrypted, key);
            out.write(plain);
            out.flush();
            out.close();
            byte[] written = encrypted.toByteArray();
            // The output is a 4-byte header plus the data padded to whole 8-byte blocks with at
            // least one padding byte: 4099 gives 4 + (512 + 1) * 8 = 4108, and 4096 also gives
            // 4108.
            assertEquals(4 + (length / 8 + 1) * 8, written.length);
            // The bytes after the header must differ from the plain data, showing that they were
            // actually encrypted.
            assertFalse(Arrays.equals(plain, Arrays.copyOfRange(written, 4, 4 + length)));

            // Decryption with the same key must strip the padding, giving back exactly the
            // original length.
            byte[] read = new TEAVInputStream(new ByteArrayInputStream(written), key).readAllBytes();
            assertArrayEquals(plain, read);
        }

        // close alone ends the output with the padding too, so the last partial block is kept
        byte[] plain = Arrays.copyOf(key, 13);
        ByteArrayOutputStream closed = new ByteArrayOutputStream();
        try (OutputStream out = new TEAVOutputStream(closed, key)) {
            out.write(plain);
        }
        assertArrayEquals(plain, new TEAVInputStream(new ByteArrayInputStream(closed.toByteArray()), key).readAllBytes());

        // files encrypted with the default key are decoded when parsed from a URL
        Path file = dir.resolve("model.3df");
        try (OutputStream out = new TEAVOutputStream(Files.newOutputStream(file))) {
            out.write(XML.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // DFParser(URL) reads through FileReader, which decrypts the file before the XML is
        // parsed.
        Tag root = new DFParser(file.toUri().toURL()).parse();
        assertEquals("x & y", root.getSubtag("param").getParameter("value"));
    }
}
