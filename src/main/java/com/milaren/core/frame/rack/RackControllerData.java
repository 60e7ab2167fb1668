/*
 * Holds the parsed configuration of one rack frame: the grid size, column and row definitions,
 * slot definitions and per-element static sizes. RackControllerDataBuilder fills it through the
 * setters and by appending to the live collections that the getters return. Consumers read it back
 * through the getters, several of which flatten those collections into per-field lists or per-toa
 * maps. Once an IRackDataGetters delegate is installed with setDataGetters, the variable-name,
 * default-size and derived getters answer from the delegate instead of the stored fields. The id,
 * the two counts and the raw collections still come from the fields. The inner classes are
 * non-static, so each instance is created against an enclosing object, as in data.new Column().
 */
package com.milaren.core.frame.rack;

import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.proto.ProtoId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all data for the rack to be created.
 */
public class RackControllerData extends FrameControllerData {

    private static final Logger logger = LoggerFactory.getLogger(RackControllerData.class);

    static final String CONSTANT_COMPLETER = "completer";

    static final String CONSTANT_BEHAVIORS = "behaviors";
    static final String LIST_TRIGGER_VARIABLES = "trigger_variables";

    private String id;
    private Integer columnsNumber;
    private Integer rowsNumber;

    private String columnsAvailabilityVar;
    private Integer columnDefaultWidth;
    private Collection<Column> columns = new ArrayList<RackControllerData.Column>();

    private String rowsAvailabilityVar;
    private Integer rowDefaultHeight;
    private Collection<Row> rows = new ArrayList<RackControllerData.Row>();

    private Collection<Slot> slots = new ArrayList<RackControllerData.Slot>();

    private String elementsHeightVar;
    private String elementsWidthVar;
    private String elementsGeoHeightVar;
    private String elementsGeoWidthVar;
    private String elementsLegalVar;
    private String elementsFixedVar;
    private String elementsPositionControlX;
    private String elementsPositionControlY;
    private String elementsPositionMirrorX;
    private String elementsPositionMirrorY;
    private Collection<Element> elements = new ArrayList<RackControllerData.Element>();

    /**
     * Optional delegate, null by default. While it is non-null, every getter that checks it
     * returns the delegate's value and ignores the matching field, so setters called after
     * installing it have no visible effect on those getters.
     */
    private IRackDataGetters dataGetters;

    public RackControllerData(FrameControllerType frametype, ProtoId protoId) {
	super(frametype, protoId);
	logger.debug("new RackControllerXMLData");
    }

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    /**
     * Not delegated: this returns the parsed value even when a delegate is set, while
     * getRackDimension may come from the delegate instead.
     */
    public Integer getColumnsNumber() {
	return columnsNumber;
    }

    public void setColumnsNumber(Integer columnsNumber) {
	this.columnsNumber = columnsNumber;
    }

    public Integer getRowsNumber() {
	return rowsNumber;
    }

    public void setRowsNumber(Integer rowsNumber) {
	this.rowsNumber = rowsNumber;
    }

    /**
     * Returns the delegate's value when a delegate is set, otherwise the value stored by
     * setColumnsAvailabilityVar; the other variable-name and default-size getters below follow the
     * same pattern.
     */
    public String getColumnsAvailabilityVar() {
	if (dataGetters != null) {
	    return dataGetters.getColumnsAvailabilityVar();
	}
	return columnsAvailabilityVar;
    }

    public void setColumnsAvailabilityVar(String columnsAvailabilityVar) {
	this.columnsAvailabilityVar = columnsAvailabilityVar;
    }

    public Integer getColumnDefaultWidth() {
	if (dataGetters != null) {
	    return dataGetters.getColumnDefaultWidth();
	}
	return columnDefaultWidth;
    }

    public void setColumnDefaultWidth(Integer columnDefaultWidth) {
	this.columnDefaultWidth = columnDefaultWidth;
    }

    /**
     * Returns the live collection, not a copy. The builder appends parsed columns to it directly,
     * and getColumnsGeoWidth streams over it, so this must not return null.
     */
    public Collection<Column> getColumns() {
	return columns;
    }

    /**
     * Replaces the collection outright; later builder additions go into the new one, and a null
     * here would make getColumnsGeoWidth throw when no delegate is set.
     */
    public void setColumns(Collection<Column> columns) {
	this.columns = columns;
    }

