package com.milaren.core.saveload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyPasteTest {

    @TempDir
    Path dir;

    @Test
    void pastesFreeOntoAComponentIntoARoleAndFromASavedClip() throws Exception {
        final Path model = StartHelper.copyExample(dir, "saveload.3df");
        final Path script = StartHelper.copyExample(dir, "copypaste.script");
        // after the example: save A1's clip, copy B2 over it, load the saved clip back and paste it free
        final String clip = "<custom customclass=\"" + ClipStatement.class.getName() + "\" action=\"%s\"/>\n";
        // The added statements go in front of the closing tag, so they run after all of the
        // example's own statements.
        Files.writeString(script, Files.readString(script, StandardCharsets.UTF_8).replace("</script>",
            "<select type=\"component\" id=\"A1\"/>\n<copy/>\n" + String.format(clip, "save")
            + "<select type=\"component\" id=\"B2\"/>\n<copy/>\n" + String.format(clip, "load")
            + "<paste asfree=\"true\"/>\n"
            + "<print type=\"connection\" id=\"A10\" slave=\"child\" param=\"Child\"/>\n"
            + "<assert type=\"variable\" id=\"color\" holder=\"A10\" holdertype=\"component\" param=\"value\" expected=\"green\"/>\n"
            + "</script>"), StandardCharsets.UTF_8);

        final String out = StartHelper.run("datafile=" + model, "script=" + script);
        // the paste with an empty clipboard made nothing
        assertTrue(out.contains("Name: [Parent no. 1]"), out);
        // free paste: a second parent A3 with its child B4, values copied
        assertTrue(out.contains("Name: [Parent no. 3]"), out);
        assertTrue(out.contains("Child: [B4]"), out);
        // onto the component A5 and into the role of A7
        assertTrue(out.contains("Child: [B6]"), out);
        assertTrue(out.contains("Child: [B8]"), out);
        // the refused paste onto A1 leaves its child
        assertTrue(out.contains("Status: [Connected]\nChild: [B2]\n"), out);
        // the saved clip holds the parent and its child, and pastes again once loaded back
        assertTrue(out.contains("<savedscene>"), out);
        // This is the clip printed by the "save" statement; it holds A1 and its child B2.
        assertTrue(out.contains("<component id=\"A1\" class=\"STANDARD\" customid=\"A\" objectnr=\"1\""), out);
        assertTrue(out.contains("<component id=\"B2\" class=\"STANDARD\" customid=\"B\" objectnr=\"2\""), out);
        assertTrue(out.contains("Child: [B11]"), out);
        // The -1 limit keeps trailing empty parts, so the count is correct even when the output
        // ends with the marker. Five counts every passing assert, including the one added above.
        assertEquals(5, out.split("SUCCES - ", -1).length - 1, out);
        assertFalse(out.contains("FAILED"), out);
    }
}
