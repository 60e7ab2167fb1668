package com.milaren.core.connection;

import com.milaren.core.ComponentState;
import com.milaren.core.RoleVarLegalChecker;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.PlugPair;
import com.milaren.core.state.RoleVar;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Builds connections between two components c1--c2.
 * <p>
 * Both directions are possible; the plugs determine which component becomes
 * the parent and which the child.
 **/

public class ConnectionFactory {
    private static final Logger logger= LoggerFactory.getLogger(ConnectionFactory.class.getName());

    private ComponentState parent;
    private ComponentState child;
    /**
     * The factory keeps the state of the last create call, so load's geometric log reflects that
     * call.
     */
    List<PlugPair> potentialPairs= new ArrayList<PlugPair>();
    List<PlugPair> legalPairs;

    private Connection.ConnectionType type;
    private boolean geometric;

    
    public Connection create
            (ComponentState c1, ComponentState c2,
             RoleVar r1,
             Plug p1, Plug p2) {
        // Only when both plugs are null are the plugs of r1 searched; otherwise the given pair is
        // used as it is and r1 is ignored.
        if (p1==null && p2==null)
            return create(c1,c2,r1);
        else
            return create(c1,c2,p1,p2);
    }

    /**
     * Makes a connection between two components; the factory decides which
     * component will be the parent and which will be the child, based on all
     * possible couplings between their plugs.
     */
    public Connection create(ComponentState c1, ComponentState c2) {
        List<PlugPair> allPairs= c2.getPlugger().findAllCouples(c1.getPlugger());
        return create(c1,c2,allPairs);
    }
    
    /** Creates a connection and makes it mobility-free if mobility is "free". ****/
    public Connection load(ComponentState c1, ComponentState c2,
                             RoleVar var,
                             Plug p1, Plug p2,String mobility) {
        Connection connection= create(c1,c2,var,p1,p2);
    	
    	// Any mobility other than "free" (in any case) leaves the connection mobility-fixed.
    	if ("free".equalsIgnoreCase(mobility))
    		connection.setMobilityFree();
    	
        if (geometric) logger.debug(DebugController.DEV,"New method determined geometric=true for loaded connection");
    	return connection;
    }
    
    
    private Connection create(ComponentState c1, ComponentState c2,   RoleVar r1) {
    	List<PlugPair> allPairs= c2.getPlugger().findAllCouples(r1.getPlugs());
        return create(c1,c2,allPairs);
    }
    
    private Connection create(ComponentState c1, ComponentState c2,
                                Plug p1, Plug p2) {
    	List<PlugPair> allPairs= Arrays.asList(new PlugPair(p1,p2));
        return create(c1,c2,allPairs);        
    }
    
    /**
     * The order matters: getLegalPairs sets parent and child, which the geometric test and the new
     * connection use, and it throws on an empty result, so determineConnectionType always finds a
     * first pair.
     */
    private Connection create(ComponentState c1, ComponentState c2, List<PlugPair> allPairs) {
        legalPairs= getLegalPairs(c1,c2,allPairs);
        type= determineConnectionType();
        // geometric only when the child has no master yet
        geometric= ! child.hasMaster();
        return new ConnectionImpl(parent,child,type,legalPairs,geometric);
    }
    
    
    /**
     * Determines parent and child, then keeps the potential plugpairs whose
     * plugs are free, whose roles accept each other and whose legal values fit.
     * Throws if none is left.
     **/
    private List<PlugPair> getLegalPairs
            (ComponentState c1, ComponentState c2, List<PlugPair> allPairs) {
        setDirectionAndPotentials(c1,c2,allPairs);
        List<PlugPair> result= new ArrayList<PlugPair>();
        for (PlugPair pair : potentialPairs) {
            Plug mPlug= pair.first;
            Plug sPlug= pair.second;
            if (!checkPlugPair(mPlug,sPlug)) {
                logger.debug("plugpair not feasable: {} and {}",mPlug,sPlug);
                continue;
            }
            if (!checkRolePair(mPlug,sPlug)) {
                logger.debug("plugpair not feasable due to roles: {} and {}",mPlug,sPlug);
                continue;
            }
            // Last and most specific filter, applied only to pairs that passed the plug and role
            // checks.
            if (!RoleVarLegalChecker.fits(child,mPlug.getControllingVariable(),sPlug.getControllingVariable())) {
                logger.debug("This plugpair is feasable, but the legalvalues of the roles does not fit: {} and {}",mPlug.getControllingVariable(),sPlug.getControllingVariable());
                continue;
            }
            result.add(pair);
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("no Suitable plugpairs found for " + parent+"/"+child);
        }
        return result;
    }


    
    /**
     * Determines which of the components is the parent and which one will
     * become the child. 1. If at least one pair has a non-male first plug, c1
     * is the parent and those pairs are used. 2. Otherwise, if at least one
     * pair has a male first plug, c2 is the parent and all pairs are flipped.
     * 3. Otherwise an exception is thrown.
     **/    
    private void setDirectionAndPotentials(ComponentState c1, ComponentState c2, List<PlugPair> allPairs) {
        // Cleared so that pairs from an earlier create call on this factory do not leak in.
        potentialPairs.clear();
        // Example: pairs (female, a) and (male, b) make c1 the parent and keep only the first
        // pair. If every pair has a male first plug, c2 becomes the parent and all pairs are
        // flipped. An empty list throws.
        if (atleastOnePairHasNonMaleFirst(allPairs)) {
            parent= c1;
            child= c2;
            fillPotentialsWithNoneMales(allPairs);
        } else if (atleastOnePairHasMaleFirst(allPairs) ) {
            parent= c2;
            child= c1;
            fillPotentialsWithFlippedPairs(allPairs);
        } else {
            throw new IllegalArgumentException("no potential plugpairs found for " + c1+"/"+c2);
        }
    }
    
