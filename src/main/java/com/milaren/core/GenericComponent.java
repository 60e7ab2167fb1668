package com.milaren.core;

import com.milaren.core.api.Configuration;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.facade.wrapper.WrapperComponent;
import com.milaren.core.proto.GenericComponentData;
import com.milaren.core.proto.ProtoDataset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base class for components, groups and the world.
 * </p>
 *
 *
 */
public abstract class GenericComponent extends StructObject {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.core.GenericComponent");

    /**
     * <p>
     * findStatus.
     * </p>
     *
     * @param statusName
     * @return the status integer related to the statusName
     */
    public static final int findStatus(String statusName) {
        // STATUSNAMES is indexed by the STATUS_ constants, so the two must stay aligned. Names are
        // unique, so the search direction does not change the result. A null or unknown name gives
        // -1.
        for (int index = STATUSNAMES.length - 1; index >= 0; index--) {
            if (STATUSNAMES[index].equals(statusName)) {
                return index;
            }
        }
        logger.error("not recognized : {}", statusName);
        return -1;
    }

    /**
     * <p>
     * findStatus.
     * </p>
     *
     * @param status a int.
     * @return the internal status name for the given status *
     */
    public static final String findStatus(int status) {
        // Valid statuses are 0 to 9, the length of STATUSNAMES. Any other value gives a marker
        // string instead of an exception.
        if (status < 0 || status >= STATUSNAMES.length) {
            logger.error("out of bounds : {}", status);
            return "Wrong Status";
        }

        return STATUSNAMES[status];
    }

    /** The status of this component */
    private int status = STATUS_INIT_CREATED;

    /**
     * <p>
     * Getter for the field <code>status</code>.
     * </p>
     *
     * @return a int.
     */
    public final int getStatus() {
        return this.status;
    }

    /**
     * <p>
     * Setter for the field <code>status</code>.
     * </p>
     *
     * @param status a int.
     */
    public final void setStatus(int status) {
        // No range or transition check is done, so any int is stored, including values
        // findStatus(int) rejects.
        this.status = status;
    }

