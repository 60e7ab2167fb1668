package com.milaren.core;

import com.milaren.core.api.Dataset;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.DataSourceData;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.SystemData;
import com.milaren.core.proto.Table;
import com.milaren.core.proto.reader.ProtoReader;
import com.milaren.core.proto.reader.ProtoReaderTopLevel;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.FileReader;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central repository for data inputted from 3DF files or other configuration files.
 *
 * Callers can ask this module for prototype specifications and datasets.
 *
 *
 */
public class Datamgr {

    /** logging */
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.Datamgr");

    /**
     * Whether datasets are initialized on separate threads.
     * */
    private static final boolean THREADED_INITIALIZATION = false;

    /** Collected datasets for search by id. */
    private Map<String, ProtoDataset> dataSets;

    /** Ids of all datasets of the export type. */
    public List<String> getExporterIds () {
        // The list follows HashMap iteration order, so it is unordered, and it is empty when no
        // dataset of the export type is registered. Only top-level entries of dataSets are
        // searched.
        List<String> exporterIds = new ArrayList<String>();
        for (ProtoDataset ds : dataSets.values()) {
            if (ds.getDatasetType() == ProtoDataset.DataSetType.EXPORT) {
                exporterIds.add(ds.getID());
            }
        }
        return exporterIds;
    }

    /**
     * datasetList.
     *
     * @param type a {@link com.milaren.core.proto.ProtoDataset.DataSetType} object.
     * @return a {@link java.util.List} object.
     */
    public List<String> getDatasets (ProtoDataset.DataSetType type) {
        // Same search as getExporterIds, for any type. The list is unordered and is empty when
        // nothing matches.
        List<String> exporterIds = new ArrayList<String>();
        for (ProtoDataset ds : dataSets.values()) {
            if (ds.getDatasetType() == type) {
                exporterIds.add(ds.getID());
            }
        }
        return exporterIds;
    }

    {
        // The instance initializer runs before the constructor body, so the map exists before
        // init() publishes this object through Proto.setDatamgr.
        this.dataSets = new HashMap<String, ProtoDataset>();
    }

    /**
     * class containing the datamodel of anything.*
     */
    private ModelData model = null;

    /**
     * class containing system data.*
     */
    private SystemData systemdata = null;

    /**
     * Quick check to see if some information is still in preparation.
     */
    private volatile boolean ready = false;

    /**
     * For tracking, which system this component is a part of
     */
    private final RuntimeEnvironment system;

    /**
     * Set only at the end of inputModelFile, after parsing, reference resolution and model
     * patching. Snippet loading never changes it.
     */
    public boolean isReady() {
        return this.ready;
    }

    /**
     * <p>
     * getSystem.
     * </p>
     *
     * @return a {@link com.milaren.core.system.RuntimeEnvironment} object.
     */
    private RuntimeEnvironment getSystem() {
        return this.system;
    }

    /**
     * <p>
     * Constructor for Datamgr.
     * </p>
     *
     * @param system a {@link com.milaren.core.system.RuntimeEnvironment} object.
     */
    /* package */Datamgr(RuntimeEnvironment system) {
        // A null system is tolerated here. Datasets that point to an external file then fail in
        // readDatasetFile.
        this.system = system;
        init();
    }

    /**
     * performs basic initialization.
     */
    private void init() {
        // This is a static registration, so the Datamgr constructed last is the one Proto sees
        // until cleanUp clears it.
        Proto.setDatamgr(this);
    }

    /**
     * <p>
     * cleanUp.
     * </p>
     */
    /* package */void cleanUp() {
        /* Recursively remove every Proto from memory */

        for (ProtoDataset set : this.dataSets.values()) {
            // Each dataset frees its protos before the map is replaced, because the new map drops
            // every reference to them.
            set.cleanUp();
        }

        // Re-initialise the collection to get ready for new Reads
        this.dataSets = new HashMap<String, ProtoDataset>();
        Proto.setDatamgr(null);
    }

    /**
     * <p>
     * inputModelFile.
     * </p>
     *
     * @param datafile a {@link java.net.URL} object.
     */

