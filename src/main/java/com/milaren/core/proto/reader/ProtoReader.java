package com.milaren.core.proto.reader;

import com.milaren.core.proto.ProtoDataset;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reader-class that returns the protos it finds in a wrapper. It also contains a method for instantiating specialised
 * reader classes, depending on which jars are included.
 */
public class ProtoReader extends ProtoReaderGeneral {

	private static final Logger logger = LoggerFactory.getLogger(ProtoReader.class.getName());

	private static final String PRNAME_GUI_OLD = "com.milaren.core.gui.ProtoReaderGUI";
	private static final String PRNAME_GUI = "com.milaren.clientgui.reader.ProtoReaderGUI";
	private static final String PROTO_READER_EXPORTER = "com.milaren.exporter.ProtoReaderExporter";

	/** For when the Reader-class is used for parsing a simple XML-theme or other stand-alone pieces of data. */
	public ProtoDataset parseDataset(final Tag tag) {
		logger.error("DEV - Not implemented");
		return null;
	}

	/**
	 * For when the Reader-class is used for parsing a simple XML-theme or other stand-alone pieces of data.
	 * 
	 * @param parser
	 *            The reader that should be used for parsing.
	 * @param tag
	 *            The tag that it should be parsing from.
	 * @return The wrapping ProtoDataset containing the extradata-sets found
	 */
	protected final ProtoDataset parseDataset(final ProtoReader parser, final Tag tag) {
		// The dataset is named after the tag, and the tag name is also the default id.
		final ProtoDataset set = new ProtoDataset(parser, tag.getName());

		parseProto(set, tag, tag.getName());
		parseDataset(set, tag);
		return set;
	}

	protected final ProtoDataset parseWrapper(final ProtoReader parser, final Tag tag) {
		// Same steps as parseDataset, but the set is typed WRAPPER instead of being named after
		// the tag.
		final ProtoDataset set = new ProtoDataset(parser, ProtoDataset.DataSetType.WRAPPER);

		parseProto(set, tag, tag.getName());
		parseDataset(set, tag);
		return set;
	}

	/**
	 * Returns an instance of a custom/specialized class inheriting from ProtoReader, looked up by its classname.
	 * <p>
	 * Refer to :
	 * <ul>
	 * <li>{@link ProtoReader#PRNAME_GUI}
	 * <li>{@link ProtoReader#PROTO_READER_EXPORTER}
	 * </ul>
	 * 
	 * @param type
	 *            The classname of the class to return in 'String'-form
	 * @param required
	 *            A flag telling that if null is returned, the required error will be logged because of it.
	 * @return If possible - an instance of the specialized ProtoReader, otherwise null.
	 */
	protected final ProtoReader createProtoReader(final String type, final boolean required) {
		// Needs an accessible no-argument constructor. A loaded class that is not a ProtoReader
		// fails the cast, and the general Exception branch handles it.
		try {
			final Class<?> protoReaderClass = Class.forName(type);
			final Object obj = protoReaderClass.newInstance();
			return (ProtoReader) obj;

		} catch (final ClassNotFoundException cnfe) {
			if (required)
				logger.error("Required, specialized ProtoReader class not found : '" + type + "'.");
			return null;
		} catch (final InstantiationException ie) {
			logger.error("createProtoReader", ie);
		} catch (final IllegalAccessException iae) {
			logger.error("createProtoReader", iae);
		} catch (final Exception ioex) {
			if (required)
				logger.error("Specialized ProtoReader class not accesable : '" + type + "'. Probably not enabled in this distribution.", ioex);
		} catch (final Throwable thrw) {
			logger.error("createProtoReader", thrw);
		}
		// Every failure except ClassNotFoundException reaches this log, even when the reader is
		// not required.
		logger.error("Failed creating special ProtoReader  : '{}'. Probably not enabled.", type);

		return null;
	}

}
