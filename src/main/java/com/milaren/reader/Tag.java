package com.milaren.reader;

import com.milaren.util.XMLEscapeConverter;

import java.util.Iterator;
import java.util.Map;

/**
 * A tag of a configuration, model or script file: name, parameters (attributes), content and sub tags.
 *
 * <p>Parsed trees are read-only {@link TagDom}s (see {@link DFParser}); trees built by the code are
 * {@link TagOld}s, created with {@link #createTag(String)}.</p>
 */
public abstract class Tag implements Iterable<Tag> {

	protected Tag() {
	}

	/**
	 * Creates a new, empty tag that can be filled with parameters and sub tags.
	 * @param name the name of the tag
	 * @return a new modifiable tag
	 */
	public static Tag createTag(String name) {
		return new TagOld(name);
	}

	/**
	 * Deep copy of a tag and its sub tags as a modifiable tag.
	 * @param tag the tag to copy
	 * @return the copy, a {@link TagOld}
	 */
	public static Tag cloneTag(Tag tag) {
		if (tag instanceof TagOld) {
			return new TagOld(tag);
		}
		Tag copy = createTag(tag.getName());
		for (Map.Entry<String, String> each : tag.getParameters().entrySet()) {
			copy.setParameter(each.getKey(), each.getValue());
		}
		if (tag.hasContent()) {
			// stored escaped like the parameters, so that toXML writes valid XML
			copy.setContent(XMLEscapeConverter.escapeXML(tag.getContent()));
		}
		for (Tag each : tag) {
			copy.addSubTag(cloneTag(each));
		}
		return copy;
	}

	/**
	 * Get a parameter by name; nothing is logged if it is missing.
	 * @param name the name of the parameter
	 * @return the parameter value, or null if the tag has no such parameter
	 */
	public String getParameter(String name) {
		return getParameter(name, false);
	}

	/**
	 * Get a parameter by name, or the given default if it is missing.
	 * @param name the name of the parameter
	 * @param defaultValue returned if the tag has no such parameter
	 * @return the parameter value or defaultValue
	 */
	public String getParameter(String name, String defaultValue) {
		String value = getParameter(name, false);
		return value == null ? defaultValue : value;
	}

	/**
	 * Get a parameter by name.
	 * @param name the name of the parameter
	 * @param required if true, a missing parameter is logged as an error
	 * @return the parameter value, or null if the tag has no such parameter
	 */
	public abstract String getParameter(String name, boolean required);

	public abstract void setParameter(String name, String value);

	public abstract Map<String, String> getParameters();

	public abstract boolean hasParameters();

	public abstract String getName();

	/** Compares the tag name ignoring case. */
	public abstract boolean nameIs(String tagName);

	public abstract String getContent();

	public abstract void setContent(String content);

	public abstract boolean hasContent();

	public abstract Tag getParent();

	public abstract boolean hasSiblings();

	public abstract void addSubTag(Tag subTag);

	/** Returns the first sub tag with the given name (ignoring case), or null. */
	public abstract Tag getSubtag(String tagName);

	public abstract Tag getFirstChild();

	public abstract int getNumberTags();

	public abstract Iterator<Tag> createSubTagIterator();

	/** Releases the references held by this tag and its sub tags. */
	public abstract void cleanup();

	/** Returns a short description of the tag and its position, for messages. */
	public abstract String tagInfo();

	public abstract String toXML();

	/** Returns the XML with sub tags sorted, so equal trees give equal strings. */
	public abstract String toUnifiedXML();

}
