/*
 * Runs an exporter with the given parameters, sends its output string to the remote IO as a server
 * calculation, waits for the reply and turns it into a grid-backed datasource. The waiting
 * `datafetch` call and the `JobResultReporter` callback share the one-slot `replyQueue`: the
 * callback calls `jobDone`, which puts the reply, and `datafetch` polls it. Failures before or
 * after the wait yield `DataSource.NULL`, but a reply that never arrives yields plain null.
 */
package com.milaren.core.datasource;

import com.milaren.core.api.Manager;
import com.milaren.core.proto.GridTable;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.core.system.ResultReporter;
import com.milaren.core.system.io.RemoteIO;
import com.milaren.exporter.ExporterController;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles remote datafetch requests through the vbis controller. That is, it runs
 * an exporter, sends its output to the server and converts the reply to a datasource 
 *
 */
public class VbisDataSourceFetcher {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.datasource.RemoteJobHandler");

	private final String datasourceId;
	private final RemoteIO vbiscontroller;
	private ExporterController exporterController;
	
	/**
	 * Capacity one holds a single pending reply; `put` in `jobDone` blocks while an earlier reply
	 * is still untaken.
	 */
	private ArrayBlockingQueue<String> replyQueue = new ArrayBlockingQueue<String>(1);
	private Manager manager;

	private static final boolean DEBUGGING = false;

	public VbisDataSourceFetcher(String datasourceId, RemoteIO remoteIO, ExporterController excontroller) {
		this.datasourceId = datasourceId;
		this.vbiscontroller = remoteIO;
		this.exporterController = excontroller;
	}
	/**
	 * Takes both the remote IO and the exporter controller from the manager before storing it.
	 */
	public VbisDataSourceFetcher(String datasourceId, Manager manager) {
		this(datasourceId, manager.getVbisController(), manager.getExporterController());
		this.manager = manager;
	}
	

	public DataSource datafetch(String datafetchMethod, String exporterid, Map<String, String> datasourceParameters) {
		// Either missing collaborator ends the fetch before the exporter runs.
		if (vbiscontroller == null || exporterController == null) {
			return DataSource.NULL; 
		}
		
		String outputString = runExporter(exporterid, datasourceParameters);
		if (outputString == null) {
			logger.info("Exporter '{}' returned empty result. Aborting datafetch for datasource '{}'", exporterid, datasourceId);
			return DataSource.NULL;
		}

		logger.debug("Executing vbisjob : {}", datafetchMethod);
		if (logger.isDebugEnabled()) {
			logger.debug("Sending webservice request : {}", outputString);
		}

		// A fresh reporter is passed for each call; its `reportResult` forwards non-null results
		// to `jobDone`, which fills `replyQueue`.
		vbiscontroller.calculateOnServer(new JobResultReporter(), datafetchMethod, outputString);
		
		String reply = null;
		try {
			// Waits at most 60 seconds; `poll` returns null on timeout, while an interrupt lands
			// in the catch below.
			reply = replyQueue.poll(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("Got a timeout while waiting for remote reply", e);
			return DataSource.NULL;
		}
		
		logger.debug("Received remote reply: {}", reply);
		// A timed-out wait returns null here, not `DataSource.NULL`, so callers must handle both.
		if (reply == null) {
			return null;
		}

		DataSource result = GridDataSource.create(datasourceId, reply);
		return result;
	}

	private String runExporter(String exporterid, Map<String, String> datasourceParameters) {
		return exporterController.runExporter(exporterid, null, datasourceParameters);
	}

	/**
	 * Uses the grid table's column-name list and row lists directly as this datasource's columns
	 * and rows.
	 */
	private static class GridDataSource extends ListBasedDataSource {
		public GridDataSource(String id, List<String> columnnames, List<List<String>> values) {
			super(id);
			this.columnNames = columnnames;
			rows = values;
		}

		/**
		 * Parsing runs in two stages, string to `Tag` and then `Tag` to `GridTable`; a null from
		 * either stage gives `DataSource.NULL`.
		 */
		public static final DataSource create(String id, String resultXml) {
			Tag tag = stringToTag(resultXml);
			if (tag == null) {
				return DataSource.NULL;
			}
			
			GridTable table = ProtoReaderGeneral.parseMultiTable(tag);
			if (table == null) {
				return DataSource.NULL;
			}
			
			return new GridDataSource(id, table.getColumnNamesAsList(), table.asListOfLists());
		}
	}

	private static Tag stringToTag(String resultXml) {
		Tag tag = null;

		StringReader reader = new StringReader(resultXml);

		try {
			DFParser parser = new DFParser(reader, "WebserviceGridReader");
			tag = parser.parse();
		} catch (IOException e) {
			logger.error("Error parsing input: {}", resultXml, e);
			return null;
		}

		return tag;
	}

	/**
	 * This method is called when a reply is received from the server. It stores the reply to the queue,
	 * to let the other thread know that the reply has arrived.
	 *
	 * @param reply
	 */
	public void jobDone(String reply) {
		try {
			replyQueue.put(reply);
		} catch (InterruptedException e) {
			// Ok, this should never happen, as the dequeue is done from the other thread. logging.
			logger.error("Could not store received message", e);
		}
	}

	private class JobResultReporter implements ResultReporter {
		@Override
		public void reportResult(String result)
		{
			// A null result is dropped without reaching the queue, so the waiting `datafetch` runs
			// into its 60-second timeout.
			if (result == null) {
				logger.error("Received invalid result");
				return;
			}
			
			jobDone(result);
		}
	}
}
