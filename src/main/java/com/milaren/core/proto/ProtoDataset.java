package com.milaren.core.proto;

import com.milaren.core.api.Dataset;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.reader.Tag;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single Dataset is a collection of protos. A dataset may be recursively contained inside another dataset.
 *
 * The class implements the interface {@link Dataset} for accessing the contents of the dataset
 */
public class ProtoDataset extends Proto implements Dataset {


	/** The LOGGER : slf4j */
	private static final Logger logger = LoggerFactory.getLogger(ProtoDataset.class.getName());

	/** The protos. */
	private Map<String, Proto> protos = new HashMap<>();

	/** Parser used for subtags within <dataset>-tags */
	private ProtoReaderGeneral parser;

	/** The dataset type.
	 *  We seperate types of datasets, so that the read process may enter the correct contentReader for handling the datastructures */
	private DataSetType datasetType;

	/**
	 * refers starts true. A dataset using this one as its template waits until it has been
	 * resolved (see resolveTemplate).
	 */
	public ProtoDataset(final ProtoReaderGeneral par, DataSetType type) {
		super(Proto.DATASET); // dataset proto type
		this.datasetType = type;
		refers = true;
		parser = par;
		if(parser==null) {
			logger.warn("no parser assigned : {}", this);
		}
	}

	/**
	 * Constructor taking the type as a string instead of enum
	 * @param par
	 * @param type
	 */
	public ProtoDataset(final ProtoReaderGeneral par, String type) {
		this(par, DataSetType.parse(type));
	}

	/**
	 * Constructor used when only an identity is needed, e.g correct reference
	 */
	public ProtoDataset() {
		// parser and datasetType stay null here, so parseTags must not be called on such an
		// instance.
		super(Proto.DATASET); // dataset proto type
	}

	public enum DataSetType { MODEL, GUI, EXPORT, COMPLETE, EXTRADATA, ITEMEXPORTER, SYSTEM, ACTION, DTEDATA, GROUPER, DATASOURCE, WRAPPER, FUNCTIONALHANDLER;

	/**
	 * Parses the with case insensitivity. Also allows for non-valid values to be accepted, in which case an error is printed to the logfile and null is returned.
	 * @param value input value at runtime from file
	 * @return NULL if value not defined.
	 */
	static DataSetType parse(String value) {
		// Only unknown names turn into null. A null value throws NullPointerException, which is
		// not caught.
		try {
			return DataSetType.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			logger.error("Unknown datasettype: {}", value);
			return null;
		}
	}

	}
	public DataSetType getDatasetType() {
		return datasetType;
	}

	/**
	 * Method containing the looping for each tag in the dataset (as many as needed).
	 * The parsing of each tag is delegated to the specified generalized parser.
	 * The function is final, as it should not be overridden. Nothing should be inbetween this, and the parser.
	 * @param tag
	 */
	public final void parseTags(Tag tag) {
		if(getDatasetType() != DataSetType.EXTRADATA) {
			logger.debug(DebugController.SUBIN, "parsing all subtags of 'dataset' : {}",this);
		}
		// A subtag the parser cannot handle is logged and skipped, and the remaining subtags are
		// still added.
		for (Tag subTag : tag) {
			Proto p = parser.parseTag(subTag);
			if(p == null) {
				logger.error("parser unable to parse tag '{}'.", subTag.getName());
			} else {
				logger.trace(DebugController.MARK,"found a '{}'-tag named : {}",p.getID(), p.getName());
				addProto(p);
			}
		}
		if(getDatasetType() != DataSetType.EXTRADATA) {
			logger.debug(DebugController.SUBOUT, "parsing all subtags of 'dataset' : {}",this);
		}
	}

	public
	void init() {

	}
	
	/**
	 * Adds the proto.
	 *
	 * @param p the p
	 */
	public
	void addProto(Proto p) {
		// Ids are stored lowercased, so lookups are case-insensitive. A WRAPPER dataset is not
		// stored itself: its protos are added directly here. A duplicate id replaces the earlier
		// proto, and an error is logged.
		if (p == null) {
			logger.warn("Attempt made to add a 'null' proto on {}", this);
		} else if (p.getType() == Proto.DATASET && ((ProtoDataset)p).getDatasetType() == DataSetType.WRAPPER) {
			addWrapper((ProtoDataset)p);
		} else {
			Proto previous = protos.put(p.getID().toLowerCase(), p);
			if (previous!=null) {
				logger.error("Overlapping id's. 2 Protos {} and {} have the same id within the scope of : {}",p,previous,this);
			}
		}
	}

