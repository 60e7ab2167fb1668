package com.milaren.core.state;

import com.milaren.core.ComponentState;
import com.milaren.core.TypicalController;
import com.milaren.core.api.StateValue;
import com.milaren.core.event.StructureAdapter;
import com.milaren.core.event.StructureEvent;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	A variable which keeps track of the group membership.
 */
public class TypicalIdVar extends StateVar {

    private static final Logger logger = LoggerFactory.getLogger(TypicalIdVar.class);

    public static final String CUSTOMVARTYPE = "typicalid";

    public static final String STRING_NO_TYPICAL = "notypical";

    private static final StateValue VALUE_NO_TYPICAL = StateValueFactory.string(STRING_NO_TYPICAL);

    private ComponentState currentMaster = null;

    private final TypicalInsertControl.TypicalCommonHandler typhandler;


    public TypicalIdVar(StateVector state, StateData se ) {
        super(state, se);

        if( !getHolder().isComponent() ) {
            logger.error("Variable type '{}' only supported on components. Trying to add to ''{}", CUSTOMVARTYPE, getHolder() );
        }

        //Setting is always an initial access, we can set it here
        se.setInitValue(STRING_NO_TYPICAL);


        // Create the typical-group handler. This object can be used to get the proper
        // members.

        typhandler = new TypicalInsertControl.TypicalCommonHandler(getData().getSupData(), getHolder().getWorld(), false);
        // Only components with the holder's own type id are legal typical members.
        typhandler.setLegalMembers( Arrays.asList( state.getHolder().getTypeID() ) );


        //Here we just make sure that the currently bounded master get unbounded
        //if it gets removed.

        getHolder().getWorld().addStructureListener( new StructureAdapter() {
            @Override
            public void removedComponent(StructureEvent e) {
                // This is an identity comparison. Only removal of the exact bound master clears
                // the value.
                if( currentMaster == e.getComponent() ) {
                    currentMaster = null;
                    setValue( TypicalIdVar.STRING_NO_TYPICAL );
                }
            }
        } );
    }


    @Override
    public StateConstants.ValueType getFixedValueType() {
        return StateConstants.ValueType.VAL_STRING;
    }

    /**
     *   Recalculation the whole domain list
     *
     */
    private StateDomain recalcDomain() {
        //Normally, the domain list of the TypicalGroup does not need to be updated LITTLE by little.
        //the typhandler keeps a list of its own, so calling 'getCurrentTypicalMembers()'
        //always gives a fresh state.

        List<StateValue> list = typhandler.createDomainList();
        // The no-typical value is appended so that "no group" is always a legal choice, even when
        // the handler returns no members.
        list.add(VALUE_NO_TYPICAL);

        // Now reinit the domain.
        StateDomain domain = super.getDomainObject();
        // The superclass domain object is reinitialized in place, so it is returned for callers to
        // keep using the same object.
        domain.reinit(list);

        // Because domain returned in the super may be something like ReinitialDomain,
        // we return it so that calling functions can use the same object.
        return domain;
    }


    /**
     *   Filter values
     */
    @Override
    protected void filterLegalValues( StateValueSet values ) {
        List<StateValue> legalValues = typhandler.createDomainList();
        legalValues.add( VALUE_NO_TYPICAL);
        // This keeps only the current members plus "notypical". Values outside that set are
        // dropped.
        values.intersection(legalValues);
    }


    //TODO - replace with something nice !

    @Override
    protected boolean processChange() {

        String typicalmaster = getValue().getID();

        if( typicalmaster.equals(STRING_NO_TYPICAL) ) {
            //clear this

            logger.info("Setting the typical group to 'no group'");
            if( currentMaster != null ) {
                currentMaster.unregisterTypicalMember((ComponentState)getHolder());
            }
            return true;
        }

        //TODO - check which has priority - subsystem, or typicals ?
        if( getHolder().isComponent() && ((ComponentState)getHolder()).getSubSystem() != null ) {
            return true;
        }

        TypicalController typicalController = getHolder().getWorld().getTypicalController();
        ComponentState oldmaster = currentMaster;
        currentMaster = typicalController.getTypicalByID( typicalmaster );
        // When the id is unknown, this returns false. The holder is not registered with any new
        // master and is not unregistered from the old one.
        if( currentMaster == null ) {

            logger.error("Typical not found : {}", typicalmaster);
            return false;
        }

        //Currently 'typicalcontroller' agrees with the typical-master.
        //Therefore we can set it as the currently running one.
        if( oldmaster != null ) {
            oldmaster.unregisterTypicalMember((ComponentState)getHolder());
        }

        currentMaster.registerTypicalMember((ComponentState)getHolder());
        return true;
    }

}