    public String getRowsAvailabilityVar() {
	if (dataGetters != null) {
	    return dataGetters.getRowsAvailabilityVar();
	}
	return rowsAvailabilityVar;
    }

    public void setRowsAvailabilityVar(String rowsAvailabilityVar) {
	this.rowsAvailabilityVar = rowsAvailabilityVar;
    }

    public Integer getRowDefaultHeight() {
	if (dataGetters != null) {
	    return dataGetters.getRowDefaultHeight();
	}
	return rowDefaultHeight;
    }

    public void setRowDefaultHeight(Integer rowDefaultHeight) {
	this.rowDefaultHeight = rowDefaultHeight;
    }

    public Collection<Row> getRows() {
	return rows;
    }

    public void setRows(Collection<Row> rows) {
	this.rows = rows;
    }

    /**
     * Live collection read by all the getSlots* projections below; entries keep insertion order,
     * which the builder makes document order.
     */
    public Collection<Slot> getSlots() {
	return slots;
    }

    public void setSlots(Collection<Slot> slots) {
	this.slots = slots;
    }

    public String getElementsHeightVar() {
	if (dataGetters != null) {
	    return dataGetters.getElementsHeightVar();
	}
	return elementsHeightVar;
    }

    public void setElementsHeightVar(String elementsHeightVar) {
	this.elementsHeightVar = elementsHeightVar;
    }

    public String getElementsWidthVar() {
	if (dataGetters != null) {
	    return dataGetters.getElementsWidthVar();
	}
	return elementsWidthVar;
    }

    public void setElementsWidthVar(String elementsWidthVar) {
	this.elementsWidthVar = elementsWidthVar;
    }

    public String getElementsGeoHeightVar() {
	if (dataGetters != null) {
	    return dataGetters.getElementsGeoHeightVar();
	}
	return elementsGeoHeightVar;
    }

    public void setElementsGeoHeightVar(String elementsGeoHeightVar) {
	this.elementsGeoHeightVar = elementsGeoHeightVar;
    }

    public String getElementsGeoWidthVar() {
	if (dataGetters != null) {
	    return dataGetters.getElementsGeoWidthVar();
	}
	return elementsGeoWidthVar;
    }

    public void setElementsGeoWidthVar(String elementsGeoWidthVar) {
	this.elementsGeoWidthVar = elementsGeoWidthVar;
    }

    public String getElementsLegalVar() {
	if (dataGetters != null) {
	    return dataGetters.getElementsLegalVar();
	}
	return elementsLegalVar;
    }

    public void setElementsLegalVar(String elementsLegalVar) {
	this.elementsLegalVar = elementsLegalVar;
    }

    public String getElementsPositionControlX() {
	if (dataGetters != null) {
	    return dataGetters.getElementsPositionControlX();
	}
	return elementsPositionControlX;
    }

    public void setElementsPositionControlX(String elementsPositionX) {
	this.elementsPositionControlX = elementsPositionX;
    }

    public String getElementsPositionControlY() {
	if (dataGetters != null) {
	    return dataGetters.getElementsPositionControlY();
	}
	return elementsPositionControlY;
    }

    public void setElementsPositionControlY(String elementsPositionY) {
	this.elementsPositionControlY = elementsPositionY;
    }

    public String getElementsPositionMirrorX() {
	if (dataGetters != null) {
	    return dataGetters.getElementsPositionMirrorX();
	}
	return elementsPositionMirrorX;
    }

    public void setElementsPositionMirrorX(String elementsPositionMirrorX) {
	this.elementsPositionMirrorX = elementsPositionMirrorX;
    }

    public String getElementsPositionMirrorY() {
	if (dataGetters != null) {
	    return dataGetters.getElementsPositionMirrorY();
	}
	return elementsPositionMirrorY;
    }

    public void setElementsPositionMirrorY(String elementsPositionMirrorY) {
	this.elementsPositionMirrorY = elementsPositionMirrorY;
    }

    public Collection<Element> getElements() {
	return elements;
    }

    public void setElements(Collection<Element> elements) {
	this.elements = elements;
    }

    /**
     * One column definition: number is parsed from the "no" attribute and geoWidthVar is kept as
     * the raw attribute string.
     */
    class Column {
	private Integer number;
	private String geoWidthVar;

