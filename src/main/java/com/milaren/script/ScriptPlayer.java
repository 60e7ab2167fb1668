package com.milaren.script;

import com.milaren.core.api.Configuration;
import com.milaren.core.api.Manager;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.FileListener;
import com.milaren.core.system.io.FileMonitor;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.script.statement.AddFileListenerStatement;
import com.milaren.script.statement.AssertStatement;
import com.milaren.script.statement.BreakpointStatement;
import com.milaren.script.statement.CompleteStatement;
import com.milaren.script.statement.CopyStatement;
import com.milaren.script.statement.DeleteStatement;
import com.milaren.script.statement.EmptyworldStatement;
import com.milaren.script.statement.ExternalCalculationExportStatement;
import com.milaren.script.statement.ExternalCalculationImportStatement;
import com.milaren.script.statement.InsertAllComponentsStatement;
import com.milaren.script.statement.InsertStatement;
import com.milaren.script.statement.Load3dfStatement;
import com.milaren.script.statement.LoadConfigurationStatement;
import com.milaren.script.statement.LockGeoUnitStatement;
import com.milaren.script.statement.MoveStatement;
import com.milaren.script.statement.OutputAttribute;
import com.milaren.script.statement.OutputComponentAttribute;
import com.milaren.script.statement.OutputConnectionAttribute;
import com.milaren.script.statement.OutputConstraintAttribute;
import com.milaren.script.statement.OutputControlAttribute;
import com.milaren.script.statement.OutputDomainAttribute;
import com.milaren.script.statement.OutputGeoUnitAttribute;
import com.milaren.script.statement.OutputProtoAttribute;
import com.milaren.script.statement.OutputRuleSystemAttribute;
import com.milaren.script.statement.OutputVarAttribute;
import com.milaren.script.statement.PasteStatement;
import com.milaren.script.statement.PlaceStatement;
import com.milaren.script.statement.PrintStatement;
import com.milaren.script.statement.RotateStatement;
import com.milaren.script.statement.RuleSystemEnableStatement;
import com.milaren.script.statement.RunExporterStatement;
import com.milaren.script.statement.RunExternalProgramStatement;
import com.milaren.script.statement.SaveConfigurationStatement;
import com.milaren.script.statement.SaveScriptOutputStatement;
import com.milaren.script.statement.ScriptStatement;
import com.milaren.script.statement.SelectStatement;
import com.milaren.script.statement.SetCurrentStatement;
import com.milaren.script.statement.SetvalueStatement;
import com.milaren.script.statement.ShiftValueStatement;
import com.milaren.script.statement.WaitForStatement;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the parsed Script. Operates against the MilaRen application.
 * Instantiate an instrance of this class to create a scriptplayer.
 *
 */
public class ScriptPlayer {

    /**
     * Logger named by a literal string, not by class, so renaming the class does not change the
     * logger name.
     */
    private final static Logger logger = LoggerFactory.getLogger("com.milaren.script.ScriptPlayer");
    private RuntimeEnvironment milaren = null;
    private StateHolder SelectedComponent = null;
    private StateControl SelectedControl = null;
    private Tag roottag = null;
    private Tag scope = null;
    /**
     * Created lazily on the first step; set back to null at the end of the script and on reset.
     */
    private Iterator tagIterator = null;
    /**
     * Walks the subtags of scope; it is created on the first step after a scope is set and cleared
     * when that scope is exhausted.
     */
    private Iterator scopeIterator = null;
    /**
     * Set during a step by setBreakpoint; executeRest checks it between steps and clears it when
     * it stops.
     */
    private boolean breakpoint = false;
    private IModelFileLoader modelFileLoader = null;
    private URL scriptInputBase = null;
    private URL scriptOutputBase = null;
    /**
     * Copied from the last executed AssertStatement, not summed here; resetPlayer does not clear
     * either count.
     */
    private int assertSucceededCount = 0;
    private int assertFailedCount = 0;
    /**
     * The number of asserts that were designated as 
     * failed during the run 
     * @return the count
     */
    public int getAssertFailedCount() {
            return assertFailedCount;
    }
    
    /**
     * The number of asserts that were designated as 
     * succeeded during the run 
     * @return the count
     */   
    public int getAssertSucceededCount() {
            return assertSucceededCount;
    }

    /** 
     * Set to load the "waitfor" fileslisteners needed to be used to signal that a file has changed - can be removed after the file is /is soon to be / has changed
     */
    private FileMonitor fileMonitor = null;
    
