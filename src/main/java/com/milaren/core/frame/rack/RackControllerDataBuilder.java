/*
 * Turns a rack tag tree into a RackControllerData. build creates the data object with a ProtoId
 * from the tag's id attribute, defaulting to "rack". populateData then reads the rack's own
 * attributes and hands each child tag, by name, to a parser that fills the matching part of the
 * data. Parsers write through setters and append to the live collections from the getters, and
 * create nested objects with data.new so they belong to that instance. Numeric attributes go
 * through Integer.parseInt, so a missing or non-numeric value throws NumberFormatException and
 * aborts the whole build.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.core.state.StateConstants;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates RackControllerData from tags.<br>
 */
public class RackControllerDataBuilder {

    private static final Logger logger = LoggerFactory.getLogger(RackControllerDataBuilder.class);

    // Rack attributes
    private static final String RACK_ID = "id";
    /**
     * Read as attributes of the rack tag itself; the same strings in COLUMNS and ROWS are instead
     * matched against child tag names.
     */
    private static final String RACK_COLUMNS = "columns";
    private static final String RACK_ROWS = "rows";

    // Global attributes
    private static final String COLUMNS = "columns";
    private static final String ROWS = "rows";
    private static final String AVAILABILITY = "availability";
    private static final String DEFAULT_WIDTH = "defaultwidth";
    private static final String DEFAULT_HEIGHT = "defaultheight";

    /**
     * Attribute on each column or row child tag holding its number.
     */
    private static final String NUMBER = "no";
    private static final String GEO_WIDTH = "geowidth";
    private static final String GEO_HEIGHT = "geoheight";

    // Slot attributes
    private static final String SLOTS = "slots";
    private static final String SLOT_ROLE = "role";
    private static final String SLOT_POS_X = "positionx";
    private static final String SLOT_POS_Y = "positiony";
    private static final String SLOT_OFFSET_X = "offsetx";
    private static final String SLOT_OFFSET_Y = "offsety";

    // Elements attributes
    private static final String ELEMENTS = "elements";
    private static final String ELEMENTS_HEIGHT = "height";
    private static final String ELEMENTS_WIDTH = "width";
    private static final String ELEMENTS_GEO_HEIGHT = "geoheight";
    private static final String ELEMENTS_GEO_WIDTH = "geowidth";
    private static final String ELEMENTS_LEGAL = "legal";
    private static final String ELEMENTS_POS_CONTROL_X = "positioncontrolx";
    private static final String ELEMENTS_POS_CONTROL_Y = "positioncontroly";
    private static final String ELEMENTS_POS_MIRROR_X = "positionmirrorx";
    private static final String ELEMENTS_POS_MIRROR_Y = "positionmirrory";
    private static final String ELEMENT_TOA = "toa";
    private static final String ELEMENT_WIDTH = "width";
    private static final String ELEMENT_HEIGHT = "height";

    // Extradata attributes
    private static final String EXTRADATA = "extradata";

    /**
     * Holds only static methods and is never instantiated.
     */
    private RackControllerDataBuilder() {
    }

    public static FrameControllerData build(Tag tag) {
	// The ProtoId falls back to "rack" when the id attribute is absent, whereas
	// parseRackController stores the id with no fallback.
	ProtoId id = new ProtoId(tag.getParameter("id", "rack"));
	RackControllerData data = new RackControllerData(FrameControllerData.FrameControllerType.RACK, id);
	populateData(data, tag);
	return data;
    }

    private static void populateData(RackControllerData data, Tag tag) {
	// parse rack controller parameters
	parseRackController(tag, data);

	// Children are handled in document order. A repeated columns, rows, slots or elements tag
	// appends more entries and overwrites the shared attributes set by the earlier one. Unknown
	// tag names are only logged, so parsing continues.
	for (Tag subTag : tag) {
	    switch (subTag.getName()) {
	    case COLUMNS:
		parseColumns(subTag, data);
		break;
	    case ROWS:
		parseRows(subTag, data);
		break;
	    case SLOTS:
		parseSlots(subTag, data);
		break;
	    case ELEMENTS:
		parseElements(subTag, data);
		break;
	    case EXTRADATA:
		parseExtraData(subTag, data);
		break;
	    default:
		logger.error("unexpected element: {}", subTag);
		break;
	    }
	}
    }

    private static void parseRackController(Tag tag, RackControllerData data) {
	data.setId(tag.getParameter(RACK_ID));
	data.setElementType(StateConstants.ElementType.ET_FRAME);

	// Both counts are required: for example, columns="4" rows="3" yield 4 and 3, while a missing
	// attribute makes parseInt throw.
	Integer columnsNumber = Integer.parseInt(tag.getParameter(RACK_COLUMNS));
	data.setColumnsNumber(columnsNumber);

	Integer rowsNumber = Integer.parseInt(tag.getParameter(RACK_ROWS));
	data.setRowsNumber(rowsNumber);
    }