	/**
	 * Recurses through addProto, so wrappers nested in wrappers are flattened too.
	 */
	private final void addWrapper(ProtoDataset ds) {
		for (Proto proto : ds.getProtos()) {
			addProto(proto);
		}
	}

	/**
	 * Gets the protos.
	 *
	 * @return the protos
	 */
	public final
	Collection<Proto> getProtos() {
		// This is a live view of the map and does not trigger the lazy read, unlike getProto and
		// existProto.
		return protos.values();
	}
	
	/**
	 * Gets the proto map with lazy read.
	 *
	 * @return the proto map with lazy read
	 */
	private
	Map<String, Proto> getProtoMapWithLazyRead() {
		checkLazyRead();
		return protos;
	}
	
	/**
	 * Gets the proto type.
	 *
	 * @param id the id
	 * @return the proto type
	 */
	public final
	int getProtoType(String id) {
		Proto p = getProto(id);
		// -1 means not found.
		if (p==null) return -1;
		return p.getType();
	}
	
	/**
	 * Exist proto.
	 *
	 * @param id the id
	 * @return true, if successful
	 */
	@Override
	public final
	boolean existProto(final String id) {
		// Ids starting with "/" or containing a dot are resolved from the root, not from this map.
		if (id.startsWith("/") || id.indexOf('.')>=0) {
			Proto p = this.getProto(id);
			return p!=null;
		} else {
			return getProtoMapWithLazyRead().containsKey(id.toLowerCase());
		}
	}
	
	/**
	 * Exist proto.
	 *
	 * @param id the id
	 * @param type the type
	 * @return true, if successful
	 */
	public boolean existProto(final String id, final int type) {
		// Checking first keeps getProto from logging a not-found warning.
		if (!existProto(id)) return false;
		Proto p = getProto(id);
		return p.getType() == type;
	}
	
	/**
	 * Exist table.
	 *
	 * @param com the com
	 * @return true, if successful
	 */
	@Override
	public
	boolean existTable(String com) {
		// The type code must match the one getTable uses for the same kind.
		return existProto(com, 3);
	}
	
	/**
	 * Exist list.
	 *
	 * @param com the com
	 * @return true, if successful
	 */
	@Override public
	boolean existList(String com) {
		return existProto(com, 2);
	}
	
	/**
	 * Exist constant.
	 *
	 * @param com the com
	 * @return true, if successful
	 */
	@Override public
	boolean existConstant(String com) {
		return existProto(com, 1);
	}
	
	/**
	 * Gets the proto.
	 *
	 * @param id the id
	 * @return the proto
	 */
	public Proto getProto(String id) {
		Proto p;
		if(id.startsWith("/")) {
			p=getProtoFromRoot(id);
		} else {
			// Splits at the first dot and then rejoins, so "a.b.c" is looked up from the root as
			// "a.b.c". Scoped misses log no warning here.
			int n = id.indexOf('.');
			if(n >= 0) {
				return getProtoWithScope(id.substring(0,n),id.substring(n+1));
			} else { 
				p = getProtoMapWithLazyRead().get(id.toLowerCase());
				if (p==null) {
					logger.warn("A prototype {} not found in Dataset {}",id,this);
				}
			}
		}
		return p;
	}
	
	/**
	 * Gets the proto.
	 *
	 * @param id the id
	 * @param type the type
	 * @return the proto
	 */
	public Proto getProto(final String id, final int type) {
		Proto p = getProto(id);
		if(p==null) {
			return null;
		} else if(p.getType() != type) {
			// A wrong type returns null, the same as a missing id, so only the log tells the two
			// apart.
			logger.error("Found proto "+id+", but it has wrong type (should be/is) "+Proto.protoName(type)+"/"+Proto.protoName(p.getType()));
			return null;
		} else {
			return p;
		}
	}
	
