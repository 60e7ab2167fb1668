/*
 * A calculation that fills the "table" parameter with rows read from a data file chosen by the
 * "select" parameter. The constructor takes the "files" table of the init extra data as a map from
 * selector key to file name. execute uses the selector's string value as the key, reads and parses
 * that file on first use through initdata.getResource, DFParser and ProtoReaderGeneral, caches the
 * resulting GridTable, and passes it to the table parameter's setSelValue. The calculation runs
 * synchronously.
 */
package com.milaren.core.state.calculation.stdcalculations;

import com.milaren.core.api.Dataset;
import com.milaren.core.proto.GridTable;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.core.state.calculation.CalcInitDatablock;
import com.milaren.core.state.calculation.CalcParameter;
import com.milaren.core.state.calculation.CalcParameterCollection;
import com.milaren.core.state.calculation.Calculation;
import com.milaren.core.state.calculation.ParameterTypes;
import com.milaren.core.state.calculation.TableCalcParameter;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTableGenerator implements Calculation {

    private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.state.calculation.stdcalculations.FileTableGenerator");

    private static final String DEFAULT_TABLEPARAMNAME = "table";
    private static final String DEFAULT_SELECTPARAMNAME = "select";
    /**
     * filenames maps a selector key to a file name, and files caches parsed tables under the same
     * key. Both stay null when there is no init data or no "files" table.
     */
    private Map filenames = null;
    private Map files = null;
    private CalcInitDatablock initdata = null;

    public FileTableGenerator(CalcInitDatablock initdata) {
        if (initdata == null) {
            logger.error("<init> - no extradata provided. Disabling calculation : " + this);
            return;
        }
        this.initdata = initdata;
        initData(initdata.getExtraData());
    }

    private void initData(Dataset dataset) {
        if (dataset.existTable("files")) {
            filenames = dataset.getTableAsMap("files");
            files = new HashMap();
        } else {
            logger.error("initData - no table of files provided : " + this );
        }
    }

    /**
     * Checks the cache first. A failed read is not cached, so the same key is read again on the
     * next call.
     */
    private GridTable getTable(String entry) {
        GridTable table = (GridTable) files.get(entry);
        if (table != null) {
            return table;
        }
        String filename = (String) filenames.get(entry);
        table = readGridFromFile(filename);
        if (table == null) {
            logger.error("getTable - not able to read data from file : " + filename);
            return null;
        }
        files.put(entry, table);
        return table;
    }

    private GridTable readGridFromFile(String filename) {

        // The file name is resolved through initdata's resource lookup. The reader is closed by
        // try-with-resources, and any exception while opening or parsing yields null.
        URL url = initdata.getResource(filename);
        if (url == null) {
            logger.error("readGridFromFile - file not found : " + filename);
            return null;
        } else {

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                DFParser parser = new DFParser(reader, "ScriptDataParser");
                Tag tag = parser.parse();
                GridTable table = ProtoReaderGeneral.parseMultiTable(tag);
                return table;
            } catch(Exception ex) {
                logger.error("readGridFromFile - Cannot open/parse '" + filename + "'");
                return null;
            }

        }

    }


    @Override
    public boolean execute(CalcParameterCollection parameters) {
        CalcParameter obj = parameters.getParameter(DEFAULT_TABLEPARAMNAME);
        if (obj.getValueType()!=ParameterTypes.TABLE) {
            logger.error("execute - table-parameter has wrong valuetype : " + obj.getValueType() + "/" + obj.getValueType());
            return false;
        }
        if (!(obj instanceof TableCalcParameter)) {
            logger.error("execute - no valid table-parameter : " + obj);
            return false;
        }

        TableCalcParameter tableparam = (TableCalcParameter) obj;
        // The rows are cleared before the select checks, so on any later failure the table
        // parameter is left empty.
        tableparam.clearRows();

        CalcParameter selectparam = parameters.getParameter(DEFAULT_SELECTPARAMNAME);
        // The select parameter must report isInteger(). Its string value is the key looked up in
        // the files table.
        if (selectparam == null || !selectparam.isInteger()) {
            logger.error("execute - no valid select parameter");
            return false;
        } else {
            GridTable table = getTable(selectparam.getStringValue());
            if (table == null) {
                logger.error("execute - unabled to generate a table. Invalidating the calculation");
                return false;
            } else {
                // setSelValue replaces the table's rows and id with the grid's.
                tableparam.setSelValue(table);
                return true;
            }
        }

    }

    @Override
    public boolean isAsync() {
        return false;
    }

}
