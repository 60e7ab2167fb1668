package com.milaren.core.subsystem;

import com.milaren.core.api.Component;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.connection.chain.ChainType;
import com.milaren.core.state.Direction;
import com.milaren.core.state.custom.TOAGroupVar;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds data about a toa or a chain variable in order to generate the signature.
 * 
 */
@XmlRootElement(name = "sParam")
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureParameter {
	private final static Logger logger = LoggerFactory.getLogger(SignatureParameter.class);

	@XmlAttribute
	private String target;
	private String sourceHolderId;
	@XmlAttribute
	private String source;

	@XmlAttribute
	private String value;
	@XmlAttribute
	private Direction direction;

	@XmlAttribute
	private SetType settype;

	public static enum SetType {
		TOA("toa"), CHAIN("constraint");

		private final String name;

		private SetType(String s) {
			name = s;
		}

		public boolean equalsName(String otherName) {
			return (name.equals(otherName));
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Needed by JAXB for unmarshalling. All fields stay null.
	 */
	public SignatureParameter() {
	}

	/**
	 * Generates a SignatureParameter instance of a toaVar.
	 *
	 * @param owner the owner/container of a variable
	 * @param toaVar the toa variable
	 * @return the SignatureParameter instance with direction OUT
	 */
	public static Optional<SignatureParameter> from(Component owner, TOAGroupVar toaVar) {
		String sourceid, targetid;
		Direction dir;
		String value;

		sourceid = toaVar.getID();
		targetid = toaVar.getDefaultVarId();
		dir = Direction.OUT;
		value = toaVar.getValue().getID();
		String toaHolderId = toaVar.getHolder().getID();
		// A holder equal to the owner is written as the literal "owner", so these group with chain
		// parameters under the same key in ExchangeData.
		toaHolderId = toaHolderId.equals(owner.getID()) ? "owner" : toaHolderId;
		// Never empty. TOA parameters always have direction OUT.
		return Optional.of(new SignatureParameter(targetid, toaHolderId, sourceid, value, dir, SetType.TOA));
	}

	/**
	 * Generates a SignatureParameter instance of a chain.
	 *
	 * @param owner the owner/container of a variable
	 * @param chain the chain
	 * @return the SignatureParameter instance, or empty optional if chain is not of type MIRROR or its source
	 *         variable does not exist on the owner.
	 */
	public static Optional<SignatureParameter> from(Component owner, ChainData chain) {
		String sourceid, targetid;
		Direction dir;
		String value;

		if (chain.getChainType() != ChainType.MIRROR) {
			logger.error("Chain type was not '{}'", ChainType.MIRROR);
			// Same as Optional.empty().
			return Optional.ofNullable(null);
		}

		sourceid = chain.refvar;
		// This check must come before getVar below. A missing source variable yields an empty
		// result instead of a lookup on an absent variable.
		if (!owner.getStateVector().existVar(sourceid)) {
			logger.error("Source variable not found - id: '{}'", sourceid);
			return Optional.ofNullable(null);
		}
		targetid = chain.getChained();
		dir = chain.getDirection();
		value = owner.getStateVector().getVar(sourceid).getValue().getID();

		// Chain parameters always use holder "owner" and take their direction from the chain.
		return Optional.of(new SignatureParameter(targetid, "owner", sourceid, value, dir, SetType.CHAIN));
	}

	/**
	 * Main constructor of SignatureParameter class
	 *
	 * @param target the target variable
	 * @param sourceHolderId the id of the holder of the source variable
	 * @param source the source variable
	 * @param value the value of the signature parameter
	 * @param direction the direction of the parameter
	 * @param settype the settype/type of the parameter
	 */
	public SignatureParameter(String target, String sourceHolderId, String source, String value, Direction direction,
			SetType settype) {
		this.source = source;
		this.sourceHolderId = sourceHolderId;
		this.target = target;
		this.value = value;
		this.direction = direction;
		this.settype = settype;
	}

	/**
	 * @return the target variable id
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * @return the source holder id that holds the source variable
	 */
	public String getSourceHolderId() {
		return sourceHolderId;
	}

	/**
	 * @return the source variable id
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param value the new value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the value of the signature parameter
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @return the direction of a signature parameter
	 */
	public Direction getDirection() {
		return this.direction;
	}

	/**
	 * @return the settype/ type of the signature parameter
	 */
	public SetType getSetType() {
		return this.settype;
	}

	@Override
	public String toString() {
		return "Source: " + source + " - Target: " + target + " - Value: " + value + " - Direction: " + direction
				+ " - Type: " + settype;
	}
}