	public Integer getNumber() {
	    return number;
	}

	public void setNumber(Integer number) {
	    this.number = number;
	}

	public String getGeoWidthVar() {
	    return geoWidthVar;
	}

	public void setGeoWidthVar(String geoWidthVar) {
	    this.geoWidthVar = geoWidthVar;
	}

	@Override
	public String toString() {
	    // The leading line separator makes printing the columns collection inside the outer
	    // toString put each entry on its own line; Row, Slot and Element do the same.
	    return System.lineSeparator() + "Column [number=" + number + ", geoWidthVar=" + geoWidthVar + "]";
	}
    }

    /**
     * One row definition, mirroring Column with a height variable instead of a width variable.
     */
    class Row {
	private Integer number;
	private String geoHeightVar;

	public Integer getNumber() {
	    return number;
	}

	public void setNumber(Integer number) {
	    this.number = number;
	}

	public String getGeoHeightVar() {
	    return geoHeightVar;
	}

	public void setGeoHeightVar(String geoHeightVar) {
	    this.geoHeightVar = geoHeightVar;
	}

	@Override
	public String toString() {
	    return System.lineSeparator() + "Row [number=" + number + ", geoHeightVar=" + geoHeightVar + "]";
	}
    }

    /**
     * All five fields are kept as raw attribute strings; nothing here parses them into numbers.
     */
    class Slot {
	private String role;
	private String positionX;
	private String offsetX;
	private String positionY;
	private String offsetY;

	public String getRole() {
	    return role;
	}

	public void setRole(String role) {
	    this.role = role;
	}

	public String getPositionX() {
	    return positionX;
	}

	public void setPositionX(String positionX) {
	    this.positionX = positionX;
	}

	public String getOffsetX() {
	    return offsetX;
	}

	public void setOffsetX(String offsetX) {
	    this.offsetX = offsetX;
	}

	public String getPositionY() {
	    return positionY;
	}

	public void setPositionY(String positionY) {
	    this.positionY = positionY;
	}

	public String getOffsetY() {
	    return offsetY;
	}

	public void setOffsetY(String offsetY) {
	    this.offsetY = offsetY;
	}

	@Override
	public String toString() {
	    return System.lineSeparator() + "Slot [role=" + role + ", positionX=" + positionX + ", offsetX=" + offsetX
		    + ", positionY=" + positionY + ", offsetY=" + offsetY + "]";
	}

    }

    /**
     * Static size of one element kind, keyed by toa; width and height feed getElementsStaticWidth
     * and getElementsStaticHeight.
     */
    class Element {
	private String toa;
	private Integer width;
	private Integer height;

	public String getToa() {
	    return toa;
	}

	public void setToa(String toa) {
	    this.toa = toa;
	}

	public Integer getWidth() {
	    return width;
	}

	public void setWidth(Integer width) {
	    this.width = width;
	}

	public Integer getHeight() {
	    return height;
	}

	public void setHeight(Integer height) {
	    this.height = height;
	}

	@Override
	public String toString() {
	    return System.lineSeparator() + "Element [toa=" + toa + ", width=" + width + ", height=" + height + "]";
	}
    }

    /**
     * Projects each slot to its role in collection order, so index i here matches index i of the
     * other getSlots* lists when all come from the fields. A slot without a role contributes a
     * null entry rather than being dropped.
     */
    public List<String> getSlotsRole() {
	if (dataGetters != null) {
	    return dataGetters.getSlotsRole();
	}
	return getSlots().stream().map(Slot::getRole).collect(Collectors.toList());
    }

    public List<String> getSlotsOffsetX() {
	if (dataGetters != null) {
	    return dataGetters.getSlotsOffsetX();
	}
	return getSlots().stream().map(Slot::getOffsetX).collect(Collectors.toList());
    }

    public List<String> getSlotsOffsetY() {
	if (dataGetters != null) {
	    return dataGetters.getSlotsOffsetY();
	}
	return getSlots().stream().map(Slot::getOffsetY).collect(Collectors.toList());
    }

    public List<String> getSlotsPositionX() {
	if (dataGetters != null) {
	    return dataGetters.getSlotsPositionX();
	}
	return getSlots().stream().map(Slot::getPositionX).collect(Collectors.toList());
    }

