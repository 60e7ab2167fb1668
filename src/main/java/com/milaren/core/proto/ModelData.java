/*
 * Model dataset built from the protos its base class reads. init() walks those protos once and
 * sorts them: non-template components go into a list, and world and system data are kept and
 * linked to each other. The description proto is also kept. Lookups by id go through
 * getModelProto, which accepts a MODELOBJECT proto only when its model subtype matches. cleanUp()
 * resets the collected state before the base dataset cleans up.
 */
package com.milaren.core.proto;

import static com.milaren.core.proto.ModelProto.*;

import com.milaren.core.proto.reader.ProtoReaderModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelData extends ProtoDataset {

	private static final Logger logger = LoggerFactory.getLogger(ModelData.class.getName());
	
	public static final char DELIMETER_TOA = '.';
	
	/**
	 * Both are filled by initProtos, stay null until init() has run, and are reset by cleanUp().
	 */
	private ModelDescriptionData descriptiondata = null;
	private WorldData worlddata = null;
	
	private WorldData.SystemData systemdata;

	private final List<ComponentType> components = new ArrayList<ComponentType>();
	
	private List<String> toas;
	
	private Map<String, List<ComponentType>> toaComponents;

	public ModelData(ProtoReaderModel protoreader) {
		super(protoreader, DataSetType.MODEL);
	}

	@Override
	public void init() {
		initProtos(getProtos());
	}
	
	public ModelDescriptionData getDescriptionData() {
		return descriptiondata;
	}
	
	public List<ComponentType> getAllComponents() {
		return components;
	}

	public ComponentType getComponentType(String typeId) {
		ComponentType component = (ComponentType)getModelProto(typeId, MODEL_COMPONENT);
		if (component == null) {
			logger.error("getComponentType : A prototype {} not found!", typeId);
			return null;
		} else {
			return component;
		}
	}

	public Feature getFeature(String feature) {
		Feature feat = (Feature)getModelProto(feature, MODEL_FEATURE);
		if (feat == null) {
			logger.error("Feature '{}' was not found", feature);
		}
		return feat;
	}
	
	/**
	 * Looks the id up as a MODELOBJECT proto and keeps it only when its model subtype matches. For
	 * example, asking for a feature's id with MODEL_COMPONENT yields null.
	 */
	private ModelProto getModelProto(String id, int modeltype) {
		ModelProto modelProto = (ModelProto)getProto(id, MODELOBJECT);
		if (modelProto == null) {
			return null;
		}
		if (modelProto.getModelObjectType() == modeltype) {
			return modelProto;
		} else {
			return null;
		}
	}

	private void initProtos(Collection<Proto> protos) {
		for (Proto proto : protos) {
			switch (proto.getType()) {
				// Unknown types and constants are only logged. Lists, tables, datasets and version
				// data are accepted without action.
				case	UNKNOWN:
				case	NOT_SET:
							logger.error("unknown type of Proto : " + proto.getType() + ", " + proto.getName());
							break;
				case	CONSTANT:   logger.error("unrecognized CONSTANT found : '{}' to be : {}" , proto.getName(), proto.getConstantValue());
							break;
				case	LIST:
				case	TABLE:
				case	GRIDTABLE:
				case	DATASET:
				case	VERSIONDATA:
						break;
				case	MODELOBJECT:
							{
								ModelProto mp = (ModelProto)proto;
								switch (mp.getModelObjectType()) {
									case MODEL_COMPONENT:
												{
													ComponentType comp = (ComponentType)proto;
													addComponent(comp);
												}
												break;
									case MODEL_WORLD:
												// A later world replaces an earlier one after a
												// logged error, and any system already found is
												// attached to it.
												if (worlddata != null) {
													logger.error("found multiple 'world' objects");
												}
												worlddata = (WorldData)proto;
												if (systemdata != null) {
													worlddata.setSystem(systemdata);
												}
												break;
									case MODEL_FEATURE: break;		// NOT NEEDED HERE
									case MODEL_VISUALDATA :break;	// NOT NEEDED HERE
									case MODEL_COMPLETER:  break;	// NOT NEEDED HERE
									case MODEL_GEOMETRY: break;		// NOT NEEDED HERE
									case MODEL_DOMAIN: break;		// NOT NEEDED HERE
									case MODEL_STATESET: break;		// NOT NEEDED HERE
									// World and system may come in either order: whichever is seen
									// second links the system into the world.
									case MODEL_SYSTEM:
												logger.warn("Handling of 'SystemComponent' not fully implemented yet.");
												systemdata = (WorldData.SystemData)proto;
												if (worlddata != null) {
													worlddata.setSystem(systemdata);
												}
												break;
									default:  logger.error("Not a model type of Proto : " + mp.getModelObjectType() + ", " + mp.getName());
											break;
									}
							}
							break;
				case	MODEL_DESCRIPTION_DATA :
							// If there are several description protos, the last one seen is kept.
							ModelDescriptionData md = (ModelDescriptionData)proto;
							this.descriptiondata = md;
							break;
				default : logger.error("Not a model type of Proto : " + proto.getType() + ", " + proto.getName());
			}
		}
	}

	public WorldData getWorld() {
		String id = "world";
		// The proto registered under id "world" is preferred, then the world seen by init(). If
		// neither exists, each call builds a fresh default WorldData with id "world" and does not
		// store it.
		ModelProto modelProto = getModelProto(id, ModelProto.MODEL_WORLD); 
		if (modelProto == null) {
			modelProto = worlddata;
		}
		if (modelProto == null) {
			logger.error("getWorld : A proto {} not found! Returning default", id);
			return new WorldData(new ProtoId.Builder(id).build());
		} else {
			return (WorldData)modelProto;
		}
	}

	private void addComponent(ComponentType comp) {
		// Template components never appear in getAllComponents().
		if (comp.isTemplate()) {
			return;		// we won't add this one
		} else {
			components.add(comp);
		}
	}
	
	@Override
	public void cleanUp() {
		worlddata = null;
		components.clear();
		descriptiondata = null;
		super.cleanUp();
	}
}
