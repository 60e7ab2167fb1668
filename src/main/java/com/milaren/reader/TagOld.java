package com.milaren.reader;

import com.milaren.util.XMLEscapeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a tag of the configuration file with the content, its subtags and its parent.
 *
 * <p>As with all the Containers of the JDK, this class is not thread safe.</p>
 *
 */
public class TagOld extends Tag {

	/**
	 * Tag built in memory. It owns its subtag list and parameter map, and sets each child's parent
	 * link.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TagOld.class.getName());

	/** Tag markers **/
	private static final String STARTTAG="<";
	private static final String ENDTAG="</";
	private static final String CLOSETAG=">";
	private static final String CLOSETAG_EMPTY="/>";

	/** Parameter markers **/
	private static final String EQ_START="=\"";
	private static final String EQ_END="\"";
	private static final String SPACE=" ";
	private static final String TAB="  ";

	private static final String NL = System.getProperty("line.separator");

	private static final int MAX_NAME_LENGTH=12;

	/** The parameter id for identifying parameters */
	private static final String PARAM_ID="id";

	private final String name;
	private String content;
	private Tag parent;
	private List<Tag> subtags = new ArrayList<Tag>();
	private Map<String,String> parameters = new HashMap<String,String>();

	/**
	 * Initialize the tag with the name, stored in lower case.
	 * @param n the name of the Tag.
	 */
	protected TagOld(String n) {
		// Stored lower case, so getName never returns the caller's casing. A null name throws
		// NullPointerException.
		this.name=n.toLowerCase();
	}
	
	protected TagOld(Tag tag) {
		// Deep copy. The cast requires a TagOld, and so does each subtag. The copy's own parent
		// stays null, while copied children point to the copy.
		TagOld that = (TagOld)tag;
		this.name = that.name;
		this.content = that.content;
		this.parameters = new HashMap<String, String>(that.parameters);
		for(Tag each : that) {
			TagOld subTag = new TagOld(each);
			subtags.add(subTag);
			subTag.parent = this;
		}
	}

	/**
	 * Children are cleaned before the list is cleared. Afterwards subtags and parameters are null,
	 * so most methods throw NullPointerException.
	 */
	public void cleanup() {
		parent = null;
		if (subtags!=null) {
			for (Tag each: subtags) {
				each.cleanup();
			}
		}
		if (parameters!=null) {
			parameters.clear();
			parameters=null;
		}
		content=null;
		if (subtags!=null) {
			subtags.clear();
			subtags=null;
		}
	}

	/**
	 * Get the parent Tag of this Tag. The top level tag will return null.
	 * @return the parent Tag or null if this is a top level Tag
	 */
	public Tag getParent() {
		return parent;
	}

	/**
	 * Tells if the tag has a contained value.
	 * @return true, if the tag's content is not null.
	 */
	public boolean hasContent() {
		return content!=null;
	}

	/**
	 * Set the content of the Tag.
	 * @param c the inner tag content.
	 */
	public void setContent(String c) {
		content=c;
	}

	/**
	 * Return the value.
	 * @return the Value of this tag
	 */
	public final String getContent() {
		return content;
	}

	/**
	 * Return the name.
	 * @return the name of the Tag
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Add a subtag to the tag's subtag list.
	 * @param subTag the subTag, that sould be added to the Tag intern tag list.
	 */
	public void addSubTag(Tag subTag) {
		// metadata tags are skipped
		if (subTag.nameIs("metadata")) {
			return;
		}
		// Requires a TagOld. The parent link is overwritten, but the tag is not removed from any
		// earlier parent's list.
		subtags.add(subTag);
		((TagOld)subTag).parent=this;
	}

	/**
	 * Return the number of the subtags this node has.
	 * @return the number of the Tag's subTags.
	 */
	public final int getNumberTags() {
		return subtags.size();
	}

	/**
	 * Create an iterator over the sub tags of the tag.
	 * @return an iterator, that allows access to the internal subTag list.
	 */
	public Iterator<Tag> createSubTagIterator() {
		// Exposes the internal list's iterator, so remove() on it changes this tag.
		return subtags.iterator();
	}
	