    /* package */void inputModelFile(URL datafile) {
        logger.info(DebugController.KEYIN, "inputModelFile : {}", datafile);
        // A null or unrecognised root skips parsing, but refs are still resolved, the model is
        // still patched and ready is still set.
        Tag root = FileReader.readXMLFromURL(datafile);
        if (checkFile(root)) {
            parseData(root);
        }
        // Resolution runs after every dataset has been parsed, so references across datasets can
        // find their targets.
        resolveRefs();
        // Must follow resolveRefs so that components see resolved data before their self role is
        // added.
        patchModel();
        ready = true;
        logger.info(DebugController.KEYOUT, "inputModelFile : {}", datafile);
    }

    private void patchModel() {
        if (model == null) {
            logger.error("no model dataset found");
            return;
        }
        for (ComponentType each : model.getAllComponents()) {
            each.addSelfRole();
        }
    }

    /**
     * Add model snippet text in a file.
     *
     * @param url with model snippet.
     */
    public void addModelSnippetFile(URL url) {
        logger.trace(DebugController.TEST, "Reading model-snippet from url {}", url);
        // Any failure, including a missing file, is logged and swallowed, so the caller gets no
        // signal.
        try {
            Tag root = FileReader.readXMLFromURL(url);
            parseModelSnippet(root);
        } catch (Exception ex) {
            logger.error("unhandled exception reading " + url, ex);
        }
    }

    /**
     * Add model snippet from a text string.
     *
     * @param modelcontent with a model snippet
     */
    public void addModelSnippet(String modelcontent) {
        logger.trace(DebugController.TEST, "Reading model-snippet from textstring ");

        try {
            // A null string fails here and, like any parse error, is only logged.
            Reader reader = new StringReader(modelcontent);
            final DFParser parser = new DFParser(reader, "ModelSnippetReader");
            Tag root = parser.parse();
            parseModelSnippet(root);
        } catch (Exception ex) {
            logger.error("unhandled exception parsing textstring", ex);
        }
    }

    /**
     * Parse model snippet from a root tag.
     *
     * @param root
     */
    private void parseModelSnippet(Tag root) {

        if (checkFile(root)) {
            parseData(root);
        }

        logger.trace(DebugController.TEST, "cleaning up tags from root={}", root);
        // Tags are released after parsing, since the datasets have been built from them. Unlike
        // inputModelFile, snippets neither patch the model nor touch ready.
        root.cleanup();

        resolveRefs();
    }

    /** Checks that the root tag is a PMCO or Config3df tag. */
    private boolean checkFile(Tag root) {

        if (root == null) {
            logger.error("no Root tag");
            return false;
        }

        // A PMCO root is accepted before the Config3df check, so both root names pass.
        if (root.nameIs("PMCO")) {
            logger.trace(DebugController.TEST, "READING A PMCO FILE : {}", root);
            return true;
        }

        if (!root.nameIs("Config3df")) {
            logger.error("root tag not a Config3DF : {}", root);
            return false;
        }

        return true;
    }