    /**
     * Add a filelock that is released when the monitored file changes.
     * @param f
     * @param id 
     */
    public void waitForFile(File f, String id) {
        // The monitor is created on first use with a 500 ms poll interval and shared by every
        // later wait.
        if (null == fileMonitor) {
            fileMonitor = new FileMonitor(POLL_TIME_MILLIS);
        }                                
        fileMonitor.addFile(f);
        
        FileListener l = new FileListener() {

            @Override
            public void fileChanged(File file) {
                // All listeners share one monitor, so each ignores changes to files other than its
                // own.
                if (!file.equals(f)) {
                    return;
                }
                // Releasing the lock, then dropping the file and this listener, makes each wait
                // fire at most once.
                removeLock(id);
                fileMonitor.removeFile(file);                
                fileMonitor.removeListener(this);
            }
        };
        
        fileMonitor.addListener(l);        
        
        // The listener itself is the lock object, so removeLock(Object) with this listener also
        // releases it.
        addLock(id, l);
    }                
    /**
     * An implementation for a dialog with the milaren app to be able to
     * load 3df files. 
     * 
     */
    public IModelFileLoader getModelFileLoader() {
        return modelFileLoader;
    }
    private boolean scriptReady = false;
    
    /**
     * Reports true if a script with commands is loaded into the player and
     * has not reached its end position
     * 
     * @return
     */
    private boolean isScriptReady() {
        // False until a parse succeeds, and set back to false once the main iterator runs out.
        return scriptReady;        
    }
        
    /**
     * playbackLocks maps id to lock object and playbackLocksRev maps object to id; both must be
     * changed together so either key can remove a lock.
     */
    private final HashMap playbackLocks = new HashMap();
    private final HashMap playbackLocksRev = new HashMap();
    
    
    /**
     * Add a lock to the playback.
     *  
     * @param id  An id for the lock
     * @param listener   The object used as a lock
     */
    public void addLock(String id, Object listener) {    
        // Ids and lock objects are both used as keys, so each should be unique.
        this.playbackLocks.put(id, listener);
        this.playbackLocksRev.put(listener, id);
    }
    
    /**
     * Remove a lock.
     * 
     * If the key is missing it will return gracefully
     * @param id The id of the lock
     */
    public void removeLock(String id) {
        // A missing id only logs a warning and leaves both maps as they are.
        if (playbackLocks.containsKey(id)) {
            Object obj = playbackLocks.get(id);
            playbackLocks.remove(id);
            playbackLocksRev.remove(obj);    
        } else {
            logger.warn("Could not find the script lock {}", id);
        }
    }
    
    /**
     * Remove a lock.
     * 
     * If the object is missing it will return gracefully
     * @param obj The object used as a lock
     */
    public void removeLock(Object obj) {
        // Same as removeLock(String) but looked up by the object; a missing object only logs a
        // warning.
        if (playbackLocksRev.containsKey(obj)) {
            Object id = playbackLocksRev.get(obj);
            playbackLocksRev.remove(obj);
            playbackLocks.remove(id);        
        } else {    
            logger.warn("Could not find the script lock for object {}", obj);
        }
    }
    
    /**
     * is the id of a lock
     * 
     * @param id the key and lock
     * @return
     */
    public boolean hasLock(String id) {
        if (playbackLocks.containsKey(id)) {
            return true;
        }        
        return false;
    }
    
    private boolean playbackInProgress = false;
    /**
     * is a playback in progress?
     * return
     */
    public boolean isPlaybackInProgress() {
        // True only while one call to executeSingleStep runs; it is false between steps, even
        // inside executeAll.
        return playbackInProgress;
    }
    
    private final MyPrintListener myPrintListener = new MyPrintListener();
    private final static long POLL_TIME_MILLIS= 500;
    
    /**
     *  the output string collected up by the <code>PrintListener</code> 
     *
     *@return    output string
     */
    public String getScriptOutput() {
        return myPrintListener.toString();
    }
    
    /**
     * Return the URL of a specified filename relative to the script input base.
     * If the path is already absolute it is just converted to a URL

     * @param path
     * @return
     */
    public URL createAbsoluteURL(String path) {
        // Resolves against the input base; relative output paths need createAbsoluteOutputURL
        // instead.
        return createAbsoluteURL(path, scriptInputBase);
    }
    
    /**
     * return the absolute output filename path of a specified filename.
     * If the path is already absolute it is just converted to a URL
     * used if the path we want is in the output base dir and not the 
     * input base dir.
     *  
     * @param path
     * @return
     */
    public URL createAbsoluteOutputURL(String path) {
        return createAbsoluteURL(path, scriptOutputBase);
    }
    
