/*
 * Records user actions as script statements added under one XML "script" tag and, when started
 * from a file, writes the finished XML to that file on stop. A start call must come first: it
 * creates the tag and sets the base directory used to make file arguments relative, while stop
 * serialises and clears the tag. The public write methods record only while recording and not
 * suspended, and most first emit a select statement for the affected component and, where
 * relevant, its control. The field previousComponent holds the ID of the last selected component,
 * so repeated actions on one component emit one select, and role-path selections are made relative
 * to it.
 */
package com.milaren.script;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.StateElement;
import com.milaren.reader.Tag;
import com.milaren.script.statement.AssertStatement;
import com.milaren.script.statement.BreakpointStatement;
import com.milaren.script.statement.CompleteStatement;
import com.milaren.script.statement.CopyStatement;
import com.milaren.script.statement.DeleteStatement;
import com.milaren.script.statement.EmptyworldStatement;
import com.milaren.script.statement.ExternalCalculationExportStatement;
import com.milaren.script.statement.ExternalCalculationImportStatement;
import com.milaren.script.statement.InsertStatement;
import com.milaren.script.statement.Load3dfStatement;
import com.milaren.script.statement.LoadConfigurationStatement;
import com.milaren.script.statement.LockGeoUnitStatement;
import com.milaren.script.statement.MoveStatement;
import com.milaren.script.statement.PasteStatement;
import com.milaren.script.statement.PlaceStatement;
import com.milaren.script.statement.PrintStatement;
import com.milaren.script.statement.RotateStatement;
import com.milaren.script.statement.RunExporterStatement;
import com.milaren.script.statement.SaveConfigurationStatement;
import com.milaren.script.statement.SaveScriptOutputStatement;
import com.milaren.script.statement.ScriptStatement;
import com.milaren.script.statement.SelectStatement;
import com.milaren.script.statement.SetCurrentStatement;
import com.milaren.script.statement.SetvalueStatement;
import com.milaren.script.statement.ShiftValueStatement;
import com.milaren.util.Selectable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRecorder {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.ScriptRecorder");

    private static final String VERSION = "1.0";

    /**
     * ID of the component named by the last select statement; null until the first selection and
     * again after writeEmptyWorld, which forces the next selection to be written by type and
     * index.
     */
    private String previousComponent = null;

    /**
     * Set by start(URL) and cleared by stop; while false the write methods record nothing.
     */
    private boolean recording = false;

    /**
     * Toggled by suspend and resume; pauses recording without discarding the tag or ending the
     * session.
     */
    private boolean suspended = false;

    public static final String nl = System.getProperty("line.separator");

    public static final String scriptFileExtension = "sc";

    /**
     * Root tag of the script being recorded; created by start(URL) and set to null by stop, so
     * getRecordedScript returns null outside a session.
     */
    private Tag scripttag = null;

    /**
     * Directory part of the URL given to start, without a trailing slash; getRelativePath makes
     * file arguments relative to it.
     */
    private String scriptBase = null;

    public boolean isRecording() {
        return recording;
    }

    /**
     * Opened by start(File); writeScript writes the XML into it and closes it when stop is called.
     */
    private FileWriter fileWriter = null;

    /**
     * Selection modes; their values are also indexes into SELECTIONTYPE_NAMES.
     */
    public static final int SEL_TOA = 1;
    public static final int SEL_ROLEPATH = 2;

    /**
     * Appends the ".sc" extension when it is missing, so "run" becomes "run.sc" while "run.sc"
     * stays as is; if the file cannot be opened the error is logged and no session is started.
     */
    public void start(File file) {
        String path = file.getPath();
        if (!path.endsWith("." + scriptFileExtension)) path += ("." + scriptFileExtension);
        // Cleared first so that a failed open leaves no writer for stop to write to.
        fileWriter = null;
        try {
            fileWriter = new FileWriter(path);
        } catch (IOException exp) {
            logger.error("execute(): Unable to open " + file.getPath(), exp);
            return;
        }

        try {
            // The URL is built from the file as passed, not from the extended path; both share a
            // directory, which is all scriptBase keeps.
            start(file.toURL());
        } catch (MalformedURLException e) {
            logger.error("Could not create a URL from the file " + file, e);
        }
    }

    /**
     * Begins a session by setting the base directory and creating a new script tag carrying the
     * version parameter; it opens no file itself.
     */
    public void start(URL url) {
        recording = true;
        scriptBase = getPathFromUrl(url);
        scripttag = Tag.createTag("script");
        scripttag.setParameter("version", VERSION);
    }

    /**
     * Returns null if no session is active; otherwise serialises the tag, drops it and hands the
     * same XML to writeScript, so the returned string is what reaches the file.
     */
    public String stop() {
        if (!recording) return null;
        recording = false;
        String retval = scripttag.toXML();
        scripttag = null;
        writeScript(retval);
        return retval;
    }

    /**
     * Does nothing without a writer; closes the writer even when the script is null, and logs I/O
     * errors instead of throwing them.
     */
    private void writeScript(String script) {
        if (fileWriter == null) return;
        try {
            if (script != null) fileWriter.write(script);
            fileWriter.close();
        } catch (IOException exp) {
            logger.error("initToolbar(): Unable to close " + fileWriter, exp);
        }
    }

    /**
     * Gives the XML recorded so far without ending the session; null when no session is active.
     */
    public String getRecordedScript() {
        if (scripttag == null) return null;
        return scripttag.toXML();
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }


    /**
     * Indexed by the SEL_ constants; index 0 marks an unset type.
     */
    public static final String[] SELECTIONTYPE_NAMES = {
            "not_set", "toa", "rolepath",
    };

    /**
     * Defaults to relative role-path selection.
     */
    private int selectionType = SEL_ROLEPATH;

    /**
     * Searches from index 1, so "not_set" and unknown names both give 0, while "rolepath" gives 2.
     */
    public static final int selectionType(String valueTypeStr) {
        for (int i = 1; i < SELECTIONTYPE_NAMES.length; i++) {
            if (SELECTIONTYPE_NAMES[i].equals(valueTypeStr)) return i;
        }
        return 0;
    }

    /**
     * Reverse mapping; indexes outside 0..2 are logged and yield the text "Wrong Selection Type"
     * instead of throwing.
     */
    public static final String selectionType(int type) {
        if (!(type >= 0 && type < SELECTIONTYPE_NAMES.length)) {
            logger.error("out of bounds : {}", type);
            return "Wrong Selection Type";
        }
        return SELECTIONTYPE_NAMES[type];
    }

    public int getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(int st) {
        selectionType = st;
    }

    /**
     * Chooses how to write a select statement for a component. Components that are not
     * ComponentState go straight to type-and-index selection. For the others, a component that is
     * already the previous one is skipped, and under SEL_ROLEPATH the first selection, having no
     * previous component to be relative to, falls back to type and index.
     */
    private void selectComponent(GenericComponent comp) {
        if (recording && !suspended) {
            if (!(comp instanceof ComponentState)) {
                selectComponentFromTOA(comp);
                return;
            }
            if (previousComponent != null && previousComponent.equals(comp.getID())) {
                return;
            }
            switch (selectionType) {
                case SEL_TOA:
                    selectComponentFromTOA(comp);
                    break;
                case SEL_ROLEPATH:
                    if (previousComponent == null) {
                        selectComponentFromTOA(comp);
                        break;
                    } else {
                        selectComponentFromRolepath(comp);
                        break;
                    }
            }
        }
    }

    /**
     * Select from a relative roll path.
     */
    private void selectComponentFromRolepath(GenericComponent component) {
        // selectComponent calls this only for ComponentState instances, which the cast relies on.
        ComponentState comp = (ComponentState) component;
        // Looks up the previously selected component in the target's world; if it is no longer
        // there, type-and-index selection is used instead.
        ComponentState other = (ComponentState) comp.getWorld().getComponent(previousComponent);
        if (other == null) {
            selectComponentFromTOA(component);
            return;
        }
        String rolepath = getRelativeRolepath(other, comp);
        if (rolepath == null) {
            logger.warn("Unable to select via relative role path, using absolute selection instead");
            selectComponentFromTOA(component);
            return;
        }
        // An empty path means both role paths are identical; nothing is written and
        // previousComponent stays unchanged.
        if (rolepath.equalsIgnoreCase("")) return;
        Tag select = new SelectStatement(rolepath, SelectStatement.SELECTTYPE_COMPONENT_ROLEPATH).toXML();
        select.setParameter("rolepath", rolepath);
        scripttag.addSubTag(select);
        // The target becomes the starting point for the next relative path.
        previousComponent = comp.getID();
    }

    /**
     * Writes a select by type of actor and 1-based position among the world's components of that
     * type; nothing is written if the component is already the previous one.
     */
    private void selectComponentFromTOA(GenericComponent comp) {
        if (!comp.getID().equals(previousComponent)) {
            List<BaseComponent> vec = comp.getWorld().getTOAComponents(comp.getTypeOfActor());
            //get the index of the current component inside the above vector
            int num;
            // For a component third in the list, the loop breaks with num at 2 after incrementing
            // it to 3.
            for (num = 0; num < vec.size(); num++) {
                GenericComponent other = (GenericComponent) vec.get(num);
                if (other.getID().equalsIgnoreCase(comp.getID())) {
                    num++; //since we count from one not zero
                    break;
                }
            }
            ScriptStatement statement = new SelectStatement(comp.getTypeOfActor(), "" + num, SelectStatement.SELECTTYPE_COMPONENT_TOA);
            scripttag.addSubTag(statement.toXML());
            previousComponent = comp.getID();
        }
    }

    /**
     * Method which returns the relative roll path string starting from the source component to the target component
     * The Roll Path For the source componet is  relpath="parent:wall:window:topright"
     * The Roll Path for the target component is relpath"parent:wall:door"
     * The resulting relative roll path would be: "parent:parent:door"
     *
     * @param source - the previously selected component
     * @param target - the component to be selected
     * @return the relative roll path, or null if both components have different structural roots
     */
    public static String getRelativeRolepath(GenericComponent source, GenericComponent target) {
        // Components under different structural roots, compared by root ID, have no relative path,
        // so null is returned and the caller falls back to absolute selection.
        if (!((ComponentBase) source).getStructuralRoot().getID().equals(((ComponentBase) target).getStructuralRoot().getID())) {
            return null;
        }
        String myRole = ((ComponentState) target).getRolePath();
        String otherRole = ((ComponentState) source).getRolePath();

        //Tokenize the target component relative roll path
        StringTokenizer myTokens = new StringTokenizer(myRole, ":");
        String[] myTokensArr = new String[myTokens.countTokens()];
        int myIndex = 0;
        while (myTokens.hasMoreTokens()) {
            myTokensArr[myIndex] = myTokens.nextToken();
            myIndex++;
        }

        //Tokenize the source component relative roll path
        StringTokenizer otherTokens = new StringTokenizer(otherRole, ":");
        String[] otherTokensArr = new String[otherTokens.countTokens()];
        int otherIndex = 0;
        while (otherTokens.hasMoreTokens()) {
            otherTokensArr[otherIndex] = otherTokens.nextToken();
            otherIndex++;
        }

        //count common roll path indexes from start
        int commonIndex;
        // commonIndex ends as the count of shared leading tokens; in the documented example
        // "parent" and "wall" match, giving 2.
        for (commonIndex = 0; commonIndex < myTokensArr.length && commonIndex < otherTokensArr.length; commonIndex++) {
            if (!myTokensArr[commonIndex].equals(otherTokensArr[commonIndex])) break;
        }

        //prepare the relative roll path
        String[] finalPath = new String[otherTokensArr.length + myTokensArr.length - 2 * commonIndex];
        int finalIndex = 0;
        // Climbs from the source up to the common ancestor.
        for (int parentIndex = commonIndex; parentIndex < otherTokensArr.length; parentIndex++) {
            finalPath[finalIndex] = "parent";
            finalIndex++;
        }
        //Add to the relative roll path the tokens which are not matching between the target component and the source component
        for (int tokenIndex = commonIndex; tokenIndex < myTokensArr.length; tokenIndex++) {
            finalPath[finalIndex] = myTokensArr[tokenIndex];
            finalIndex++;
        }

        //Concatenate all of the tokens in order to create a string from the relative roll path.
        StringBuffer buffer = new StringBuffer();
        // Identical role paths leave finalPath empty, giving the empty string that
        // selectComponentFromRolepath treats as nothing to select.
        for (int pathIndex = 0; pathIndex < finalPath.length; pathIndex++) {
            if (pathIndex > 0) buffer.append(":");
            buffer.append(finalPath[pathIndex]);
        }
        return buffer.toString();
    }

    /**
     * Selects by component ID; unlike the GenericComponent overload it checks neither the
     * recording state nor the selection type, so its callers do the recording check first.
     */
    private void selectComponent(String id) {
        if (id.equals(previousComponent)) return;
        ScriptStatement statement = new SelectStatement(id, SelectStatement.SELECTTYPE_COMPONENT_ID);
        scripttag.addSubTag(statement.toXML());
        previousComponent = id;
    }

    /**
     * Control selections are not de-duplicated: each setvalue, shift or paste writes its own
     * control select.
     */
    private void selectControl(String id) {
        if (recording && !suspended) {
            ScriptStatement statement = new SelectStatement(id, SelectStatement.SELECTTYPE_STATECONTROL);
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * Everything before the last "/": "file:/a/b/run.sc" gives "file:/a/b".
     */
    private String getPathFromUrl(URL url) {
        String urlString = url.toString();
        return urlString.substring(0, urlString.lastIndexOf("/"));
    }

    /**
     * Everything after the last "/": the same URL gives "run.sc"; a string without "/" is returned
     * whole.
     */
    private String getNameFromUrl(URL url) {
        String urlString = url.toString();
        return urlString.substring(urlString.lastIndexOf("/") + 1);
    }

    /**
     * Returns the file's path relative to scriptBase using "../" steps. It falls back to the
     * absolute URL string when no session base exists or the first two "/"-separated tokens
     * (scheme and first directory) differ, and it returns null for a null or unconvertible file.
     */
    private String getRelativePath(File otherfile) {
        if (otherfile == null) {
            logger.error("the supplied file is null");
            return null;
        }
        URL otherURL = null;
        try {
            otherURL = otherfile.toURL();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        }
        String fileName = getNameFromUrl(otherURL);
        String url = getPathFromUrl(otherURL);
        String absolutePath = url + "/" + fileName;

        if (scriptBase == null) {
            logger.error("the script base is null. Using absolute path: {}", absolutePath);
            return absolutePath;
        }

        //Check if both URLs have the same start (up to the second /)
        StringTokenizer baseUrlToken = new StringTokenizer(scriptBase.toString(), "/");
        StringTokenizer urlToken = new StringTokenizer(url.toString(), "/");
        try {
            // Compares the scheme token and the first directory; a URL with fewer than two tokens
            // throws NoSuchElementException, which is caught below.
            if (!(baseUrlToken.nextToken().equals(urlToken.nextToken()) && baseUrlToken.nextToken().equals(urlToken.nextToken()))) {
                logger.warn("Could not create a relative path between {} and {}. Using absolute path: {}", new Object[]{scriptBase, url, absolutePath});
                return absolutePath;
            }
        } catch (Exception e) {
            logger.error("incomplete urls. Using absolute path: " + absolutePath, e);
            return absolutePath;
        }

        //OK, both urls start with knowing that they have the same start. Now tokenize them 
        // and see how similar they are
        String lastBase = null;
        String lastUrl = null;
        // Advances both tokenizers in step until tokens differ or one runs out; lastBase and
        // lastUrl keep the last pair read, which may be the differing one.
        while (baseUrlToken.hasMoreTokens() && urlToken.hasMoreTokens()) {
            lastBase = baseUrlToken.nextToken();
            lastUrl = urlToken.nextToken();
            if (!lastBase.equals(lastUrl))
                break;
        }

        //Check if the base is a part of the url (i.e. the url is a sub of the base)
        // or if they are equal.
        if (!baseUrlToken.hasMoreTokens() &&
                !urlToken.hasMoreTokens() &&
                (lastBase == null || lastBase.equals(lastUrl))) {
            //Equal
            return fileName;
        }

        // Base exhausted: base "file:/a/b" and "file:/a/b/c/x.cfg" give "c/x.cfg"; with
        // "file:/a/d/e/x.cfg", "b" and "d" differ, giving "../d/e/x.cfg".
        if (!baseUrlToken.hasMoreTokens()) {
            StringBuffer retval = new StringBuffer();
            if (lastBase != null && !lastBase.equals(lastUrl)) {
                retval.append("../" + lastUrl + "/");
            }
            while (urlToken.hasMoreTokens()) {
                retval.append(urlToken.nextToken());
                retval.append("/");
            }
            return retval.toString() + fileName;
        }

        //OK, the script base and the url differ at some tokens after some similar
        StringBuffer retval = new StringBuffer();
        // One "../" per unread base token, and one more for a differing last pair: base
        // "file:/a/b/c" and "file:/a/d/x.cfg" give "../../d/x.cfg", while the ancestor
        // "file:/a/b/x.cfg" gives "../x.cfg".
        while (baseUrlToken.hasMoreTokens()) {
            baseUrlToken.nextToken(); //advance the base tokenizer
            retval.append("../");
        }
        if (lastBase != null && !lastBase.equals(lastUrl)) {
            retval.append("../");
            retval.append(lastUrl);
            retval.append("/");
        }
        while (urlToken.hasMoreTokens()) {
            retval.append(urlToken.nextToken());
            retval.append("/");
        }
        return retval.toString() + fileName;
    }

    /**
     * Records a value change: selects the component by ID, then the control, then writes a
     * setvalue carrying the control's value type ID and the new value's ID.
     */
    public void writeSetvalue(String component, StateElement control, Selectable value) {
        if (recording && !suspended) {
            String newValue = value.getID();
            String controlID = control.getID();
            String type = control.getValueType().getID();
            selectComponent(component);
            selectControl(controlID);
            scripttag.addSubTag(new SetvalueStatement(type, newValue).toXML());
        }
    }

    /**
     * Same sequence, but the component is selected according to the current selection type.
     */
    public void writeSetvalue(GenericComponent comp, StateElement control, Selectable value) {
        if (recording && !suspended) {
            String newValue = value.getID();
            String controlID = control.getID();
            String type = control.getValueType().getID();
            selectComponent(comp);
            selectControl(controlID);
            scripttag.addSubTag(new SetvalueStatement(type, newValue).toXML());
        }
    }

    /**
     * Insert is written without any prior selection.
     */
    public void writeInsert(String type) {
        if (recording && !suspended) {
            scripttag.addSubTag(new InsertStatement(type).toXML());
        }
    }

    /**
     * Selects the component by ID, then records its deletion.
     */
    public void writeDelete(String id) {
        if (recording && !suspended) {
            selectComponent(id);
            scripttag.addSubTag(new DeleteStatement().toXML());
        }
    }

    public void writeDelete(GenericComponent comp) {
        if (recording && !suspended) {
            selectComponent(comp);
            scripttag.addSubTag(new DeleteStatement().toXML());
        }
    }

    /**
     * The move applies to the component selected just before it in the script.
     */
    public void writeMove(String id, float[] value) {
        if (recording && !suspended) {
            selectComponent(id);
            ScriptStatement statement = new MoveStatement(value);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeMove(GenericComponent comp, float[] value) {
        if (recording && !suspended) {
            selectComponent(comp);
            ScriptStatement statement = new MoveStatement(value);
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * Records absolute position and rotation for the selected component.
     */
    public void writePlace(GenericComponent comp, float[] position, float[] rotation) {
        if (recording && !suspended) {
            selectComponent(comp);
            ScriptStatement statement = new PlaceStatement(position, rotation);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeRotate(String id, int value) {
        if (recording && !suspended) {
            selectComponent(id);
            ScriptStatement statement = new RotateStatement(value);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeRotate(GenericComponent comp, int value) {
        if (recording && !suspended) {
            selectComponent(comp);
            ScriptStatement statement = new RotateStatement(value);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeBreakpoint() {
        if (recording && !suspended) {
            scripttag.addSubTag(new BreakpointStatement().toXML());
        }
    }

    public void writeEmptyWorld() {
        //vbis is written as the default type
        if (recording && !suspended) {
            String type = "vbis";
            // With no previous component, the next selection is neither skipped nor made relative
            // to a component from before the empty world; it is written by type and index.
            previousComponent = null;
            ScriptStatement statement = new EmptyworldStatement(type);
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * The selection object itself describes what is printed, so no select statement precedes it.
     */
    public void writePrint(SelectionObject selection, List<String> printParams) {
        if (recording && !suspended) {
            ScriptStatement statement = new PrintStatement(selection, printParams);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeAssert(SelectionObject selection, List<String> printParams, List<List> assertValues) {
        if (recording && !suspended) {
            ScriptStatement statement = new AssertStatement(selection, printParams, assertValues);
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * This and the following load, save, export and script-output methods store file arguments
     * relative to the script directory via getRelativePath, which can also give an absolute path
     * or null.
     */
    public void writeLoad3df(File name) {
        if (recording && !suspended) {
            ScriptStatement statement = new Load3dfStatement(getRelativePath(name));
            scripttag.addSubTag(statement.toXML());
        }
    }


    public void writeLoadConfig(File name) {
        if (recording && !suspended) {
            ScriptStatement statement = new LoadConfigurationStatement(getRelativePath(name));
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeSaveConfig(File name) {
        if (recording && !suspended) {
            ScriptStatement statement = new SaveConfigurationStatement(getRelativePath(name));
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeRunExporter(String exporter, File savePath) {
        if (recording && !suspended) {
            ScriptStatement statement = new RunExporterStatement(exporter, getRelativePath(savePath));
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeComplete(String completer, boolean docomplete) {
        if (recording && !suspended) {
            // "do" when docomplete is true, otherwise "is".
            ScriptStatement statement = new CompleteStatement(completer, docomplete ? "do" : "is");
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeLockMMComponent(String name) {
        if (recording && !suspended) {
            ScriptStatement statement = new LockGeoUnitStatement(name);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeSaveScriptOutput(File name) {

        if (recording && !suspended) {
            ScriptStatement statement = new SaveScriptOutputStatement(getRelativePath(name));
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeExportExternalCalc(String component, String calculation) {
        if (recording && !suspended) {
            // Neither external-calculation method writes a select; the component name goes into
            // the statement, with null as its third argument.
            ScriptStatement statement = new ExternalCalculationExportStatement(component, calculation, null);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeImportExternalCalc(String component, String calculation) {
        if (recording && !suspended) {
            ScriptStatement statement = new ExternalCalculationImportStatement(component, calculation, null);
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * Only -1 and 1 are accepted, mapped to "down" and "up"; any other value is logged and nothing
     * is recorded, not even a selection.
     */
    public void writeShiftValue(String component, StateElement control, int direction) {
        if (recording && !suspended) {
            //select the component and the control
            String controlID = control.getID();
            String dir = null;
            if (direction == -1)
                dir = "down";
            else if (direction == 1)
                dir = "up";
            else {
                logger.error("Incorrect direction: {}", direction);
                return;
            }
            selectComponent(component);
            selectControl(controlID);
            ScriptStatement statement = new ShiftValueStatement(dir);
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * Same direction handling, but the component is selected according to the current selection
     * type.
     */
    public void writeShiftValue(GenericComponent comp, StateElement control, int direction) {
        if (recording && !suspended) {
            //select the component and the control
            String controlID = control.getID();
            String dir = null;
            if (direction == -1)
                dir = "down";
            else if (direction == 1)
                dir = "up";
            else {
                logger.error("Incorrect direction: {}", direction);
                return;
            }
            selectComponent(comp);
            selectControl(controlID);
            ScriptStatement statement = new ShiftValueStatement(dir);
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeSetCurrent(GenericComponent component) {
        if (recording && !suspended) {
            selectComponent(component);
            // Takes no arguments; it applies to the component selected just before.
            ScriptStatement statement = new SetCurrentStatement();
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writeCopy() {
        if (recording && !suspended) {
            // Copy is written without any prior selection.
            ScriptStatement statement = new CopyStatement();
            scripttag.addSubTag(statement.toXML());
        }
    }

    /**
     * Pastes into a role: selects the role's holder, then the role as a control, then writes a
     * "role" paste.
     */
    public void writePaste(StateElement role) {
        if (recording && !suspended) {
            selectComponent(role.getHolder());
            selectControl(role.getID());
            ScriptStatement statement = new PasteStatement("role");
            scripttag.addSubTag(statement.toXML());
        }
    }

    public void writePaste(boolean asFree) {
        if (recording && !suspended) {
            // Written without a selection; asFree is passed on to the statement.
            ScriptStatement statement = new PasteStatement(asFree);
            scripttag.addSubTag(statement.toXML());
        }
    }

}
