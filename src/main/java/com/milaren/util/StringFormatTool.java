/*
 * Parses templates whose bracketed parameters are [$name], a component state variable or custom
 * data field, or [#key], an entry in a caller-supplied map. replaceParameters rewrites a template
 * with resolved values through resolveParameter. analysePatternParameters only sorts the parameter
 * names into three lists, which StatePatternHelper uses to build its lookup table and to find
 * variables to listen to.
 */
package com.milaren.util;

import com.milaren.core.api.BaseComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFormatTool {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.StringFormatTool");

	/**
	 * Any '[' starts a parameter, so literal brackets in a template are parsed as one.
	 */
	public static final String startParamSymbol = "[";
	public static final String endParamSymbol = "]";

	public static final char varSymbol = '$';
	public static final char keySymbol = '#';

	private StringFormatTool() { }

	/**
	 * StatePatternHelper re-adds its own "custom:" prefix to names stripped here, so both texts
	 * must agree for custom fields to resolve.
	 */
	static public final String PREFIX_CUSTOMDATA = "custom:";

	/**
	 * replaces the parameters of the argument "template" with their corresponding values.
	 * 
	 * parameter formatting: 
	 * startParamSymbol + varSymbol + varname + endParamSymbol : resolve the current value of the variable "varname"
	 *   (a varname starting with PREFIX_CUSTOMDATA resolves the custom data field instead)
	 * startParamSymbol + keySymbol + keyword + endParamSymbol : resolve the value of the keyword in the parameter hashmap
	 * 
	 * example: "myclass.[$type] [#value]"
	 */
	public static String replaceParameters(String template, BaseComponent component, HashMap<String, String> parameters) {

		// Example: "myclass.[$type] [#value]", with type's value printing as "A" and parameters
		// {value=7}, gives "myclass.A 7".
		String configStr = "";

		int pos = 0;
		while (pos < template.length()) {

			int varStartMarker = template.indexOf(startParamSymbol, pos);
			if (varStartMarker < 0) {
				// no more param starters, so all rest is fixed part
				configStr += template.substring(pos, template.length());
				break;
			}
			// Store fixed part
			configStr += template.substring(pos, varStartMarker);

			int varEndMarker = template.indexOf(endParamSymbol, varStartMarker + startParamSymbol.length());
			if (varEndMarker < 0) {
				logger.error("Invalid template: Missing endvar-symbol in template :{}", template);
				// A missing ']' discards the whole result, including fixed text already copied.
				return "";
			}

			String varStr = template.substring(varStartMarker + startParamSymbol.length(), varEndMarker);
			if (varStr.length() < 1) {
				logger.error("Error in template. Vartype not defined in {}", varStr);
				// Empty brackets "[]" are dropped from the output.
				pos = varEndMarker + 1;
				continue;
			}

			char varType = varStr.charAt(0); // 0 must be indicator: $ or #
			String varId = varStr.substring(1);

			// Unresolved parameters become marker text such as "|VARIABLE 'x' NOT FOUND|" inside
			// the result; an unknown type character yields an empty string.
			configStr += resolveParameter(component, parameters, varType, varId);

			pos = varEndMarker + 1;
		}

		return configStr;
	}

	private static String resolveParameter(BaseComponent component, Map<String, String> parameters, char varType, String varId) {

		String value = "";
		if (varType == StringFormatTool.varSymbol) {

			if (varId.startsWith(PREFIX_CUSTOMDATA))
			{
				String customid = varId.substring(PREFIX_CUSTOMDATA.length());

				if (component.getWorld().getManager().getCustomDataHandler().existCustomField(customid))
					return component.getWorld().getManager().getCustomDataHandler().getCustomField(customid);
				else
				{
					logger.error("The customfield '{}' is not available.", customid);
					return "|CUSTOMFIELD '" + varId + "' NOT FOUND|";
				}
			}
			else
			{
				if (!component.getStateVector().isAvailable(varId))
				{
					logger.error("The component variable '{}' is not available on the component '{}'", varId, component.getID());
					return "|VARIABLE '" + varId + "' NOT FOUND|";
				}
				else
				{
					return component.getStateVector().getControl(varId).getValue().toString();
				}
			}

		} 
		else if (varType == StringFormatTool.keySymbol)
		{
			// A null parameters map is treated like a missing key.
			if (parameters != null && parameters.get(varId) != null)
				return parameters.get(varId);
			else
			{
				logger.error("The parameter '{}' is not available.", varId);
				return "|VARIABLE '" + varId + "' NOT FOUND|";
			}
		} 
		else
		{
			logger.error("Unrecognized type of parameter '{}' ", varType);
		}
		return value;
	}


	@SuppressWarnings({ "unchecked" })
	public static List<String>[] analysePatternParameters(String template) {

		int pos = 0;

		// null rather than three empty lists marks a template with no '[', which
		// StatePatternHelper treats as a plain pattern.
		if (template.indexOf(startParamSymbol) < 0)
			return null;

		List<String> constlist = new ArrayList<String>();
		List<String> varlist = new ArrayList<String>();
		List<String> customlist = new ArrayList<String>();

		while (pos < template.length()) {

			int varStartMarker = template.indexOf(startParamSymbol, pos);
			if (varStartMarker < 0) {
				// no more param starters
				break;
			}
			int varEndMarker = template.indexOf(endParamSymbol, varStartMarker + startParamSymbol.length());
			if (varEndMarker < 0) {
				logger.error("Invalid template: Missing endvar-symbol in template :{}", template);
				// Unlike replaceParameters, a missing ']' keeps the names collected so far.
				break;
			}

			String varStr = template.substring(varStartMarker + startParamSymbol.length(), varEndMarker);
			if (varStr.length() < 1) {
				logger.error("Error in template. No content of parameter defined in {}. Empty brackets not allowed.", template.substring(varStartMarker));
				pos = varEndMarker + 1;
				continue;
			}

			char varType = varStr.charAt(0); // 0 must be indicator: $ or #
			String varId = varStr.substring(1);
			if (varId.length() < 1) {
				logger.error("Error in template. varid not defined in {}", template.substring(varStartMarker));
				pos = varEndMarker + 1;
				continue;
			}

			if (varType == StringFormatTool.keySymbol) {
				constlist.add(varId);
			}
			else if (varType == StringFormatTool.varSymbol && varId.startsWith(PREFIX_CUSTOMDATA))
			{
				customlist.add(varId.substring(PREFIX_CUSTOMDATA.length()));
			}
			else if (varType == StringFormatTool.varSymbol) {
				varlist.add(varId);
			}
			else {
				logger.error("Error in template. Unrecognized parametersymbol '{}'. Rest of text is '{};", varType, varId);
			}

			pos = varEndMarker + 1;
		}
		// Order is fixed as # keys, $ variable ids, custom field names, with duplicates kept; e.g.
		// "a.[#k].[$v].[$custom:c]" gives [[k], [v], [c]].
		return new List[] { constlist, varlist, customlist };
	}

}