    /**
     * return the full filename path of a specified filename 
     * using the given base.
     *  
     * @param path
     * @return
     */
    private URL createAbsoluteURL(String path, URL base) {                       
        // A null path gives null and logs nothing.
        if (path == null) {
            return null;
        }
        
        // Any colon counts as an absolute URL, for example "file:/data/a.3df", which is then used
        // without the base.
        if (path.indexOf(":") >= 0) {
            try {
                return new URL(path);
            } catch (MalformedURLException e) {
                logger.error("Unable to create an absolute URL from " + path, e);
                return null;
            }
        }                        
        // A relative path cannot be resolved without a base; the caller gets null.
        if (base == null) {
            logger.error("the script base is null but a non absolute path was found: {}", path);
            return null;
        }        
        
        // remove content after latest "/" if filename
        String str = base.toString();
        // If the last path segment holds a dot it is taken as a file and dropped. Base
        // "file:/run/test.script" with path "in/a.3df" gives "file:/run/in/a.3df". The same
        // happens for a directory whose name holds a dot.
        int index = str.lastIndexOf("/");
        if (str.substring(index).indexOf(".") >= 0) {
            // looks like a filename
            str = str.substring(0, index);
        }   
        
        // add path
        
        if (! str.endsWith("/")) {
            // add this
            str = str + "/";
        }
        
        str = str + path;
        
        URL url = null;
        try {
            url = new URL(str);
        } catch (MalformedURLException e) {
            // On failure the error is logged and null is returned.
            logger.error("Unable to create an absolute URL from scriptbase: " + base.toString() + " and path: " + path, e);
        }
        return url;
    }

    private ItfcProgressBar progressBar = null;
            
    /**
     * Create a scriptplayer and connect it to milaren.
     *
     *@param  milaren     the Milaren api
     *@param  loader         the model file loader
     *@param  progressBar    progress bar
     */
    public ScriptPlayer(RuntimeEnvironment milaren,                    
                    IModelFileLoader loader, 
                    ItfcProgressBar progressBar) {

        // Called first so the player's own output collector is the first print listener and sees
        // every later event.
        init(milaren);    
        
        modelFileLoader = loader;                          
        
        // The progress bar is optional; every later use checks it for null.
        if (progressBar != null) {
            this.progressBar = progressBar;
            progressBar.setString("Ready");            
        }
        
        
        
    }

    /**
     * Return a handle to the component currently selected in the scriptplayer.
     * @return    currently selected component
     */
    public StateHolder getSelectedComponent() {
        // Only logs; the null is still returned, so callers must check it.
        if (SelectedComponent == null) {            
            logger.error("getSelectedComponent - no component selected in the scriptplayer");
        }
        return SelectedComponent;
    }
    
    /**
    * Set the currently used component and clear the selected control.
    *
    @param component   selected component
    */
    
    public void setSelectedComponent(StateHolder component) {
            
        SelectedComponent = component;
        // Clearing the control keeps a selected control from outliving a change of component.
        setSelectedControl(null);
    }

    /**
    * Return the currently selected control.
    *
    @return    currently selected control
    */
    public StateControl getSelectedControl() {
            
        return SelectedControl;                
    }
    
    /**
    * Set the currently used control.
    *
    @param control selected Control
    */
    public void setSelectedControl(StateControl control) {
        SelectedControl = control;
    }
        
    /**
    * Breakpoints can exist in the script. Sets the breakpoint flag so that
    * {@link #executeRest()} pauses.
    */
    public void setBreakpoint() {
        // The flag takes effect once the current step ends; executeRest then returns true.
        breakpoint = true;
    }
    
    private String lockedGeoUnit = null;
    /**
     * return the locked up geounit. Return null if no locked up GeoUnit
     * @return
     */
    public String getLockedGeoUnit() {
        return lockedGeoUnit;
    }
    /**
     * locks up the geounit.
     * 
     * Set to null to unlock
     * @param comp
     */    
    public void lockGeoUnit(String comp) {
        // Null means no GeoUnit is locked; resetPlayer does not clear this.
        lockedGeoUnit = comp;
    }
    
    /**
    *  Set the scope tag.
    *
    *@param  scope  Tag to set as scope.
    */
    public void setScope(Tag scope) {
        // Setting a scope makes the next steps run that tag's subtags before the main script
        // continues.
        this.scope = scope;
    }

