package com.milaren.core.proto;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Container for content of Custom Domains. Event handling is needed here,
 * if we will find a way to do GUI editing of Domains.
 */
public class DomainList extends ModelProto {

  	private static final Logger logger = LoggerFactory.getLogger(DomainList.class.getName());
  	
    private List list = null;

    private List content = null;

    public DomainList(String id, String name) {
        super(2,id,name);
        // Starts as referring so that resolveMe runs at least once, even for plain value types.
        refers = true;
    }

    private void initList() {
        list = new ArrayList();

        // For reference types, content stays null: the raw strings are keys that resolveReferences
        // turns into the real content. For other types, content is the same object as list.
        switch (contenttype) {
            case CT_FEATURE:
            case CT_COMPONENT:
            case CT_PROTO: refers = true; return;
        }

        content = list;
    }

    /** Appends a String-element to the valuelist of this domain (no linked name),
     * automatic method to parse the value from a string to the preset
     * primitive value
     */
    public void addToList(String s) {
        if (list == null) {
            initList();
        }
        // "NONE" becomes StateValue.NONE only once refers is false. Until then it goes through
        // type parsing, or is stored raw for references.
        if (!refers) {
            if ("NONE".equals(s)) {
                // testing prototype implementation
                list.add(StateValue.NONE);
                return;
            }
        }

        StateValue sel = null;

        try {
            // Reference and UNKNOWN types match no case, so sel stays null and the raw string is
            // stored.
            switch (contenttype) {
                case CT_STRING: sel = StateValueFactory.string(s); break;
                case CT_BOOLEAN: sel = StateValueFactory.bool(s); break;
                case CT_INTEGER:
                case CT_FLOAT: handleNumber(s); return;
            }
        } catch (Exception ex) {
            logger.error("casting error trying to interpret '"+s+"' as contenttype : "+contenttype,ex);
            return;
        }

        if (sel != null){
            list.add(sel);
        } else {
            list.add(s);
        }
        logger.trace(DebugController.MARK,"addElement to {} : {}",getID(),sel);
    }

    private void handleNumber(String str) {
        if (contenttype != Table.ContentType.CT_FLOAT && contenttype != Table.ContentType.CT_INTEGER) {
            logger.error("not a number : {}/{}",str,contenttype);
            return;
        }

        // Strings with ".." are ranges ("min..max" or "min..max:step"). Anything else is a single
        // number.
        int ind = str.indexOf("..");
        // TODO a REGULAR EXPRESSION would be better
        // Details :  .. 1..10    10..2    10..2:2
        if (ind == -1) {
            try {
                StateValue sel;
                if (contenttype == Table.ContentType.CT_FLOAT)
                    sel = StateValueFactory.real(str);
                else
                    sel = StateValueFactory.integer(str);
                list.add(sel);
            } catch (NumberFormatException ex) {
                logger.error("invalid number '{} added to list : {}",str,this);
            }
        } else {
            handleNumberExpression(str,ind);
        }
    }

    /**
     * Expands the range inclusively. For example, integer "1..10:3" adds 1, 4, 7, 10 and float
     * "0..1:0.5" adds 0.0, 0.5, 1.0. With min above max nothing is added, and values added before
     * a parse error stay in the list.
     */
    private void handleNumberExpression(String str, int ind) {
        try {
            int cind = str.indexOf(":");
            String stepstr = null;
            String minstr = str.substring(0,ind);
            String maxstr;
            if (cind == -1) {
                maxstr = str.substring(ind+2,str.length());
            } else {
                maxstr = str.substring(ind+2,cind);
                stepstr = str.substring(cind+1,str.length());
            }
            if (contenttype == Table.ContentType.CT_INTEGER) {
                int min = Integer.parseInt(minstr);
                int max = Integer.parseInt(maxstr);
                int step = 1;
                if (stepstr != null)
                    step = Integer.parseInt(stepstr);
                for(;min <= max; min += step) {
                    list.add(StateValueFactory.integer(min));
                }
            } else {
                double min = Double.valueOf(minstr);
                double max = Double.valueOf(maxstr);
                double step = 1;
                if (stepstr != null)
                    step = Double.valueOf(stepstr);
                for(;min <= max; min += step) {
                    list.add(StateValueFactory.real(min));
                }
            }
        } catch(Exception ex) {
            logger.error("problem handling interval expression : {}",str);
        }
        logger.trace(DebugController.MARK,"{}",str);
    }
    /**
     * Appends a String-element pair to the valuelist of this domain
     * @param value StateValue's value
     * @param name StateValue's name
     */
     public void addToList(String value, String name) {
        if (list == null) {
            initList();
        }
        if (name == null) {
            addToList(value);
            return;
        }
        StateValue sel = null;
        switch (contenttype) {
            case CT_FEATURE:
            case CT_COMPONENT:
            case CT_PROTO:
                logger.error("addToList.Str/Str : Feature, Component, Proto-references will throw away the name-specification : {}/{} getting name from name tag instead.",value,name);
                addToList(value);
                break;
            case CT_STRING: sel = StateValueFactory.string(value,name); list.add(sel); break;
            case CT_BOOLEAN: logger.error("addToList with name - not supported for boolean : {}/{}",value,name);
                sel = StateValueFactory.bool(value); list.add(sel);
               break;
            // Parse errors here are not caught and reach the caller, unlike in the single-argument
            // overload.
            case CT_INTEGER: int i = Integer.parseInt(value); sel = StateValueFactory.integer(i,name); list.add(sel); break;
            case CT_FLOAT: double f = Double.valueOf(value).doubleValue(); sel = StateValueFactory.real(f,name); list.add(sel); break;
        }
        logger.trace(DebugController.MARK,"addElement to {} : {}",getID(),sel);
     }
     
