package com.milaren.core;

import com.milaren.core.api.Component;
import com.milaren.core.proto.ComponentClassType;
import com.milaren.core.proto.ComponentType;

public abstract class ComponentInfo extends GenericComponent implements Component {

    /**
     * Kept as ComponentType so the accessors below need no cast.
     */
    private final ComponentType typedata;

    public ComponentInfo(ComponentType typeData, int idNumber, String id) {
        super(typeData, idNumber, id);
        this.typedata = typeData;
    }

    public final ComponentType getTypeData() {
        return typedata;
    }

    public final boolean isLinkClass() {
        return typedata.isLink();
    }

    public final boolean isChildClass() {
        // True for any of three kinds: subcomponent, part-of, or standard component.
        return typedata.isSubcomponent() || typedata.isPartOf() || typedata.isStandardComponent();
    }

    /**
     * Get the plain type-of-actor string id of the component,
     * without full qualifier, e.g. 'endeffector' or 'link'.
     */
    @Override
    public final String getTypeOfActor() {
        return typedata.getTypeOfActor();
    }

    /**
     * Get the full qualifiedType-of-actor string id of the component
     * e.g. 'endeffector.link' or 'link.rotational.standard'
     */
    @Override
    public final String getFullTypeOfActor() {
        return typedata.getFullTypeOfActor();
    }

    public final String getClassTypeAsString() {
        return typedata.getClassTypeAsString();
    }

    public final ComponentClassType getClassType() {
        return typedata.getClassType();
    }

    @Override
    public final boolean isTypeOfActor(String toastr) {
        // Matching is left entirely to the type data.
        return getTypeData().isTypeOfActor(toastr);
    }
}