    /**
    *  Get the scope tag.
    *
    *@return    Tag currently set as scope.
    */
    public Tag getScope() {
        return this.scope;
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return milaren;
    }

    /**
    *  Initialze scriptplayer.
    *
    @param  appEnv   Milaren Application Object
    */
    private void init(RuntimeEnvironment appEnv) {

        // The manager is not set here; setManager must be called before findHolder or a GeoUnit
        // attribute lookup.
        milaren = appEnv;

        // collect the script output
        
        addPrintListener(myPrintListener);
    }

    /**
    * Executes all remaining statements in the loaded script.
    *
    */
    public void executeAll() {

        while (executeSingleStep()) {};
    }

    /**
    * This method can be used to single step through the statements in the
    * script.
    *
    * @return whether there are more tags to be executed
    */
    public boolean executeSingleStep() {        
        // The flag is cleared after the step, so it reports true only while a statement is
        // running.
        playbackInProgress = true;
        boolean flag = executeSingleStepInternal();        
        playbackInProgress = false;
        return flag;
    }
    
    /**
    * Execute one tag from the executable script.
    * @return whether there are more tags to be parsed
    */
    private boolean executeSingleStepInternal() {

        logger.trace(DebugController.MARK, "executeStep(): invoked");
        // No script is loaded or parsing failed; nothing runs.
        if (roottag == null) {
            // we do not have a model to work with
            logger.error("executeStep(): Parser not set");
            return false;
        }

        if (progressBar != null) {
            progressBar.setString("Working...");
        }

        if (tagIterator == null) {
            // intialize tag iterator
            tagIterator = roottag.createSubTagIterator();
        }

        boolean moreSteps = false;
        Tag tag = null;
        
        // The scope takes priority: while one is set, the main iterator is not advanced.
        if (scope == null) {
            // normal situation - no scope
            if (tagIterator.hasNext()) {
                tag = (Tag) tagIterator.next();
                executeTag(tag);                                
                moreSteps = true;
            } else {
                moreSteps = false;
                // Clearing the iterator means a further call starts again from the first tag.
                tagIterator = null;
                scriptReady = false;
            }
        } else {
            // scope is set, we need to iterate over this as well
            if (scopeIterator == null) {
                // intialize scope iterator
                scopeIterator = scope.createSubTagIterator();
            }            
            if (scopeIterator.hasNext()) {
                // execute statements in scope
                tag = (Tag) scopeIterator.next();
                executeTag(tag);                
                moreSteps = true;
            } else {
                // all statements done for this scope, 
                // return to main iterator
                moreSteps = true;
                scope = null;
                scopeIterator = null;
            }
        }

        if (progressBar != null) {
            // The bar counts calls, including the one that only closes a scope, so the value can
            // pass the tag count.
            int val = progressBar.getValue();
            progressBar.setValue(++val);            
            progressBar.setString("Awaiting user input");
        }

        if (!moreSteps) {
            // Without a progress bar, the end is reported as output text instead.
            if (progressBar != null) {
                progressBar.setValue(0);
                progressBar.setString("Done");
            } else {
                firePrintEvent("*** done ***");
            }
        }

        logger.trace(DebugController.MARK, "executeStep(): completed");
        
        return moreSteps;
    }
    
    private void executeTag(Tag tag) {
        // An unrecognised or failing tag yields null and is skipped; playback continues with the
        // next tag.
        ScriptStatement statement = parseStatement(tag);
        if (statement != null) {
            // execute statement
            logger.debug(DebugController.KEYIN, "execute statement '{}'", statement.toXML().toString().trim());
            statement.execute(this);                                
            logger.debug(DebugController.KEYOUT, "execute");
            // Counts are taken from the statement after it runs, replacing the player's earlier
            // values.
            if (statement instanceof AssertStatement) {
                AssertStatement assertStatement = (AssertStatement)statement;
                assertSucceededCount = assertStatement.getAssertSucceededCount();
                assertFailedCount = assertStatement.getAssertFailedCount();
            }
        }
    }
    /**
    * This method is used to progress from the current position int he
    * script to the end. It will also stop if a breakpoint is encountered.
    *
    * @return   if there are more statement to be processed.
    */
    public boolean executeRest() {

        logger.trace(DebugController.MARK, "executeRest(): invoked");
        // Returns true when stopped at a breakpoint, even if that was the last statement, and
        // false when the script ran out.
        boolean retVal = true;

        while (!breakpoint && executeSingleStep()) {};

        // The flag is cleared so the next executeRest call continues past the breakpoint.
        if (!breakpoint) {
            retVal = false;
        } else {
            // if we have a breakpoint, reset the breakpoint flag
            breakpoint = false;
        }
        logger.trace(DebugController.MARK, "executeRest(): completed");
        return retVal;
    }