    private boolean atleastOnePairHasNonMaleFirst(List<PlugPair> plugPairs) {
        for (PlugPair pair : plugPairs) {
            if ( !pair.first.isMale() ) {
                return true;
            }
        }
        return false;
    }
    
    private boolean atleastOnePairHasMaleFirst (List<PlugPair> plugPairs) {
        for (PlugPair pair : plugPairs) {
            if ( pair.first.isMale() ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds the pairs whose first plug is not male to the potential pairs.
     */
    private void fillPotentialsWithNoneMales (List<PlugPair> plugPairs) {
        for (PlugPair pair : plugPairs) {
            if ( ! pair.first.isMale()  ) {
                potentialPairs.add(pair);
            }
        }
    }

    private void fillPotentialsWithFlippedPairs (List<PlugPair> plugPairs) {
        for (PlugPair pair : plugPairs) {
            potentialPairs.add( new PlugPair(pair.second, pair.first) );
        }
    }

    /**
     * Occupancy is tested first, so propose is only asked for two free plugs.
     */
    private boolean checkPlugPair(Plug masterplug, Plug slaveplug) {
        if (masterplug.isOccupied()) {
            logger.warn("masterplug already occupied : {}",masterplug.getMate());
            return false;
        } else if (slaveplug.isOccupied()) {
            logger.warn("slaveplug already occupied : {}",slaveplug.getMate());
            return false;
        } else if (!masterplug.propose(slaveplug)) {
            logger.debug("pair not presently available : {} .. {}",masterplug,slaveplug);
            return false;
        }
        return true;
    }
    
    private boolean checkRolePair(Plug masterplug, Plug slaveplug) {
        RoleVar parentvar= masterplug.getControllingVariable();
        RoleVar childvar= slaveplug.getControllingVariable();
        
        // The master plug must have a controlling variable, because it is dereferenced here.
        Connection.ConnectionType type= parentvar.getConnectionType();
        // For LINK and ASSOCIATION both sides need a role variable; other types accept a child
        // plug without one.
        boolean symmetric= type == Connection.ConnectionType.LINK || type == Connection.ConnectionType.ASSOCIATION;
                

        if (symmetric && childvar==null) {
            logger.trace("Potential connection discarded. "
                    + "Variable '{}' cannot be connected to plug '{}' "
                    + "refused because there is no variable "
                    ,parentvar,slaveplug);
            return false;
        }
        if (!parentvar.isInDomain(slaveplug.getOwner().getData())) {
            logger.trace("Potential connection discarded. Componentvalue '{}' not in the domain of role '{}'",
                    slaveplug.getOwner(),parentvar);
           return false;
        }
        
        // The child's domain is checked only when the child plug has a controlling variable.
        if (childvar!=null && ! childvar.isInDomain(masterplug.getOwner().getData())) {
            logger.trace("Potential connection discarded. Componentvalue '{}' not in the domain of role '{}'",
                    masterplug.getOwner(),childvar);
            return false;
        }

        return true;
    }
    
    private Connection.ConnectionType determineConnectionType() {
        // The type comes from the role variable of the first legal pair's master plug only; later
        // pairs do not affect it.
        PlugPair plugpair= legalPairs.get(0);
        Plug m1= plugpair.first;
        RoleVar roleVar= m1.getControllingVariable();
        return roleVar.getConnectionType();
    }

}
