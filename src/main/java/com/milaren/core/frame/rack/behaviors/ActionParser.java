/*
 * Builds an IAction from a parsed tag, choosing the action type by the tag's name. An unknown name
 * gives an EmptyAction and an error log, so one bad tag does not stop parsing. Each branch reads
 * its parameters and checks any enum parameter with EnumUtility, returning an EmptyAction for a
 * value that does not match. Each built action then gets the optional order parameter. A
 * set-variable tag either has a literal value or, when the value is missing or empty, a domain
 * boundary with optional acceptillegal and valuestatus settings.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.behaviors.actions.CompleterAction;
import com.milaren.core.frame.rack.behaviors.actions.DuplicateAction;
import com.milaren.core.frame.rack.behaviors.actions.EmptyAction;
import com.milaren.core.frame.rack.behaviors.actions.IAction;
import com.milaren.core.frame.rack.behaviors.actions.InsertAction;
import com.milaren.core.frame.rack.behaviors.actions.SetVariableAction;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionParser {

	private static final Logger logger = LoggerFactory.getLogger(ActionParser.class);

	/**
	 * The name constants are lowercase because parseAction lowercases tag names before matching
	 * them.
	 */
	private static final String ACTION_BORDER = "border";
	private static final String ACTION_ORDER = "order";

	private static final String SET_VARIABLE_ACTION = "setvariableaction";
	private static final String SET_VARIABLE_ACTION_VARID = "varid";
	private static final String SET_VARIABLE_ACTION_VALUE = "value";
	private static final String SET_VARIABLE_BOUNDARY = "boundary";
	private static final String SET_VARIABLE_ACCEPT_ILLEGAL = "acceptillegal";
	private static final String SET_VARIABLE_ACCEPT_VALUESTATUS = "valuestatus";

	private static final String INSERT_ACTION = "insertaction";
	private static final String INSERT_ACTION_COMPONENT = "component";

	private static final String DUPLICATE_ACTION = "duplicateaction";

	private static final String COMPLETER_ACTION = "completeraction";
	private static final String COMPLETER_ACTION_ID = "completerid";	

	/**
	 * Only static methods are offered; the private constructor stops anyone creating an instance.
	 */
	private ActionParser() {}

	public static IAction parseAction(String fileName, Tag tag) {

		logger.info("File: {}. Parsing action.", fileName);

		// Lowercasing makes tag names case-insensitive: "SetVariableAction" and
		// "setvariableaction" both reach the same branch.
		switch(tag.getName().toLowerCase()) {
		case SET_VARIABLE_ACTION : 
			return parseSetVariableAction(tag);
		case INSERT_ACTION : 
			return parseInsertAction(tag);
		case DUPLICATE_ACTION :
			return parseDuplicateAction(tag);
		case COMPLETER_ACTION :
			return parseCompleterAction(tag);
		default:
			String tagXML = tag.toXML();
			logger.error("file name: {}. Unknow condition: {}", fileName, tagXML);
			return new EmptyAction();
		}
	}

	private static IAction parseInsertAction(Tag tag) {

		// Retrieve border parameter.
		String borderParam = tag.getParameter(ACTION_BORDER, true);
		// The value is uppercased so lowercase tag values match the uppercase enum constants. The
		// check comes first because Enum.valueOf would throw IllegalArgumentException on an
		// unknown name.
		if (!EnumUtility.checkEnumValue(Border.class, borderParam.toUpperCase())) {
			return new EmptyAction();
		}
		Border border = Border.valueOf(borderParam.toUpperCase());

		// Retrieve component type parameter.
		String componentType = tag.getParameter(INSERT_ACTION_COMPONENT, true);
		// The component type is passed on unchanged, with no check here.
		IAction action = new InsertAction(border, componentType);

		// Retrieve order from tag
		setupOrder(action, tag);

		return action;
	}

	private static IAction parseDuplicateAction(Tag tag) {

		// Retrieve border parameter.
		String borderParam = tag.getParameter(ACTION_BORDER, true);
		// Same border check as for insert actions; an invalid border gives an EmptyAction and the
		// order parameter is never read.
		if (!EnumUtility.checkEnumValue(Border.class, borderParam.toUpperCase())) {
			return new EmptyAction();
		}
		Border border = Border.valueOf(borderParam.toUpperCase());

		IAction action = new DuplicateAction(border);

		// Retrieve order from tag
		setupOrder(action, tag);

		return action;
	}

	private static IAction parseCompleterAction(Tag tag) {

		// Retrieve completer id parameter.
		String completerId = tag.getParameter(COMPLETER_ACTION_ID, true);

		// The completer id is passed on with no check against known completers.
		IAction action = new CompleterAction(completerId);

		// Retrieve order from tag
		setupOrder(action, tag);

		return action;
	}

	/*
	 * Action: Set Variable
	 */
	private static IAction parseSetVariableAction (Tag tag) {

		String varId = tag.getParameter(SET_VARIABLE_ACTION_VARID, true);
		String value = tag.getParameter(SET_VARIABLE_ACTION_VALUE, false);

		// An empty value counts as missing, so the tag is read in its boundary form and boundary
		// becomes a required parameter.
		if (value == null || value.isEmpty()) {
			return parseSetVariableActionBoundary(tag, varId);
		}

		IAction action = new SetVariableAction(varId, value);
		setupOrder(action, tag);
		return action;

	}

	private static IAction parseSetVariableActionBoundary(Tag tag, String varId) {

		String boundaryParam = tag.getParameter(SET_VARIABLE_BOUNDARY, true);
		String acceptIllegalParam = tag.getParameter(SET_VARIABLE_ACCEPT_ILLEGAL, false);

		if (!EnumUtility.checkEnumValue(SetVariableAction.DomainBoundary.class, boundaryParam.toUpperCase())) {
			return new EmptyAction();
		}

		SetVariableAction.DomainBoundary boundary = SetVariableAction.DomainBoundary.valueOf(boundaryParam.toUpperCase());

		// A missing or empty acceptillegal gives false. Boolean.parseBoolean also gives false for
		// any text other than "true" in any case, so "yes" means false.
		boolean acceptIllegal = (acceptIllegalParam != null && !acceptIllegalParam.isEmpty())
				? Boolean.parseBoolean(acceptIllegalParam)
						: false;

				SetVariableAction action = new SetVariableAction(varId, boundary, acceptIllegal);
				String valueStatus = tag.getParameter(SET_VARIABLE_ACCEPT_VALUESTATUS, false);
				// Only "init" (any case) marks the value status; any other text is ignored.
				if (valueStatus != null && "init".equalsIgnoreCase(valueStatus)) {
					action.setValueAsInit(true);
				}
				setupOrder(action, tag);

				return action;

	}

	private static void setupOrder(IAction action, Tag tag) {
		String orderParam = tag.getParameter(ACTION_ORDER, false);

		if (orderParam != null && !orderParam.isEmpty()) {
			// A non-integer order such as "2.5" makes Integer.parseInt throw
			// NumberFormatException, which is not caught here. With no order parameter the action
			// keeps its own default order.
			int order = Integer.parseInt(orderParam);
			action.setOrder(order);
		}
	}

}