    /**
     * For plain types content is the list itself and is returned as is. For reference types
     * content is a separate list, so every call resolves the keys again.
     */
    public List getContent() {
	    // check the list for refereces to other protodata, its possible that the original
		// list of references has changed !

	    if (content == null || content != list) {
	        createContent();
	    }
		return content;
	}

    private Table.ContentType contenttype = Table.ContentType.UNKNOWN;

    public void setContentType(Table.ContentType type) {
        contenttype = type;
    }

    public String getContentTypeStr(){ return contenttype.name();}
    public Table.ContentType getContentType(){
        if (contenttype == Table.ContentType.UNKNOWN) logger.error("getContentType called on unknown contenttype");
        return contenttype;
    }

    // TODO rethink this logic of content and list containing the real list
    @Override
    protected boolean resolveMe() {
        logger.trace(DebugController.MARK,"resolveMe called for contenttype {} with contentType {}",getID(),getContentType());
        if (contenttype == Table.ContentType.UNKNOWN) {
            refers = false;
            return true; // happens for refs-port domains
        }
        if (list == null || list.size() == 0) {
            refers = false;
            return true;
        }
        // Content that is non-null and not the raw list has already been resolved.
        if (!(content == list || content == null)) {
            // the content is fine already
            refers = false;
            return true;
        }
        if (contenttype.isReferences()) {
            refers = !resolveReferences();
            return !refers;
        } else {
            refers = !createContent();
            return !refers;
        }
    }

    /**
     * Every entry must be a String key. Keys that cannot be found are dropped from content and
     * make the result false, but the keys that were found are still kept.
     */
    private boolean resolveReferences() {
        boolean flag = true;
        if (!contenttype.isReferences()) {
            logger.error("called for a non-referencing contenttype : {}",contenttype);
            return false;
        }

        List temp = new ArrayList(list.size());
        // TODO in this resolve we need to check for a reference which is flagged with an type
        // which is the type of the domain. This is an exactor to allow the user to use
        // an Proto of any type in different "senses", which are then exemplified into the right port
        for (int i = 0; i < list.size(); i++) {
            String key = (String) list.get(i);
            StateValue sel = null;

            if (key.equalsIgnoreCase("none")) {
                // testing prototype implementation
                logger.trace(DebugController.TEST,"replacing key string 'none' with special value 'NONE'. Prototype implementation");
                sel = StateValue.NONE;
            } else {
                sel = Proto.resolveRef(key);
            }

  // TODO only the Domains proto can be here

  // TODO if null, check for wrong type = same string
            if(sel != null) {
                temp.add(sel);
                logger.trace(DebugController.MARK,"found Proto : {}",sel.getName());
            } else {
                logger.error("could not find '{}' in {}",key,getID());
                flag = false;
            }
        }

        content = temp;
        return flag;
    }

    private boolean createContent() {
        // TODO find cases where this can lead to problems
        // like undefined contenttype
        if (contenttype == Table.ContentType.UNKNOWN)
            return true;

        if (list == null || list.size() == 0)
            return true;

        if (contenttype.isReferences()) {
            return resolveReferences();
        } else {
            content = list;
            return true;
        }
    }

    /**
     * Counts raw entries, not resolved content, so it can exceed getContent().size() when keys are
     * missing.
     */
    public int size(){
        if (list == null) return 0;
        return list.size();
    }

}
