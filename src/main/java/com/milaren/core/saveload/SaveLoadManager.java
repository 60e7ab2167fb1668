package com.milaren.core.saveload;

import com.milaren.core.Manager;
import com.milaren.core.World;
import com.milaren.core.api.Component;
import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.messagesystem.MessageReport;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.messagesystem.StdMessageCollection;
import com.milaren.core.proto.LocationData;
import com.milaren.core.proto.ModelDescriptionData;
import com.milaren.core.proto.ProductSelectorData;
import com.milaren.core.proto.VersionData;
import com.milaren.core.saveload.clipboard.ComponentClip;
import com.milaren.core.saveload.clipboard.SLClip;
import com.milaren.core.saveload.loadmessagesystem.LoadMessageHandler;
import com.milaren.core.saveload.loadmessagesystem.LoadMessageReport;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * This class handles the saving and loading of configurations from the manager
 * using an xml format.
 */
public class SaveLoadManager {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.saveload.SaveLoadManager");
	
	/* ---------------------------------
	 * properties and their default values
	 */

	/**
	 * Parameter controlling if value status errors should be ignored when 
	 * checking loaded configurations.
	 */
	public static final String PARAM_IGNORE_VALUESTATUS_LOADERRORS = "ignore_valuestatus_loaderrors";
	public static final String  DEFAULT_IGNORE_VALUESTATUS_LOADERRORS = "false";

	private boolean ignore_valuestatus_errors = false;

	private static final String MODELDESCRIPTION_PROTO_NAME = "modeldescription";

	/* -----------------------------------
	 * Flags used for version control
	 */
	
	/** Version control flag, load all versions */
	public static final int VERSIONCONTROL_LOAD_ALL = 0;
	/** Version control flag, load only compatible versions */
	public static final int VERSIONCONTROL_LOAD_COMPATIBLE = 1;
	
	/* ------------------------------------
	 * Flags used for loading
	 */
		
	/** Load mode flag for custom components */
	public static final int LOADFLAG_CUSTOM = (1 << 12);
	
	/** Load flag, permit loading Essential objects */
	public static final int LOADFLAG_PURPOSE_ESSENTIAL = 1;		
	/** Load flag, permit loading System objects */
	public static final int LOADFLAG_PURPOSE_SYSTEM = 2;		

	/** Load flag, permit loading User Interface utilities */
	public static final int LOADFLAG_PURPOSE_UITILITY = 4;		

	/** Load flag, permit loading Output components */
	public static final int LOADFLAG_PURPOSE_OUTPUT = 8;	
	
	/** Load flag, allow loading of the root component of the product model */
	public static final int LOADFLAG_COMP_WORLD = (1 << 4);
	/** Load flag, allow loading of components of type System */
	public static final int LOADFLAG_COMP_SYSTEM = (1 << 5);
	/** Load flag, allow loading of parts */
	public static final int LOADFLAG_COMP_CLASS_PARTOF = (1 << 6);
	
	/** The default loading mode during savefile load. By default custom 
	 * components are loaded by default */
	public static final int DEFAULT_LOADMODE = LOADFLAG_CUSTOM; 
	
	/**
	 * Current selected version control mode. Defaults to
	 * VERSIONCONTROL_LOAD_COMPATIBLE.
	 * 
	 * @see #VERSIONCONTROL_LOAD_ALL
	 * @see #VERSIONCONTROL_LOAD_COMPATIBLE
	 */
	private int versionControlMode = VERSIONCONTROL_LOAD_COMPATIBLE;
	
	/* ---------------------------------
	 * Internal management structures
	 */
	
	/** internal load mode flag collection. */		
	private int loadmodeflags = DEFAULT_LOADMODE;
		
	private final Manager manager;
	
	/**
	 * Creates a save/load manager working on the given manager.
	 * @param manager 
	 */
	public SaveLoadManager(Manager manager) {
		this.manager = manager;
		initData();
	}
	
	private void initData()	{
		// With a null manager the parameter is never read, so the ignore setting stays false.
		if (manager == null) {
			return;
		}

		String temp = manager.getSystem().getParameter(PARAM_IGNORE_VALUESTATUS_LOADERRORS,DEFAULT_IGNORE_VALUESTATUS_LOADERRORS);
		// Only the text "true", in any case, enables ignoring. Any other value keeps value status
		// errors active.
		ignore_valuestatus_errors = "true".equalsIgnoreCase(temp);
	}
	
	final VersionData getVersionData() {
		ModelDescriptionData md = getModelDescriptionData(); 
		// Returns null when no model description proto is registered, and the caller treats null
		// as having no version control.
		return md==null ? null : md.getVersionData();
	}

