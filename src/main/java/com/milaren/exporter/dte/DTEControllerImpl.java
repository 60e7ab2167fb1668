/*
 * Turns the exporter datasets of the model into item records, item sets and tables for components
 * of the running configuration. Each lookup goes through the manager at call time, so nothing is
 * cached between calls. Records come from createRecords, which applies each named dte to each
 * component; groupers split components into groups before records are made, an organizer then
 * sorts the resulting sets, and getRecordTableFacade finally lays the records out as rows. The
 * many public overloads only convert BaseComponents to FacadeComponents, wrap single names in
 * lists or fill in nulls, and funnel into these few methods.
 */
package com.milaren.exporter.dte;

import com.milaren.core.Manager;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.FacadeUtils;
import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.Table;
import com.milaren.exporter.ProtoReaderExporter.TransformData;
import com.milaren.util.PatternResolver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the data transformers (DTEs), groupers, organizers and table transforms read by ProtoReaderExporter
 * over the components of the running configuration. Loaded by name from Manager.initExporterControllers.
 * <p>
 * A {@code <dte>} turns each component (list {@code toas} and table {@code where} var→value id select them)
 * into an ItemRecord: item number from constant {@code item} (default {@code [$type]}), properties from table
 * {@code properties}, and every other table as a property group of that id. Patterns may hold {@code [$id]},
 * {@code [$type]}, {@code [$name]} and {@code [$var:VARID]} (the value id).
 * A {@code <grouper>} partitions components by its constant {@code groupby} pattern; an {@code <organizer>}
 * sorts each item set by its list {@code sortby}; a {@code <tabletransform>} puts the records of constant
 * {@code dte} (grouped by {@code grouper}, organized by {@code organizer}) into an ItemTable with the list
 * {@code columns} of record properties, typed by table {@code valuetypes}.
 */
public final class DTEControllerImpl implements DTEController {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.exporter.dte.DTEControllerImpl");

    /**
     * Ids of the constants, lists and tables looked up inside the transform datasets.
     */
    private static final String LIST_TOAS = "toas";
    private static final String TABLE_WHERE = "where";
    private static final String CONSTANT_ITEM = "item";
    private static final String TABLE_PROPERTIES = "properties";
    /**
     * Used when a dte has no constant item, so the record's item number is the component's type
     * id.
     */
    private static final String DEFAULT_ITEM = "[$type]";
    private static final String CONSTANT_GROUPBY = "groupby";
    private static final String LIST_SORTBY = "sortby";
    private static final String CONSTANT_DTE = "dte";
    private static final String CONSTANT_GROUPER = "grouper";
    private static final String CONSTANT_ORGANIZER = "organizer";
    private static final String LIST_COLUMNS = "columns";
    private static final String TABLE_VALUETYPES = "valuetypes";

    /**
     * Prefix of pattern keys naming a variable, e.g. key var:color resolves to the value id of the
     * component's variable color.
     */
    private static final String KEY_VAR = "var:";

    private final Manager manager;

    public DTEControllerImpl(final Manager manager) {
        this.manager = manager;
    }

    // ---------------------------------------------------------------- model data

    private ProtoDataset getDataset(final String id, final ProtoDataset.DataSetType type) {
        // Checking the typed id list first keeps a dataset of another type, or a null id, from
        // being returned; the final lookup itself is by id only.
        if (id == null || !manager.getDatamgr().getDatasets(type).contains(id)) {
            return null;
        }
        return manager.getDatamgr().getDataset(id);
    }

    private TransformData getTransform(final String id, final TransformData.Kind kind) {
        ProtoDataset ds = getDataset(id, ProtoDataset.DataSetType.DTEDATA);
        // A DTEDATA dataset of another kind, or one not built as TransformData, yields null just
        // like a missing id.
        if (ds instanceof TransformData && ((TransformData) ds).getKind() == kind) {
            return (TransformData) ds;
        }
        return null;
    }