    /**
    * Set to parse the supplied 'script' and initialize the script player.
    *
    * @param script
    *           The reader from which the script is loaded
    * @param scriptBase
    *           The base from which to be able to resolve absolute urls
    */
    public void loadScript(Reader script, URL scriptBase) {
        // Uses the same base for both input and output paths.
        loadScript(script, scriptBase, scriptBase);
    }

    /**
    * @param scriptInputBase
    *           The base from which to be able to resolve paths and files for input
    * @param scriptOutputBase
    *           The base from which to be able to resolve paths and files for output
    */
    public void loadScript(Reader script, URL scriptInputBase, URL scriptOutputBase) {
        logger.trace(DebugController.MARK, "loadScript: invoked");

        // The abort notice goes to listeners before resetPlayer clears the collected output, so
        // getScriptOutput does not keep it.
        if ((roottag != null) && isScriptReady()) {
            firePrintEvent("*** aborted ***");            
        }
        // Reset covers selection, scope, iterators, breakpoint and collected output, but not
        // locks, script variables, assert counts or the locked GeoUnit.
        resetPlayer();

        // Both bases are set before parsing, so they hold even if the parse fails.
        this.scriptInputBase = scriptInputBase;
        this.scriptOutputBase = scriptOutputBase;
        try {
            DFParser parser = new DFParser(script, "ScriptReader");
            roottag = parser.parse();
            scriptReady = true;
            logger.trace(DebugController.MARK, "Completed parsing script file");
        } catch (IOException exp) {
            logger.error("Parsing script(Reader): Unexpected problem", exp);
            // roottag stays null after the reset, so later steps return false at once.
            return;
        }

        if (progressBar != null) {
            progressBar.setString("Script loaded");
        }
        // Fired after the reset, so this is the first line of getScriptOutput.
        firePrintEvent("*** script loaded ***");

        parseScript(roottag);        

        if (progressBar != null) {
            progressBar.setValue(0);
            // The maximum is the root's tag count.
            progressBar.setMaximum(roottag.getNumberTags());
        }

        logger.trace(DebugController.MARK, "setDFParser: completed");

    }
    
    private void resetPlayer() {
        SelectedComponent = null;
        SelectedControl = null;
        roottag = null;
        scope = null;
        tagIterator = null;
        scopeIterator = null;
        breakpoint = false;
        
        myPrintListener.clear();
    }

    /**
    * Parse the script if necessary.
    *
    * @param scriptTag
    *           The root tag of the script document
    */
    private void parseScript(Tag scriptTag) {
    }
    
    
   /**
    * Parse the statement encapsulated in the subtag and construct a
    * ScriptStatement object. The method may return null if it fails to
    * recognize a statement and create a ScriptStatement object.
    *
    * @param tag
    *           The tag containing a statement
    * @return Returns a ScriptStatement object encapsulating the statement.
    **/
   private ScriptStatement parseStatement(Tag tag) {

       // Echoes the tag as a command line, such as "select type=component", with parameters in map
       // iteration order.
       StringBuilder sb = new StringBuilder(tag.getName());
       Map<String, String> params = tag.getParameters();
       for (Map.Entry<String, String> param : params.entrySet()) {
           sb.append(" ").append(param.getKey()).append("=").append(param.getValue());
       }
       // Sent as a statement, so other listeners see it but the player's own output collector
       // skips it.
       firePrintEvent(sb.toString(), true);

       ScriptStatement stmt = createStatement(tag);
       if (stmt == null) {
           logger.error("parseStatement - unable to create statement from tag : "
                           + tag);
           return null;
       }

       return stmt;
   }

    
    