	private ModelDescriptionData getModelDescriptionData() {
		return (ModelDescriptionData) getManager().getDatamgr().getProto(MODELDESCRIPTION_PROTO_NAME);
	}
	
	private final Manager getManager() {
		return manager;
	}

	protected final World getWorld() {
		return getManager().getWorld();
	}
	
	CustomDataHandler getCustomDataHandler() {
		return getManager().getCustomDataHandler();
	}
	

	/** 
	 * Method to get saved data. If isTemplate=true the user settings are marked
	 * as template and the custom data is reset.
	 * @param isTemplate
	 * @return the saved data
	 */	
	public String getSaveData(boolean isTemplate) {
		if (isTemplate) {
			// Marking and resetting happen before the data is built, so a template save carries no
			// custom data. The reset also persists in the handler after this call.
			getWorld().markUsersetAsTemplate();  //mark as template!
			getCustomDataHandler().reset();
		}
		return getSaveData();
	}

	/* ------------------------------------------------------------------------------ 
	 * Save stuff
	 */
	
	/** 
	 * Get subsystem XML string
	 * @param ssRoot
	 * @return Returns an XML string with SavedScene data.
	 */
	public String getSubSystemSaveData(Component ssRoot) {
		@SuppressWarnings("unused")
		SceneSaver sceneSaver = new SceneSaver(getWorld());
		List<SLComponent> result = new ArrayList<SLComponent>();
		SLComponent slComponent;
		// The root is saved first and is the only component created with the true flag. All
		// descendants follow it with false.
		slComponent = SceneSaver.createSLComponent(ssRoot, true);
		result.add(slComponent);
		for (Component component : ssRoot.getDescendants()) {
			slComponent = SceneSaver.createSLComponent(component, false);
			result.add(slComponent);
		}
		SLClip clip = new SLClip(result);
		// replaceFirst renames only the first opening and first closing clip tag, turning the root
		// element into savedscene. Nested clip elements are left as they are.
		String subsystemXml = clip.toTag().toUnifiedXML().replaceFirst("<clip", "<savedscene").replaceFirst("</clip>", "</savedscene>");
		return subsystemXml;								   							
	}
	
	public String saveClip() {
		ComponentClip clip = getManager().getClipboard().getClip();
		if (clip == null) {
			logger.error("No clip on clipboard");
			return null;
		}
		// This uses toXML, whereas the subsystem save uses toUnifiedXML, so the two outputs need
		// not be formatted alike.
		String scene = clip.clip.toTag().toXML().replaceFirst("<clip", "<savedscene").replaceFirst("</clip>", "</savedscene>");
		return scene;
	}

	public void loadClip(String clipstring) {
		// No message collection is given, so parse problems are not reported to the caller.
		SceneParser parser = new SceneParser(null);
		SLClip clip = parser.parseClip(clipstring);
		loadClip(clip);
	}
	
	public void loadClip(SLClip clip) {
		// Every clip loaded from a string or an SLClip gets this same fixed signature.
		String signature = "IFitAll";
		ComponentClip cclip = new ComponentClip(signature,clip);
		getManager().getClipboard().loadClip(cclip);
	}

	private void stripOldConfigData() {
		String REQ_PROP_CONFIG_ID = "df_configurationid";
		String REQ_PROP_TIMESTAMP = "stamp";
		getCustomDataHandler().remove(REQ_PROP_TIMESTAMP);
		getCustomDataHandler().remove(REQ_PROP_CONFIG_ID);
	}

	/**
	 * Creates a complete configuration string, as given by a sceneSaver object.
	 * @return A string with configuration data.
	 */	
	public String getSaveData() {
		// The stored timestamp and configuration id are removed before the custom data is copied,
		// so values from an earlier load or save never reach the new save data.
		stripOldConfigData();	//remove old stamps and keys before saving
		SceneSaver saver = new SceneSaver(getWorld());
		String pmId = getProductModelId();
		String pmVersion = getProductModelVersionName();
		Map<String,String> customData = getCustomDataHandler().getCopyOf();
		return saver.makeSaveData(pmId,pmVersion,customData);
	}

	/* ------------------------------------------------------------------------------ 
	 * Load stuff
	 */
	
	/**
	 * Set the load mode flag given by loadModeFlag to on (true) or off (false).
	 * 
	 * @param loadModeFlag The mode flag.
	 * @param on If true then turn flag on, if false off.
	 * @return Previous value of the flag that was set. E.g. if the flag was
	 *         true before setting it to false, then return true.
	 */
	public boolean setLoadModeFlag(int loadModeFlag, boolean on)
	{
		// Clearing a flag subtracts it from 65535, so flags are meant to sit in the low 16 bits,
		// and clearing any flag also drops every bit above bit 15. For example, clearing
		// LOADFLAG_CUSTOM (4096) masks with 61439, which keeps every low bit except bit 12.
		boolean old = getLoadModeFlag(loadModeFlag);
		if (on)
			loadmodeflags |= loadModeFlag;
		else
			loadmodeflags &= (65535 - loadModeFlag);
		return old;
	}
	
