/*
 * Renders one named attribute of a BaseControl as a list of strings for script output, with the
 * requested key turned into a code by the inherited findCommandType over ALL_ATTRIBUTES. Simple
 * keys add a single string read from the control. The domain and legal-value keys can instead give
 * a one-line "Large domain: first..last" summary for a BaseVar whose domain object is large, or a
 * fixed "N/A (compliant domain)" marker. Otherwise they give one string per value. An unknown key
 * is logged and leaves the list empty.
 */
package com.milaren.script.statement;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.BaseVar;
import com.milaren.util.Selectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputControlAttribute extends OutputAttribute {

	private static final Logger logger = LoggerFactory.getLogger(OutputControlAttribute.class.getName());

	
	// command types ---------------------
	private static final int GETID= 0;
	/**
	 * Like GETID at 0, each constant is the row index of its key in ALL_ATTRIBUTES, and the switch
	 * depends on the two staying aligned.
	 */
	private static final int GETNAME= 1;
	private static final int GETCONTROLTYPE= 2;
	private static final int GETDOMAIN_IDS= 3;
	private static final int GETDOMAIN_NAMES= 4;
	private static final int GETLEGALVALUES_IDS= 5;
	private static final int GETLEGALVALUES= 6;
	private static final int GETVALUE= 7;
	private static final int GETVALUENAME= 8;
	private static final int GETVALUETYPE= 9;
	private static final int GETVALUESTATUS= 10;
	private static final int ISILLEGAL= 11;
	private static final int ISINVALID= 12;
	private static final int ISACTIVE= 13;
	private static final int GETFULLID= 14;
	// --- end command types ---------------

	
	private static final String[][] ALL_ATTRIBUTES= {
		{"ID","ID"},
		{"name","Name"},
		{"ctrtype","Control type"},
		{"domain","Domain (id's)"},
		{"domainnames","Domain (names)"},
		{"legalvalues","Legal values (id's)"},
		{"legalvaluesnames","Legal values (name's)"},
		{"value","Value"},
		{"valuename","Value name"},
		{"valuetype","Value type"},
		{"valuestatus","Value status"},
		{"isillegal","Is illegal"},
		{"isinvalid","Is invalid"},
		{"isactive","Is active"},
		{"fullid","Full ID"},
		};

	public String[][] getAllAttributes(){ return ALL_ATTRIBUTES; }

	
	public List<String> getAttribute(String attribute, Object obj){
		List<String> result= new ArrayList<String>();
		BaseControl control= (BaseControl)obj;
		int temp;


		// now deduce which attribute is requested
		switch(findCommandType(attribute,ALL_ATTRIBUTES)){
		case GETID:
			result.add(control.getID());
			break;
		case GETNAME:
			result.add(control.getName());
			break;
		case GETCONTROLTYPE:
			result.add(control.getControlType().toString());
			break;
		case GETDOMAIN_IDS:
			// The summary is built from the domain object's full list, not from control.getDomain,
			// and replaces result with that single entry.
			if ((control instanceof BaseVar) 
					&& ((BaseVar)control).getDomainObject().isLarge()){
				result= new ArrayList<String>();
				Collection<StateValue> domainList=((BaseVar)control).getDomainObject().getList();
				result.add("Large domain: "+firstOf(domainList)+".."+lastOf(domainList));
				break;
			}
			
			Collection<StateValue> domain= control.getDomain();
			// The marker is used when the domain is empty or holds exactly one value whose ID is
			// empty; otherwise, for example, values with IDs a and b give the two lines a and b.
			if (domain.isEmpty() || (domain.size() == 1 && firstOf(domain).getID().equals(""))){
				result.add("N/A (compliant domain)");
				break;
			}
			for (StateValue each: domain)
				result.add(each.getID());
			break;
		case GETDOMAIN_NAMES:
			if ((control instanceof BaseVar) 
					&& ((BaseVar)control).getDomainObject().isLarge()){
				result= new ArrayList<String>();
				Collection<StateValue> domainList=((BaseVar)control).getDomainObject().getList();
				result.add("Large domain: "+firstOf(domainList)+".."+lastOf(domainList));
				break;
			}
			
			// This reuses the domain variable declared in the previous case; the checks are the
			// same, but names are listed instead of IDs.
			domain= control.getDomain();
			if (domain.isEmpty() || (domain.size() == 1 && firstOf(domain).getID().equals(""))){
				result.add("N/A (compliant domain)");
				break;
			}
			for (StateValue each: domain)
				result.add(each.getName());
			break;
		case GETLEGALVALUES_IDS:
			Collection<StateValue> legalValues= control.getLegalValues();

			// Here the summary also needs more than 50 legal values: a large domain with 40 legal
			// values falls through and lists all 40 IDs, while one with 51 gives the single
			// summary line.
			if ((control instanceof BaseVar) 
					&& ((BaseVar)control).getDomainObject().isLarge()
					&& legalValues.size() > 50){
				result= new ArrayList<String>();
				Collection<StateValue> domainList=((BaseVar)control).getDomainObject().getList();
				result.add("Large domain: "+firstOf(domainList)+".."+lastOf(domainList));
				break;
			}
			
			domain= control.getDomain();
			
			// A null legal-value collection is reported with a message rather than as an empty
			// list.
			if (legalValues == null){
				result.add("No set of legalvalues");
				break;
			}
			// The marker needs an empty legal set as well as the empty or single-empty-ID domain.
			// A non-empty legal set is always listed, and a null domain skips the marker.
			if (legalValues != null && legalValues.isEmpty() 
					&& domain != null
					&& (domain.isEmpty() 
							|| (domain.size() == 1 && firstOf(domain) != null 
							&& ((Selectable)firstOf(domain)).getID().equals("")))){
				result.add("N/A (compliant domain)");
				break;
			}
			for (Iterator<StateValue> iter= legalValues.iterator(); iter.hasNext();)
				result.add(((Selectable)iter.next()).getID());
			break;
		case GETLEGALVALUES:
			legalValues= control.getLegalValues();

			if ((control instanceof BaseVar) 
					&& ((BaseVar)control).getDomainObject().isLarge()
					&& legalValues.size() > 50){
				result= new ArrayList<String>();
				Collection<StateValue> domainList=((BaseVar)control).getDomainObject().getList();
				result.add("Large domain: "+firstOf(domainList)+".."+lastOf(domainList));
				break;
			}
			
			domain= control.getDomain();
			
			if (legalValues == null){
				result.add("No set of legalvalues");
				break;
			}
			if (legalValues.isEmpty() && domain != null &&
					(domain.isEmpty() || (domain.size() == 1 &&  firstOf(domain) != null
							&& ((Selectable)firstOf(domain)).getID().equals("")))){
				result.add("N/A (compliant domain)");
				break;
			}
			// Unlike the IDs case, each legal value is rendered by its toString, and the new list
			// replaces result.
			List<String> asString = new ArrayList<String>(legalValues.size());
			for (StateValue each: legalValues) {
				asString.add(each.toString());
			}
			result = asString;
			break;
		case GETVALUE:
			result.add(control.getValue().getID());
			break;
		case GETVALUENAME:
			result.add(control.getValue().getName());
			break;
		case GETVALUETYPE:
			result.add(control.getValueType().getID());
			break;
		case GETVALUESTATUS:
			result.add(control.getValueStatus().toString());
			break;
		case ISILLEGAL:
			result.add(Boolean.toString(control.isIllegal()));
			break;
		case ISINVALID:
			result.add(Boolean.toString(control.isInvalid()));
			break;
		case ISACTIVE:
			result.add(Boolean.toString(control.isActive()));
			break;
		case GETFULLID:
			result.add(control.getFullID());
			break;
		default:
			logger.error("Command not implemented: {}",attribute);
		}
		return result;
	}
	
}