   /**
    * Maps a tag name to a statement. The checks are separate ifs, not else-if, so a later match
    * overwrites an earlier one.
    */
   private static ScriptStatement createStatement(Tag tag) {
        
       ScriptStatement stmt = null;
      
    // Try to determine the which type of command in order to 
    // enable to create the ScriptStatement object.
    try {    
        if (tag.nameIs("emptyworld")) {
            stmt = new EmptyworldStatement(tag);
        }
        if (tag.nameIs("breakpoint")) {
            stmt = new BreakpointStatement(tag);
        }
        if (tag.nameIs("print")) {
            stmt = new PrintStatement(tag);
        }
        if (tag.nameIs("assert")) {
            stmt = new AssertStatement(tag);
        }
        if (tag.nameIs("insert")) {
            stmt = new InsertStatement(tag);
        }
        if (tag.nameIs("setvalue")) {
            stmt = new SetvalueStatement(tag);                        
        }
        if (tag.nameIs("select")) {
            stmt = new SelectStatement(tag);
        }
        if (tag.nameIs("delete")) {
            // These statements take no tag; their constructors receive no parameters.
            stmt = new DeleteStatement();
        }
        if (tag.nameIs("move")) {
            stmt = new MoveStatement(tag);            
        }
        if (tag.nameIs("place")) {
            stmt = new PlaceStatement(tag);                        
        }
        if (tag.nameIs("loadconfig")) {
            stmt = new LoadConfigurationStatement(tag);                         
        }
        if (tag.nameIs("saveconfig")) {
            stmt = new SaveConfigurationStatement(tag);
        }
        if (tag.nameIs("load3df")) {
            stmt = new Load3dfStatement(tag);                         
        }
        if (tag.nameIs("rotate")) {
            stmt = new RotateStatement(tag);
        }
        if (tag.nameIs("runexporter")) {
            stmt = new RunExporterStatement(tag);
        }                    
        if (tag.nameIs("lockmmcomponent")) {
            stmt = new LockGeoUnitStatement(tag);
        }                    
        if (tag.nameIs("scriptoutput")) {
            stmt = new SaveScriptOutputStatement(tag);                        
        }                        
        if (tag.nameIs("importexternalcalcdata")) {
            stmt = new ExternalCalculationImportStatement(tag);                        
        }                        
        if (tag.nameIs("exportexternalcalcdata")) {
            stmt = new ExternalCalculationExportStatement(tag);                        
        }                        
        if (tag.nameIs("runexternalprogram")) {
            stmt = new RunExternalProgramStatement(tag);                        
        }                        
        if (tag.nameIs("addfilelistener")) {
            stmt = new AddFileListenerStatement(tag);
        }                                
        if (tag.nameIs("waitfor")) {
            stmt = new WaitForStatement(tag);                        
        }                        
        if (tag.nameIs("shiftvalue")) {
            stmt = new ShiftValueStatement(tag);
        }
        if (tag.nameIs("complete")) {
            stmt = new CompleteStatement(tag);
        }
        if (tag.nameIs("insertall")) {            
            stmt = new InsertAllComponentsStatement();
        }
        if (tag.nameIs("setcurrent")) {            
            stmt = new SetCurrentStatement();
        }
        if (tag.nameIs("copy")) {            
            stmt = new CopyStatement();
        }
        if (tag.nameIs("paste")) {            
            stmt = new PasteStatement(tag);
        }
        if (tag.nameIs("rulesystemstate")) {            
            stmt = new RuleSystemEnableStatement(tag);
        }
        
        if (tag.nameIs("custom")) {                            
            // The class for a custom statement is named by the tag's customclass parameter.
            stmt = createCustomStatement(tag);
        }
        if (stmt != null) {
            return stmt;
        }

    } catch (Exception e) {
        logger.error("The script contained an unknown error. The product model may have changed in a way that made the unique IDs used in the script incorrect.", e);
        return null;        
    }

    logger.error("Could not recognize tag: {}", tag);
    return null;
}
    
