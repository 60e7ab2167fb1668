/*
 * Describes one rule set of the model: its rule type and, for calculations, the calculation kind,
 * input and output files, exporter, script and table parameters, plus the constraints it holds
 * keyed by ID. Rule and calculation types convert between names and integer codes through the
 * index of parallel name arrays, with 0 standing for an unknown or unset type. Constraints can be
 * merged in from a template set, and any constraint already present is kept. A filename starting
 * with '#' is replaced through a dereferencer, and resolveMe only resolves extra data that is
 * marked as referring.
 */
package com.milaren.core.proto;

import com.milaren.core.api.Dataset;
import com.milaren.core.state.calculation.TableCalcParameter;
import com.milaren.util.debug.DebugController;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstraintSetData extends ModelProto {

    private final static Logger logger = LoggerFactory.getLogger(ConstraintSetData.class.getName());

    public static final int RULE_UNSPECIFIED = 0;
    public static final int RULE_LOGIC = 1;
    public static final int RULE_GEOMETRIC = 2;
    public static final int RULE_CALCULATION = 3;
    public static final int RULE_MIRROR = 4;
    public static final int RULE_SIMPLE = 5;
    public static final int RULE_FRAME = 6;

    /**
     * Indexed by the RULE_ constants above, so the order of names must match those values; for
     * example RULETYPE_NAMES[2] is "geometry" for RULE_GEOMETRIC.
     */
    private static final String[] RULETYPE_NAMES = new String[]{"none", "logic", "geometry", "calculation", "mirror", "simple", "frame"};

    /**
     * Returns the rule type for the given name, or 0 when the name is not recognized.
     */
    public static final int ruleType(String type) {
        // The loop stops before index 0, so "none", null or any unknown name falls through to the
        // result below and yields 0, while "mirror" returns 4.
        for (int i = RULETYPE_NAMES.length - 1; i > 0; i--) {
            if (RULETYPE_NAMES[i].equals(type)) {
                return i;
            }
        }
        logger.error("ruleType for - not recognized : {}", type);
        return 0;

    }

    /**
     * Returns the type of the rule as a String.
     */
    public static final String ruleType(int type) {
        // Codes outside 0..6 get a fixed error text instead of throwing; for example 7 returns
        // "Wrong Rule Type".
        if (type < 0 || type >= RULETYPE_NAMES.length) {
            logger.error("out of bounds : {}", type);
            return "Wrong Rule Type";
        }
        return RULETYPE_NAMES[type];
    }

    private int ruletype;

    public int getRuleType() {
        return ruletype;
    }

    void setRuleType(int rtype) {
        ruletype = rtype;
    }

    public static final int CALC_EXTERNAL = 1;
    public static final int CALC_INTERNAL = 2;
    public static final int CALC_SCRIPT = 3;
    public static final int CALC_TABLE = 4;
    public static final int CALC_CUSTOM = 5;

    /**
     * Indexed by the CALC_ constants, with "not_set" at 0 matching the unset default of calctype.
     */
    private static final String[] CALCTYPE_NAMES = {
            "not_set", "external", "internal", "script", "table", "custom"};

    /**
     * Returns the calculation type for the given name, or 0 when the name is not recognized.
     */
    public static final int calculationType(String type) {
        // As with rule types, index 0 is never matched, so only "external" through "custom" give a
        // non-zero result; "table" yields 4.
        for (int i = CALCTYPE_NAMES.length - 1; i > 0; i--) {
            if (CALCTYPE_NAMES[i].equals(type)) {
                return i;
            }
        }
        logger.error("calculationType for - not recognized : {}", type);
        return 0;
    }

    /**
     * Returns the type of the calculation as a String.
     */
    public static final String calculationType(int type) {
        if (type < 0 || type >= CALCTYPE_NAMES.length) {
            logger.error("out of bounds : {}", type);
            return "Wrong calculation Type";
        }
        return CALCTYPE_NAMES[type];
    }

    private int calctype = 0;

    public int getCalcType() {
        return calctype;
    }

    /**
     * Stores 0 for any unrecognized name, so getCalcType then reports the unset value.
     */
    public void setCalcType(String type) {
        calctype = calculationType(type);
        if (calctype == 0) {
            logger.error("unrecognized calculation type : {}", type);
        }
    }

    private String path = null;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    private String filein = null;
    private String fileout = null;

    /**
     * Falls back to the plain filename when no separate input file was set; getFileout does the
     * same for output.
     */
    public String getFilein() {
        if (filein != null) {
            return filein;
        }
        return filename;
    }

    public String getFileout() {
        if (fileout != null) {
            return fileout;
        }
        return filename;
    }

    public void setFilein(String file) {
        filein = file;
    }

    public void setFileout(String file) {
        fileout = file;
    }

    private String exporterType = "file";
    private String vbisAction;

    public void setExporterType(String exporterType) {
        this.exporterType = exporterType;
    }

    public String getExporterType() {
        return exporterType;
    }

    public void setVbisAction(String vbisAction) {
        this.vbisAction = vbisAction;
    }

    public String getVbisAction() {
        return vbisAction;
    }

    private boolean autoInput = false;

    public boolean getAutoInput() {
        return autoInput;
    }

    public void setAutoInput(boolean autoInput) {
        this.autoInput = autoInput;
    }

    private boolean deleteAfterRead = false;

    public boolean getDeleteAfterRead() {
        return deleteAfterRead;
    }

    public void setDeleteAfterRead(boolean deleteAfterRead) {
        this.deleteAfterRead = deleteAfterRead;
    }

    public static final int SCRIPTSOURCE_DIRECT = 1;
    public static final int SCRIPTSOURCE_FILE = 2;

    private String script;
    private int scriptSourceType;

    public void setScript(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public void setScriptSourceType(int scriptSourceType) {
        this.scriptSourceType = scriptSourceType;
    }

    public int getScriptSourceType() {
        return scriptSourceType;
    }

    /**
     * A null table is logged and leaves any earlier table parameter unchanged.
     */
    public void setTableData(GridTable multiTable) {
        if (multiTable == null) {
            logger.error("unable to parse the designated startdata for calculation : {}", this);
            return;
        }
        setTableCalcParameter(TableCalcParameter.create(multiTable));
    }

    private TableCalcParameter table = null;

    void setTableCalcParameter(TableCalcParameter table) {
        this.table = table;
    }

    public TableCalcParameter getTableCalcParameter() {
        return table;
    }

    private String extension = null;

    public void setExtension(String ext) {
        extension = ext;
    }

    public String getExtension() {
        return extension;
    }

    private String filename = null;

    public void setFileName(String file) {
        filename = file;
    }

    public String getFileName() {
        return filename;
    }

    private boolean enabled = true;

    public boolean isEnabledInitially() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    private Dataset extradata = null;

    public boolean hasExtraData() {
        return extradata != null;
    }

    /**
     * Extra data must be a non-null ProtoDataset, since it is cast and its refers flag is read; a
     * referring dataset marks this set as referring too.
     */
    public void setExtraData(Dataset extradata) {
        // A second call is logged but still replaces the earlier extra data.
        if (this.extradata != null) {
            logger.error("only one 'extradata' allowed on : {}", this);
        }
        if (((ProtoDataset) extradata).refers) {
            refers = true;
        }
        this.extradata = extradata;
    }

    public Dataset getExtraData() {
        return extradata;
    }

    /**
     * Resolves a filename that starts with '#' through the given dereferencer.
     * Returns false when the filename could not be resolved.
     */
    public boolean resolveFileName(ProtoDataset.FileDereferencer derefer) {
        // A null name, or one not starting with '#', needs no resolution and counts as success.
        if (filename == null) {
            return true;
        }
        if (!filename.startsWith("#")) {
            return true;
        }
        // There are three outcomes: a different string replaces the filename and returns true,
        // while the same string or null returns false and leaves the filename as is. For example
        // "#base" resolved to "base.csv" becomes the new filename.
        String result = derefer.resolveFileName(filename, this);
        if (result != null) {
            if (!result.equals(filename)) {
                setFileName(result);
                return true;
            }
            logger.trace(DebugController.TEST, "did not manage to resolve the filename : {}", filename);
            return false;
        }
        logger.warn("no result found for : {}", filename);
        return false;
    }

    /**
     * Keyed by constraint ID, so adding a constraint with an existing ID replaces the earlier one.
     */
    private final Map<String, ConstraintData> varList = new HashMap<>();

    public ConstraintSetData(int ruletype) {
        super(10);
        this.setRuleType(ruletype);
    }

    private boolean hasRestrictions = false;

    public boolean hasRestrictions() {
        return hasRestrictions;
    }

    public void addConstraint(ConstraintData se) {
        varList.put(se.getID(), se);
        // The flag only ever goes from false to true, so it stays set even if the restricted
        // constraint is later replaced by one without a restriction.
        if (se.getRestriction() != null) {
            hasRestrictions = true;
        }
    }

    public Iterable<ConstraintData> getConstraints() {
        return varList.values();
    }

    /**
     * Unknown IDs are logged and give null; existConstraint checks the same map without logging.
     */
    ConstraintData getConstraint(String id) {
        ConstraintData found = varList.get(id);
        if (found == null) {
            logger.error("not found : {}", id);
            return null;
        }
        return found;
    }

    boolean existConstraint(String id) {
        return (varList.get(id) != null);
    }

    private String reference = null;

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isReference() {
        return reference != null;
    }

    public String getReferenceName() {
        return reference;
    }

    @Override
    protected boolean resolveMe() {
        // With no extra data, or extra data not marked as referring, there is nothing to resolve
        // and the result is true.
        boolean resolved = true;
        if (extradata != null) {
            ProtoDataset ed = (ProtoDataset) extradata;
            if (ed.refers) {
                logger.trace(DebugController.TEST, "testing new functionality 'read extradata from file' on rulesystem '{}' for : {}", this, ed);
                resolved &= ed.resolveMe();
            }
        }
        return resolved;
    }

    void addTemplate(ConstraintSetData comcon) {
        // Constraints already present by ID win over the template's. New ones are added as the
        // same objects, not copies, and can set hasRestrictions.
        for (ConstraintData sd : comcon.getConstraints()) {
            boolean exist = this.existConstraint(sd.getID());
            if (!exist) {
                addConstraint(sd);
            }
        }
    }

    @Override
    public String toString() {
        // Uses the name lookup, so an out-of-range rule type shows as "Wrong Rule Type" in the
        // text.
        return this.getModelObjectName() + ":" + ConstraintSetData.ruleType(ruletype) + ":" + getID();
    }
}