	/**
	 * Gets the proto from root.
	 *
	 * @param id the id
	 * @return the proto from root
	 */
	private Proto getProtoFromRoot(String id) {
		return resolveRef(id);
	}
	
	/**
	 * Gets the proto with scope.
	 *
	 * @param setid the setid
	 * @param id the id
	 * @return the proto with scope
	 */
	private Proto getProtoWithScope(String setid, String id) {
		return getProtoFromRoot(setid + '.' + id);
	}


	/**
	 * Gets the table from this dataset with given str
	 * @param id str specifying the table name
	 * @return Null if nothing found of type table with given str
	 */
	@Deprecated
	public
	Table getTable(String id) {
		Table p = (Table) getProto(id, 3);
		return p;
	}
	
	/**
	 * Gets the constant value.
	 *
	 * @param id the id
	 * @return the constant value
	 */
	@Override
	public
	String getConstantValue(String id) {
		Proto p = getProto(id, 1);
		if(p== null) {
			return null;
		}
		return p.getConstantValue();
	}
	
	/**
	 * Gets the list as strings.
	 *
	 * @param id the id
	 * @return the list as strings
	 */
	@Override
	public
	List<String> getListAsStrings(String id) {
		ProtoList p = (ProtoList) getProto(id, 2);
		if (p==null) {
			return null;
		}
		return p.getListAsStrings();
	}
	
	/**
	 * Lookup in table.
	 *
	 * @param variable the table
	 * @param str the str
	 * @return the string
	 */
	@Override
	public
	String lookupInTable(String variable, String str) {
		Table p = getTable(variable);
		if (p==null) {
			return null;
		}
		return p.lookup(str);
	}
	
	/**
	 * Gets the table as map.
	 *
	 * @param table the table
	 * @return the table as map
	 */
	@Override
	public
	Map<String, String> getTableAsMap(String table) {
		Table p = getTable(table);
		// Returns an empty map rather than null, unlike lookupInTable.
		if (p==null) return Collections.emptyMap();
		return p.getTable();
	}
	
	/**
	 * Exist multi table.
	 *
	 * @param str the str
	 * @return true, if successful
	 */
	@Override
	public boolean existGridTable(String str) {
		return existProto(str, 4);
	}

	/**
	 * Gets the multi table.
	 *
	 * @param locator the locator
	 * @param str the str
	 * @return the multi table
	 */
	@Override
	public GridTable getGridTable(ResourceLocator locator, String str) {
		GridTable p = (GridTable) getProto(str, 4);
		if(p == null) {
			return null;
		} else {
			String fileName = p.getFileName();
			URL url = locator.getResource(fileName);
			if(url == null) {
				logger.error("could not locate resource: {} for multitable: {}", fileName, str);
				return null;
			} else {
				// initExternal runs again on every call, against the same shared proto.
				p.initExternal(url);
			}
		}
		return p;
	}
	
	
	/**
	 * The Interface FileDereferencer.
	 */
	public static interface FileDereferencer {
		
		/**
		 * Resolve file name.
		 *
		 * @param fileName the file name
		 * @param d the d
		 * @return the string
		 */
		public String resolveFileName(String fileName, Selectable d);
	}

	/**
	 * This function will be run on the dataset at the right step in the resolve process
	 * @param derefer
	 * @return true if the dereferencing succeeded
	 */
	public boolean resolveFileName(FileDereferencer derefer) {
		// Only names starting with "#" need dereferencing. filename must be non-null here.
		if(!filename.startsWith("#")) {
			return true;
		}
		String result = derefer.resolveFileName(filename, this);
		if (result!=null) {
			// A result equal to the input counts as failure, so a dereferencer must return a
			// different name to succeed.
			if (!result.equals(filename)) {
				setFileName(result);
				return true;
			} else {
				logger.trace(DebugController.TEST,"did not manage to resolve the filename : {}",filename);
				return false;
			}
		} else {
			logger.warn("no result found for : {}", filename);
			return false;
		}
	}

	@Override
	public boolean resolveMe() {
		// An unresolved template returns false before any local proto is resolved, so the whole
		// step is retried in a later pass.
		if (templateId != null) {
			boolean ok = resolveTemplate(templateId);
			if (!ok) {
				return false;
			}
		}
		return resolveProtos();
	}

