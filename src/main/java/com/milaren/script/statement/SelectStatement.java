/*
 * Changes what a ScriptPlayer has selected: a component by id, by type-of-actor plus number, by
 * role path relative to the selected component, or the configuration's current component; or a
 * control in the selected component's state vector, by id or by role. Instances come from a parsed
 * Tag or from constructor arguments, and toXML writes the same fields back into a tag. execute
 * dispatches on the integer type, so control and role-path selections need an earlier statement to
 * have selected a component.
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.StateVector;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectStatement implements ScriptStatement {

	private static final Logger logger = LoggerFactory.getLogger(SelectStatement.class);

	public static final String TAGNAME = "select";

	private String id;
	private int type;
	private String toa = null;
	private String number = null;
	private String rolepath = null;

	public static final int SELECTTYPE_COMPONENT_ID = 1;
	public static final int SELECTTYPE_COMPONENT_TOA = 2;
	public static final int SELECTTYPE_COMPONENT_ROLEPATH = 3;
	public static final int SELECTTYPE_COMPONENT_CURRENT = 4;
	public static final int SELECTTYPE_STATECONTROL = 5;
	public static final int SELECTTYPE_ROLE = 6;

	/**
	 * The array index is the type code, with 0 for unrecognised names, so entries 1 to 6 must stay
	 * aligned with the constants above.
	 */
	private static final String[] SELECTTYPENAMES = { "unknown",
			"component", "toa", "rolepath", "current", "control", "role" };

	public SelectStatement(Tag tag) {
		parse(tag);
	}

	public SelectStatement(String id, int selecttype) {
		this.id = id;
		type = selecttype;
	}

	public SelectStatement(String typeOfActor, String num, int selecttype) {
		toa = typeOfActor;
		number = num;
		type = selecttype;
	}

	/**
	 * Returns null instead of throwing when the text is not a decimal int: "3" gives 3, while "x"
	 * or null gives null.
	 */
	private static Integer parseNumber(String number) {
		int num;
		try {
			num = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return null;
		}
		return num;
	}

	public static final int selectType(String name) {
		// The loop stops before index 0, so "unknown" is never matched; any other name logs an
		// error and yields 0.
		for (int i = SELECTTYPENAMES.length - 1; i > 0; i--) {
			if (SELECTTYPENAMES[i].equals(name)) {
				return i;
			}
		}
		logger.error("not recognized : {}", name);
		return 0;
	}

	public static final String selectType(int type) {
		// An out-of-range code returns a placeholder name, and toXML would write that placeholder
		// as the type.
		if (type >= 0 && type < SELECTTYPENAMES.length) {
			return SELECTTYPENAMES[type];
		} else {
			logger.error("int out of bounds : {}", type);
			return "Wrong Select Type";
		}
	}

	public void parse(Tag tag) {
		id = tag.getParameter("id");
		String typestr = tag.getParameter("type");
		// Returning here leaves type at 0, and execute has no case for 0, so the statement does
		// nothing when run.
		if (typestr == null) {
			logger.error("missing 'type'");
			return;
		}

		type = selectType(typestr);

		if (type == SelectStatement.SELECTTYPE_COMPONENT_TOA) {
			toa = tag.getParameter("toa");

			if (toa == null) {
				logger.error("no toa attribute specified in tag {}", tag);
				return;
			}
			// The number is optional here; if it is absent, selectComponentFromTOA clears the
			// selection.
			number = tag.getParameter("number");
		}

		if (type == SelectStatement.SELECTTYPE_COMPONENT_ROLEPATH) {
			rolepath = tag.getParameter("rolepath");

			if (rolepath == null) {
				logger.error("no rolepath attribute specified in tag {}", tag);
				return;
			}
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		// Codes without a case, such as 0 from an unrecognised name, leave the selection
		// unchanged.
		switch (type) {
			case SELECTTYPE_COMPONENT_ID:
				selectComponentFromId(id, scriptPlayer);
				break;
			case SELECTTYPE_COMPONENT_TOA:
				selectComponentFromTOA(toa, number, scriptPlayer);
				break;
			case SELECTTYPE_COMPONENT_ROLEPATH:
				selectComponentFromRole(rolepath, scriptPlayer);
				break;
			case SELECTTYPE_COMPONENT_CURRENT:
				scriptPlayer.setSelectedComponent(scriptPlayer.getManager().getConfiguration().getCurrentComponent());
				break;
			case SELECTTYPE_STATECONTROL:
				selectControlFromId(id, scriptPlayer);
				break;
			case SELECTTYPE_ROLE:
				selectControlFromRole(id, scriptPlayer);
				break;
		}
	}

	/**
	 * Reuses the id field as the role name and needs a component to be selected already.
	 */
	private static void selectControlFromRole(String roleId, ScriptPlayer scriptPlayer) {
		StateVector svec = scriptPlayer.getSelectedComponent().getStateVector();
		scriptPlayer.setSelectedControl(svec.getRole(roleId));
	}

	private static void selectControlFromId(String controlId, ScriptPlayer scriptPlayer) {
		StateVector svec = scriptPlayer.getSelectedComponent().getStateVector();
		scriptPlayer.setSelectedControl(svec.getControl(controlId));
	}

	private static void selectComponentFromId(String componentId, ScriptPlayer scriptPlayer) {
		BaseComponent component = scriptPlayer.getManager().getConfiguration().getStateHolder(componentId);
		scriptPlayer.setSelectedComponent(component);
	}

	private static void selectComponentFromTOA(String toa, String number, ScriptPlayer scriptPlayer) {

		Integer num = parseNumber(number);
		// A missing or non-numeric number clears the selection to null instead of keeping the
		// previous one.
		if (num == null) {
			logger.error("unable to select component {}", number);
			scriptPlayer.setSelectedComponent(null);
			return;
		}

		BaseComponent component = scriptPlayer.getManager().getConfiguration().getComponentFromToa(toa, num);
		scriptPlayer.setSelectedComponent(component);
	}

	private static void selectComponentFromRole(String rolepath, ScriptPlayer scriptPlayer) {
		// Unlike the toa case, a missing path or a failed navigation keeps the previous selection.
		if (rolepath == null) { return; }

		// The path is resolved relative to the selected component, which this cast requires to be
		// a ComponentState.
		ComponentState current = (ComponentState) scriptPlayer.getSelectedComponent();
		GenericComponent comp = current.navigateRolePath(rolepath);
		if (comp == null) {
			logger.error("Unable to select from rolepath {} on {}.", rolepath, current);
			return;
		}
		logger.trace("Selecting : " + comp);
		scriptPlayer.setSelectedComponent(comp);
	}	

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("id", id);
		tag.setParameter("type", selectType(type));
		// Optional fields are written only when set, so a tag parsed from this output keeps the
		// same fields.
		if (toa != null) {
			tag.setParameter("toa", toa);
		}

		if (number != null) {
			tag.setParameter("number", number);
		}
		if (rolepath != null) {
			tag.setParameter("rolepath", rolepath);
		}
		return tag;
	}
}