	/**
	 * Create an iterator over the sub tags of the tag.
	 * @return an iterator, that allows access to the internal subTag list.
	 */
	public Iterator<Tag> iterator() {
		return subtags.iterator();
	}

	public Tag getFirstChild() {
		if (subtags.isEmpty()) {
			return null;
		}
		return subtags.get(0);
	}
	
	/**
	 * Get the NodeTag with the given name.
	 * @param tagName the name of the wanted subtag
	 * @return the subtag if there is one.
	 * If more than one tag with the given name is existing the first one is returned.
	 * If not tag with the name was found, null is returned.
	 */
	public Tag getSubtag(String tagName) {
		for (Tag tag : subtags) {
			if (tag.nameIs(tagName)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Set a parameter with the value pv.
	 * @param pn is the parametername, which is put to the parameter list.
	 * @param pv is the corresponding parameter value, which is put to the parameter list.
	 * Note: the parameter NAME is stored in lower case and the value is XML escaped.
	 */
	public void setParameter(String pn, String pv) {
		// escape param value so that the resulting xml is valid
		pv = XMLEscapeConverter.escapeXML(pv);
		// Names that differ only in case overwrite each other. Values are stored escaped, and
		// getParameter returns the escaped form.
		parameters.put(pn.toLowerCase(), pv);
	}
	
	public Map<String, String> getParameters() {
		return new HashMap<String, String>(this.parameters);
	}

	public boolean hasParameters() {
		return parameters.size()>0;
	}
	/**
	 * Get a parameter by name.
	 * @param pname is the name of the parameter. It is checked ignoring case.
	 * @param required if this is true and the parameter is not found an error is logged.
	 * @return the parameter with the given pname. If no parameter was found, null is returned.
	 */
	public String getParameter(String pname, boolean required) {
		// Lowercased to match the keys stored by setParameter.
		String value = parameters.get(pname.toLowerCase());
		if (value != null) {
			return value;
		}
		if (required) {
			logger.error("required parameter not found : {}. Parameters: {}", pname, parameters);
		}
		return null;
	}

	/**
	 * Tells if the tagname equals with the given name for this Tag.
	 * @param tagName is the name, which is compared.
	 * @return true if name equals with the given name.
	 */
	public boolean nameIs(String tagName) {
		return name.equalsIgnoreCase(tagName);
	}

	public String toString() {
		return new StringBuilder()
				.append(name)
				.append(NL)
				.toString();
	}

	/**
	 * Returns the current tags information string.
	 * Meaning: cp(id='la'):cr:path:area:floors
	 * @return the current tags information string
	 */
	public final String tagInfo() {
		// Walks up the parents until isTopLevel holds. For example, floor with id f1 under area
		// under model gives "floor(id='f1'):area".
		String id = getParameter(PARAM_ID);
		String info = getName();
		if (id != null) {
			info = info +"(id='"+id+"')";
		}
		if (isTopLevel()) {
			return info;
		}
		return info+":"+getParent().tagInfo();
	}
	
	/**
	 * Tells if the tag has a parent tag with more than one child.
	 * @return true, if the tag has a parent tag with more than one child.
	 */
	public boolean hasSiblings() {
		if (parent == null) {
			return false;
		}
		// The parent's count includes this tag, so this is true only with two or more subtags.
		// Skipped metadata tags are never counted.
		return parent.getNumberTags()-1 > 0;
	}

	/**
	 * Returns the tag and all its sub tags as an xml string (id attribute first).
	 * @return the tag and all its sub tags as an xml string
	 */
	public String toXML() {
		return toXML("", false);
	}
	
	public String toUnifiedXML() {
		return toXML("", true);
	}
	
	private String toXML(String prevTabs, boolean unify) {
		StringBuilder result = new StringBuilder(prevTabs);
		result.append(STARTTAG)
			.append(getName());
			// id always comes first; the loop below skips it and writes the rest in key order.
			if (parameters.containsKey(PARAM_ID)) {
				result
					.append(SPACE)
					.append(PARAM_ID)
					.append(EQ_START)
					.append(parameters.get(PARAM_ID))
					.append(EQ_END);
			}
			SortedMap<String,String> sortedParams = new TreeMap<String,String>(parameters);
			for (Map.Entry<String,String> each : sortedParams.entrySet()) {
				String key = each.getKey();
				String value = each.getValue();
				if (PARAM_ID.equals(key)) {
					continue; // done already at the beginning
				}
				result
					.append(SPACE)
					.append(key)
					.append(EQ_START)
					.append(value)
					.append(EQ_END);
			}
		
		// Content takes precedence: when it is set, subtags are not written. With neither, the
		// empty-element form is used.
		if (content!=null || !subtags.isEmpty()) {
			result.append(CLOSETAG);
		
			if (content!=null) {
				result.append(getContent())
					.append(ENDTAG)
					.append(getName())
					.append(CLOSETAG)
					.append(NL);
			} else {
				result.append(NL);
				List<String> stringTags = new ArrayList<String>();
				for(Tag each : subtags) {
					// Each level adds two spaces of indentation. The cast requires every subtag to
					// be a TagOld.
					stringTags.add(((TagOld)each).toXML(prevTabs+TAB, unify));
				}
				if (unify) {
					// Sorting the finished child strings makes the output independent of insertion
					// order.
					Collections.sort(stringTags);
				}
				for(String each : stringTags) {
					result.append(each);
				}
				result
					.append(prevTabs)
					.append(ENDTAG)
					.append(getName())
					.append(CLOSETAG)
					.append(NL);
			}
		} else {
			result
				.append(CLOSETAG_EMPTY)
				.append(NL);
		}
		return result.toString();
	}
	
	/**
	 * Writes any tag and its sub tags as an xml string with sorted attributes.
	 * If unify is set, the sub tags are sorted as well.
	 */
	public static String toXML(Tag tag, String prevTabs, boolean unify) {
		StringBuilder result = new StringBuilder(prevTabs);
		result
			.append(STARTTAG)
			.append(tag.getName());
			SortedMap<String,String> sortedParams = new TreeMap<String,String>(tag.getParameters());
			for (Map.Entry<String,String> each: sortedParams.entrySet()) {
				String key = each.getKey();
				String value = each.getValue();
				result
					.append(SPACE)
					.append(key)
					.append(EQ_START)
					.append(value)
					.append(EQ_END);
			}
		
		// Same rule as the instance writer: content wins over subtags.
		if (tag.hasContent() || tag.getNumberTags()!=0) {
			result.append(CLOSETAG);
		
			if (tag.hasContent()) {
				result
					.append(tag.getContent())
					.append(ENDTAG)
					.append(tag.getName())
					.append(CLOSETAG).append(NL);
			} else {
				result.append(NL);
				List<String> stringTags = new ArrayList<String>();
				Iterator<Tag> iterator = tag.createSubTagIterator();
				while(iterator.hasNext()) {
					Tag each = iterator.next();
					stringTags.add(TagOld.toXML(each, prevTabs+TAB,unify));
				}
				if (unify) {
					Collections.sort(stringTags);
				}
				for(String each : stringTags) {
					result.append(each);
				}
				result
					.append(prevTabs)
					.append(ENDTAG)
					.append(tag.getName())
					.append(CLOSETAG).append(NL);
			}
		} else {
			result
				.append(CLOSETAG_EMPTY)
				.append(NL);
		}
		return result.toString();
	}

	/**
	 * Determinates if this is the top level tag of the current configuration file.
	 * @return true means that this is the top level tag of the current configuration file.
	 */
	private final boolean isTopLevel() {
		// True for a root tag and for any tag directly under config3df, model or gui, matched
		// case-insensitively.
		Tag par = getParent();
		if (par == null) {
			return true;
		}
		if (par.nameIs("config3df")) {
			return true;
		}
		if (par.nameIs("model")) {
			return true;
		}
		if (par.nameIs("gui")) {
			return true;
		}
		return false;
	}

}
