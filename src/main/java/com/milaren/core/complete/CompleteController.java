/*
 * Builds one Complete instance per entry of the model's "completer" dataset when constructed,
 * keyed by entry ID, and sends check (isComplete) and apply (doComplete) requests to them, either
 * by ID or to all of them. Callers publish a context collection with setContext first, and each
 * run hands that context to the completer just before invoking it. Single-ID runs clear the
 * completer's messages before running, while the all-completer runs keep them, so results are read
 * afterwards through getResult or getMessagesXML. Unknown IDs fall back to an empty result holder
 * or to a CompleterSkeleton that supports nothing.
 */
package com.milaren.core.complete;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Manager;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CompleteController {

    private static final Logger logger = LoggerFactory
            .getLogger("com.milaren.core.complete.CompleteController");

    /**
     * Keyed by CompleteData ID, so a later entry with a repeated ID replaces the earlier one.
     * HashMap iteration order is unspecified, so the bulk runs, the combined result and the XML
     * visit completers in no fixed order.
     */
    private final Map<String, Complete> completers = new HashMap<String, Complete>();

    /**
     * Stays null until setContext is called, and is passed unchanged to each completer just before
     * it runs.
     */
    private Collection<BaseComponent> currentcontext;

    /**
     * Publish current context
     * 
     * @param context
     *            current context
     */
    public final void setContext(final Collection<BaseComponent> context) {
        currentcontext = context;
    }

    public CompleteController(final Manager manager) {
        instantiateCompleters(manager);
    }

    private void instantiateCompleters(final Manager manager) {
        // Without a "completer" prototype the map stays empty, and every later lookup takes the
        // fallback paths.
        if (!manager.getDatamgr().getModel().existProto("completer")) {
            logger.trace(DebugController.MARK,
                    "no completers. Dataset 'completer' not found");
            return;
        }
        CompleterData data = (CompleterData) manager.getDatamgr().getModel()
                .getProto("completer");

        List<CompleteData> completeEntries = data.getCompleteEntries();
        for (CompleteData completeData : completeEntries) {
            // createComplete may return null for an entry, and such entries are left out rather
            // than stored.
            Complete complete = Complete.createComplete(completeData, manager);
            if (complete != null) {
                completers.put(completeData.getID(), complete);
            }
        }
    }

    public void resetMessages() {
        for (Complete completer : completers.values()) {
            completer.resetMessages();
        }
    }

    public MessageHolder getResult(String id) {
        Complete completer = completers.get(id);
        if (null == completer) {
            logger.error("no completer class found with id {}", id);
            // An unknown ID yields a fresh holder with no messages instead of null, so callers
            // need no null check.
            return new MessageHolder("Empty");
        }
        return completer.getResult();
    }

    public MessageHolder getResult() {
        // Each completer's holder becomes a child, so getMessages on the result flattens the
        // messages of all completers into one collection.
        CompositeMessageHolder result = new CompositeMessageHolder("All");
        for (Complete completer : completers.values()) {
            result.add(completer.getResult());
        }

        return result;
    }

    public String getMessagesXML() {
        Tag roottag = Tag.createTag("completers");
        for (Complete completer : completers.values()) {
            Tag completeTag = Tag.createTag("complete");
            // The id attribute carries the data name, not the map key used for lookups.
            completeTag.setParameter("id", completer.getData().getName());
            completeTag.setParameter("iscomplete",
                    Boolean.toString(completer.noMessages()));
            for (Object element : completer.getMessages()) {
                MessageObject message = (MessageObject) element;
                Tag msg = Tag.createTag("message");
                msg.setParameter("msg", message.getMessage());
                msg.setParameter("severity", message.getSeverity().toString());
                completeTag.addSubTag(msg);
                // does not print the header from MessageHolder.getName()
            }
            roottag.addSubTag(completeTag);
        }
        return roottag.toUnifiedXML();
    }

    public boolean isCompleteSupported(final String id) {
        return getCompleter(id).isCompleteSupported();
    }

    public boolean doCompleteSupported(final String id) {
        return getCompleter(id).doCompleteSupported();
    }

    /**
     * Never returns null: an unknown ID gets a new CompleterSkeleton whose two support flags are
     * false, so the support queries answer false for it.
     */
    public Complete getCompleter(final String id) {
        if (!completers.containsKey(id)) {
            logger.error("Completer with with id '{}' not found", id);
            return new CompleterSkeleton();
        }
        return completers.get(id);
    }

    public boolean isComplete(final String id) {
        return isComplete(getCompleter(id), false);
    }

    private boolean isComplete(final Complete complete,
            final boolean keepMessages) {
        // An unsupported completer is refused before its messages are touched, so its earlier
        // messages survive.
        if (!complete.isCompleteSupported()) {
            logger.error("isComplete not supported for {}", complete.getID());
            return false;
        }

        // keepMessages is false for single-ID runs, so each run reports only its own messages. The
        // bulk runs pass true, so messages build up until resetMessages is called.
        if (!keepMessages) {
            complete.resetMessages();
        }
        // Completers see whatever setContext published last, which is null if it was never called.
        complete.setContext(currentcontext);
        return complete.isComplete();
    }

    @Deprecated
    public boolean isComplete() {
        logger.trace(DebugController.TEST, "running all");
        // Clears every completer first, because isCompleteAll keeps existing messages.
        resetMessages();
        return isCompleteAll();
    }

    public boolean isCompleteAll() {
        boolean result = true;
        for (Complete completer : completers.values()) {
            if (completer.isCompleteSupported()) {
                // The non-short-circuit &= keeps every supported completer running after a
                // failure, so all messages are gathered. The result is true only if none failed,
                // and it is also true when none is supported.
                result &= isComplete(completer, true);
            }
        }
        return result;
    }

    public boolean doComplete(final String id) {
        return doComplete(getCompleter(id), false);
    }

    private boolean doComplete(final Complete complete,
            final boolean keepMessages) {
        if (!complete.doCompleteSupported()) {
            logger.error("doComplete not supported for {}", complete.getID());
            return false;
        }
        if (!keepMessages) {
            complete.resetMessages();
        }
        complete.setContext(currentcontext);
        return complete.doComplete();
    }

    @Deprecated
    public boolean doComplete() {
        logger.trace(DebugController.TEST, "running all");
        // Clears every completer first, because doCompleteAll keeps existing messages.
        resetMessages();
        return doCompleteAll();
    }

    public boolean doCompleteAll() {
        boolean result = true;
        for (Complete completer : completers.values()) {
            if (completer.doCompleteSupported()) {
                // As in isCompleteAll, every supported completer runs even after one fails.
                result &= doComplete(completer, true);
            }
        }
        return result;
    }

    public Collection<String> getCompleterIDs() {
        // Returns the map's live key view, so it follows later changes to the map.
        // CompoundCompleter copies it before removing its own ID.
        return completers.keySet();
    }

    public List<Complete> getAllDoCompleters() {
        List<Complete> doCompleters = new ArrayList<Complete>();
        for (Complete completer : completers.values()) {
            if (completer.doCompleteSupported()) {
                doCompleters.add(completer);
            }
        }
        return doCompleters;
    }

    public List<Complete> getAllIsCompleters() {
        List<Complete> isCompleters = new ArrayList<Complete>();
        for (Complete completer : completers.values()) {
            if (completer.isCompleteSupported()) {
                isCompleters.add(completer);
            }
        }
        return isCompleters;
    }

    /**
     * Checks if completer with id completeid exists
     * 
     * @param completeid
     *            the id of the completer
     * @return true, if completer exists
     */
    public boolean exist(final String completeid) {
        return completers.containsKey(completeid);
    }
}
