/*
 * Before its owner is deleted, finds the owner's sub-link through the "line" line controller and
 * its state vector role. Each component in the link mesh is then marked as having lost its link
 * owner.
 */
package com.milaren.core;

import com.milaren.core.api.Role;
import com.milaren.core.frame.LineController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkOwnerStructuralController extends StructuralController {
    private List<ComponentBase> linkMesh;

    public LinkOwnerStructuralController(ComponentBase context) {
        super(context);
        // Starts as an immutable empty list and stays so when there is no sub-link.
        linkMesh = Collections.emptyList();
    }

    @Override
    protected void preDelete() {
        //Notify that this component is not a linkOwner anymore (all connection to linkOwner aswell) So mark internal variables.
        LineController myline = getOwner().getLineController("line");

        String role_id = myline.getSubLinkRoleId();
        Role subLink = getOwner().getStateVector().getRole(role_id);
        
        // No sub-link means no mesh to notify, so the mesh stays empty.
        if (subLink.isNone()) {
            return;
        }

        ComponentState compHead = (ComponentState) subLink.getComponentValue();
        // A fresh mutable list is needed because buildLinkMesh fills the list it is given.
        linkMesh = new ArrayList<>();
        compHead.getStruct().buildLinkMesh(linkMesh);

        for (ComponentBase c : linkMesh) {
            c.markLostLinkOwner();
        }
    }
}
