package com.milaren.core.complete;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.ConfigAPI;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Manager;
import com.milaren.substation.ExternalCalcValidComplete;
import com.milaren.util.MessageHandler;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complete &lt;br/&gt;
 *
 * <p>Classes extending this abstract class can do two things: 1. Check if the model has been completely defined (such
 * as the user has defined all the necessary input parameters, assigned all required relations etc etc).
 *
 * <p>What is complete or not may be different depending on the purpose of the completion process, so this should be
 * made flexible. It may also in some cases be possible to modify the model so it becomes complete, by processing some
 * settings. However, this is not something that should be required in many situations.
 *
 * <p>2. If the parent completer is allowed to do so, it may add missing connections in the model
 *
 * <p>Usually a completer is given access to the components, connections and states in the model. However, it should be
 * careful if any action is taken so it does not contradict with the world rules
 *
 * <p>
 *
 * <p>Completers can be arranged in a nested hierarchy to complete different parts of the model. <br/>
 * Any completer class should:
 *
 * <p>1. Check if the model is complete and return the result from that check. It may also return any messages in a
 * calculation. <br/>
 * 2. Optionally modify the model so it becomes complete (not required).
 */
public abstract class Complete {

  private static final Logger logger =
      LoggerFactory.getLogger(Complete.class.getCanonicalName());

  /** Enumeration of available completers */
  public static enum CompleterTypes {
    UNKNOWN,
    CUSTOM,
    /**
     * parse accepts either the constant name or this id, both ignoring case.
     */
    CompoundCompleter("compound"),
    FrameComplete("frame"),
    TOACheckVarComplete("toacheckvar"),
    VerifyStatusComplete("verifystatus"),
    WorldEmptyComplete("worldempty"),
    ExternalCalcValidComplete("externalcalcvalid"),
    CheckCalculationsComplete("checkcalcvalid"),
    ItemTableComplete("itemiablecomplete");

    private String id;

    /**
     * Without an explicit id the lowercase name is used, e.g. UNKNOWN becomes "unknown" and CUSTOM
     * "custom".
     */
    CompleterTypes() {
      id = name().toLowerCase();
    }

    CompleterTypes(String id) {
      this.id = id;
    }

    /** Instance CompletertTypes from string. It may either be the name() or the pre-defined id */
    public static final CompleterTypes parse(String str) {
      // The first match in declaration order wins; a null str matches nothing, so the error is
      // logged and UNKNOWN returned, never null.
      for (CompleterTypes v : values()) {
        if (v.name().equalsIgnoreCase(str)) return v;
        if (v.id.equalsIgnoreCase(str)) return v;
      }
      logger.error("Unrecognized completertype '{}'", str);
      return UNKNOWN;
    }
  }

  /**
   * Fallback for stringToSeverity and the severity of plain-text messages from addMessage(String).
   */
  public static final Severity DEFAULT_SEVERITY = Severity.WARN;
  protected static final String DEFAULT_OK_MESSAGE = "Ok";

  protected static final String OK_TEXT_ID = "oktext";
  private static final String PROTO_MESSAGES = "messages";

  /** data container representing this object */
  private CompleteData data = null;

  /** reference to the component library */
  private Manager manager = null;
  /** Prepared messages. Can be empty */
  private MessageHandler msgGenerator = null;

  /** List of all messages assigned to the complete */
  private List<MessageObject> messages = new ArrayList<>();

  /**
   * Null means the whole configuration; see getContext().
   */
  private Collection<BaseComponent> context;

  /**
   * Only to be used by factory methods. init is private so that Complete cannot be instantiated without initialization
   *
   * @param data
   * @param manager
   */
  private void init(CompleteData data, Manager manager) {
    // data and manager are set first because initMsgGenerator reads data and the subclass init()
    // may call getData(), getManager() or addMessageTemplate.
    this.data = data;
    this.manager = manager;

    initMsgGenerator();

    init();
  }

  /** Any init that should be done in each class */
  protected abstract void init();

