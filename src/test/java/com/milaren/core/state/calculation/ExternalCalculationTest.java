package com.milaren.core.state.calculation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * An external calculation from the start: export the input file, run the outside tool
 * (examples/external-calc-tool.sh), wait for its result file and import it; missing result files; two
 * calculations waiting at once.
 */
class ExternalCalculationTest {

    @TempDir
    Path dir;

    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void exportRunWaitAndImportGiveTheToolsResult() throws Exception {
        final Path model = StartHelper.copyExample(dir, "external-calc.3df");
        final Path script = StartHelper.copyExample(dir, "external-calc.script");

        // the missing result files are reported in the log on standard error
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush means the report is in the buffer when it is read. The finally block restores
        // System.err even if the run throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        final String out;
        try {
            out = StartHelper.run("datafile=" + model, "script=" + script);
        } finally {
            System.setErr(err);
        }
        final String report = log.toString(StandardCharsets.UTF_8);

        assertTrue(out.contains("inserted: moment [0.0], invalid [true]"), out);
        // the tool computed load * length^2 / 8 from the exported file
        assertTrue(out.contains("length 4, load 10: moment [20.0], invalid [false]"), out);
        // The load has changed but the tool has not run again, so the old 20 stays and is marked
        // invalid.
        assertTrue(out.contains("load 20: moment [20.0], invalid [true]"), out);
        // without a result file the output stays as it was, invalid
        assertTrue(out.contains("no result: moment [20.0], invalid [true]"), out);
        // The missing file is reported by its absolute path under the temp folder.
        assertTrue(report.contains("FileNotFoundException: " + dir.resolve("beam-missing.xml")), report);
        assertTrue(report.contains("calculation file=beam-out.xml does not exist"), report);
        // the second run of the tool rewrites the result file the listener waits for
        assertTrue(out.contains("length 4, load 20: moment [40.0], invalid [false]"), out);
        // two pending waits: each is released by its own result file only
        assertTrue(out.contains("length 4, load 5: moment [10.0], invalid [false]"), out);
        // Load 5 gives 5 * 16 / 8 = 10, and load 30 gives 30 * 16 / 8 = 60. The two results only
        // match if each wait took its own file.
        assertTrue(out.contains("Beam2 length 4, load 30: moment [60.0], invalid [false]"), out);
        assertTrue(out.trim().endsWith("*** done ***"), out);
    }
}
