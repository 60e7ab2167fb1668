package com.milaren.core.proto.reader;

import com.milaren.core.api.Dataset;
import com.milaren.core.proto.GridTable;
import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoCustomClass;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.ProtoList;
import com.milaren.core.proto.Table;
import com.milaren.core.proto.VisualData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A class containing the static methods for 'low level' parsing things, tags, and subtags , etc to resemble the protos they are composed of. */
public class ProtoReaderGeneral {

	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderGeneral.class.getName());

	public static final int MODE_3DF = 1;
	public static final int MODE_3PM = 2;
	/**
	 * Static, so setMode affects every reader afterwards, in all threads, until it is set again.
	 */
	private static int mode = MODE_3DF;

	/**
	 * Calling this class sets some modes used while reading {@link Table}s. Default is 3DF.<br>
	 * {@link #MODE_3DF} XML that are <em>not</em> 3PM (3DF)<br>
	 * {@link #MODE_3PM} 3PM XML (using new syntax)
	 * 
	 * @param m
	 *            The mode to set.
	 */
	public static void setMode(final int m) {
		if (m == MODE_3PM) {
			logger.trace(DebugController.TEST, "Reading a 3PM-file");
		}
		mode = m;
	}

	/** Returns 'true' if the mode is set to parsing 3PM. */
	public static final boolean is3PM() {
		return mode == MODE_3PM;
	}

	/** Tells the Reader to which parser to forward parsing, with "t" as the 'head' tag. */
	public Proto parseTag(final Tag t) {
		if (t.nameIs("list")) {
			return parseList(t);
		}
		if (t.nameIs("table")) {
			return parseTable(t);
		}
		if (t.nameIs("data")) {
			return parseConstant(t);
		}
		if (t.nameIs("constant")) {
			return parseConstant(t);
		}
		if (t.nameIs("multitable")) {
			return parseMultiTable(t);
		}
		if (t.nameIs("grid")) {
			logger.warn(DebugController.DEPRECATED, "Use of grid is deprecated. Use datasource instead.");
			return parseMultiTable(t);
		}

		logger.warn("didn't recognize Tag: {}", t.getName());
		return null;
	}

	/**
	 * Parse a single list. Will decide wether it's in "list=()" form, or subtags "le" (list element) or "de".
	 * 
	 * @param tag
	 *            The list tag.
	 * @return The parsed list.
	 */
	protected final ProtoList parseList(final Tag tag) {
		final String contentType = tag.getParameter("content", "string");

		final ProtoList p = new ProtoList(contentType);

		parseProto(p, tag);

		// Child tags take priority. As soon as there is one child, the 'list' attribute is
		// ignored.
		if (tag.getNumberTags() > 0) {
			// is it old-style : <de id="1" /><de id="2" /><de id="3" />
			for (Tag subTag : tag) {
				if (subTag.nameIs("de") || subTag.nameIs("le")) {
					// Content wins over the 'id' attribute. A "de"/"le" with neither adds the
					// literal "not_set".
					if (subTag.hasContent()) {
						p.addToList(subTag.getContent());
					} else {
						String value = subTag.getParameter("id", "not_set");
						p.addToList(value);
					}
				} else {
					logger.error("unknown  : {}", subTag);
				}
			}
		} else {
			// if no children, then parse 'list="()"'-style
			String list = tag.getParameter("list", "()");
			Iterable<String> items = ParserUtil.parseStrings(list);
			for (String item : items) {
				if (item == null) {
					logger.error("list contained null value : {}", list);
				} else {
					p.addToList(item);
				}
			}
		}

		return p;
	}

	/**
	 * Parse a single {@link Table}.
	 * 
	 * @param tag
	 *            The table tag.
	 * @return The Table (could be referenced in other objects).
	 */
	public static final Table parseTable(final Tag tag) {
		// DEV TODO need to recheck how to parse
		final String inType = tag.getParameter("intype", "string");
		final String outType = tag.getParameter("outtype", "string");
		final Table p = new Table(inType, outType);
		parseProto(p, tag);
		for (Tag subTag : tag) {
			if (subTag.nameIs("entry")) {
				String in = subTag.getParameter("in", true);
				String out = subTag.getParameter("out", true);
				p.addEntry(in, out);
			} else if (subTag.nameIs("metadata")) {
				// Metadata children are accepted only in 3PM mode. Otherwise they are logged as
				// unknown.
				if (is3PM()) {
					logger.trace(DebugController.TEST, "found metadata subtag : {}", subTag);
				} else {
					logger.error("unknown subtag : {}", subTag);
				}
			} else {
				logger.error("unknown subtag : {}", subTag);
			}
		}
		return p;
	}

	/** Reads and builds a <em>single</em> constant, that wouldn't have to be the "content"-attribute of something for the one using it. */
	protected static final Proto parseConstant(final Tag t) {
		final Proto p = new Proto(1);

		parseProto(p, t);

		String value = t.getParameter("value");
		p.setDataValue(value);

		return p;
	}

	/**
	 * Builds a {@link GridTable}.
	 * 
	 * @param tag
	 *            The multitable tag.
	 * @return The parsed GridTable.
	 */
	public static final GridTable parseMultiTable(final Tag tag) {
		final GridTable result = new GridTable();
		parseProto(result, tag);

		Tag dstag = tag.getSubtag("tablesource");
		if (dstag != null) {
			String type = dstag.getParameter("sourcetype");
			String file = dstag.getParameter("file");
			// Only the exact string "true" turns on the header line.
			boolean headerline = "true".equals(dstag.getParameter("headerline"));
			// A CSV source with a file returns at once, and any columns or rows in the tag are
			// ignored. Other source types, or a missing file, fall through to the inline parse.
			if ("csv".equals(type)) {
				if (file != null) {
					result.setCSVSource(file, headerline);
					result.setFileName(file);
					return result;
				} else {
					logger.error("MODELERROR - encountered a source without a filename on multitable : {}", result);
				}
			}
		}

		Tag cstag = tag.getSubtag("columns");
		// Without a "columns" tag, rows are sorted by their order. With columns, rows are added in
		// document order.
		if (cstag == null) {
			return parseMultitableFromRows(tag, result);
		}
		for (Tag ctag : cstag) {
			if (ctag.nameIs("column")) {
				parseMultiTableColumn(ctag, result);
			} else {
				logger.error("unrecognized subtag under 'columns' : {}", ctag);
			}
		}

		for (Tag subTag : tag) {
			if (subTag.nameIs("columns") || subTag.nameIs("tablesource")) {
				continue;
			}
			if (subTag.nameIs("row")) {
				GridTable.GridTableRowData row = parseMultiTableRow(subTag);
				result.addRow(row);
			} else if (subTag.nameIs("metadata")) {
				// skip
			} else {
				logger.error("unknown subtag : {}", subTag);
			}
		}
		return result;
	}

	/**
	 * Comparator-version.
	 * 
	 * @param tag
	 *            The multitable tag.
	 * @param p
	 *            The table to add the rows to.
	 * @return The given table.
	 */
	private static GridTable parseMultitableFromRows(final Tag tag, final GridTable p) {
		final List<GridTable.GridTableRowData> rows = new ArrayList<GridTable.GridTableRowData>();
		for (Tag subTag : tag) {
			if (subTag.nameIs("columns") || subTag.nameIs("tablesource")) {
				continue;
			}
			if (subTag.nameIs("row")) {
				GridTable.GridTableRowData row = parseMultiTableRow(subTag);
				rows.add(row);
			} else if (subTag.nameIs("metadata")) {
				// skip
			} else {
				logger.error("unknown subtag : {}", subTag);
			}
		}
		// now, sort them by their "order" (-1 is set by default if not written)
		Collections.sort(rows, GridTable.GridTableRowData.COMPARATOR);
		for (GridTable.GridTableRowData row : rows) {
			p.addRowWithoutColums(row);
		}
		return p;
	}

	/**
	 * Using {@link TreeMap}.
	 * 
	 * @param tag
	 *            The multitable tag.
	 * @param p
	 *            The table to add the rows to.
	 * @return The given table.
	 */
	private static GridTable parseMultitableFromRows_tree(final Tag tag, final GridTable p) {
		// uses a TreeMap to keep them... sorted by row-number
		final Map<Integer, GridTable.GridTableRowData> rows = new TreeMap<Integer, GridTable.GridTableRowData>();
		for (Tag subTag : tag) {
			if (subTag.nameIs("columns") || subTag.nameIs("tablesource")) {
				continue;
			}
			if (subTag.nameIs("row")) {
				GridTable.GridTableRowData row = parseMultiTableRow(subTag);
				rows.put(row.order, row);
			} else if (subTag.nameIs("metadata")) {
				// skip
			} else {
				logger.error("unknown subtag : {}", subTag);
			}
		}
		for (GridTable.GridTableRowData row : rows.values()) {
			p.addRowWithoutColums(row);
		}
		return p;
	}

	/**
	 * Parse a single column data for a {@link GridTable}.
	 * 
	 * @param tag
	 *            The column tag.
	 * @param table
	 *            The table the column is added to.
	 * @return The added column.
	 */
	private static final GridTable.GridTableColumnData parseMultiTableColumn(final Tag tag, final GridTable table) {
		String cid = tag.getParameter("id", true);
		int order = ParserUtil.parseInt(tag.getParameter("order", "-1"));
		GridTable.GridTableColumnData cdata = table.addColumn(cid, order);
		String tmp = tag.getParameter("content", null);
		// 'valuetype' overrides 'content'. When both are missing, the column keeps the content
		// type addColumn gave it.
		tmp = tag.getParameter("valuetype", tmp);
		if (tmp != null) {
			cdata.setContentType(Table.ContentType.parse(tmp));
		}
		return cdata;
	}

	/**
	 * This builds a row of a {@link GridTable}.
	 * 
	 * @param tag
	 *            The row tag.
	 * @return The parsed row.
	 */
	private static GridTable.GridTableRowData parseMultiTableRow(final Tag tag) {
		// A repeated colid overwrites the earlier value, so the last one wins.
		final Map<String, String> row = new HashMap<String, String>();
		for (Tag subTag : tag) {
			if (subTag.nameIs("entry")) {
				String colid = subTag.getParameter("colid", true);
				String value = subTag.getParameter("value", true);
				row.put(colid, value);
			} else if (subTag.nameIs("param")) // DEV TODO DEPRECATED - this is kind of wrong to use the intended
			// 'component:param'
			{
				String colid = subTag.getParameter("id", true);
				String value = subTag.getParameter("value", true);
				row.put(colid, value);
			} else {
				logger.error("Only 'entry' subtags allowed. Found : {}", subTag);
			}
		}
		String orderstr = tag.getParameter("order", "-1");
		// A non-integer order throws NumberFormatException out of the whole table parse. Columns
		// instead go through ParserUtil.parseInt.
		int order = Integer.parseInt(orderstr);
		GridTable.GridTableRowData rowData = new GridTable.GridTableRowData(row, order);
		return rowData;
	}

	/**
	 * Builds and sets the properties of a {@link Proto}. (id, type)
	 * 
	 * @param p
	 *            The proto to set the properties on.
	 * @param t
	 *            The tag to read from.
	 */
	protected static final void parseProto(final Proto p, final Tag t) {
		parseProto(p, t, null);
	}

	/**
	 * Builds and sets the properties of a {@link Proto}. (id, type) Also parses a customclass, if the classname is found in
	 * parameter 'customclass' or 'custom'.
	 * 
	 * @param p
	 *            The proto to set the properties on.
	 * @param tag
	 *            The tag to read from.
	 * @param defid
	 *            The default id.
	 */
	protected static final void parseProto(final Proto p, final Tag tag, final String defid) {
		// The id is set first so that getID() is available for the custom-class error message.
		ProtoId protoId = new ProtoId.Builder(tag, defid).build();
		p.setProtoId(protoId);

		// Optionally set a custom class
		try {
			String customClassName = tag.getParameter("customclass");
			// 'custom' overrides 'customclass'. When the class cannot be built, the error is
			// logged and the proto keeps no custom class.
			customClassName = tag.getParameter("custom", customClassName);
			ProtoCustomClass custom = new ProtoCustomClass(customClassName);
			p.setCustomClass(custom);
		} catch (final IllegalArgumentException e) {
			logger.error("Error while instatiating customclass for proto with id=" + p.getID(), e);
		}
	}

	protected static final void parseProtoVisual(final VisualData p, final Tag t) {
		parseProtoVisual(p, t, null);
	}

	/**
	 * This parses and as well sets the VRML-id/visual id.
	 * 
	 * @param p
	 *            The visual data to set the properties on.
	 * @param t
	 *            The tag to read from.
	 * @param defid
	 *            The default id.
	 */
	protected static final void parseProtoVisual(final VisualData p, final Tag t, final String defid) {
		// parseProto runs first because p.getID() is both the default visualid and part of the
		// deprecation log.
		parseProto(p, t, defid);

		// the id of the visual-thing, usually just the same as the general id.
		String vid = t.getParameter("vrmlid");
		// The deprecated vrmlid is still used when present, and visualid is then ignored.
		// Precedence is vrmlid, then visualid, then id.
		if (vid != null) {
			logger.error(DebugController.DEPRECATED, "Attribute vrmlid is deprecated, please use visualid instead on {}", p.getID());
		} else {
			vid = t.getParameter("visualid", p.getID());
		}

		// the id of the visual / model to use
		p.setVisualId(vid);
	}

	/** creates a "plain" parser, without any other fancy or "extended version" capabilities and forwards. */
	public static final Dataset parseExtraData(final Tag tag) {
		return parseExtraData(new ProtoReader(), tag);
	}

	/** Wraps a set of extradata in a {@link ProtoDataset}. */
	protected static final ProtoDataset parseExtraData(final ProtoReader parser, final Tag tag) {
		final ProtoDataset set = new ProtoDataset(parser, ProtoDataset.DataSetType.EXTRADATA);

		parseProto(set, tag, tag.getName());
		parseDataset(set, tag);
		return set;
	}

	protected static final void parseDataset(final ProtoDataset set, final Tag tag) {
		// 'source' overrides 'file'. The filename is set only when one of them is present, but the
		// template is set even when null. Child tags are parsed last, after both.
		String file = tag.getParameter("file");
		file = tag.getParameter("source", file);
		if (file != null) {
			set.setFileName(file);
		}

		String template = tag.getParameter("template");
		set.setTemplateid(template);

		set.parseTags(tag);
	}
}