  /**
   * Check that the part of the model defined by this completer is complete (according to the criteria defined within
   * this completer).
   *
   * @return true if complete, false if not
   */
  public abstract boolean isComplete();

  /**
   * Modify the model, if possible, so it becomes 'complete' according to the criteria defined in the completer. If the
   * completer does not support this, it should just do and return false.
   *
   * @return true if the model is now complete, false if not (after the modify action)
   */
  public abstract boolean doComplete();

  /** Completer that supports a check if the model is complete */
  public abstract boolean isCompleteSupported();

  /** Completer supports doComplete() */
  public abstract boolean doCompleteSupported();

  /**
   * Get data of this completer. The dataset has already been initialized, e.g. all references to parent have been
   * resolved.
   *
   * @return data
   */
  protected final Dataset getData() {
    return data;
  }

  /**
   * Return the ID of this completer
   *
   * @return the id
   */
  public final String getID() {
    // Null before init has run.
    return data == null ? null : data.getID();
  }

  /**
   * Passing null restores the whole-configuration fallback.
   */
  final void setContext(Collection<BaseComponent> currentcontext) {
    context = currentcontext;
  }

  protected final Collection<BaseComponent> getContext() {
    if (context != null) return context;
    // Requested again on every call, not cached.
    return getConfiguration().getAllGenericComponents();
  }

  /**
   * Builds a new list each time; an empty context or no match gives an empty list.
   */
  protected List<BaseComponent> getTOAComponents(String toa) {
    List<BaseComponent> result = new ArrayList<>();
    for (BaseComponent baseComponent : getContext()) {
      if (baseComponent.isTypeOfActor(toa)) {
        result.add(baseComponent);
      }
    }
    return result;
  }

  @Deprecated
  protected String getConstantValue(String id, String def) {
    // Falls back to def and logs an error only when the lookup returns null.
    String value = data.getConstantValue(id);
    if (value == null) {
      logger.error("unable to find data tag {} using default value: {}", id, def);
      return def;
    }
    return value;
  }

  /**
   * Get Completerfunction API for access to model objects
   *
   * @return
   */
  protected final ConfigAPI getAPI() {
    return manager.getConfigAPI();
  }

  /**
   * Get interface for model and library access mechanisms.
   *
   * @return
   */
  protected final Manager getManager() {
    return manager;
  }

  /** this gives you all components */
  protected final Configuration getConfiguration() {
    return manager.getConfiguration();
  }

  /**
   * factory method creating a completer from definition in data object and value of the assigned completertype
   *
   * @return
   */
  static final Complete createComplete(CompleteData data, Manager mgr) {
    Complete complete = null;

    // A missing type is treated like CUSTOM; the cast throws ClassCastException if the custom
    // instance is not a Complete.
    if (data.getCompleterType() == null || data.getCompleterType() == CompleterTypes.CUSTOM) {
      String className = data.getCustomClassName();
      complete = (Complete) data.getCustomInstance();

      if (complete == null) {
        logger.error("Not able to create custom completer class: {}", className);
        return null;
      }

    } else {
      // The type is non-null here, so the switch cannot throw NullPointerException; UNKNOWN leaves
      // complete null and the method returns null.
      switch (data.getCompleterType()) {
        case CompoundCompleter:
          complete = new CompoundCompleter();
          break;
        case ExternalCalcValidComplete:
          complete = new ExternalCalcValidComplete();
          break;
        case CheckCalculationsComplete:
          complete = new CheckCalculationsComplete();
          break;

        case FrameComplete:
          complete = new FrameComplete();
          break;
        case TOACheckVarComplete:
          complete = new TOACheckVarComplete();
          break;
        case VerifyStatusComplete:
          complete = new VerifyStatusComplete();
          break;
        case WorldEmptyComplete:
          complete = new WorldEmptyComplete();
          break;
        case ItemTableComplete:
          complete = new ItemTableCompleter();
          break;
        case UNKNOWN:
        case CUSTOM: // should never happen
          logger.error("Unhandled completertype '{}'", data.getCompleterType());
      }
    }

    // init any 'un-inited' members
    if (complete != null) {
      // Custom instances also go through the private init, which this static method may call;
      // callers get either null or an initialized completer.
      complete.init(data, mgr);
    }

    return complete;
  }