	/**
	 * Return the load mode flag given by loadModeFlag.
	 * @return true if the load mode flag given is on.
	 */
	public boolean getLoadModeFlag(int loadModeFlag) {
		return ((loadmodeflags & loadModeFlag) != 0);
	}
	
	/**
	 * Gets the complete load mode flag.
	 * @return Load mode flag.
	 */
	public int getLoadMode() {
		return loadmodeflags;
	}

	public MessageReport load(String scene) {
		return load(scene,false);
	}
	/**
	 * Load a configuration into a manager using a string with configuration data.
	 * @param scenestr representing configuration.
	 * @return An MessageReport reporting details and problems on the loading.
	 */
	public MessageReport load(String scenestr, boolean skipLoadCopyExceptions) {		
		logger.info(DebugController.KEYIN,"load");
	
		VersionData versionData = getVersionData();
		CustomDataHandler customDataHandler = getCustomDataHandler();
		
		MessageCollection log = new StdMessageCollection();
		SceneParser parser = new SceneParser(log);
		SceneLoader loader = new SceneLoader(customDataHandler,getWorld(), log, skipLoadCopyExceptions);
		SLConfiguration scene = parser.parseScene(scenestr);
		
		// Nothing is loaded when parsing yields null or the version check refuses the scene.
		// Checking and correction run only after a successful load.
		if (scene != null && checkVersionControl(scene,getVersionControl(),versionData,log)==true) {
			loader.load(scene);
			SceneChecker checker = new SceneChecker(getWorld(),scene,skipLoadCopyExceptions);	
			if (ignore_valuestatus_errors == true) {
				checker.setIgnoreValueStatus(true);
			}
			checkConfiguration(checker,loader,log,skipLoadCopyExceptions);
		}
		// This fires whether or not anything was loaded. A null parse or a refused version still
		// produces the loaded event and an empty or error report.
		getManager().fireSystemEventLoaded();
		logger.info(DebugController.KEYOUT,"load");
		return new LoadMessageReport(log);
	}
	

	/**
	 * Loading is allowed when the model has no version data, when the scene carries no version, or
	 * when the versions match or are compatible. Only an incompatible version in compatible mode
	 * returns false.
	 */
	private boolean checkVersionControl(SLConfiguration scene,int mode,VersionData versionData,MessageCollection messageLog) {
		if (versionData == null) {
			logger.warn("No version tag added to this product model - So no version control!");
			return true;
		}
		
		if (scene.getRoot().hasVersion()==false) {
			logger.warn("The loaded configuration is without version control - But the product model has the version tag!!");
			return true;
		}
		
		// The version list must hold at least three entries, since only the first three are
		// compared.
		int t[] = scene.getRoot().getVersionIntList();
		
		if (versionData.isVersion(t[0],t[1],t[2])) {
			return true;
		}
		
		// A compatible scene is accepted even when there is no compatibility message. The message
		// is logged only if the version data supplies one.
		if (versionData.isCompatible(t[0],t[1],t[2])) {
			String msg = versionData.getCompatibleMessage(t[0],t[1],t[2]);
			if (msg!=null) {
				Message message = new StdMessage("Compatibility message","The configuration just loaded is compatible with the product model:" + msg,Message.Levels.MESSAGE);
				messageLog.add(message);
				
			}
			return true;
		} 
		
		String msg = "The configuration you are trying to load is not compatible with the product model. Source version is " + scene.getRoot().getPMVersion() + " and product model version: " + versionData.getVersionAsString();

		// Any mode other than VERSIONCONTROL_LOAD_COMPATIBLE behaves like VERSIONCONTROL_LOAD_ALL.
		// An incompatible scene is then loaded with a warning instead of a critical message.
		if (mode == VERSIONCONTROL_LOAD_COMPATIBLE) {
			Message error = new StdMessage("Compatibility message",msg,Message.Levels.CRITICAL);
			messageLog.add(error);
			return false;
		}
		Message warning = new StdMessage("Compatibility message",msg,Message.Levels.WARNING);
		messageLog.add(warning);
		return true;
	}	
	