    public List<String> getSlotsPositionY() {
	if (dataGetters != null) {
	    return dataGetters.getSlotsPositionY();
	}
	return getSlots().stream().map(Slot::getPositionY).collect(Collectors.toList());
    }

    /**
     * Geo width names in collection order, which is document order rather than sorted by column
     * number; columns no=2 then no=1 yield [width of 2, width of 1].
     */
    public List<String> getColumnsGeoWidth() {
	if (dataGetters != null) {
	    return dataGetters.getColumnsGeoWidth();
	}
	return getColumns().stream().map(Column::getGeoWidthVar).collect(Collectors.toList());
    }

    /**
     * Same projection as getColumnsGeoWidth, over rows.
     */
    public List<String> getRowsGeoHeight() {
	if (dataGetters != null) {
	    return dataGetters.getRowsGeoHeight();
	}
	return getRows().stream().map(Row::getGeoHeightVar).collect(Collectors.toList());
    }

    /**
     * Maps toa to height. When two elements share a toa the merge function keeps the later one, so
     * A:10 followed by A:20 gives {A=20}. Collectors.toMap does not accept null values, so an
     * element with a null height makes this throw.
     */
    public Map<String, Integer> getElementsStaticHeight() {
	if (dataGetters != null) {
	    return dataGetters.getElementsStaticHeight();
	}
	return getElements().stream()
		.collect(Collectors.toMap(Element::getToa, Element::getHeight, (first, second) -> second));
    }

    /**
     * Same as getElementsStaticHeight but for width; duplicates again resolve to the last element.
     */
    public Map<String, Integer> getElementsStaticWidth() {
	if (dataGetters != null) {
	    return dataGetters.getElementsStaticWidth();
	}
	return getElements().stream()
		.collect(Collectors.toMap(Element::getToa, Element::getWidth, (first, second) -> second));
    }

    /**
     * Width is the column count and height the row count, so 4 columns and 3 rows give
     * Rectangle.of(4, 3). Without a delegate, intValue() throws NullPointerException if either
     * count was never set.
     */
    public Rectangle getRackDimension() {
	if (dataGetters != null) {
	    return dataGetters.getRackDimension();
	}
	return Rectangle.of(getColumnsNumber().intValue(), getRowsNumber().intValue());
    }

    /**
     * Prints the stored fields only, never the delegate's values, so the output can differ from
     * what the getters return after setDataGetters.
     */
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("RackControllerXMLData [");
	sb.append(System.lineSeparator());
	sb.append("id=" + id + ", columnsNumber=" + columnsNumber + ", rowsNumber=" + rowsNumber);
	sb.append(System.lineSeparator());
	sb.append(System.lineSeparator());

	sb.append("columnsAvailabilityVar=" + columnsAvailabilityVar + ", columnDefaultWidth=" + columnDefaultWidth);
	sb.append(System.lineSeparator());
	sb.append("columns=" + columns);
	sb.append(System.lineSeparator());
	sb.append(System.lineSeparator());

	sb.append("rowsAvailabilityVar=" + rowsAvailabilityVar + ", rowDefaultHeight=" + rowDefaultHeight);
	sb.append(System.lineSeparator());
	sb.append("rows=" + rows);
	sb.append(System.lineSeparator());
	sb.append(System.lineSeparator());

	sb.append("slots=" + slots);
	sb.append(System.lineSeparator());
	sb.append(System.lineSeparator());

	sb.append("elementsHeightVar=" + elementsHeightVar + ", elementsWidthVar=" + elementsWidthVar
		+ ", elementsGeoHeightVar=" + elementsGeoHeightVar + ", elementsGeoWidthVar=" + elementsGeoWidthVar
		+ ", elementsLegalVar=" + elementsLegalVar + ", elementsFixedVar=" + elementsFixedVar
		+ ", elementsPositionX=" + elementsPositionControlX + ", elementsPositionY=" + elementsPositionControlY);
	sb.append(System.lineSeparator());
	sb.append("elements=" + elements);
	sb.append(System.lineSeparator());
	sb.append("]");
	return sb.toString();
    }

    /**
     * A non-null delegate switches all delegating getters at once; passing null reverts them to
     * the stored fields.
     */
    public void setDataGetters(IRackDataGetters dataGetters) {
	this.dataGetters = dataGetters;
    }
}
