package com.milaren.calcscript;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calculations from the start: script calculations (inline, from a file on the rule path, and one whose
 * script fails), a table calculation, and an internal calculation that generates another one's table.
 */
class CalculationsTest {

    @TempDir
    Path dir;

    @Test
    void inputsSetByTheScriptChangeTheCalculatedOutputs() throws Exception {
        final Path model = StartHelper.copyExample(dir, "calculations.3df");
        final Path script = StartHelper.copyExample(dir, "calculations.script");
        // the script file calculations-sizeclass.js is found on the rule path, relative to the run base
        final String out = StartHelper.run("datafile=" + model, "script=" + script, "rulepath=examples");

        // inline script: area = width * height, at insert and after a new width
        assertTrue(out.contains("area [6.0]"), out);
        assertTrue(out.contains("width 5: area [15.0]"), out);
        // the unit control of the width (pattern 0.000) formats its own value only, not the other floats
        assertTrue(out.contains("width 5: widthmm [5000.000]"), out);
        // the multiplier control (100) gives the width in centimetres
        assertTrue(out.contains("width 5: widthcm [500.0]"), out);
        // script from its file: a string output
        assertTrue(out.contains("sizeclass [large]"), out);
        assertTrue(out.contains("length 3: sizeclass [small]"), out);
        // the failing script: its output is invalid and the new input value is refused
        assertTrue(out.contains("doubled [2], invalid [true]"), out);
        assertTrue(out.contains("count 2 refused: count [1]"), out);
        // table calculation: the row of the size gives the price
        assertTrue(out.contains("price [10]"), out);
        assertTrue(out.contains("size L: price [20]"), out);
        // internal generator (TestTableGenerator) feeding a table calculation
        assertTrue(out.contains("label [Table1]"), out);
        assertTrue(out.contains("weight [4.5]"), out);
        assertTrue(out.contains("select 2: label [Table2]"), out);
        assertTrue(out.contains("select 2: weight [6.7]"), out);
        assertTrue(out.trim().endsWith("*** done ***"), out);
    }
}