	/** 
	 * Check loaded configuration and give messages from the checking.
	 * @param checker
	 * @param loader
	 * @param log
	 */
	private void checkConfiguration(SceneChecker checker, SceneLoader loader, MessageCollection log, boolean skipLoadCopyExceptions) {
		LoadMessageHandler loadMessageHandler = new LoadMessageHandler();
		// The first check's messages are handled before correction. The local log is then
		// replaced, so the recheck reports only what the corrections left unresolved. Because the
		// new collection is local, the report returned by load holds only messages from the first
		// check.
		List<VarLoadPair> needsCorrection = checker.checkLoadedConfiguration(log);
		if (needsCorrection.isEmpty() == false) {
			logger.debug(DebugController.NOTE,"messages from the scene checker:");
			loadMessageHandler.handleMessages(log);
			//and remove the messages (!)
			log = new StdMessageCollection();
			loader.correctVars(needsCorrection);
			logger.debug(DebugController.NOTE,"rechecking configuration to see of corrective actions has worked.");
			needsCorrection = checker.checkLoadedConfiguration(log);
			loadMessageHandler.handleMessages(log);
		} else {
			//no corrections needed
			loadMessageHandler.handleMessages(log);			
		}
	}
	
	/* ---------------------------------------------------------------------
	 *  version stuff
	 */

	public void setVersionControlMode(int mode) {
		// The mode is stored unchecked, and any value other than VERSIONCONTROL_LOAD_COMPATIBLE
		// allows incompatible loads.
		versionControlMode = mode;
	}
	
	public int getVersionControl() {
		return versionControlMode;
	}
	
	/**
	 * Get the product model version as a string
	 */
	public String getProductModelVersionName() {
		// This is returned when there is no model description, no version data, no selector data,
		// no selector variable or no selected value.
		String defaultValue = "0.0.0";
		ModelDescriptionData modelData = getModelDescriptionData();
		
		if(modelData == null)
		{
			logger.warn("ModelDescriptionData==null");
			return defaultValue;
		}
		
		// Selector models take the version from the selected value of a world state variable named
		// by the selector data. Other models read it from their own version data.
		if(!modelData.isSelector())
		{	
			VersionData versionData = modelData.getVersionData();
			if(versionData == null)
			{
				logger.warn("versionData==null");
				return defaultValue;
			} 
			return versionData.getVersionAsString();
		}
		else{
			return getVerFromSelector(modelData,defaultValue);
		}
	}

	/**
	 * Get the Product Model ID.  This could be a name or a number
	 */
	public String getProductModelId() {
		String defaultValue = "default";
		ModelDescriptionData modelData = getModelDescriptionData();
		
		if(modelData == null)
		{
			logger.warn("ModelDescriptionData==null");
			return defaultValue;
		}
			
		if(!modelData.isSelector())
		{	
			String pmId = modelData.getPmId();
			if(pmId == null){
				logger.warn("pmId==null");
				return defaultValue;
			} 
			return pmId;
		}
		else{
			return getIdFromSelector(modelData,defaultValue);
		}
	}
	
	private String getIdFromSelector(ModelDescriptionData modelData, String defaultValue) {
		ProductSelectorData selectorData = modelData.getProductSelectorData();
		if(selectorData == null)
		{
			logger.warn("ProductSelectorData==null");
			return defaultValue;
		}
		String pmWorldVar = selectorData.getPmWorldVar();
		if(pmWorldVar==null)
		{
			logger.warn("pmWorldVar==null");
			return defaultValue;
		}
		// A null selection falls back to the default id, not to null.
		Selectable sel = getWorld().getWorldComponent().getStateVector().<Selectable>getControl(
				pmWorldVar).getValue();
		if(sel == null) {
			return defaultValue;
		}
		return sel.getID();
	}

	
	private String getVerFromSelector(ModelDescriptionData modelData, String defaultValue) {
		ProductSelectorData selectorData = modelData.getProductSelectorData();
		if(selectorData == null)
		{
			logger.warn("ProductSelectorData==null");
			return defaultValue;
		}
		String pmvWorldVar = selectorData.getPmvWorldVar();
		if(pmvWorldVar==null)
		{
			logger.warn("pmvWorldVar==null");
			return defaultValue;
		}
		Selectable sel = getWorld().getWorldComponent().getStateVector().<Selectable>getControl(
				pmvWorldVar).getValue();
		if(sel==null) {
			return defaultValue;
		}
		return sel.getID();
	}	

	
	public String getProductModelLocationName() {
		String defaultLocation = "default";
		ModelDescriptionData modelData = getModelDescriptionData();
		if(modelData == null){
			logger.trace(DebugController.MARK,"ModelDescriptionData null");
			return defaultLocation;
		}
		LocationData locationData = modelData.getLocationData();
		if(locationData == null){
			logger.trace(DebugController.MARK,"locationData==null");
			return defaultLocation;
		}
		return locationData.getLocation();
	}
	
	/** Called when  manager should be shut down */
	public void cleanUp() {
	}
}
