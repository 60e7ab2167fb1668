package com.milaren.core.proto.reader;

import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the very top-level reader, since a model-file can contain
 * more then just a model - but also a GUI, system and exporters.
 */
 public final class ProtoReaderTopLevel extends ProtoReader {
	
	/**
	 * Logs under the ProtoReader category name rather than this class's name.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.reader.ProtoReader");

	private static final String PRNAME_GUI_OLD = "com.milaren.core.gui.ProtoReaderGUI";
	private static final String PRNAME_GUI 		= "com.milaren.clientgui.reader.ProtoReaderGUI";
	private static final String PROTO_READER_EXPORTER = "com.milaren.exporter.ProtoReaderExporter";

	
	/**
	 * Unrecognised top-level names are logged and give null. The tag is cleaned up in every case,
	 * so no reader may keep using it after this returns.
	 */
	@Override
	public final ProtoDataset parseDataset(Tag tag) {
		
		ProtoDataset result = null;
		
		if (tag.nameIs("model")) {
			result = parseModel(tag);
		}
		else if (tag.nameIs("gui")) {
			result = parseGUI(tag);
		}
		else if (tag.nameIs("system")) {
			result = parseSystem(tag);
		}
		else if (tag.nameIs("exporters")) {
			result = parseExporters(tag);
		}
		else if (tag.nameIs("datasources")) {
			result = parseDataSources(tag);
		} 
		else if (tag.nameIs("extradata")) {
			// Extra data is read with a plain ProtoReader instead of this one.
			result = parseExtraData(new ProtoReader(),tag);
		} 
		else {
			logger.error("did not recognize Tag as a Top-level Dataset : {}",tag.getName());
		}

		// do a cleanup so tags from this can no longer be accessed
		tag.cleanup();
		
		return result;
	}
	

	// <system>
	private final static ProtoDataset parseSystem(Tag tag) {
		// A new ProtoReaderSystem is created for each system tag.
		return new ProtoReaderSystem().parseDataset(tag);
	}
	
	private ProtoDataset parseDataSources(Tag tag) {
		ProtoReaderDataSource parser = new ProtoReaderDataSource();
		return parseWrapper(parser,tag);
	}
	
	
	// A model may also have a GUI, parsed by a separate ProtoReader.
	// create it, if available.
	// if not available, then older guis may be used, so also try those.
	private final ProtoDataset parseGUI(Tag tag) {
		// The current GUI reader is tried first, and the older one only as a fallback. If both are
		// missing, the gui tag yields null and is ignored.
		ProtoReader pGUI = createProtoReader(PRNAME_GUI,false);
		if (pGUI == null) {			
			pGUI = createProtoReader(PRNAME_GUI_OLD,false);
			if (pGUI != null) {
				logger.debug(DebugController.NOTE,"new (v4.3-v4.4) GUI-parser not detected. Trying old parser (v3.6 - v4.2)");
				logger.warn("OLD GUI parser detected. Running on older gui client (v3.6 - v4.2).");
			}
		}
		if (pGUI == null) {
			logger.debug(DebugController.NOTE,"GUI parser can not be found. Disregarding gui tag in model file");
			return null;
		}
		else {
			// parse the dataset with the reader found
			return pGUI.parseDataset(tag);
		}
	}

	// the exporter reader is expected to be available
	private ProtoDataset parseExporters(Tag tag) {
		ProtoReader parser = createProtoReader(PROTO_READER_EXPORTER, true);
		return parser.parseDataset(tag);
	}

	

	// create the model dataset, parsed by a ProtoReaderModel
	private final ProtoDataset parseModel(Tag tag) {
		
		// The model dataset owns a ProtoReaderModel, so its child tags are dispatched through
		// ProtoReaderModel.parseTag.
		ProtoReaderModel parser = new ProtoReaderModel();
		ProtoDataset set = new ModelData(parser);
		
		parseProto(set,tag,tag.getName());
		parseDataset(set,tag);
		return set;
	}
	
	protected ProtoDataset parseDataset(ProtoReaderTopLevel parser, Tag tag) {
		// The dataset is named after the tag, and its proto fields are read before its children.
		ProtoDataset set = new ProtoDataset(parser,tag.getName());
		parseProto(set,tag,tag.getName());
		parseDataset(set,tag);
		return set;
	}

	
	protected final ProtoDataset parseWrapper(ProtoReaderTopLevel parser, Tag tag) {
		// The dataset is typed WRAPPER and filled by the given parser.
		ProtoDataset set = new ProtoDataset(parser, ProtoDataset.DataSetType.WRAPPER);
		parseProto(set,tag,tag.getName());
		parseDataset(set,tag);
		return set;
	}



	
}