    /**
     * Loads the class without running its static initialisers, using the Tag class's class loader.
     */
    private static ScriptStatement createCustomStatement(Tag tag) {
        ScriptStatement stmt = null;
        String classid = null;
        try {
                String paramname = "customclass";
                // Without customclass there is no class to load and null is returned.
                classid = tag.getParameter(paramname, null);
                if (classid == null) {
                    logger.error("createCustomStatement - parameter '" + paramname + "' missing from custom tag");
                    return null;
                }
                Class ec = Class.forName(classid, false, tag.getClass().getClassLoader());
                if (ec == null) {
                    logger.error("createCustomStatement - statement not available : " + classid);
                    return null;
                }
                // Rejects any loaded class that is not a ScriptStatement before it is created.
                if (!ScriptStatement.class.isAssignableFrom(ec)) {
                    logger.error("createCustomStatement - class is not a ScriptStatement : " + classid);
                    return null;
                }
                
                // check if there is a special constructor for working with a tag
                Constructor con = null;
                // A public constructor taking a Tag is preferred, so the statement can read its
                // parameters.
                try {
                    con = ec.getConstructor(new Class[] {Tag.class});
                } catch (NoSuchMethodException e) {
                    // no such constructor: the default one is used below
                }
                // Falls back to the public no-arg constructor; this is logged at error level even
                // though creation goes on.
                if (con == null) {          
                    logger.error("createCustomStatement  no constructor with a 'tag' parameter found in custom scriptstatement : " + classid);
                    // use default constructor
                    stmt = (ScriptStatement) ec.newInstance();
                    
                } else {
                    stmt = (ScriptStatement) con.newInstance(new Object[] {tag});                     
                }
                if (stmt == null) {
                    logger.error("createCustomStatement - statement instance is null : " + classid);
                    return null;
                }
                return stmt;
            
        } catch (ClassNotFoundException e) {
            logger.error("parseStatement - e : " + e);
        } catch (IllegalAccessException e) {
            logger.error("parseStatement - e : " + e);
        } catch (InstantiationException e) {
            logger.error("parseStatement - e : " + e);
        } catch (Exception e) {
            logger.error("parseStatement - error occurred while instantiating class " + classid + " : " + e);
        }
        // Reached only after an exception; stmt is still null at this point.
        return stmt;
    }

   
    /**
    * retrieve an StateHolder object from the model
    * 
    * @param holderType the kind of holder (component or group or world) as String.
    * @param holderid the ID of the holder, is null for world
    * @return the StateHolder object referenced in the type and id 
    */
    public final StateHolder findHolder(String holderType, String holderid) { 
        
        // retrieve the current configuration from the manager
        Configuration world = getManager().getConfiguration();
        StateHolder holder;
        
        // The type is matched case-insensitively; a null holderType throws.
        if (holderType.equalsIgnoreCase("component")) {            
            holder = world.getComponent(holderid);
            if (holder == null) {
                logger.error("Unable to find component {}", holderid);
                return null;
            }
        } else if (holderType.equalsIgnoreCase("group")) {
            holder = world.getGroup(holderid);
            if (holder == null) {
                logger.error("Unable to find group {}", holderid);
                return null;
            }
        } else if (holderType.equalsIgnoreCase("world")) {          // will return world - component
            // For world the id is ignored and the world component is returned.
            holder = world.getWorldComponent();            
        } else {
            logger.error("Unknown type of stateholder: {}", holderType);
            return null;
        }
        return holder;
    }
    
    private Object[][] getAttributeMatrix(SelectionObject select, Object subject) {
        
        OutputAttribute oa = getAttributeObject(select);        
        return oa.getAttributes(subject);
    }

    
    /**
     * A new attribute object is built per call; GEOUNIT also needs the manager's world and motion
     * manager.
     */
    private OutputAttribute getAttributeObject(SelectionObject select) {
        
        switch (select.objectType) {
        
        case SELECTIONTYPE_COMPONENT :            
            return new OutputComponentAttribute();
        
        case SELECTIONTYPE_CONNECTION :
            return new OutputConnectionAttribute();
        case SELECTIONTYPE_CONSTRAINT :
            return new OutputConstraintAttribute();
        case SELECTIONTYPE_CONTROL :
            return new OutputControlAttribute();
        case SELECTIONTYPE_DOMAIN :
            return new OutputDomainAttribute();
        case SELECTIONTYPE_GEOUNIT :
            return new OutputGeoUnitAttribute(getManager().getWorld().getMotionManager());
        case SELECTIONTYPE_PROTO :
            return new OutputProtoAttribute();
        case SELECTIONTYPE_RULESYSTEM :
            return new OutputRuleSystemAttribute();
        case SELECTIONTYPE_VARIABLE :
            return new OutputVarAttribute();        
        }
        // Types without a case give null here.
        logger.error(" - unimplemented selectiontype : " + select.objectType);
        return null;
    }        
    


    /**
     * Starts as Collections.emptyList(), which throws on add, so it is replaced through newIfEmpty
     * before the first add.
     */
    private List<PrintListener> printListeners = Collections.emptyList();
    private Manager manager;

    /**
    *  Adds a PrintListener.
    *
    @param  listener  PrintListener to add.
    */
    public final void addPrintListener(PrintListener listener) {
        printListeners = CollectionInitializer.newIfEmpty(printListeners);
        printListeners.add(listener);
    }

    /**
     * send an output string as a <code>PrintEvent</code> object
     * to all listeners.
     * <P>
     * This method should be used to send any text information back to the
     * user.
     *
     @param  outputstring    String to be written to the output.
     */
    public void firePrintEvent(String outputstring) {
        firePrintEvent(outputstring, false);
    }

