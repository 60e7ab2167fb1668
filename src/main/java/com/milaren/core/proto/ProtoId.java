/*
 * Holds the immutable identity of a prototype (id, name, description), made either straight from
 * an id or through Builder, which can read it from a Tag. Builder gathers the three values, and
 * build() passes them to the private constructor, which fills in any missing name or description.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity of a prototype: its id, name and description.
 */
public class ProtoId {
	private static final Logger logger = LoggerFactory.getLogger(ProtoId.class.getName());

	/** Identifier for the prototype. */
	private final String id;
	
	/** The name, defaults to the id. */
	private final String name;

	/** The description. */
	private final String description;
	
	/**
	 * Instantiates a new prototype with unique id.
	 * @param id
	 */
	public ProtoId(String id) {
		this.id = id;
		this.name = id;
		this.description = id;
	}


	private ProtoId(Builder builder) {
		this.id = builder.id;
		// Name falls back to the id; the description falls back to the name, then to the id. E.g.
		// new Builder("a").name("B").build() gives name "B" and description "B"; without name()
		// both are "a".
		this.name = builder.name == null ? id : builder.name;
		this.description = builder.description != null ? builder.description : (builder.name == null ? id : builder.name);
	}


	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}


	public String getDescription() {
		return description;
	}


	public static class Builder implements com.milaren.util.Builder<ProtoId> {

		private static final String ATTR_ID = "id";
		private static final String ATTR_NAME = "name";
		private static final String TAG_DESCRIPTION = "description";

		private String id;
		private String name;
		private String description;

		public Builder(Tag tag) {
			this(tag, null);
		}

		public Builder(Tag tag, String defaultId) {
			// The id attribute wins, then defaultId; if both are null the tag's own name is used,
			// with a warning only when the tag has siblings.
			this.id = tag.getParameter(ATTR_ID, defaultId);
			if (id == null) {
				if (tag.hasSiblings())
					logger.warn("MODELWARNING - required id not specified for {}. Using nodename '{}'",tag, tag.getName());
				id = tag.getName();
			}

			// May stay null here; the private constructor then substitutes the id.
			this.name = tag.getParameter(ATTR_NAME);
			Tag desc = tag.getSubtag(TAG_DESCRIPTION);
			if (desc != null) {
				this.description = desc.getContent();
			}
		}

		public Builder(String id) {
			this.id = id;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder description(String value) {
			this.description = value;
			return this;
		}

		@Override
		public ProtoId build() {
			return new ProtoId(this);
		}
	}

}