	/**
	 * Reads and adds the variables via the parser
	 */
	private void checkLazyRead() {
		if(needReading()) {
			// isRead is set before reading. Lookups made while reading or resolving therefore do
			// not start another read, and a failed read is never retried.
			isRead=true;
			boolean ok = readDatasetFromFile();
			if(!ok) {
				logger.error("not able to read dataset '{}' from file : {}", this, filename);
				return;
			}
			logger.trace(DebugController.TEST, "Successfully read dataset '{}' from file : {}", this, filename);

			// Freshly read protos may hold references, so they are resolved right away.
			boolean finished = resolveProtos();
			if(!finished) {
				logger.error("not able to resolve Protos on : {}",this);
				return;
			}
		}
	}
	
	private boolean resolveTemplate(String templateid) {
		logger.trace(DebugController.TEST, "testing new functionality 'template datasets' : {}", this);
		Proto commonProto = resolveRef("/"+templateid);
		if(commonProto == null) {
			logger.error("Could not find template component : {}", getName(), templateid);
			return false;
		}
		if(commonProto.getType() != Proto.DATASET) {
			logger.error("Found Proto but it is not a Dataset : {}", getName(), templateid);
			return false;
		}
		// A template that still refers is not merged yet. Returning false lets the caller retry
		// after the template is resolved.
		if(commonProto.refers) {
			logger.trace(DebugController.TEST, "refering to a template which has not been resolved yet : {}->{}", this, commonProto);
			return false;
		}
		ProtoDataset commonData = (ProtoDataset)commonProto;
		addTemplate(commonData);
		return true;
	}
	
	/**
	 * Repeats full passes until one pass finds no proto still referring, since a proto may depend
	 * on another resolved later in the same pass. It returns only after that happens, so the
	 * result is always true.
	 */
	private boolean resolveProtos() {
		boolean finished = false;
		while(!finished) {
			finished=true;
			for (Proto proto : protos.values()) {
				logger.trace(DebugController.MARK, "resolveMe in dataset '{}' - trying to resolve : {}", getID(), proto);
				if(proto.refers) {
					proto.resolve();
				}
				if(proto.refers) {
					finished = false;
				}
			}
		}
		return finished;
	}
	/**
	 * When we are using a lazy read, this function will return true, until the dataset has been properly read.
	 *
	 * @return true, if successful
	 */
	public boolean needReading() {
		// Only datasets given a filename are read lazily.
		return filename != null && !isRead;
	}
	
	/** The isRead. */
	public boolean isRead = false;
	
	/** The filename. */
	private String filename = null;
	
	/**
	 * Sets the file name.
	 *
	 * @param file the new file name
	 */
	public void setFileName(String file) {
		filename = file;
	}
	
	/**
	 * Gets the file name.
	 *
	 * @return the file name
	 */
	public String getFileName() {
		return filename;
	}

	public void cleanUp() {
		// After this, parseTags must not be called, because parser is null.
		this.protos = new HashMap<String, Proto>();
		this.parser=null;
		
	}
	
	/** The templateid. */
	private String templateId = null;
	
	/**
	 * Sets the templateid.
	 *
	 * @param ref the new templateid
	 */
	public void setTemplateid(String ref) {
		// A null ref is ignored, so an earlier template id is kept.
		if (ref==null) return;
		templateId=ref;
		if(templateId!=null) {
			refers = true;
		}
	}
	
	/**
	 * Adds the template.
	 *
	 * @param common the common
	 */
	public void addTemplate(ProtoDataset common) {
		// Local protos win over template protos with the same case-insensitive id, and a type
		// mismatch only warns. Template protos are added as the same objects, not copies.
		for (Proto template : common.getProtos()) {
			Proto p = protos.get(template.getID().toLowerCase());
			if(p!=null) {
				if(p.getType() != template.getType()) {
					logger.warn("Potential modelerror - proto in template being replaced by a local proto of a different type: {}",template.getID());
				}
			} else {
				addProto(template);
			}
		}
	}

	public String printOverview() {
		return "Dataset overview of '"+this+"' : "+protos;
	}
}
