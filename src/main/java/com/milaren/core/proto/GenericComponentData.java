/*
 * Holds the parts of one component definition (geometry, state set, visuals and zones keyed by id,
 * static and predefined measurements, measurement points, cursor and extra data) and merges a
 * template's parts into them during resolution. Setters that take a part whose refers flag is set
 * also set this object's refers flag, so it is resolved later. resolveMe first loads the template
 * by id, resolving it if it still refers, and merges it with addTemplate. It then resolves each
 * remaining referring part, combining all results into one success flag.
 */
package com.milaren.core.proto;

import com.milaren.core.geometry.GeometryData;
import com.milaren.util.CollectionInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Superclass of ComponentData and TemplateData, so the systembuilder has only
 * one class to deal with.
 */

public abstract class GenericComponentData extends ModelProto {

  	private static final Logger logger = LoggerFactory.getLogger(GenericComponentData.class.getName());

    private final Map<String, VisualData> visuals = new HashMap<String, VisualData>();
    /**
     * Starts as the shared empty map; addZoneData swaps it via CollectionInitializer.newIfEmpty
     * before its first put.
     */
    private Map<String, ZoneData> zones = Collections.emptyMap();

    private final HashMap<String, StaticMeasurementData> staticMeasurements = new HashMap<String, StaticMeasurementData>();
    /**
     * Starts as an immutable empty list, which is why addTemplate copies into a new ArrayList
     * instead of calling addAll while this is still empty.
     */
    private Collection<PredefinedMeasurementData> predefinedMeasurements = Collections.emptyList();

    private GeometryData geometry = null;

    private StateSetData stateSetData = null;
    private CursorData cursorData = null;
    private VisualGeometryData visualGeometryData = null;

     private ProtoDataset extradata = null;

    public GenericComponentData(ProtoId protoId, int prototype ){
        super(protoId,prototype);
    }

    public void setGeometry(GeometryData geometry){
        // The geometry must be non-null, because its refers flag is read before it is stored.
        if (geometry.refers) refers = true;
        this.geometry = geometry;
    }
    public GeometryData getGeometry(){
        return geometry;
    }

    public VisualData getVisualData(String id){
        return visuals.get(id);
    }

    public void addVisualData(VisualData data){
        if (data.refers) refers = true;
        // Keyed by the visual's ID, so a later visual with the same ID replaces the earlier one
        // without any message.
        visuals.put(data.getID(), data);
    }

    public StateSetData getStateData(){
        return stateSetData;
    }
    public boolean hasState(){
        return this.stateSetData != null;
    }

    public void setStateData(StateSetData sd){
        this.stateSetData = sd;
        if (sd.refers) refers = true;
    }

    // Set new Cursor
    public void setCursorData(CursorData cur){
        cursorData = cur;
    }
    public CursorData getCursorData(){
        return cursorData;
    }
    public void setVisualGeometryData(VisualGeometryData data) {
        visualGeometryData = data;
    }
    public VisualGeometryData getVisualGeometry() {
        return visualGeometryData;
    }

    public void addZoneData(ZoneData zone){
        this.zones = CollectionInitializer.newIfEmpty(this.zones);
        if (zone.refers) refers = true;
        // On a duplicate ID the new zone replaces the old one, which is only logged.
        Object ret = this.zones.put(zone.getID(), zone);
        if (ret != null) logger.error("two zones with same id : {}/{}",zone,ret);
    }

    public Iterable<ZoneData> getZones() {
        return this.zones.values();
    }

    public ZoneData getZone(String id) {
        return this.zones.get(id);
    }


    public void addStaticMeasurement(StaticMeasurementData data) {
        // Unlike zones, a duplicate measurement ID keeps the first definition and drops the new
        // one.
        if (staticMeasurements.containsKey(data.getID())) {
            logger.error("multiple definitions of measurement {}", data.getID());
            return;
        }
        staticMeasurements.put(data.getID(), data);
    }

    public Collection<StaticMeasurementData> getStaticMeasurements() {
        return staticMeasurements.values();
    }
    private StaticMeasurementData getStaticMeasurement(String id) {
        return staticMeasurements.get(id);
    }


    private MeasurementPointsData measurementPointsData;

    public void setMeasurementPointsData(MeasurementPointsData measurementPointsData) {
        this.measurementPointsData = measurementPointsData;
    }

    public MeasurementPointsData getMeasurementPointsData() {
        return measurementPointsData;
    }



    public boolean hasExtraData(){
        return extradata != null;
    }

    public void setExtraData(ProtoDataset extradata){
        // A second extradata is logged but still replaces the first one.
        if (this.extradata != null)
            logger.error("only one 'extradata' allowed on : {}",this);
        this.extradata = extradata;
        if (extradata.refers) refers = true;
    }
    public ProtoDataset getExtraData(){
        return extradata;
    }
        
    private boolean isTemplate = false;
    public boolean isTemplate(){
        return isTemplate;
    }
    public void setIsTemplate(boolean flag) {
        this.isTemplate = flag;
    }

