package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.SelectionObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script statement that stores the value of the first parameter of a target
 * object in a script variable and prints the values.
 *
 * The following example stores the "value" parameter of a control called
 * "surge" in the script variable "kral":
 *
 * <!-- id is the control id. -->
 * <defvar type="control" varid="kral" id="surge" param="value"/>
 *
 * The variable created can now be used in a pattern like this:
 * [#kral]
 *
 */
public class DefineScriptVarStatement extends CommonOutputStatement {

	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.script.statement.DefineScriptVarStatement");

	public static final String	TAGNAME		= "defvar";
	private static final String	PARAM_VARID	= "varid";

	private String				varid;

	public DefineScriptVarStatement(SelectionObject selection, List<String> printParams, String varid) {
		super(selection, printParams);
		this.varid = varid;
	}

	public DefineScriptVarStatement(Tag tag) {
		super(tag);
	}

	@Override
	protected void parse(Tag tag) {
		super.parse(tag);
		varid = tag.getParameter(PARAM_VARID);
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		String type = getTargetType();
		// find what to print automatically
		// if nothing selected then do nothing
		if (type == null) {
			type = findSelectedType(scriptPlayer);
			if (type == null) {
				logger.error("execute - Nothing selected for printing and type=null");
				return;
			}
		}

		ValueMap valuemap = getValueMap(scriptPlayer, type);
		if (valuemap == null) {
			return;
		}
		List<String> value = valuemap.get(getParams().get(0)); 
		scriptPlayer.setScriptVariable(varid, value);
		
		String pattern = getPattern();
		print(scriptPlayer, valuemap,pattern);
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		addCommonAttributes(tag);
		tag.setParameter(PARAM_VARID, varid);
		return tag;
	}


}