    private static void parseColumns(Tag tag, RackControllerData data) {
	String columnsAvailabilityVar = tag.getParameter(AVAILABILITY);
	data.setColumnsAvailabilityVar(columnsAvailabilityVar);
	Integer columnsDefaultWidth = Integer.parseInt(tag.getParameter(DEFAULT_WIDTH));
	data.setColumnDefaultWidth(columnsDefaultWidth);

	// Every child tag is parsed as a column regardless of its own name.
	for (Tag subTag : tag) {
	    RackControllerData.Column columnChild = parseColumnChild(subTag, data);
	    data.getColumns().add(columnChild);
	}
    }

    private static RackControllerData.Column parseColumnChild(Tag tag, RackControllerData data) {
	RackControllerData.Column child = data.new Column();

	Integer number = Integer.parseInt(tag.getParameter(NUMBER));
	child.setNumber(number);
	String geoWidth = tag.getParameter(GEO_WIDTH);
	child.setGeoWidthVar(geoWidth);

	return child;
    }

    private static void parseRows(Tag tag, RackControllerData data) {
	String rowsAvailabilityVar = tag.getParameter(AVAILABILITY);
	data.setRowsAvailabilityVar(rowsAvailabilityVar);
	Integer rowsDefaultHeight = Integer.parseInt(tag.getParameter(DEFAULT_HEIGHT));
	data.setRowDefaultHeight(rowsDefaultHeight);

	for (Tag subTag : tag) {
	    RackControllerData.Row rowChild = parseRowChild(subTag, data);
	    data.getRows().add(rowChild);
	}
    }

    private static RackControllerData.Row parseRowChild(Tag tag, RackControllerData data) {
	RackControllerData.Row child = data.new Row();

	Integer number = Integer.parseInt(tag.getParameter(NUMBER));
	child.setNumber(number);
	String geoHeight = tag.getParameter(GEO_HEIGHT);
	child.setGeoHeightVar(geoHeight);

	return child;
    }

    /**
     * Slot attributes are copied as strings without parsing, so an absent one is stored as null
     * and surfaces as a null entry in the getSlots* lists.
     */
    private static void parseSlots(Tag tag, RackControllerData data) {
	for (Tag subTag : tag) {
	    RackControllerData.Slot slot = data.new Slot();

	    String role = subTag.getParameter(SLOT_ROLE);
	    slot.setRole(role);
	    String posX = subTag.getParameter(SLOT_POS_X);
	    slot.setPositionX(posX);
	    String posY = subTag.getParameter(SLOT_POS_Y);
	    slot.setPositionY(posY);

	    String offsetX = subTag.getParameter(SLOT_OFFSET_X);
	    slot.setOffsetX(offsetX);
	    String offsetY = subTag.getParameter(SLOT_OFFSET_Y);
	    slot.setOffsetY(offsetY);

	    data.getSlots().add(slot);
	}
    }

    private static void parseElements(Tag tag, RackControllerData data) {
	String heightVar = tag.getParameter(ELEMENTS_HEIGHT);
	data.setElementsHeightVar(heightVar);

	String widthVar = tag.getParameter(ELEMENTS_WIDTH);
	data.setElementsWidthVar(widthVar);

	String geoWidthVar = tag.getParameter(ELEMENTS_GEO_WIDTH);
	data.setElementsGeoWidthVar(geoWidthVar);

	String geoHeightVar = tag.getParameter(ELEMENTS_GEO_HEIGHT);
	data.setElementsGeoHeightVar(geoHeightVar);

	String legalVar = tag.getParameter(ELEMENTS_LEGAL);
	data.setElementsLegalVar(legalVar);

	String posX = tag.getParameter(ELEMENTS_POS_CONTROL_X);
	data.setElementsPositionControlX(posX);

	String posY = tag.getParameter(ELEMENTS_POS_CONTROL_Y);
	data.setElementsPositionControlY(posY);

	String posMirrorX = tag.getParameter(ELEMENTS_POS_MIRROR_X);
	data.setElementsPositionMirrorX(posMirrorX);

	String posMirrorY = tag.getParameter(ELEMENTS_POS_MIRROR_Y);
	data.setElementsPositionMirrorY(posMirrorY);

	for (Tag subTag : tag) {
	    RackControllerData.Element elementChild = parseElementChild(subTag, data);
	    data.getElements().add(elementChild);
	}
    }

    private static RackControllerData.Element parseElementChild(Tag tag, RackControllerData data) {
	RackControllerData.Element child = data.new Element();

	String toa = tag.getParameter(ELEMENT_TOA);
	child.setToa(toa);
	// Height and width are required integers here. On the elements tag the same "height" and
	// "width" attribute names hold variable names instead.
	Integer height = Integer.parseInt(tag.getParameter(ELEMENTS_HEIGHT));
	child.setHeight(height);
	Integer width = Integer.parseInt(tag.getParameter(ELEMENTS_WIDTH));
	child.setWidth(width);

	return child;
    }

    private static void parseExtraData(Tag tag, RackControllerData data) {
	// The general proto reader parses this tag, and the result is stored as the data's
	// supplementary data.
	data.setSupData(ProtoReaderGeneral.parseExtraData(tag));
    }

}