    /** Parses every dataset below the root tag. */
    private void parseData(Tag root) {

        logger.debug(DebugController.SUBIN, "parseData");
        ProtoReader parser = new ProtoReaderTopLevel();

        if (root.nameIs("PMCO")) {
            logger.trace(DebugController.TEST, "READING A PMCO FILE : {}", root);
            // switch the reader to PMCO mode
            ProtoReader.setMode(2);
        }

        // One count per child tag. Each parseSingleDataset counts down in its finally block, so
        // the wait ends even when a dataset fails. With no child tags it ends at once.
        CountDownLatch latch = new CountDownLatch(root.getNumberTags());
        Executor exec = Executors.newCachedThreadPool();
        for (Tag tag : root) {
            parseSingleDataset(parser, tag, exec, latch, false);
        }

        try {
            // On interrupt the flag is restored and the method returns without waiting for the
            // rest.
            latch.await();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        logger.debug(DebugController.SUBOUT, "parseData");
    }

    /** Parse and init a single dataset from the provided tag. */
    private void parseSingleDataset(ProtoReader parser, Tag tag, Executor exec, CountDownLatch latch,
        boolean onThread) {
        try {
            // Per tag, the order is parse, init, then resolve. An exception affects only this tag,
            // and the loop goes on with the next one.
            ProtoDataset ds = parser.parseDataset(tag);
            if (ds != null) {
                logger.trace(DebugController.MARK, "adding DATASET : {}", ds.getID());
                initDataset(ds);
                ds.resolve();
            }
        } catch (Exception e) {
            logger.error("while parsing : " + tag, e);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Prepare and initialize the given dataset for use in the current system.
     *
     * @param ds
     */
    private void initDataset(ProtoDataset ds) {
        if (ds.needReading()) {
            // isRead is set before the read, so it stays set even when reading the file fails.
            ds.isRead = true;
            readDatasetFile(ds);
        }

        // The wrapper itself is neither initialised nor registered. Only its children are,
        // recursively. A child that is not a ProtoDataset throws ClassCastException here.
        if (ds.getDatasetType() == ProtoDataset.DataSetType.WRAPPER) {
            // A wrapper holds multiple datasets; each is initialized separately
            for (Proto proto : ds.getProtos()) {
                initDataset((ProtoDataset) proto);
            }
            return;
        }

        ds.init();

        if (ds.getDatasetType() == ProtoDataset.DataSetType.MODEL) {
            // A second model dataset is logged but still replaces the first.
            if (this.model != null) {
                logger.error("found multiple 'model' objects");
            }
            this.model = (ModelData) ds;
        }

        else if (ds.getDatasetType() == ProtoDataset.DataSetType.SYSTEM) {
            // A later system dataset silently replaces an earlier one.
            this.systemdata = (SystemData) ds;
        }

        // On a duplicate ID the later dataset wins the map slot. The earlier one is only logged.
        ProtoDataset previous = this.dataSets.put(ds.getID(), ds);
        if (previous != null) {
            logger.error("Overlapping id's of 2 DataSets {} and {}", ds, previous);
        }

    }

    /**
     * <p>
     * readDatasetFile.
     * </p>
     *
     * @param ds
     *                a {@link com.milaren.core.proto.ProtoDataset} object.
     * @return a boolean.
     */

    public boolean readDatasetFile(ProtoDataset ds) {

        // Returns false when no file could be read. Once a file has been read it returns true,
        // even if its content could not be parsed.
        if (ds.getFileName() == null) {
            logger.error("no filename found : {}", ds);
            return false;
        }

        if (getSystem() == null) {
            logger.error("found a referencing dataset : {}. No system available", ds);
            return false;
        }

        logger.trace(DebugController.TEST, "dataset with external reference found {} : {}", ds, ds.getFileName());
        URL url = getSystem().getURL(ds.getFileName());

        if (url == null) {
            logger.error("file containing dataset not found : {}", ds.getFileName());
            return false;
        }

        Tag rootTag = FileReader.readXMLFromURL(url);
        if (rootTag == null) {
            logger.error("no or wrong file found {}", url);
            return false;
        }

        Tag tag = rootTag;

        // A pmco root only wraps the dataset, so just its first child is parsed.
        if (tag.nameIs("pmco")) {

            // Files with external refs may have no subtags.

            if (tag.getNumberTags() == 0) {
                logger.error("encountered a 'sub-3df'-file in a 'PMCO'-tag, "
                    + "but with no subtags. Ignores this dataset.");
                return false;
            } else if (tag.getNumberTags() > 1) {
                logger.error("encountered a 'sub-3df'-file in a 'PMCO'-tag, "
                    + "but with multiple subtags. Ignores all but the first subtag.");
            }

            tag = tag.getFirstChild();
        }

        ProtoReader parser = new ProtoReaderTopLevel();

        ProtoDataset fileset = parser.parseDataset(tag);

        if (fileset == null) {
            logger.error("Not able to parse content of file : {}", url);
        } else {
            // The parsed file content is attached to ds as a template, not registered as a
            // separate dataset.
            ds.addTemplate(fileset);
        }

        rootTag.cleanup();

        return true;
    }

    /**
     * <p>
     * resolveRefs.
     * </p>
     */
    private void resolveRefs() {

        // Resolving one dataset can let another resolve on the next pass. The loop ends only when
        // a full pass finds no dataset with refers still set.
        boolean finished = false;
        while (!finished) {
            finished = true;

            for (ProtoDataset ds : this.dataSets.values()) {

                if (ds.refers) {
                    ds.resolve();
                }

                if (ds.refers) {
                    logger.warn("dataset not resolved first time : {}", ds);
                    finished = false;
                }
            }

            if (!finished) {
                logger.trace(DebugController.TEST, "not finished yet. Trying again");
            }
        }
    }

    /**
     * <p>
     * existProto.
     * </p>
     *
     * @param id
     *                a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean existProto(String id) {

        // The id is split at the first dot, e.g. "gui.button" gives dataset "gui" and id "button".
        DataID dataid = new DataID(id);

        if (!dataid.isRef) {

            // An unqualified id first matches a dataset ID, then a proto in the model dataset.
            if (this.dataSets.containsKey(dataid.id)) {
                return true;
            } else if (this.model != null) {
                return this.model.existProto(dataid.id);
            } else {
                return false;
            }
        }

        return existProto(dataid.data, dataid.id);
    }

    /**
     * <p>
     * Method existProto.
     * </p>
     *
     * @param datasetid
     *                a {@link java.lang.String} object.
     * @param id
     *                a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean existProto(String datasetid, String id) {

        // getDataset already logs a warning for a missing ID, so a miss is logged twice.
        Dataset dataset = getDataset(datasetid);
        if (dataset == null) {
            logger.warn("dataset not found : {}", datasetid);
            return false;
        }
        return dataset.existProto(id);
    }

    /**
     * <p>
     * Method getDataset.
     * </p>
     *
     * @param datasetid
     *                a {@link java.lang.String} object.
     * @return a {@link com.milaren.core.proto.ProtoDataset} object.
     */
    public ProtoDataset getDataset(String datasetid) {

        ProtoDataset dataset = this.dataSets.get(datasetid);
        if (dataset == null) {
            logger.warn("dataset not found : {}", datasetid);
            return null;
        }
        return dataset;
    }

    /**
     * <p>
     * Method getProto.
     * </p>
     *
     * @param datasetid
     *                a {@link java.lang.String} object.
     * @param id
     *                a {@link java.lang.String} object.
     * @return a {@link com.milaren.core.proto.Proto} object.
     */
    private Proto getProto(String datasetid, String id) {

        // Ids under "model" go through the unqualified lookup. E.g. "model.pump" looks up "pump"
        // in the model dataset, but "model.a.b" becomes "a.b" and is split again into dataset "a",
        // id "b".
        if (datasetid.equals("model")) {
            return getProto(id);
        }

        ProtoDataset dataset = getDataset(datasetid);

        if (dataset == null) {
            logger.error("dataset not found : {}", datasetid);
            return null;
        }

        Proto proto = dataset.getProto(id);

        if (proto == null) {
            logger.warn("getType : A prototype {} not found! in {}", id, dataset);
        }

        return proto;
    }

    /**
     * <p>
     * Inner class DataID.
     * </p>
     *
     * Splits an id in the x.y format into the dataset part and the proto id.
     *
     *
     */
    private static final class DataID {
        /**
         * <p>
         * Constructor for DataID.
         * </p>
         *
         * @param qualifiedId
         *                the name used to access this proto, given in the x.y format. If "x" is absent, then picks
         *                the default spot used for "model" datasets.
         */
        public DataID(final String qualifiedId) {
            // does it have a "dataid.id" format?
            int dotIndex = qualifiedId.indexOf('.');
            // E.g. "a.b.c" gives data "a" and id "b.c", while "pump" gives data null and id
            // "pump".
            isRef = dotIndex >= 0;
            id = isRef ? qualifiedId.substring(dotIndex + 1) : qualifiedId;
            data = isRef ? qualifiedId.substring(0, dotIndex) : null;
        }

        /**
         * <p>
         * isRef.
         * </p>
         */
        final boolean isRef;

        /**
         * <p>
         * id.
         * </p>
         */
        final String id;

        /**
         * <p>
         * data.
         * </p>
         */
        final String data;
    }

    /**
     * <p>
     * getProto.
     * </p>
     *
     * @param orgId
     *                a {@link java.lang.String} object.
     * @return a {@link com.milaren.core.proto.Proto} object.
     */
    public Proto getProto(final String orgId) {
        // A null id returns null after logging. Three forms are handled: "/x" returns dataset x
        // itself, "x.y" looks up y in dataset x, and a plain "y" is searched only in the model.
        String id = orgId; // to allow for easy mods on the id
        if (id == null) {
            logger.error("called with null");
            return null;
        }
        boolean trymodel = this.model != null;
        boolean fromroot = false;

        // A leading slash turns off the model lookup. This is the only path that can return a
        // whole dataset.
        if (id.startsWith("/")) {
            trymodel = false;
            fromroot = true;
            id = id.substring(1);
        }

        // Only the first dot splits the id. Any later dots stay in the proto id passed to the
        // dataset.
        int dotIndex = id.indexOf('.');
        if (dotIndex >= 0) {
            logger.trace(DebugController.MARK, "using new qualified name functionality : {}", id);
            String dataset = id.substring(0, dotIndex);
            id = id.substring(dotIndex + 1);
            logger.trace(DebugController.MARK, "using new qualified name functionality : {} in {}", id, dataset);
            return getProto(dataset, id);
        }

        if (trymodel) {
            // The model's answer is returned as is, so a miss here returns null without the
            // warning below.
            return this.model.getProto(id);
        } else if (fromroot) {

            Proto proto = getDataset(id);
            if (proto != null) {
                return proto;
            }
        }

        logger.warn("getProto : A prototype {} not found!", id);
        return null;
    }

    /**
     * Method getProto.
     *
     * @param id
     *                a {@link java.lang.String} object.
     * @param type
     *                a int.
     * @return a {@link com.milaren.core.proto.Proto} object.
     */
    public Proto getProto(String id, int type) {

        Proto proto = getProto(id);
        if (proto == null) {
            return null;
        }
        if (proto.getType() != type) {
            // slf4j takes three or more arguments through its varargs form, hence the array.
            logger.error("{} has wrong {}/{}", new Object[] { id, type, proto.getType() });
            return null;
        }
        return proto;
    }

    /**
     * <p>
     * getTable.
     * </p>
     *
     * @param id a {@link java.lang.String} object.
     * @return a {@link com.milaren.core.proto.Table} object.
     */
    @Deprecated public Table getTable(final String id) {
        // 3 is the table proto type
        Table table = (Table) getProto(id, 3);
        // getProto(id, type) returns null when the proto is missing or has another type, so table
        // may be null.
        logger.trace(DebugController.MARK, "returned : {}", id);
        return table;
    }

    /**
     * <p>
     * getModel.
     * </p>
     *
     * @return a {@link com.milaren.core.proto.ModelData} object.
     */
    public ModelData getModel() {
        return this.model;
    }

    public SystemData getSystemData() {
        return this.systemdata;
    }

    /**
     * <p>
     * getExporter.
     * </p>
     *
     * @param id
     *                a {@link java.lang.String} object.
     * @return a {@link com.milaren.core.api.Dataset} object.
     */
    public Dataset getExporter(String id) {
        // Returns null when the ID is unknown or the dataset is not of the export type. Only the
        // wrong-type case logs an error here.
        ProtoDataset ds = getDataset(id);
        if (ds == null) {
            return null;
        }
        if (ds.getDatasetType() == ProtoDataset.DataSetType.EXPORT) {
            return ds;
        }

        logger.error("defined dataset for export was the wrong type : {}", ds);
        return null;
    }

    /**
     * <p>
     * getGuiData.
     * </p>
     *
     * @param id
     *                a {@link java.lang.String} object.
     * @return a {@link com.milaren.core.api.Dataset} object.
     */
    public Dataset getGuiData(String id) {

        ProtoDataset ds = getDataset(id);
        if (ds == null) {
            return null;
        }
        if (ds.getDatasetType() == ProtoDataset.DataSetType.GUI) {
            return ds;
        }

        logger.error("defining dataset for gui was the wrong type : {}", ds);

        return null;
    }

    /**
     * getDataSources.
     *
     * @return the data source datasets by id
     */
    public Map<String, DataSourceData> getDataSources() {
        // The cast is unchecked. Reading a value as DataSourceData holds only if every DATASOURCE
        // dataset is a DataSourceData.
        return (Map<String, DataSourceData>) getDataOfType(ProtoDataset.DataSetType.DATASOURCE);
    }

    /**
     * getDataOfType.
     *
     * @return the datasets of the given type by id
     */
    private Map<String, ? extends ProtoDataset> getDataOfType(ProtoDataset.DataSetType type) {
        // A new map is built on each call, so changing it does not affect the registered datasets.
        Map<String, ProtoDataset> res = new HashMap<String, ProtoDataset>();
        for (Map.Entry<String, ProtoDataset> entry : this.dataSets.entrySet()) {
            ProtoDataset ds = entry.getValue();
            if (ds.getDatasetType() == type) {
                res.put(ds.getID(), ds);
            }
        }
        return res;
    }

    /** The character is the delimiter used to separate IDs when using the scoped property IDs, like foo.bar */
    public static final char DELIMITER_SCOPEDID = '.';

}
