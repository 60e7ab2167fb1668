package com.milaren.visual;

import com.milaren.core.proto.Feature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the VisualFeature from the feature it represents.
 * Then enables it on the state change.
 */
public class FeatureEffectSetter {
    private static final Logger logger = LoggerFactory.getLogger(" com.milaren.visual.FeatureEffectSetter");

    private final VisualHandle handle;

    public FeatureEffectSetter(VisualHandle handle) {
        this.handle = handle;
    }

    public boolean setFeature(Feature feature) {
        VisualNode visualNode = handle.getNode();
        if (feature == null) {
            logger.error("Could not set feature on VisualHandle " + handle.getID() + ". No feature was provided.");
            return false;
        }

        String owner = "FeatureEffectSetter.setFeature for feature " + feature.getID();

        // Determine field, prefixed with the target if one is set
        String field = handle.getFieldName();
        // The target, when set, prefixes the field: target "arm" and field "color" give
        // "arm:color". getTarget() must not return null.
        if (!handle.getTarget().isEmpty())
            field = handle.getTarget() + ":" + handle.getFieldName();

        // The owner string names the feature so the controller can attribute the created node.
        VisualFeature vFeature = handle.getController().getVisualFeature(feature, field, owner);
        visualNode.setFeature(vFeature);
        // Returns true whenever a feature was given, whatever getVisualFeature returned.
        return true;
    }
}
