/*
 * Output statement that prints either fixed text or the attribute values of a target. execute
 * picks what to print: the explicit target type first, then "text" when a text parameter exists,
 * then whatever was selected earlier. Every type other than text goes through the value map and
 * pattern provided by CommonOutputStatement.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.SelectionObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintStatement extends CommonOutputStatement {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.statement.PrintStatement");

	public static final String TAGNAME = "print";

	private static final String PARAM_TEXT = "text";

	/**
	 * Set only by parse; the selection constructor leaves it null.
	 */
	protected String text; // optional

	public PrintStatement(SelectionObject selection, List<String> printParams) {
		super(selection,printParams);
	}

	public PrintStatement(Tag tag) {
		super(tag);
	}

	@Override
	protected void parse(Tag tag) {
		super.parse(tag);
		text = tag.getParameter(PARAM_TEXT);
	}
	
	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		
		String type = getTargetType();
		
		// The fallback order is: explicit type, then text, then the earlier selection. With none
		// of these, the statement logs and prints nothing.
		if(type==null) {
			if(text!=null) {
				type="text";
			}
			else { // determine what to print from what has been previously selected
				type = findSelectedType(scriptPlayer);
				if(type==null) {
					logger.error("execute - 'type' has not been set, and nothing has been previously selected for printing : "
								 +this);
					return;
				}
			}
		}

		if(type.equals("text")) {
			// no value map is needed for constant Strings, print out immediately and return
			print(scriptPlayer,text);
			return;
		}
		
		ValueMap valuemap = getValueMap(scriptPlayer,type);
		// A null value map ends execution without printing.
		if (valuemap == null) {
			return;
		}

		String pattern = getPattern();
		
		print(scriptPlayer,valuemap,pattern);
	}
	
	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		addCommonAttributes(tag);

		if (text != null)
			tag.setParameter(PARAM_TEXT, text);

		return tag;
	}


}