    private List<String> getTransforms(final TransformData.Kind kind) {
        List<String> result = new ArrayList<String>();
        // Ids come back in the order the data manager lists DTEDATA datasets, filtered to the
        // requested kind.
        for (String id : manager.getDatamgr().getDatasets(ProtoDataset.DataSetType.DTEDATA)) {
            if (getTransform(id, kind) != null) {
                result.add(id);
            }
        }
        return result;
    }

    private List<FacadeComponent> allComponents() {
        return manager.getFacadeConfiguration().getAllComponents();
    }

    // ---------------------------------------------------------------- patterns

    /** The value of a pattern key for a component, or null if the component has none. */
    private static String componentValue(final String key, final FacadeComponent comp) {
        // Key matching is exact and case-sensitive; any other key yields null, which makes resolve
        // fail for the whole pattern.
        if ("id".equals(key)) {
            return comp.getID();
        }
        if ("type".equals(key)) {
            return comp.getTypeID();
        }
        if ("name".equals(key)) {
            return comp.getName();
        }
        if (key.startsWith(KEY_VAR)) {
            return valueID(comp, key.substring(KEY_VAR.length()));
        }
        return null;
    }

    private static String valueID(final FacadeComponent comp, final String varId) {
        // Null both for a variable the component lacks and for one with no current value, so where
        // tests and [$var:...] keys fail alike.
        if (!comp.existVar(varId)) {
            return null;
        }
        StateValue value = comp.getControlNonPublic(varId).getValue();
        return value == null ? null : value.getID();
    }

    /** Resolves the pattern for the component; null if one of its keys has no value. */
    private static String resolve(final String pattern, final FacadeComponent comp) {
        Map<String, String> values = new HashMap<String, String>();
        // A pattern without keys resolves with an empty map; one missing key aborts the whole
        // pattern rather than leaving a partial text.
        for (String key : PatternResolver.getKeys(pattern)) {
            String value = componentValue(key, comp);
            if (value == null) {
                logger.error("Component '{}' has no value for '[${}]'", comp.getID(), key);
                return null;
            }
            values.put(key, value);
        }
        return new PatternResolver(values).resolve(pattern);
    }

    // ---------------------------------------------------------------- records

