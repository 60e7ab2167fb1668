/*
 * Reads the subtags of a component tag into a GenericComponentData. parse handles state, cursor,
 * extra data, measurements and measurement points in that order, and each step reads one named
 * subtag and stores its result on comp through a setter. Cursor, extra data and measurements are
 * skipped when their subtag is absent. State handling depends on is3PM(): in 3pm syntax the
 * component tag itself is parsed as the state. Every member is static and the constructor is
 * private, so the class is used only through its static calls.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.CursorData;
import com.milaren.core.proto.GenericComponentData;
import com.milaren.core.proto.MeasurementPointsData;
import com.milaren.core.proto.PredefinedMeasurementData;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.proto.StaticMeasurementData;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderGenericComponent  extends ProtoReaderGeneral {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.core.proto.reader.ProtoReaderGenericComponent");
	private static final String TAG_PREDEFINED = "predefined";

	private ProtoReaderGenericComponent() {
	}

	/**
	 * Shared entry point, also called by ProtoReaderGroup after it has filled in the
	 * group-specific fields. comp must already have its name and ID, because parseState logs the
	 * name and passes the ID on to state parsing.
	 */
	static final void parse(Tag tag, GenericComponentData comp) {
		parseState(tag, comp);
		parseCursor(tag, comp);
		parseExtraData(tag, comp);
		parseMeasurements(tag, comp);

		parseMeasurementPoints(tag, comp);
	}

	/***
	 * Parses the measurementpoints tag on a component
	 */
	private static void parseMeasurementPoints(Tag tag,
			GenericComponentData comp) {
		// Unlike the other sections, this one is not skipped when the subtag is missing, so a null
		// subTag goes straight to the builder.
		Tag subTag = tag.getSubtag("measurementpoints");
		MeasurementPointsData mpd = new MeasurementPointsData.Builder(subTag).build();
		comp.setMeasurementPointsData(mpd);
	}

	private static final void parseState(Tag tag, GenericComponentData comp) {
		Tag subTag = tag.getSubtag("state");
		// A missing state subtag is an error only outside 3pm syntax. In 3pm mode the else branch
		// runs even when subTag is null, because getStateSetData then reads the component tag
		// itself.
		if (subTag == null && !is3PM()) {
			logger.error("no State specified : {}", comp.getName());
			return;
		} else {
			StateSetData ssd = getStateSetData(tag, subTag, comp.getID());
			comp.setStateData(ssd);
			return;
		}
	}

	private static final StateSetData getStateSetData(Tag tag, Tag subTag, String compId) {
		StateSetData ssd = null;
		// In 3pm syntax there is no separate state subtag, so the whole component tag is parsed as
		// the state and its template id is cleared afterwards.
		if (is3PM()) {
			logger.trace(DebugController.TEST,
					"reading a 3pm-syntax. Attempting to parse main component as 'state'");
			ssd = ProtoReaderState.parseState(tag, compId);
			ssd.setTemplateid(null);
		} else {
			ssd = ProtoReaderState.parseState(subTag, compId);
		}

		return ssd;
	}

	private static final void parseExtraData(Tag tag, GenericComponentData comp) {
		Tag subTag = tag.getSubtag("extradata");
		if (subTag == null)
			return;

		// A new ProtoReader is created for each extradata block and passed to the inherited
		// parseExtraData overload, which builds the dataset.
		ProtoReader parser = new ProtoReader();
		ProtoDataset dataset = parseExtraData(parser, subTag);
		comp.setExtraData(dataset);
	}

	private static final void parseMeasurements(Tag tag,
			GenericComponentData comp) {
		Tag subTag = tag.getSubtag("measurements");
		if (subTag == null)
			return;

		// Static measurements are added to comp one at a time. Predefined ones are collected into
		// a new collection that is then set on comp, so an empty collection is still set when no
		// predefined subtags exist.
		parseStaticMeasurements(subTag, comp);
		Collection<PredefinedMeasurementData> predefined = parseDynamicMeasurements(subTag);
		comp.setPredefinedMeasurements(predefined);
	}

	private static final void parseCursor(Tag tag, GenericComponentData comp) {
		Tag subTag = tag.getSubtag("cursor");
		if (subTag == null)
			return;

		CursorData cur = parseCursor(subTag);
		comp.setCursorData(cur);
	}

	/**
	 * Each attribute is copied only when present, so CursorData keeps its own value for any
	 * attribute that is missing. For example, a cursor with only message="x" sets nothing but the
	 * message.
	 */
	private static final CursorData parseCursor(Tag tag) {
		CursorData cur = new CursorData();
		parseProto(cur, tag, "cursor");

		String temp = null;
		temp = tag.getParameter("visualid");
		if (temp != null) {
			cur.setVisual(temp);
		}
		temp = tag.getParameter("message");
		if (temp != null) {
			cur.setMessage(temp);
		}
		temp = tag.getParameter("cursortype");
		if (temp != null) {
			cur.setCursorType(temp);
		}
		temp = tag.getParameter("hid");
		if (temp != null) {
			cur.setHandleID(temp);
		}
		temp = tag.getParameter("plugid");
		if (temp != null) {
			cur.setPlugID(temp);
		}

		for (Tag subTag : tag) {
			if (subTag.nameIs("selectcolor")) {
				// hid defaults to "highlight" and id defaults to hid. A bare <selectcolor
				// oncolor="a"/> therefore yields id and hid both "highlight", with a null
				// offcolor.
				String hid = subTag.getParameter("hid", "highlight");
				String id = subTag.getParameter("id", hid);
				String offcolor = subTag.getParameter("offcolor");
				String oncolor = subTag.getParameter("oncolor");
				cur.addSelectItemData("color", id, hid, oncolor, offcolor);
			} else if (subTag.nameIs("selectviewpoint")) {
				String hid = subTag.getParameter("hid", "highlight");
				String id = subTag.getParameter("id", hid);
				// Viewpoint items carry no colours, so null is passed for both the on and off
				// colour.
				cur.addSelectItemData("viewpoint", id, hid, null, null);
			} else {
				logger.error("unrecognized subtag : {}", subTag);
			}
		}

		return cur;
	}

	/**
	 * Only subtags named measurement are used; any other name is skipped without a log entry, and
	 * the measurements are added in document order.
	 */
	static final void parseStaticMeasurements(Tag tag, GenericComponentData proto) {
		// for each measurementtag on the component
		for (Tag subTag : tag) {
			if (!subTag.nameIs("measurement"))
				continue;

			StaticMeasurementData mes = parseStaticMeasurement(subTag);
			proto.addStaticMeasurement(mes);
		}
	}

	private static final StaticMeasurementData parseStaticMeasurement(Tag tag) {

		StaticMeasurementData measurementData = new StaticMeasurementData();

		parseProto(measurementData, tag, "measurement");

		// These setters run even for missing attributes, so null is stored for them; getParameter
		// returns null for an absent attribute, which the null checks in parseCursor rely on.
		measurementData.setFromPlug(tag.getParameter("fromplug"));
		measurementData.setToPlug(tag.getParameter("toplug"));
		measurementData.setMeasurementType(tag.getParameter("measuretype"));

		measurementData.setFromRole(tag.getParameter("fromrole"));
		measurementData.setToRole(tag.getParameter("torole"));
		return measurementData;
	}

	/**
	 * Builds one PredefinedMeasurementData per predefined subtag, in document order, and ignores
	 * every other subtag. The result is never null, only possibly empty.
	 */
	private static Collection<PredefinedMeasurementData> parseDynamicMeasurements(
			Tag tag) {
		Collection<PredefinedMeasurementData> result = new ArrayList<PredefinedMeasurementData>();

		for (Tag subTag : tag) {
			if (!subTag.nameIs(TAG_PREDEFINED))
				continue;

			result.add(new PredefinedMeasurementData.Builder(subTag).build());
		}

		return result;
	}

}
