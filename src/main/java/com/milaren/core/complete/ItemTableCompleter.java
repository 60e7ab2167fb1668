/*
 * Acts as a check-only completer: it builds an item table through the manager's DTE controller and
 * fails when the table reports errors. init reads the configuration constants once. isComplete
 * then uses either a single table-transform ID or the older combination of tableizer, data-source
 * list, grouper and organizer IDs.
 */
package com.milaren.core.complete;

import com.milaren.core.api.Dataset;
import com.milaren.exporter.dte.ItemTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ItemTableCompleter extends CompleterSkeleton {

    private static final String CONSTANT_DTS = "dts";

    private static final String LIST_DTS = "dts_list";

    private static final String CONSTANT_TABLEIZER = "table_transform";
    
    private static final String CONSTANT_TABLETRANSFORM = "tabletransform";

    private static final String CONSTANT_GROUPER = "grouper";

    private static final String CONSTANT_ORGANIZER = "organize_transform";

    private List<String> dtsList;

    /**
     * This field and the three below stay null when their constant is absent.
     */
    private String dtetableid;

    private String organizerid;

    private String grouperid;

    private String tabletransform;

    @Override
    protected void init() {
        Dataset ds = getData();
        dtsList = getDtsList(ds);
        if (ds.existConstant(CONSTANT_TABLEIZER)) {
            dtetableid = ds.getConstantValue(CONSTANT_TABLEIZER);
        }
        if (ds.existConstant(CONSTANT_ORGANIZER)) {
            organizerid = ds.getConstantValue(CONSTANT_ORGANIZER);
        }
        if (ds.existConstant(CONSTANT_GROUPER)) {
            grouperid = ds.getConstantValue(CONSTANT_GROUPER);
        }
        if (ds.existConstant(CONSTANT_TABLETRANSFORM)) {
            tabletransform = ds.getConstantValue(CONSTANT_TABLETRANSFORM);
        }
    }

    /**
     * A single "dts" constant takes precedence over the "dts_list" list. With neither present, an
     * empty list is returned.
     */
    private List<String> getDtsList(final Dataset data) {
        if (data.existConstant(CONSTANT_DTS)) {
            return Arrays.asList(data.getConstantValue(CONSTANT_DTS));
        }

        if (data.existList(LIST_DTS)) {
            return data.getListAsStrings(LIST_DTS);
        }

        return Collections.emptyList();
    }

    @Override
    public boolean isComplete() {
        ItemTable recordTable;
        
        // When "tabletransform" is set, it alone defines the table and the other IDs are ignored.
        if (tabletransform != null) { // new method
            recordTable = getManager().getDTEController()
            .getRecordTable(tabletransform, null);
        } else { //old method
            recordTable = getManager().getDTEController()
            .getRecordTable(dtetableid, dtsList, grouperid, organizerid, null);
        }
        boolean hasErrors = recordTable.hasErrors();
        if (hasErrors) {
            // Each failing check adds one ERROR message. Messages are not cleared here, because
            // CompleteController clears them before single runs.
            addMessage(Severity.ERROR, "itemtable_error", null, "The item table has model errors");
        }
        return !hasErrors;
    }

    @Override
    public boolean isCompleteSupported() {
        return true;
    }
}