    /**
    * send an output string as a <code>PrintEvent</code> object
    * to all listeners.
    * <P>
    * @param  outputstring    String to be written to the output.
    * @param  statement       mark the string as a command statement or text
    */
    public void firePrintEvent(String outputstring, boolean statement) {        
        PrintEvent event = new PrintEvent((Object) this, outputstring, statement);

        // Listeners are called in the order they were added, on the caller's thread.
        for (PrintListener listener : printListeners) {
            listener.print(event);
        }
    }

    private static final class MyPrintListener implements PrintListener {                

        StringBuilder str = new StringBuilder();

        @Override
        public void print(PrintEvent e) {
            // Only plain messages are collected, each followed by ScriptRecorder.nl.
            if (!e.isStatememt()) {
                str.append(e.getOutputString() + ScriptRecorder.nl);
            }
        }

        public void clear() {
            // A new buffer is used, so a string already taken from toString is not changed.
            str = new StringBuilder();
        }

        @Override
        public String toString() {
            return str.toString();
        }

    }
    

    /**
     * Substitutes the %scriptbase%, %scriptinputbase% and %scriptoutputbase%
     * variables within the string with the corresponding script base.
     * 
     * All slashes returned as backslashes
     * 
     * Used for example if an input file references another file...
     * 
     * @param  string    String which might contain the variable keyword
     * @return           result. null if string==null
     */
    public String resolveScriptBaseVariables(String string) {
        // Both bases must be set, as loadScript does even when the parse fails; otherwise null is
        // returned.
        if (scriptOutputBase == null || scriptInputBase == null) {
            logger.error("scriptBase was null");
            return null;            
        }
        if (string == null) {
            logger.error("null argument applied");
            return null;
        }
        // %scriptbase% is treated as the input base; the string comparison only detects it to log
        // a warning.
        String tmp = resolveScriptBaseVariables(string, "%scriptbase%", scriptInputBase.getFile());
        if (!tmp.equals(string)) {
            logger.warn("deprecated keyword used: %scriptbase%. Use %scriptinputbase% and %scriptoutputbase% instead.");
        }
        // Input is resolved before output, and each step works on the result of the one before.
        tmp = resolveScriptBaseVariables(tmp, "%scriptinputbase%", scriptInputBase.getFile());
        tmp = resolveScriptBaseVariables(tmp, "%scriptoutputbase%", scriptOutputBase.getFile());
        return tmp;
    }
    

    /**
     * Replaces every occurrence of pattern, recursing on the rest of the string after each match.
     */
    private String resolveScriptBaseVariables(String string, String pattern, String replace) {
        
        if (string == null) {            
            return string;
        }                
        int index = string.indexOf(pattern);
        if (index < 0) {
            return string;
        }
        
        String retval="";
        if (index > 0) {
            retval = string.substring(0,index);
        }
                
        // The first character of replace is dropped. With getFile() "/C:/run/",
        // "%scriptinputbase%data/x.txt" becomes "C:\run\data\x.txt".
        retval = retval + replace.substring(1);
        
        index = index+pattern.length();
        if (index < string.length()) {                                  
            retval = retval + resolveScriptBaseVariables(string.substring(index), pattern, replace);
        }   
        // Every slash in the returned text becomes a backslash, including those outside the
        // replaced part.
        return retval.replace('/', '\\');
    }
    
    private Map<String, List> scriptvariables = new HashMap<String, List>();
    
    /**
     * Store information that can be collected by subsequent statements.
     * 
     * 
     * @param varid
     * @param value
     */
    public void setScriptVariable(String varid, List value) {
        // A second set with the same id replaces the old list and logs its value.
        List oldvalue = scriptvariables.put(varid, value);
        
        if (oldvalue != null) {
            logger.warn("setScriptVariable - variable '" + varid + "' already set with value : " + oldvalue);
        }
    }
    
    public List getScriptVariable(String varid) {
        List value = scriptvariables.get(varid);
        // An unset id gives null and logs a warning.
        if (value == null) {
            logger.warn("getScriptVariable - variable '" + varid + "' was not set");
        }
        return value;
    }
    
    private void resetScriptVariables() {
        // Clears every stored variable; resetPlayer does not call this.
        scriptvariables.clear();
    }

    public void setManager(Manager manager) {
        this.manager = manager;
    }
    
    public Manager getManager() {
        return manager;
    }
}
