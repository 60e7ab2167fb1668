/*
 * Builds, caches and clears data sources defined in the model. getDataSource fills the parameters
 * from the definition and looks the resulting key up in the cache. On a miss it creates a CSV,
 * remote or webservice source, applies the column mapping and wraps it with shadow columns. Shadow
 * columns sit in a separate map per key, so refresh drops cached sources but keeps shadow columns,
 * while reset drops both. The cache methods are synchronized on this manager; the shadow-data
 * accessors are not.
 */
package com.milaren.core.datasource;

import com.milaren.core.api.Manager;
import com.milaren.core.proto.DataSourceData;
import com.milaren.core.proto.DataSourceParameter;
import com.milaren.core.proto.DataSourceParameters;
import com.milaren.core.system.io.CSVDatabase;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.util.PatternResolver;
import com.milaren.util.debug.DebugController;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceManager {

    private static final Logger logger = LoggerFactory
            .getLogger("com.milaren.core.datasource.DataSourceManager");

    private final Manager manager;
    /**
     * Model definitions by id, taken once from the data manager at construction.
     */
    private final Map<String, DataSourceData> definitions;
    private final Map<DataSourceKey, DataSource> dataSourceCache = new HashMap<DataSourceKey, DataSource>();

    /**
     * Shadow columns per key; the whole map can be replaced through setShadowData, and it outlives
     * refresh.
     */
    private Map<DataSourceKey, List<ShadowColumn>> shadowData = new HashMap<DataSourceKey, List<ShadowColumn>>();

    public DataSourceManager(Manager manager) {
        this.manager = manager;
        definitions = manager.getDatamgr().getDataSources();
    }

    /**
     * Unknown ids and creation failures return DataSource.NULL rather than null or an exception.
     * Failures are not cached, so a later call retries creation.
     */
    public synchronized DataSource getDataSource(String dataSourceId, Map<String, String> values) {
        DataSourceData dsd = definitions.get(dataSourceId);
        if (dsd == null) {
            logger.error(DebugController.MODEL, "No datasource defined with id: {}", dataSourceId);
            return DataSource.NULL;
        }

        DataSourceParameters params = dsd.parameters;
        // Filling first makes the key depend on every declared parameter. Omitting a value or
        // passing one equal to the default gives the same key, and values not declared in the
        // model are dropped.
        Map<String, String> keyValues = fillValues(params, values);
        DataSourceKey dsKey = new DataSourceKey(dataSourceId, keyValues);
        if (dataSourceCache.containsKey(dsKey)) {
            return dataSourceCache.get(dsKey);
        }

        try {
            DataSource ds = createDataSource(dsd, keyValues);
            ds = wrapWithShadowColumn(dsd, dsKey, ds);
            dataSourceCache.put(dsKey, ds);
            return ds;
        } catch (IOException e) {
            logger.error(DebugController.MODEL, "Could not create datasource={}", dataSourceId, e);
            return DataSource.NULL;
        }
    }

    /**
     * Fills the values in the parameters definition with the values in the values map.
     * This method ensures all parameters defined in the model are present in the result.
     * <p/>
     * Note that the parameter value is the last resort after the values map was searched.
     *
     * @param params the table in the model defining the parameters
     * @param values the values passed
     * @return the parameter values keyed by parameter key
     */
    public Map<String, String> fillValues(DataSourceParameters params, Map<String, String> values) {
        // Example: a parameter size with default 'M' and a parameter colour with no default, given
        // {colour: red}, yield {size: M, colour: red}. Given no values, colour maps to null after
        // an error is logged. A definition without parameters gives an immutable empty map.
        if (params.size() == 0) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<String, String>(params.size());
        for (DataSourceParameter param : params) {
            String key = param.key;
            if (values != null && values.containsKey(key)) {
                result.put(key, values.get(key));
            } else {
                if (param.value == null) {
                    logger.error("Required parameter '{}' not defined while creating datasource. Attempting anyway.", key);
                }
                result.put(key, param.value);
            }
        }
        return result;
    }

    private DataSource createDataSource(DataSourceData dsd, Map<String, String> keyValues) throws IOException {
        String dataSourceId = dsd.getID();

        DataSource result = DataSource.NULL;
        // CSV passes the parameters to the database itself, while CSVMULTI uses them only to
        // resolve a pattern in the source path to one file.
        switch (dsd.sourceType) {
            case CSV:
                URL url = getDataSourceURL(dsd.source);
                result = new CSVDatabase(dsd.getID(), url, dsd.getDelimiter(), dsd.getFileEncoding(), keyValues);
                break;
            case CSVMULTI:
                PatternResolver patternResolver = new PatternResolver(keyValues);
                String path = patternResolver.resolve(dsd.source);
                url = getDataSourceURL(path);
                result = new CSVDatabase(dsd.getID(), url, dsd.getDelimiter(), dsd.getFileEncoding());
                break;
            case REMOTE:
                // REMOTE and WEBSERVICE hand fetching to helper fetchers that are built anew on
                // each call.
                ServiceBusDataFetcher handler = new ServiceBusDataFetcher(manager.getServiceBusClient());
                result = handler.datafetch(dsd.getID(), dsd.source, keyValues);
                break;
            case WEBSERVICE:
                VbisDataSourceFetcher vbishandler = new VbisDataSourceFetcher(dsd.getID(), manager);
                result = vbishandler.datafetch(dsd.source, dsd.exporter, keyValues);
                break;
            // Unsupported types keep DataSource.NULL, on which the column mapping below has no
            // effect.
            default:
                logger.error(DebugController.MODEL, "Not implemented yet: " + dsd.sourceType);
                break;
        }

        // The model's column mapping is applied to the created source before it is wrapped or
        // cached.
        if (result != null) {
            result.setColumnMapping(dsd.columnMapping);
        }

        return result;
    }

    private DataSource wrapWithShadowColumn(DataSourceData dsd, DataSourceKey dsKey, DataSource ds) {
        // Without shadow columns in the model, the source is returned unwrapped.
        if (!dsd.shadowColumns.isEmpty()) {
            List<ShadowColumn> shadowColumns = getSavedData(dsd.shadowColumns, dsKey);
            // Problems are only logged; the wrapper is built even when a shadow column names a
            // column the source lacks.
            checkShadowColumnsForErrors(ds, shadowColumns);
            ds = new ShadowDataSource(ds, shadowColumns);
        }
        return ds;
    }

    private List<ShadowColumn> getSavedData(List<DataSourceData.ShadowColumnData> shadowColumnDatums, DataSourceKey dsKey) {

        // Existing shadow columns for an equal key are reused, so a source rebuilt after refresh
        // gets the same column objects.
        if (shadowData.containsKey(dsKey)) {
            return shadowData.get(dsKey);
        }

        List<ShadowColumn> shadowColumns = new ArrayList<ShadowColumn>(shadowColumnDatums.size());
        for (DataSourceData.ShadowColumnData shadowColumnData : shadowColumnDatums) {
            ShadowColumn shadowColumn = ShadowColumn.create(shadowColumnData);
            shadowColumns.add(shadowColumn);
        }
        shadowData.put(dsKey, shadowColumns);

        return shadowColumns;
    }

    private void checkShadowColumnsForErrors(DataSource ds, List<ShadowColumn> shadowColumns) {
        for (ShadowColumn sc : shadowColumns) {
            int keyIndex = ds.getColumnIndex(sc.keyColumn);
            int valIndex = ds.getColumnIndex(sc.valueColumn);
            // Index -1 marks a missing column, as list-based sources return for unknown names.
            if (keyIndex == -1 || valIndex == -1) {
                logger.error(DebugController.MODEL, "Something is wrong with the definition of shadowcolumn={}", sc.id);
            }
        }
    }

    private URL getDataSourceURL(String path) throws IOException {
        ResourceLocator locator = manager.getSystem().getResourceLocator();
        final URL url = locator.getResource(path);
        // A missing resource becomes an IOException, which getDataSource turns into
        // DataSource.NULL.
        if (url == null) {
            throw new IOException("No data source file found: " + path);
        }
        return url;
    }

    /**
     * Returns the live map, not a copy; both reset methods remove entries from it.
     */
    public Map<DataSourceKey, List<ShadowColumn>> getShadowData() {
        return shadowData;
    }

    /**
     * Replaces the map used for later lookups; later resets then clear the passed-in map itself.
     */
    public void setShadowData(Map<DataSourceKey, List<ShadowColumn>> savedShadowData) {
        shadowData = savedShadowData;
    }

    /**
     * Returns the first definition, in the map's iteration order, whose id equals the key's id and
     * whose parameters match the key's parameter names; null when none matches.
     */
    public DataSourceData getModelDataSource(DataSourceKey key) {
        for (DataSourceData dataSourceData : definitions.values()) {
            if (key.matchDataSource(dataSourceData)) {
                return dataSourceData;
            }
        }
        return null;
    }

    /**
     * Clears both cached sources and shadow columns, so the next getDataSource builds fresh shadow
     * columns as well.
     */
    public synchronized void reset() {
        dataSourceCache.clear();
        shadowData.clear();
    }

    public synchronized void reset(String dataSourceId) {
        // Every cached entry with this id is removed, whatever its parameter values.
        Iterator<DataSourceKey> dsKeyIterator = dataSourceCache.keySet().iterator();
        boolean found = false;
        while (dsKeyIterator.hasNext()) {
            DataSourceKey key = dsKeyIterator.next();
            if (dataSourceId.equals(key.getId())) {
                // Remove cached datasource
                dsKeyIterator.remove();
                found = true;
            }
        }

        // found reflects only the source cache; shadow columns for the id are removed below in
        // either case.
        if (!found) {
            if (!definitions.containsKey(dataSourceId)) {
                logger.error("reset - no datasource with id '{}' defined.", dataSourceId);
            } else {
                logger.info("reset - datasource with id '{}' was not created yet so nothing to reset.", dataSourceId);
            }
        }

        Iterator<DataSourceKey> shadowKeyIterator = shadowData.keySet().iterator();
        while (shadowKeyIterator.hasNext()) {
            DataSourceKey key = shadowKeyIterator.next();
            if (dataSourceId.equals(key.getId())) {
                // Remove shadow columns
                shadowKeyIterator.remove();
            }
        }
    }

    /**
     * Clears cached sources only; shadow columns are kept and reattached when sources are rebuilt.
     */
    public synchronized void refresh() {
        dataSourceCache.clear();
    }

    /**
     * Same removal as reset(String), but shadow columns for the id stay in place.
     */
    public synchronized void refresh(String dataSourceId) {
        Iterator<DataSourceKey> dsKeyIterator = dataSourceCache.keySet().iterator();
        boolean found = false;
        while (dsKeyIterator.hasNext()) {
            DataSourceKey key = dsKeyIterator.next();
            if (dataSourceId.equals(key.getId())) {
                // Remove cached datasource
                dsKeyIterator.remove();
                found = true;
            }
        }

        if (!found) {
            if (!definitions.containsKey(dataSourceId)) {
                logger.error("refresh - no datasource with id '{}' defined.", dataSourceId);
            } else {
                logger.info("refresh - datasource with id '{}' was not created yet so nothing to refresh.", dataSourceId);
            }
        }

    }

}
