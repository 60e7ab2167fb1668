/*
 * Describes how a model element is displayed: its visual type, source file and part, VRML code,
 * sensor id, handles keyed by id, auto-created handles, viewpoints, effects and measurement style.
 * addHandle registers handles and getHandle resolves dotted ids against them. addTemplate merges a
 * shared template in without overriding local values. getViewpoints sorts the list and checks it
 * on every call.
 */
package com.milaren.core.proto;

import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualData extends ModelProto {

	private static final Logger logger = LoggerFactory.getLogger(VisualData.class.getCanonicalName());

	public static final String DEFAULT_VISUALID = "visual";
	public static final VisualDataType DEFAULT_VISUALTYPE = VisualDataType.NONE;
	public static final int ALL_PARTS = -1;
	private VisualDataType visualType;
	private String visualId = null;
	private String file = null;
	private int part = ALL_PARTS;        // -1      Draw all parts
	private MeasurementStyleData measurementStyleData;

	/**
	 * This and the (id, name) constructor leave visualType null; only the protected constructor
	 * sets PREDEFINED.
	 */
	public VisualData() {
		super(6, "DummyVisualId", "DummyVisualId");
	}

	protected VisualData(int type, String id, String name) {
		super(type, id, name);
		visualType = VisualDataType.PREDEFINED;
	}

	public VisualData(String id, String name) {
		super(6, id, name);
	}

	public void setMeasurementStyleData(MeasurementStyleData data) {
		measurementStyleData = data;
	}

	public MeasurementStyleData getMeasurementStyleData() {
		return measurementStyleData;
	}

	public String getVisualId() {
		return visualId;
	}

	public void setVisualId(String id) {
		visualId = id;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	public void setPart(int part) {
		this.part = part;
	}

	public int getPart() {
		return part;
	}

	public void setVisualType(VisualDataType type) {
		this.visualType = type;
	}

	public VisualDataType getVisualType() {
		return visualType;
	}

	/**
	 * Marks the visual as unknown by setting the type to NONE.
	 */
	public void markError() {
		this.visualType = VisualDataType.NONE;
	}

	/**
	 * Applied only to handles added after it is set, and only when a handle's findby type is -1.
	 */
	private String defaultFindbyStr = null;

	public void setDefaultFindbyType(String typestr) {
		defaultFindbyStr = typestr;
	}

	/**
	 * Shared empty defaults; each add passes the collection through
	 * CollectionInitializer.newIfEmpty first.
	 */
	private Map<String,HandleData> handles = Collections.emptyMap();
	private List<HandleData> autoHandles = Collections.emptyList();

	/**
	 * A duplicate id replaces the earlier handle in the map and logs an error. Autocreate handles
	 * are also appended to autoHandles, which keeps every such handle added, even one later
	 * replaced in the map.
	 */
	public void addHandle(HandleData h) {
		handles = CollectionInitializer.newIfEmpty(handles);
		if (h.getFindbyType() == -1) {
			h.setFindbyType(defaultFindbyStr);
		}
		HandleData existing = handles.put(h.getID(), h);
		if (existing != null) logger.error("Id's of visualization nodes within a single component must be unique. The following id was not unique: " + existing.getID());
		if (h.isAutocreate()) {
			addAutoCreate(h);
		}
	}

	private void addAutoCreate(HandleData h) {
		autoHandles = CollectionInitializer.newIfEmpty(autoHandles);
		autoHandles.add(h);
	}

	public Iterable<HandleData> getAutoHandles() {
		return autoHandles;
	}

	/**
	 * Walks a dotted id. For "arm.joint.angle", the code gets handle "arm", then sub-handle
	 * "joint", and for the last part tries the field handle "angle" before the sub-handle "angle".
	 * If the walk ends in null, it checks each top-level handle, in map order, for a field handle
	 * matching the whole id, and logs an error when required is set.
	 */
	public HandleData getHandle(String id, boolean required) {
		String[] idParts = id.split("\\.");
		HandleData h = handles.get(idParts[0]);
		if (h != null) {
			for (int i = 1; i < idParts.length; ++i) {
				boolean lastHandle = i == idParts.length - 1;
				if (lastHandle) {
					HandleData field = h.getFieldHandle(idParts[i], required);
					if (field == null) {
						h = h.getSubHandle(idParts[i], required);
					} else {
						h = field;
					}
				} else {
					h = h.getSubHandle(idParts[i], required);
				}
				if (h == null) {
					break;
				}
			}
		}
		if (h == null) {
			for (HandleData hd : handles.values()) {
				HandleData fh = hd.getFieldHandle(id, required);
				if (fh != null) {
					h = fh;
					break;
				}
			}
			if (required) logger.error("No such handle found : {}", id);
			return h;
		}
		return h;
	}

	/**
	 * A live view of the handle map, not a copy.
	 */
	public Collection<HandleData> getHandles() {
		return handles.values();
	}

	private String vrmlCode = null;

	public void setVrmlCode(String code) {
		vrmlCode = code;
	}

	public String getVrmlCode() {
		return vrmlCode;
	}

	/**
	 * A shared default instance whose type the static block below sets to NONE.
	 */
	public static final VisualData DEFAULT_VISUALDATA = new VisualData("visual", "visual");

	static {
		DEFAULT_VISUALDATA.setVisualType(VisualData.DEFAULT_VISUALTYPE);
	}

	private List <Viewpoint> viewpoints = Collections.emptyList ();

	public static final String SENSOR_AUTO = "auto";
	public static final String SENSOR_NONE = "none";

	public void addViewpoint (Viewpoint vp) {
		this.viewpoints = CollectionInitializer.newIfEmpty(this.viewpoints);
		viewpoints.add (vp);
	}

	/**
	 * Sorts the internal list in place and logs any duplicate init viewpoints, then returns that
	 * same list.
	 */
	public List <Viewpoint> getViewpoints () {
		sortViewpoints();
		checkForModelingErrors();
		return viewpoints;
	}

	private void checkForModelingErrors() {
		boolean oneIsInit = false;
		for (Viewpoint vp : viewpoints) {
			if (vp.isInit()) {
				if (oneIsInit) logger.error (DebugController.MODEL, "Only one viewpoint is allowed to be isinit: {}", vp.getID());
				oneIsInit = true;
			}
		}
	}

	/**
	 * Compares e2 with e1 to reverse the order, so orders 1, 3, 2 come out as 3, 2, 1;
	 * Collections.sort is stable, so equal orders keep the order in which they were added.
	 */
	private void sortViewpoints() {
		// From highest order, first.
		Comparator<Viewpoint> cmp = new Comparator<Viewpoint> () {
			@Override
			public int compare (Viewpoint e1, Viewpoint e2) {
				int n1 = e2.getOrder ();
				int n2 = e1.getOrder ();
				return n1 < n2 ? -1 :
					n1 == n2 ? 0 :
							1;
			}
		};
		Collections.sort (viewpoints, cmp);
	}

	/**
	 * A null template is ignored. Template handles are added only when no local handle has the
	 * same id, so local ones win. Every template effect is appended. vrmlCode and file are copied
	 * only when still null here.
	 */
	void addTemplate(VisualData common) {

		if (common == null) return;

		for (HandleData ele : common.handles.values()) {
			HandleData lele = handles.get(ele.getID());
			if (lele == null) {
				addHandle(ele);
			}
		}
		for (VisualEffectData effect : common.effects) {
			addEffect(effect);
		}
		if (vrmlCode == null) {
			setVrmlCode(common.vrmlCode);
		}
		if (file == null) {
			setFile(common.file);
		}
	}

	/**
	 * Holds SENSOR_AUTO, SENSOR_NONE or a caller-given id.
	 */
	private String sensor = SENSOR_AUTO; // Auto creating

	/**
	 * "NONE" or "Auto" in any case is stored as the lowercase constant, and any other text is kept
	 * as given; a null argument throws NullPointerException.
	 */
	public void setSensorID(String sensor) {
		if (sensor.equalsIgnoreCase(SENSOR_NONE)) {
			this.sensor = SENSOR_NONE;
			return;
		}
		if (sensor.equalsIgnoreCase(SENSOR_AUTO)) {
			this.sensor = SENSOR_AUTO;
			return;
		}
		this.sensor = sensor;
	}

	public String getSensorID() {
		return sensor;
	}

	private List<VisualEffectData> effects = Collections.emptyList();

	public void addEffect(VisualEffectData effect) {
		effects = CollectionInitializer.newIfEmpty(effects);
		effects.add(effect);
	}

	public List<VisualEffectData> getEffects() {
		return effects;
	}
}
