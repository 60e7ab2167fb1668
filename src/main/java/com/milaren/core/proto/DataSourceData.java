/*
 * Describes a data source read from a configuration tag: its source type, source, parameters,
 * mapping from source columns to IDs, shadow columns, exporter, delimiter and file encoding. The
 * Builder walks the tag and its child tags, and the private constructor copies the builder's
 * values. The constructor replaces missing parameters, column mapping and shadow columns with
 * empty ones, so readers never meet null for these. Shadow columns compare by value, so they can
 * be matched in sets or lists.
 */
package com.milaren.core.proto;

import com.google.common.base.Objects;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceData extends ProtoDataset {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceData.class.getName());

    public final DataSourceType sourceType;
    public final String source;
    public final DataSourceParameters parameters;
    public final Map<String, String> columnMapping;
    public final List<ShadowColumnData> shadowColumns;
    public final String exporter;
    private final String delimiter;
    private final String fileEncoding;

    public enum DataSourceType {
        CSV, CSVMULTI, REMOTE, WEBSERVICE;

        /**
         * Matches the enum name case-insensitively, e.g. "csvmulti" gives CSVMULTI. An unknown
         * name is logged and gives null, and a null value throws.
         */
        static DataSourceType parse(final String value) {
            try {
                return valueOf(value.toUpperCase());
            } catch (final IllegalArgumentException e) {
                logger.error("Unknown datasourcetype: {}", value);
                return null;
            }
        }
    }

    private DataSourceData(final Builder builder) {
        // The base gets no name and the DATASOURCE dataset type; the proto ID comes from the
        // builder.
        super(null, ProtoDataset.DataSetType.DATASOURCE);
        setProtoId(builder.protoId);

        this.sourceType = builder.type;
        this.source = builder.source;
        // Missing parts become shared empty instances, so callers can iterate them without null
        // checks.
        this.parameters = builder.parameters == null ? DataSourceParameters.EMPTY : builder.parameters;
        this.columnMapping = setColumnMapping(builder.columnMapping);
        this.shadowColumns = setShadowColumns(builder.shadowColumns);
        this.exporter = builder.exporter;
        this.delimiter = builder.delimiter;
        this.fileEncoding = builder.fileEncoding;
    }

    /**
     * Returns the given map unchanged, or the immutable empty map for null.
     */
    private Map<String, String> setColumnMapping(final Map<String, String> map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        return map;
    }

    private List<ShadowColumnData> setShadowColumns(final List<ShadowColumnData> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public String getFileEncoding() {
        return this.fileEncoding;
    }

    public static class Builder implements com.milaren.util.Builder<DataSourceData> {
        private final ProtoId protoId;
        private DataSourceType type;
        private String source;
        private DataSourceParameters parameters;
        public String delimiter;
        public String fileEncoding;
        private Map<String, String> columnMapping;
        private List<ShadowColumnData> shadowColumns;
        private String exporter = null;

        public Builder(final Tag tag) {
            protoId = new ProtoId.Builder(tag).build();
            String sourcetypestr = null;
            // A tag named "webservice" fixes the type regardless of any sourcetype attribute;
            // other tags take the type from that attribute.
            if (tag.nameIs(DataSourceType.WEBSERVICE.name().toLowerCase())) {
                sourcetypestr = DataSourceType.WEBSERVICE.name().toLowerCase();
            } else {
                sourcetypestr = tag.getParameter("sourcetype", true);
            }
            type = DataSourceType.parse(sourcetypestr);
            source = tag.getParameter("source", true);

            // Child tags other than the three below are ignored. A repeated child of the same kind
            // replaces what the earlier one produced, since each parse starts a new collection.
            for (final Tag subTag : tag) {
                if (subTag.nameIs("parameters")) {
                    parseParameters(subTag);
                } else if (subTag.nameIs("columnmapping")) {
                    parseColumns(subTag);
                } else if (subTag.nameIs("shadowcolumns")) {
                    parseShadowColumns(subTag);
                }
            }

            this.exporter = tag.getParameter("exporter");
            this.delimiter = tag.getParameter("delimiter");
            this.fileEncoding = tag.getParameter("fileEncoding");

        }

        private void parseColumns(final Tag tag) {
            columnMapping = new HashMap<>();

            for (final Tag subtag : tag) {
                final String id = subtag.getParameter("id", true);
                final String sourcecolumn = subtag.getParameter("valuecolumn", true);
                // The map goes from source column to ID, the reverse of the attribute order: id
                // "price" with valuecolumn "c3" stores "c3" to "price". A repeated source column
                // keeps the last ID.
                columnMapping.put(sourcecolumn, id);
            }
        }

        private void parseShadowColumns(final Tag tag) {
            shadowColumns = new ArrayList<>();

            for (final Tag subtag : tag) {
                final String id = subtag.getParameter("id", true);
                final String keyColumn = subtag.getParameter("keycolumn", true);
                final String valueColumn = subtag.getParameter("valuecolumn", true);
                // The type defaults to "editpersist" when absent.
                String type = subtag.getParameter("type", "editpersist");
                final boolean persist = Boolean.parseBoolean(subtag.getParameter("persist", "true"));

                // persist is parsed with Boolean.parseBoolean, so any value other than "true" in
                // any letter case counts as false. A false value forces type "edit", overriding
                // any type attribute.
                if (!persist) {
                    logger.warn(DebugController.DEPRECATED, "Attribbute persist is deprecated. Please use attribute type instead");
                    type = "edit";
                }

                final ShadowColumnData shadowColumnData = new ShadowColumnData(
                        id, ShadowColumnType.parse(type), keyColumn, valueColumn);

                shadowColumns.add(shadowColumnData);
            }
        }

        private void parseParameters(final Tag tag) {
            parameters = new DataSourceParameters.Builder(tag).build();
        }

        @Override
        public DataSourceData build() {
            return new DataSourceData(this);
        }
    }

    public enum ShadowColumnType {
        EDIT, EDITPERSIST, ACCESSPERSIST;

        public static ShadowColumnType parse(final String value) {
            try {
                return valueOf(value.toUpperCase());
            } catch (final IllegalArgumentException e) {
                logger.warn("Unknown type {}", value);
                return null;
            }
        }
    }

    public static class ShadowColumnData {

        public final String id;
        public final ShadowColumnType type;
        public final String keyColumn;
        public final String valueColumn;

        public ShadowColumnData(final String id, final ShadowColumnType type, final String keyColumn,
                                final String valueColumn) {
            this.id = id;
            this.type = type;
            this.keyColumn = keyColumn;
            this.valueColumn = valueColumn;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof ShadowColumnData)) {
                return false;
            }
            final ShadowColumnData other = (ShadowColumnData) obj;

            // id and both column names must be non-null on this side, while type is compared by
            // identity because enum constants are singletons. hashCode uses the same four fields,
            // so equal objects hash alike.
            return id.equals(other.id) && keyColumn.equals(other.keyColumn) && valueColumn.equals(other.valueColumn)
                    && type == other.type;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                    new Object[]{this.id, this.keyColumn, this.valueColumn, this.type});
        }

        @Override
        public String toString() {
            return "id: " + this.id + " keycolumn: " + this.keyColumn + " valuecolumn: " + this.valueColumn + " type: " + this.type;
        }
    }
}