  /**
   * Get all collected messages in a MessageHolder object. If no messages (empty or no messages field), return a message
   * indicating Ok
   *
   * @return
   */
  public MessageHolder getResult() {
    String id = getID();
    // Adds the Ok message to the list itself, so it stays until resetMessages() and a second call
    // adds no second Ok.
    if (messages.isEmpty()) addMessage(Severity.INFO, Complete.OK_TEXT_ID, null, Complete.DEFAULT_OK_MESSAGE);

    MessageHolder result = new MessageHolder(id);
    for (MessageObject message : messages) {
      result.add(message);
    }
    return result;
  }

  // ----------------------------------------------------
  //   Protected utility functions
  // ----------------------------------------------------

  /**
   * Get Severity from a string. Will log an error if the string does not represent a Severity (see Severity class).
   * DEFAULT_SEVERITY will then be used, and not the supplied string.
   */
  protected static final Severity stringToSeverity(String str) {
    // Whenever Severity.parse returns null, WARN is used instead of failing.
    Severity result = Severity.parse(str);
    if (result == null) {
      logger.error("Could not create Severity from: {}", str);
      result = DEFAULT_SEVERITY;
    }
    return result;
  }

  /** Eliminate all messages generated by the complete before this call */
  void resetMessages() {
    // Replaces the list rather than clearing it, so a collection obtained earlier from
    // getMessages() keeps its old messages.
    messages = new ArrayList<>();
  }

  /** Add messages from other MessageHolder */
  protected void addMessages(MessageHolder holder) {
    for (MessageObject mes : holder.getMessages()) {
      addMessage(mes);
    }
  }

  // ----------------------------------------------------
  //   Private utility functions
  // ----------------------------------------------------
  private void initMsgGenerator() {
    // A completer without a messages proto still gets an empty MessageHandler, so addMessage never
    // meets a null generator.
    if (!data.existProto(PROTO_MESSAGES)) {
      logger.debug(DebugController.NOTE, "no messages found in model file");
      msgGenerator = new MessageHandler();
      return;
    }
    // The proto stored under "messages" must be a MessageData, or this cast throws
    // ClassCastException.
    MessageData messageData = (MessageData) data.getProto(PROTO_MESSAGES);
    msgGenerator = messageData.getMessageHandler();
  }

  public Collection<MessageObject> getMessages() {
    // Returns the live list, not a copy; later additions show through and callers can modify it.
    return messages;
  }

  public boolean noMessages() {
    return messages.isEmpty();
  }

  /** message with default severity */
  protected final void addMessage(String id, String[] values, String defaultValue) {
    // The generated text goes through addMessage(String), so it always gets DEFAULT_SEVERITY.
    addMessage(msgGenerator.getMessage(id, values, defaultValue));
  }

  protected void addMessage(String msg) {
    addMessage(msg, DEFAULT_SEVERITY);
  }

  protected void addMessage(MessageObject message) {
    messages.add(message);
  }

  /** If message template exists, the Severity value in it will be ignored */
  protected final void addMessage(
      Severity severity, String templateid, String[] values, String defaultTemplate) {
    addMessage(msgGenerator.getMessage(templateid, values, defaultTemplate), severity);
  }

  protected final void addMessage(String msg, Severity severity) {
    // Each message is tagged with this completer's id, which is null before init.
    addMessage(new MessageObject(getID(), severity, msg));
  }

  protected final void addMessageTemplate(String id, String template) {
    Object ret = msgGenerator.addTemplate(id, template);

    // A non-null result from addTemplate is logged as an overwrite of an existing template.
    if (ret != null) {
      logger.warn(
          "this template already defined. Overwriting : {}' instead of {}", id + "='" + template, ret);
    }
  }
}