    private static boolean selects(final TransformData dte, final FacadeComponent comp) {
        // With a toas list the component must be a type of at least one listed actor; an empty
        // list therefore selects nothing. All entries are checked, but the result is the same as
        // stopping at the first match.
        if (dte.existList(LIST_TOAS)) {
            boolean found = false;
            for (String toa : dte.getListAsStrings(LIST_TOAS)) {
                found |= comp.isTypeOfActor(toa);
            }
            if (!found) {
                return false;
            }
        }
        if (dte.existTable(TABLE_WHERE)) {
            // Every where entry must match the component's current value id exactly; a missing
            // variable or value gives null and fails the test.
            for (Map.Entry<String, String> entry : dte.getTableAsMap(TABLE_WHERE).entrySet()) {
                if (!entry.getValue().equals(valueID(comp, entry.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static ItemRecord createRecord(final TransformData dte, final FacadeComponent comp) {
        // A component whose item pattern cannot be resolved gets no record at all, unlike a failed
        // property, which is only dropped.
        String item = resolve(dte.lookUpConstant(CONSTANT_ITEM).orElse(DEFAULT_ITEM), comp);
        if (item == null) {
            return null;
        }
        ItemRecord record = new ItemRecord(comp, item);
        for (Proto proto : dte.getProtos()) {
            // The where table is selection, not output, so it is skipped; the id comparison
            // ignores case, as does the properties check below.
            if (proto.getType() != Proto.TABLE || proto.getID().equalsIgnoreCase(TABLE_WHERE)) {
                continue;
            }
            Map<String, String> properties = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : ((Table) proto).getTable().entrySet()) {
                // Entries whose pattern fails are left out and logged by resolve; the record is
                // still produced. E.g. properties {desc: [$name]} on a component named Pump gives
                // property desc = Pump.
                String value = resolve(entry.getValue(), comp);
                if (value != null) {
                    properties.put(entry.getKey(), value);
                }
            }
            // Only the properties table is merged into the record's own properties; any other
            // table id becomes a property group of that id.
            if (proto.getID().equalsIgnoreCase(TABLE_PROPERTIES)) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    record.addProperty(entry.getKey(), entry.getValue());
                }
            } else {
                record.addPropertyGroup(proto.getID(), properties);
            }
        }
        return record;
    }

    private List<ItemRecord> createRecords(final List<String> dteNames, final Collection<FacadeComponent> comps) {
        List<ItemRecord> result = new ArrayList<ItemRecord>();
        // Records come dte after dte, and within each dte in component order; a component selected
        // by two dtes gives two records. Unknown dte ids are logged and skipped.
        for (String dteName : dteNames) {
            TransformData dte = getTransform(dteName, TransformData.Kind.DTE);
            if (dte == null) {
                logger.error("No dte with id '{}'", dteName);
                continue;
            }
            for (FacadeComponent comp : comps) {
                if (selects(dte, comp)) {
                    ItemRecord record = createRecord(dte, comp);
                    if (record != null) {
                        result.add(record);
                    }
                }
            }
        }
        return result;
    }

    private static String setId(final List<String> dteNames) {
        // E.g. dtes a and b give set id a,b; an empty list gives an empty id.
        return String.join(",", dteNames);
    }

    @Override
    public boolean existDataTransformer(final String name) {
        return getTransform(name, TransformData.Kind.DTE) != null;
    }

    @Override
    public List<String> getDtes() {
        return getTransforms(TransformData.Kind.DTE);
    }

    @Override
    public List<ItemRecord> getRecords(final String dteName) {
        return getRecordSetFacade(dteName, allComponents()).getRecords();
    }

    @Override
    public List<ItemRecord> getRecords(final String dteName, final String grouper) {
        return getRecords(Collections.singletonList(dteName), grouper);
    }

    /** The records of the components in the configuration's groups of the given ids. */
    @Override
    public List<ItemRecord> getRecords(final String dteName, final Collection<String> groupNames) {
        // Keyed by component id in insertion order, so a component in several groups is recorded
        // once, at its first position. Ids that are missing or not groups are logged and skipped.
        Map<String, FacadeComponent> comps = new LinkedHashMap<String, FacadeComponent>();
        for (String groupName : groupNames) {
            FacadeComponent group = manager.getFacadeConfiguration().getComponent(groupName);
            if (group == null || !group.isGroup()) {
                logger.error("No group with id '{}'", groupName);
                continue;
            }
            for (FacadeComponent comp : group.getGroupComponents()) {
                comps.put(comp.getID(), comp);
            }
        }
        return getRecordSetFacade(dteName, new ArrayList<FacadeComponent>(comps.values())).getRecords();
    }

    @Override
    public List<ItemRecord> getRecords(final List<String> dteName, final String grouper) {
        List<ItemRecord> result = new ArrayList<ItemRecord>();
        // An unknown grouper yields no groups and so an empty list; otherwise records follow group
        // order.
        for (ItemSet set : getRecordSetsByGroup(dteName, getGroupsFacade(grouper, allComponents()))) {
            result.addAll(set.getRecords());
        }
        return result;
    }

    @Override
    public ItemSet getRecordSet(final String dteName, final List<BaseComponent> components) {
        return getRecordSetFacade(dteName, FacadeUtils.getWrappersFromBaseComponents(components));
    }

    @Override
    public ItemSet getRecordSetFacade(final String dteName, final List<FacadeComponent> components) {
        return getRecordSetFacade(Collections.singletonList(dteName), components);
    }

    @Override
    public ItemSet getRecordSet(final List<String> dteNames, final List<BaseComponent> components) {
        return getRecordSetFacade(dteNames, FacadeUtils.getWrappersFromBaseComponents(components));
    }

    @Override
    public ItemSet getRecordSetFacade(final List<String> dteNames, final List<FacadeComponent> components) {
        ItemSet set = new ItemSet(setId(dteNames));
        set.addRecords(createRecords(dteNames, components));
        return set;
    }

    /** One set, of id dteName and group id grouper, holding the records group after group. */
    @Override
    public ItemSet getRecordSet(final String dteName, final String grouper) {
        // The set id here is the dte name itself, whereas the grouped sets below use setId of the
        // list, which gives the same text for one name.
        ItemSet set = new ItemSet(dteName, grouper);
        set.addRecords(getRecords(dteName, grouper));
        return set;
    }

    @Override
    public ItemSet getRecordSet(final List<String> dteName) {
        return getRecordSetFacade(dteName, allComponents());
    }

    @Override
    public List<ItemSet> getRecordSetsByGroup(final String dteName, final List<Group> groups) {
        return getRecordSetsByGroup(Collections.singletonList(dteName), groups);
    }

    @Override
    public List<ItemSet> getRecordSetsByGroup(final List<String> dteNames, final List<Group> groups) {
        List<ItemSet> result = new ArrayList<ItemSet>();
        for (Group group : groups) {
            // Every group gets a set even if none of its components is selected, so the result has
            // one set per group.
            ItemSet set = new ItemSet(setId(dteNames), group.getID());
            set.addRecords(createRecords(dteNames, group.getFacadeComponents()));
            result.add(set);
        }
        return result;
    }

    // ---------------------------------------------------------------- groupers

    @Override
    public boolean existGrouper(final String grouper) {
        return getDataset(grouper, ProtoDataset.DataSetType.GROUPER) != null;
    }

    @Override
    public List<String> getGroupers() {
        return manager.getDatamgr().getDatasets(ProtoDataset.DataSetType.GROUPER);
    }

    @Override
    public List<Group> getGroups(final String grouper, final Collection<? extends BaseComponent> comps) {
        return getGroupsFacade(grouper, FacadeUtils.getWrappersFromBaseComponents(comps));
    }

    @Override
    public List<Group> getGroupsFacade(final String grouper, final Collection<FacadeComponent> comps) {
        // A grouper without a groupby constant is treated like a missing one: logged, and no
        // groups are returned.
        ProtoDataset data = getDataset(grouper, ProtoDataset.DataSetType.GROUPER);
        if (data == null || !data.existConstant(CONSTANT_GROUPBY)) {
            logger.error("No grouper with id '{}' and a constant '{}'", grouper, CONSTANT_GROUPBY);
            return Collections.emptyList();
        }
        String groupby = data.getConstantValue(CONSTANT_GROUPBY);
        Map<String, Group> groups = new LinkedHashMap<String, Group>();
        for (FacadeComponent comp : comps) {
            // Components whose groupby pattern cannot be resolved belong to no group and vanish
            // from grouped output.
            String groupId = resolve(groupby, comp);
            if (groupId == null) {
                continue;
            }
            // Groups appear in order of first occurrence; e.g. groupby [$type] over components of
            // types A, B, A gives group A with two components, then B with one.
            if (!groups.containsKey(groupId)) {
                groups.put(groupId, new Group(groupId));
            }
            groups.get(groupId).addComponent(comp);
        }
        return new ArrayList<Group>(groups.values());
    }

    // ---------------------------------------------------------------- organizers

    @Override
    public List<String> getOrganizers() {
        return getTransforms(TransformData.Kind.ORGANIZER);
    }

    @Override
    public List<ItemSet> runOrganizer(final String organizerName, final List<ItemSet> itemSetList) {
        // An unknown organizer leaves the sets unsorted and returns the same list, so callers can
        // always use the result.
        TransformData organizer = getTransform(organizerName, TransformData.Kind.ORGANIZER);
        if (organizer == null) {
            logger.error("No organizer with id '{}'", organizerName);
            return itemSetList;
        }
        // Without a sortby list the organizer does nothing; with one, every set is sorted by the
        // same list, which is read again for each set.
        if (organizer.existList(LIST_SORTBY)) {
            for (ItemSet set : itemSetList) {
                set.sortRecords(organizer.getListAsStrings(LIST_SORTBY));
            }
        }
        return itemSetList;
    }

    // ---------------------------------------------------------------- table transforms

    @Override
    public boolean existTableTransform(final String tableTransformName) {
        return getTransform(tableTransformName, TransformData.Kind.TABLETRANSFORM) != null;
    }

    @Override
    public List<String> getTableTransforms() {
        return getTransforms(TransformData.Kind.TABLETRANSFORM);
    }

    /*
     * All getRecordTable forms take the table transform first; the dtes, grouper and organizer given replace
     * those of the table transform, and no components means all of the configuration.
     */

    @Override
    public ItemTable getRecordTable(final String tableTransform, final String dteName, final String grouper,
                                    final String organizer) {
        // A null dte name stays null rather than becoming a singleton list, so the transform's
        // constant dte is used instead.
        return getRecordTableFacade(tableTransform, dteName == null ? null : Collections.singletonList(dteName),
                                    grouper, organizer, (List<FacadeComponent>) null);
    }

    @Override
    public ItemTable getRecordTable(final String tableTransform, final List<String> dteNames, final String grouper,
                                    final Collection<BaseComponent> comps) {
        // No organizer argument means the transform's own organizer constant applies, not that
        // sorting is skipped.
        return getRecordTable(tableTransform, dteNames, grouper, null, comps);
    }

    @Override
    public ItemTable getRecordTable(final String tableTransform, final List<String> dteNames, final String grouper,
                                    final List<BaseComponent> comps) {
        return getRecordTable(tableTransform, dteNames, grouper, null, comps);
    }

    @Override
    public ItemTable getRecordTableFacade(final String tableTransform, final List<String> dteNames,
                                          final String grouper, final List<FacadeComponent> comps) {
        return getRecordTableFacade(tableTransform, dteNames, grouper, null, comps);
    }

    @Override
    public ItemTable getRecordTable(final String tableTransform, final List<String> dteNames, final String grouper,
                                    final String organizer, final Collection<BaseComponent> comps) {
        // A null collection is passed on as null, not wrapped, so the facade method falls back to
        // all components of the configuration.
        return getRecordTableFacade(tableTransform, dteNames, grouper, organizer,
                                    comps == null ? null : FacadeUtils.getWrappersFromBaseComponents(comps));
    }

    @Override
    public ItemTable getRecordTable(final String tableTransform, final List<String> dteNames, final String grouper,
                                    final String organizer, final List<BaseComponent> comps) {
        return getRecordTableFacade(tableTransform, dteNames, grouper, organizer,
                                    comps == null ? null : FacadeUtils.getWrappersFromBaseComponents(comps));
    }

    /**
     * @param tableTransform the table transform
     * @param dteNames the dtes giving the records (empty or null: the transform's constant dte)
     * @param grouperName the grouper (null: the transform's constant grouper, if any)
     * @param organizerName the organizer (null: the transform's constant organizer, if any)
     * @param comps the components (null: all)
     */
    @Override
    public ItemTable getRecordTableFacade(final String tableTransform, final List<String> dteNames,
                                          final String grouperName, final String organizerName,
                                          final List<FacadeComponent> comps) {
        TransformData tt = getTransform(tableTransform, TransformData.Kind.TABLETRANSFORM);
        if (tt == null) {
            logger.error("No table transform with id '{}'", tableTransform);
            return errorTable();
        }
        // With neither argument dtes nor a dte constant the list is empty, so no records are made
        // and the table has columns but no rows.
        List<String> dtes = dteNames == null || dteNames.isEmpty()
                ? tt.lookUpConstant(CONSTANT_DTE).map(Collections::singletonList).orElse(Collections.emptyList())
                : dteNames;
        // Arguments win over the transform's constants; with neither, grouper and organizer are
        // null and their steps are skipped.
        String grouper = grouperName != null ? grouperName : tt.lookUpConstant(CONSTANT_GROUPER).orElse(null);
        String organizer = organizerName != null ? organizerName : tt.lookUpConstant(CONSTANT_ORGANIZER).orElse(null);
        List<FacadeComponent> components = comps != null ? comps : allComponents();

        // Without a grouper all selected components form one set; with an unknown grouper there
        // are no sets and so no rows.
        List<ItemSet> sets = grouper != null
                ? getRecordSetsByGroup(dtes, getGroupsFacade(grouper, components))
                : Collections.singletonList(getRecordSetFacade(dtes, components));
        // Sorting happens after grouping, so records are ordered inside each group and groups keep
        // their order.
        if (organizer != null) {
            sets = runOrganizer(organizer, sets);
        }

        // No columns list gives zero columns, yet every record still adds an empty row.
        List<String> columnIds = tt.lookUpList(LIST_COLUMNS).map(ArrayList<String>::new).orElse(new ArrayList<String>());
        List<ItemTableColumn> columns = new ArrayList<ItemTableColumn>();
        Map<String, String> valueTypes = tt.existTable(TABLE_VALUETYPES)
                ? tt.getTableAsMap(TABLE_VALUETYPES) : Collections.<String, String>emptyMap();
        for (String columnId : columnIds) {
            // Columns missing from valuetypes default to TEXT.
            String type = valueTypes.get(columnId);
            columns.add(new ItemTableColumn(columnId, columnId, type == null
                    ? ItemTable.ColumnValueType.TEXT : ItemTable.ColumnValueType.parse(type)));
        }

        List<ItemTableRow> rows = new ArrayList<ItemTableRow>();
        // One row per record, sets in order; a row is keyed by column id and sized to the column
        // count.
        for (ItemSet set : sets) {
            for (ItemRecord record : set.getRecords()) {
                ItemTableRow row = new ItemTableRow(columns.size());
                for (ItemTableColumn column : columns) {
                    row.setValue(column.getID(), createEntry(record, column));
                }
                rows.add(row);
            }
        }
        return new ItemTable(new ArrayList<String>(columnIds), rows, columns);
    }

    /** The record's value for the column; an error entry if it has none or it does not fit the column type. */
    private static ItemTableEntry createEntry(final ItemRecord record, final ItemTableColumn column) {
        // Properties are read by column id; property groups are not consulted here.
        String value = record.getPropertyValue(column.getID());
        if (value == null) {
            logger.error("Item '{}' has no property '{}'", record.getItemNumber(), column.getID());
            return ItemTableEntry.createErrorEntry();
        }
        // Only NUMBER columns are parsed: 12.50 becomes a BigDecimal 12.50, while 12 kg raises
        // NumberFormatException and gives an error entry. All other types keep the text unchanged.
        if (column.getValueType() == ItemTable.ColumnValueType.NUMBER) {
            try {
                return new ItemTableEntry(new BigDecimal(value));
            } catch (NumberFormatException e) {
                logger.error("Item '{}': property '{}' is not a number: {}",
                             record.getItemNumber(), column.getID(), value);
                return ItemTableEntry.createErrorEntry();
            }
        }
        return new ItemTableEntry(value);
    }

    /** A one-cell table holding an error entry, for a table transform that does not exist. */
    private static ItemTable errorTable() {
        // Both the column and the cell use the record item property id, so the table has the same
        // shape a reader expects.
        ItemTableRow row = new ItemTableRow(1);
        row.setValue(ItemRecord.PROPERTY_ITEM, ItemTableEntry.createErrorEntry());
        return new ItemTable(new ArrayList<String>(Collections.singletonList(ItemRecord.PROPERTY_ITEM)),
                             Collections.singletonList(row),
                             Collections.singletonList(new ItemTableColumn(ItemRecord.PROPERTY_ITEM,
                                     ItemRecord.PROPERTY_ITEM, ItemTable.ColumnValueType.TEXT)));
    }

    @Override
    public ItemTable getRecordTable(final String tableTransform, final Collection<BaseComponent> comps) {
        // All nulls: dte, grouper and organizer come from the transform's constants, and the given
        // components are used as they are.
        return getRecordTable(tableTransform, null, null, null, comps);
    }

    @Override
    public ItemTable getRecordTable(final String tableTransform, final List<BaseComponent> comps) {
        return getRecordTable(tableTransform, null, null, null, comps);
    }

    @Override
    public ItemTable getRecordTableFacade(final String tableTransform, final List<FacadeComponent> comps) {
        // Here a null comps list means every component of the configuration.
        return getRecordTableFacade(tableTransform, null, null, null, comps);
    }
}
