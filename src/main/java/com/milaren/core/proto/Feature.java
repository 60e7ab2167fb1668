package com.milaren.core.proto;

import java.awt.Color;

/** Generic color definition
*/
public class Feature extends VisualData {

    private Color color;

    public Feature() {
        // A fixed placeholder id is used, so every no-argument Feature shares the same id.
        this("DummyFeatureId", "DummyFeatureId");
    }

    public Feature(String id, String name) {
        super(4,id,name);
    }
    
    public void setColor(Color result){
        this.color = result;
    }
    public Color getColor(){
        return color;
    }
    public boolean hasColor() {
        return color != null;
    }


    /** returns a Feature representation of a color
     * @param id GEID of the color to be generated
     * @param color awt Color (which should be used in the feature)
     * @return a Feature instance with GEID = ID and color = color
     */
    public static final Feature createColorFeature(String id, Color color) {
        // The id doubles as the name.
        Feature feature = new Feature(id,id);
        feature.setColor(color);
        return feature;
    }

}
