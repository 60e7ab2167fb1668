/*
 * Builds text exports by turning the configuration's components into records through the data
 * transformer controller and then formatting them with the exporter's header, line and footer
 * patterns. The public runExporter overloads all lead into the three-argument variant, which
 * resolves the components, formats the records, notifies every output listener and returns the
 * text; the URL variants then save that text. generateFiles reuses the same format step once per
 * record set. formatDteAsString formats without an exporter, so each record is printed as its
 * toString. An unknown exporter id is logged and gives null or an empty list.
 */
package com.milaren.exporter;

import com.milaren.core.Datamgr;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Manager;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.exporter.dte.DTEController;
import com.milaren.exporter.dte.Group;
import com.milaren.exporter.dte.ItemRecord;
import com.milaren.exporter.dte.ItemSet;
import com.milaren.util.PatternResolver;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the exporters of the model's {@code <exporters>} section. Loaded by name from Manager.initExporterControllers.
 * <p>
 * An {@code <exporter>} names its records with constant {@code dte}, run over all components or the ids given.
 * Its output is constant {@code header}, then constant {@code line} once per record, then constant {@code footer},
 * one per line. Their patterns may hold the record's properties {@code [$property]} (also {@code item},
 * {@code bagid}, {@code groupid}), property group values {@code [$group.key]} and exporter parameters
 * {@code [$param:name]}. Without a {@code line} a record is written as its toString. Constant {@code extension}
 * is the file extension; constant {@code grouper} splits {@link #generateFiles} into one file per group.
 */
public class ExporterControllerImpl implements ExporterController {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.exporter.ExporterControllerImpl");

    private static final String CONSTANT_DTE = "dte";
    private static final String CONSTANT_HEADER = "header";
    private static final String CONSTANT_LINE = "line";
    private static final String CONSTANT_FOOTER = "footer";
    private static final String CONSTANT_EXTENSION = "extension";
    private static final String CONSTANT_GROUPER = "grouper";

    private static final String KEY_PARAM = "param:";
    private static final String NL = "\n";

    private final RuntimeEnvironment system;
    private final Manager manager;
    private final DTEController dteController;
    private final Datamgr datamgr;

    /**
     * A copy-on-write list lets listeners be added or removed while runExporter is iterating over
     * them, without a ConcurrentModificationException.
     */
    private final List<ExporterOutputListener> listeners = new CopyOnWriteArrayList<ExporterOutputListener>();

    public ExporterControllerImpl(final RuntimeEnvironment system, final Manager manager,
                                  final DTEController dteController, final Datamgr datamgr) {
        this.system = system;
        this.manager = manager;
        this.dteController = dteController;
        this.datamgr = datamgr;
    }

    @Override
    public void addExporterOutputListener(final ExporterOutputListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeExporterOutputListener(final ExporterOutputListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<String> getAllExporters() {
        return datamgr.getExporterIds();
    }

    @Override
    public boolean existExporter(final String exporterName) {
        return datamgr.getExporterIds().contains(exporterName);
    }

    @Override
    public boolean existDataTransformer(final String dteName) {
        return dteController.existDataTransformer(dteName);
    }

    @Override
    public boolean existGrouper(final String grouper) {
        return dteController.existGrouper(grouper);
    }

    /**
     * Shared guard of the exporter lookups: an unknown id is logged here and turned into null,
     * which every caller checks before it uses the dataset.
     */
    private Dataset getExporter(final String exporterName) {
        if (!existExporter(exporterName)) {
            logger.error("No exporter with id '{}'", exporterName);
            return null;
        }
        return datamgr.getExporter(exporterName);
    }

    @Override
    public String getExporterExtension(final String exporterName) {
        Dataset exporter = getExporter(exporterName);
        // An exporter without an extension constant gives null, the same result as an unknown
        // exporter.
        return exporter == null ? null : exporter.lookUpConstant(CONSTANT_EXTENSION).orElse(null);
    }

    @Override
    @Deprecated
    public String getExporterData(final String exporterName) {
        return runExporter(exporterName);
    }

    @Override
    public String runExporter(final String exporterName) {
        // The cast selects the Collection overload rather than the URL one, and the null there
        // means every component of the configuration.
        return runExporter(exporterName, (Collection<String>) null);
    }

    @Override
    public String runExporter(final String exporterName, final Collection<String> componentIds) {
        return runExporter(exporterName, componentIds, Collections.<String, String>emptyMap());
    }

    /** @param componentIds the components to export; null means all of the configuration */
    @Override
    public String runExporter(final String exporterName, final Collection<String> componentIds,
                              final Map<String, String> exporterParams) {
        Dataset exporter = getExporter(exporterName);
        if (exporter == null) {
            return null;
        }
        // With null ids every component is taken; otherwise the facade configuration resolves only
        // the ids given.
        List<FacadeComponent> comps = componentIds == null
                ? manager.getFacadeConfiguration().getAllComponents()
                : manager.getFacadeConfiguration().resolveComponents(componentIds);
        String dte = exporter.lookUpConstant(CONSTANT_DTE).orElse(null);
        List<ItemRecord> records = dteController.getRecordSetFacade(dte, comps).getRecords();
        // A null parameter map becomes an empty one, so resolve can look up param keys without a
        // null check.
        String output = format(exporter, records, exporterParams == null
                ? Collections.<String, String>emptyMap() : exporterParams);

        ExporterOutputEvent event = new ExporterOutputEvent(this, exporterName, output);
        // Listeners are called in turn on this thread after the text is complete and before it is
        // returned to the caller.
        for (ExporterOutputListener listener : listeners) {
            listener.exporterRun(event);
        }
        return output;
    }

    @Override
    public void runExporter(final String exporterName, final URL url) {
        runExporter(exporterName, null, url);
    }

    @Override
    public void runExporter(final String exportername, final Collection<String> componentIds, final URL url) {
        // A null result means the exporter was unknown, so no file is written.
        String output = runExporter(exportername, componentIds);
        if (output == null) {
            return;
        }
        try {
            // A save failure is logged and not rethrown, so the caller gets no sign that the file
            // was not written.
            system.getLocalIO().save(url, output);
        } catch (Exception e) {
            logger.error("Could not write the output of exporter '" + exportername + "' to " + url, e);
        }
    }

    /** The records of the dte for the components in the configuration's groups of the given ids, one per line. */
    @Override
    public String formatDteAsString(final String dataTransformer, final Collection<String> groupNames) {
        // With a null exporter, format writes no header or footer and prints each record with its
        // toString.
        return format(null, dteController.getRecords(dataTransformer, groupNames),
                      Collections.<String, String>emptyMap());
    }

    /** The exporter's output over the records of the dte given, one file per group of the exporter's grouper. */
    @Override
    public List<byte[]> generateFiles(final String exporterName, final String dteName) {
        Dataset exporter = getExporter(exporterName);
        if (exporter == null) {
            return Collections.emptyList();
        }
        List<FacadeComponent> comps = manager.getFacadeConfiguration().getAllComponents();
        List<ItemSet> sets;
        // With a grouper, the components are split into groups and one record set is built per
        // group. Without one, a single set covers all components and the result holds exactly one
        // file.
        if (exporter.existConstant(CONSTANT_GROUPER)) {
            List<Group> groups = dteController.getGroupsFacade(exporter.getConstantValue(CONSTANT_GROUPER), comps);
            sets = dteController.getRecordSetsByGroup(dteName, groups);
        } else {
            sets = Collections.singletonList(dteController.getRecordSetFacade(dteName, comps));
        }
        List<byte[]> files = new ArrayList<byte[]>();
        for (ItemSet set : sets) {
            String output = format(exporter, set.getRecords(), Collections.<String, String>emptyMap());
            // The text is encoded as UTF-8, so the bytes do not depend on the platform's default
            // charset.
            files.add(output.getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    // ---------------------------------------------------------------- formatting

    private static String format(final Dataset exporter, final List<ItemRecord> records,
                                 final Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        // Header and footer are resolved without a record, so only [$param:name] keys can get a
        // value in them.
        if (exporter != null && exporter.existConstant(CONSTANT_HEADER)) {
            out.append(resolve(exporter.getConstantValue(CONSTANT_HEADER), null, params)).append(NL);
        }
        String line = exporter != null && exporter.existConstant(CONSTANT_LINE)
                ? exporter.getConstantValue(CONSTANT_LINE) : null;
        for (ItemRecord record : records) {
            // Each record ends with a newline, like the header and footer. For example, header H,
            // line [$id] and two records with ids a and b give H, a and b on separate lines, with
            // a trailing newline.
            out.append(line == null ? record.toString() : resolve(line, record, params)).append(NL);
        }
        if (exporter != null && exporter.existConstant(CONSTANT_FOOTER)) {
            out.append(resolve(exporter.getConstantValue(CONSTANT_FOOTER), null, params)).append(NL);
        }
        return out.toString();
    }

    /** Fills the pattern with the record's properties and the exporter parameters. */
    private static String resolve(final String pattern, final ItemRecord record, final Map<String, String> params) {
        Map<String, String> values = new HashMap<String, String>();
        // Each key is looked up on its own, so one pattern may mix parameters, record properties
        // and group values.
        for (String key : PatternResolver.getKeys(pattern)) {
            String value = null;
            if (key.startsWith(KEY_PARAM)) {
                // For the key param:lang, the parameter named lang is read from the map, and a
                // missing parameter leaves value null.
                value = params.get(key.substring(KEY_PARAM.length()));
            } else if (record != null) {
                value = record.getPropertyValue(key);
                // A key such as size.width that is not a plain property is read from the first
                // group named size under the key width. The check dot > 0 excludes keys that start
                // with a dot.
                int dot = key.indexOf('.');
                if (value == null && dot > 0) {
                    value = record.getFirstGroup(key.substring(0, dot)).get(key.substring(dot + 1));
                }
            }
            if (value == null) {
                // Unresolved keys are logged and left out of the values given to PatternResolver.
                logger.error("No value for '[${}]' in exporter pattern '{}'", key, pattern);
            } else {
                values.put(key, value);
            }
        }
        return new PatternResolver(values).resolve(pattern);
    }
}
