package com.milaren.core.proto;

import com.milaren.core.state.StateConstants;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentType extends GenericComponentData {
	private final static Logger logger = LoggerFactory.getLogger(ComponentType.class);

	private final ComponentClassType classType; /* .. from Component */
	private final boolean isCluster;

	private final String typeOfActor;
	private String fullTypeOfActor = null;

	private boolean isTypical;

	public ComponentType(ProtoId protoId, String type, boolean cluster,
						 boolean typical, String toa, String template) {
		super(protoId, 1);
		// setClassType may log getID(), which works here because super has already set the id.
		this.classType = setClassType(type);
		this.isCluster = setCluster(cluster, type);
		this.isTypical = typical;
		// Stored lower-cased so that isTypeOfActor can match case-insensitively after lower-casing
		// its query.
		this.typeOfActor = toa.toLowerCase();
		setTemplateid(template);
	}
	
	/**
	 * Check for deprecated type value "cluster";
	 * otherwise the "cluster" attribute is used.
	 */
	private boolean setCluster(boolean cluster, String type) {
		// The deprecated class type 'cluster' always sets the cluster flag, whatever the cluster
		// argument says.
		if (type.equals("cluster"))
			return true;
		else
			return cluster;
	}
	
	/**
	 * Check for deprecated type ("cluster") and sets the type to STANDARD.
	 * The separate attribute ("cluster") of ComponentType replaces it.
	 */
	private ComponentClassType setClassType(String type) {
		if (type.equals("cluster")) {
			logger.warn("Use of classtype 'cluster' is DEPRECATED. Please use attribute 'cluster' instead. Setting to 'standard'");
			return ComponentClassType.STANDARD;
		}
		else {
			try {
				// Matches enum names case-insensitively, e.g. 'sub' gives SUB; any unknown name is
				// logged and falls back to STANDARD.
				return ComponentClassType.valueOf(type.toUpperCase());
			} catch(IllegalArgumentException e) {
				logger.error(DebugController.MODEL, "Unknown class type '{}' found while parsing '{}'", type, getID());
				return ComponentClassType.STANDARD;
			}
		}
	}

	public ComponentClassType getClassType() { return this.classType; }
	public String getClassTypeAsString() { return this.classType.toString();}

	public boolean isStandardComponent() { return this.classType == ComponentClassType.STANDARD; }
	public boolean isSubcomponent() { return this.classType == ComponentClassType.SUB; }
	public boolean isLink() { return this.classType == ComponentClassType.LINK; }
	public boolean isPartOf() { return this.classType == ComponentClassType.PARTOF; }
	public boolean isLinkOwner() { return this.classType == ComponentClassType.LINKOWNER; } 

	public boolean isCluster() { return this.isCluster; }
	public boolean isTypical() { return this.isTypical; }
	
	public String getTypeOfActor() { return this.typeOfActor; }

	/**
	 * Match a TypeOfActorStr (toastr).
	 * The toastr is matched against the full type of actor
	 * (typeOfActor followed by the component id), piecewise.
	 */
	public final boolean isTypeOfActor(final String toastr) {
		if (toastr == null) {
			logger.error("called with null on : {}", this);
			return false;
		}

		// Built lazily on first use and then reused; typeOfActor and id do not change afterwards.
		if (null == this.fullTypeOfActor)
			calculateFullTypeOfActor();

		String query = toastr.toLowerCase();

		// allow "all" too, for more readable models!
		if (query.equals("all"))
			return true;

		// "component" types!
		if (query.equals("component"))
			return true;

		// component-id match, evals always to TRUE!
		if (query.equalsIgnoreCase(getID()))
			return true;

		// With typeOfActor 'vehicle.car' and id 'Car1' the full name is 'vehicle.car.car1'.
		// 'vehicle' and 'vehicle.car' match through the prefix test below, but 'veh' does not,
		// because a match must end at a dot.
		if (this.fullTypeOfActor.equals(query))
			return true;

		if (fullTypeOfActor.startsWith(query+'.'))
			return true;

		return false;
	}

	private void calculateFullTypeOfActor() {
		StringBuilder sb = new StringBuilder(this.typeOfActor);
		// The id is lower-cased here, so the full name is all lower case like the query it is
		// compared with.
		sb.append('.'); sb.append(getID().toLowerCase());
		this.fullTypeOfActor = sb.toString();
	}

	public final String getFullTypeOfActor() {
		if (null == this.fullTypeOfActor)
			calculateFullTypeOfActor();
		return this.fullTypeOfActor;
	}

	/** Add the implied "me" as a state variable of this component type. */
	public final void addSelfRole() {
		// Marked FAKEME so that "me" is recorded as an implied variable rather than one declared
		// in the model.
		final StateData me = new StateData("me", "Implicit me", StateConstants.ElementType.ET_VAR);
		me.varType = StateConstants.VarType.FAKEME;
		this.getStateData().addStateVar(me);
	}
}