    /**
     * <p>
     * isReady.
     * </p>
     *
     * @return a boolean.
     */
    public final boolean isReady() {
        // Only STATUS_READY (5) counts. A component in STATUS_PROCESSING (6) is not ready.
        return this.status == STATUS_READY;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isResetting() {
        return this.status == STATUS_RESETTING;
    }

    /**
     * <p>
     * isDeleting.
     * </p>
     *
     * @return a boolean.
     */
    public final boolean isDeleting() {
        // A dead component still counts as deleting.
        return (this.status == STATUS_DELETING || this.status == STATUS_DEAD);
    }

    /**
     * <p>
     * isFinishing.
     * </p>
     *
     * @return a boolean.
     */
    public final boolean isFinishing() {
        return this.status == STATUS_FINISHING;
    }

    /**
     * <p>
     * Method getDatamgr.
     * </p>
     *
     * @return a {@link com.milaren.core.Datamgr} object.
     */
    public Datamgr getDatamgr() {
        // No Datamgr is stored per component. It always comes from the world.
        return this.getWorld().getDatamgr();
    }

    /** name of this component */
    private final String name;

    /** The data-object for this actor */
    private final GenericComponentData data;

    /** the id number of this component */
    private final int idnumber;

    /** the id of this component + parents */
    private final String id;

    /**
     * <p>
     * Constructor for GenericComponent.
     * </p>
     *
     * @param data a {@link com.milaren.core.proto.GenericComponentData} object.
     * @param idnumber a int.
     * @param id a {@link java.lang.String} object.
     */
    public GenericComponent(GenericComponentData data, int idnumber, String id) {
        this.data = data;
        this.idnumber = idnumber;
        this.id = id;
        // data must be non-null. isGroup() runs during construction, so getHolderType() must work
        // before subclass fields are set. The name is fixed here, e.g. "Pump no. 3", or
        // "GROUP:Pump no. 3" for a group.
        this.name = (isGroup() ? "GROUP:" : "") + data.getName() + " no. " + idnumber;
    }

    /** {@inheritDoc} */
    @Override
	public final int getIDNumber() {
        return this.idnumber;
    }

    /** {@inheritDoc} */
    @Override
    public final String getDescription() {
        return this.data.getDescription();
    }

    /**
     * <p>
     * Getter for the field <code>data</code>.
     * </p>
     *
     * @return a {@link com.milaren.core.proto.GenericComponentData} object.
     */
    public final GenericComponentData getData() {
        return this.data;
    }

    /**
     * <p>Getter for the field <code>extraData</code>.</p>
     *
     * @return a {@link com.milaren.core.proto.ProtoDataset} object.
     */
    public final ProtoDataset getExtraData() {
        return this.getData().getExtraData();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public final String getID() {
        return this.id;
    }

    /**
     * <p>
     * getTypeID.
     * </p>
     *
     * @return a {@link java.lang.String} type of this actor (aka class name)
     */
    @Override
    public final String getTypeID() {
        return this.data.getID();
    }

    /**
     * <p>
     * getTypeName.
     * </p>
     *
     * @return a {@link java.lang.String} the proper name of the type of this actor (aka class name)
     */
    public final String getTypeName() {
        return this.data.getName();
    }

    /**
     * Old name of getTypeID.
     *
     * @return the type of this actor / class / model.
     *
     * @deprecated
     */
    @Deprecated
    public String getTypeOfActor() {
        return this.getTypeID();
    }

    /**
     * <p>
     * isTypeOfActor.
     * </p>
     *
     * @param classname a {@link java.lang.String} object.
     * @return a boolean.
     */
    @Override
    public abstract boolean isTypeOfActor(String classname);

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Returns the ID with parents, not the display name built in the constructor.
        return this.getID();
    }

    /**
     * <p>
     * isComponent.
     * </p>
     *
     * @return true if the object is a component
     */
    @Override
    public final boolean isComponent() {
        return this.getHolderType().isComponent();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isGroup() {
        return this.getHolderType().isGroup();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isWorld() {
        return this.getHolderType().isWorld();
    }

    /** The component has been created. */
    public static final int STATUS_INIT_CREATED = 0;

    /** State that describes that this component is being or has been initialized. */
    public static final int STATUS_INIT_INITIALIZED = 1;

    /** The component has been placed in its context. */
    public static final int STATUS_INIT_INCONTEXT = 2;

    /** The initialization of the component is finished. */
    public static final int STATUS_INIT_FINISHED = 3;

    /** The component is finishing. */
    public static final int STATUS_FINISHING = 4;

    /** The updatecomponent is ready to process */
    public static final int STATUS_READY = 5;

    /** The updatecomponent is processing */
    public static final int STATUS_PROCESSING = 6;

    /** The component is resetting. */
    public static final int STATUS_RESETTING = 7;

    /** The component is being deleted. */
    public static final int STATUS_DELETING = 8;

    /** The component is dead. */
    public static final int STATUS_DEAD = 9;

    /**
     * Names of the status values, indexed by status.
     */
    private static final String[] STATUSNAMES = { "created", "initialized", "in_context", "finished", "finishing",
            "ready", "processing", "resetting", "deleting", "dead" };

    /** The state of the loading (and initialisation of toplevel groups). */
    private int loadStatus = Configuration.STATUS_READY;

    /** Sets the load state. */
    public final void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    /** True while the load state is 2. */
    public final boolean isLoading() {
        return this.loadStatus == Configuration.STATUS_LOADING;
    }

    /** True while the load state is 5. */
    public final boolean isPostLoading() {
        return this.loadStatus == Configuration.STATUS_POSTLOADING;
    }

    public abstract Plugger getPlugger();

    private WrapperComponent wrapper;

    public WrapperComponent getWrapperComponent() {
        // Created on first use and reused afterwards, so each component has one wrapper.
        if (null == this.wrapper) {
            this.wrapper = new WrapperComponent(this);
        }
        return this.wrapper;
    }

    @Override
    public String getActiveSensor() {
    	// No active sensor by default. Subclasses that have one override this.
    	return null;
    }
}