    private String templateid = null;
    protected void setTemplateid(String ref){
        this.templateid = ref;
        // A null ref leaves the refers flag as it was; a non-null ref makes resolveMe load the
        // template.
        if (ref != null) refers = true;
    }
    
    @Override
    protected boolean resolveMe() {
        boolean flag = true;

        // A missing template returns false at once, so none of the local parts below are resolved
        // in that case.
        if (templateid != null) {
            GenericComponentData commonData = (GenericComponentData)resolveRef(templateid);

            if (commonData == null) {
                logger.error("Could not find template component : {} on {}", templateid, getName());
                return false;
            } else {

                // The template is resolved first so that its own inherited parts are complete
                // before they are merged here.
                if (commonData.refers) {
                    flag = commonData.resolve();
                    if (!flag)
                        return false;
                }
                addTemplate(commonData);
            }
        }

        // Resolve inherited state and geometry
        if (stateSetData != null  && stateSetData.refers) flag &= stateSetData.resolveMe();
        // Results are combined with &= rather than returning early, so every referring part is
        // still tried after a failure.
        if (getGeometry() != null && getGeometry().refers) flag &= getGeometry().resolveMe();

        Iterator iter;

        // Resolve visuals
        if (visuals != null) {
            iter = visuals.values().iterator();
            while(iter.hasNext()) {
                VisualData visual = (VisualData)iter.next();
                if (visual.refers)
                    flag &= visual.resolve();
            }
        }

        // Resolve zone
        if (zones != null) {
            iter = zones.values().iterator();
            while(iter.hasNext()) {
                ZoneData zone = (ZoneData)iter.next();
                if (zone.refers)
                    flag &= zone.resolve();
            }
        }

        return flag;
    }

    /**
     * Merges a template into this component, and local definitions take priority: a local part
     * gets the template's part as its template, and a missing one adopts the template's object
     * itself.
     */
    private void addTemplate(GenericComponentData common) {
        Iterator iter;
        // Resolve inherited state and geometry
        StateSetData comstate = common.getStateData();
        if (comstate != null) {
            if (stateSetData == null)
                stateSetData = comstate;
            else
                stateSetData.addTemplate(comstate);
        }
        GeometryData comgeo = common.getGeometry();
        if (comgeo != null) {
            if (geometry == null)
                geometry = comgeo;
            else
                geometry.addTemplate(comgeo);
        }
        // Resolve visuals
        if (common.visuals != null) {
            iter = common.visuals.keySet().iterator();
            while(iter.hasNext()) {
                String vizid = (String)iter.next();
                VisualData comviz = common.getVisualData(vizid);
                VisualData locviz = getVisualData(vizid);

                // The template's default visual is never copied, while a local default visual is
                // replaced by the template's visual for that id.
                if (comviz != null && comviz != VisualData.DEFAULT_VISUALDATA) {
                    if (locviz != null && locviz != VisualData.DEFAULT_VISUALDATA)
                        locviz.addTemplate(comviz);
                    else
                        addVisualData(comviz);
                }
            }
        }
        // Resolve zone
        if (common.zones != null) {
            iter = common.zones.keySet().iterator();
            while(iter.hasNext()) {
                String vizid = (String)iter.next();
                ZoneData comzone = common.getZone(vizid);
                ZoneData loczone = getZone(vizid);

                // Zones are only copied for ids this component does not define itself.
                if (comzone != null && loczone == null)
                    addZoneData(comzone);
            }
        }

        for (String id : common.staticMeasurements.keySet()) {
            StaticMeasurementData commonMeasurementData = common.getStaticMeasurement( id );
            StaticMeasurementData localMeasurementData = getStaticMeasurement( id );
            // Static measurements also keep the local definition and only fill in ids that are
            // missing.
            if (commonMeasurementData != null && localMeasurementData == null) {
                addStaticMeasurement( commonMeasurementData );
            }
        }

        // Both this component and the template must have measurement points data set here, and the
        // merged result replaces the local object.
        Map<String, MeasurementPointData> points = common.measurementPointsData.getPoints();

        if (!points.isEmpty()) {
            measurementPointsData = this.measurementPointsData.merge(points);
        }

        if (!common.predefinedMeasurements.isEmpty()) {
            // For example, local [a] and template [b, c] give [a, b, c]; an empty local list
            // instead becomes a new ArrayList copy of the template's list.
            if (predefinedMeasurements.isEmpty())  {
                predefinedMeasurements = new ArrayList<PredefinedMeasurementData>(common.predefinedMeasurements);
            } else {
                predefinedMeasurements.addAll(common.predefinedMeasurements);
            }
        }

        // Resolve Cursor
        if (getCursorData() == null && common.getCursorData() != null)
            setCursorData(common.getCursorData());
    }


    /**
     * Stores the given collection itself, so a later addTemplate may call addAll on it when it is
     * not empty.
     */
    public void setPredefinedMeasurements(Collection<PredefinedMeasurementData> pm) {
        this.predefinedMeasurements = pm;
    }

    public Collection<PredefinedMeasurementData> getPredefinedMeasurements() {
        return this.predefinedMeasurements;
    }
}
