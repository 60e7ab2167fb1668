package com.milaren.core.proto.reader;

import com.milaren.core.proto.DataSourceData;
import com.milaren.core.proto.Proto;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Datasources. Only table datasources are handled at the moment.
 */
public class ProtoReaderDataSource extends ProtoReader {

	/**
	 * Logging for this class appears under this literal name, not the class name.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.reader.ProtoReaderDataSources");

	@Override
	public Proto parseTag(final Tag t) {
		if (t.nameIs("datasource")) {
			// used as a DataSource for populating 'lazy' tables
			return parseTableDataSource(t);
		} else {
			logger.error(DebugController.MODEL, "Unknown datasource: {}", t.getName());
		}
		return null;
	}

	private final DataSourceData parseTableDataSource(final Tag tag) {
		DataSourceData ds = new DataSourceData.Builder(tag).build();
		return ds;
	}
}
