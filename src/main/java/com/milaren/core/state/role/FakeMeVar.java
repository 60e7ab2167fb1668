package com.milaren.core.state.role;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.domain.StateDomain;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A special case for a RoleVar, has to hold a reference to its holder instead of an external component
 * and of course it has to connect to itself
 */

public class FakeMeVar extends RoleVar {

    private static final Logger logger = LoggerFactory.getLogger(FakeMeVar.class.getCanonicalName());

    /**
     * Always the owner. The value, the component and the only accepted connect target all point
     * back to it.
     */
    private final ComponentState me;
    private DomainData defaultdomaindata = null; //built lazily in getDefaultDomainData

    public FakeMeVar(StateVectorForComponent state, StateData stateData, ComponentState owner) {
        super(state, stateData, owner);
        this.me = owner;
        // The default value is the owner's own data, set in the constructor before init runs.
        super.specifyDefaultValue(me.getData());
        // The flag is cleared on the StateData object itself, so later readers of it see false.
        if (stateData.initSet) {
            logger.warn("initset must be 'false' on FakeMeVar");
            stateData.initSet = false;
        }
    }

    @Override
    public void init() {
        super.init();
        if (getData().getDomain() != null) {
            logger.warn("Explicit domain definition found. Recommended practise is to have no domain on a FakeMeVar : {}", this);
        }
        resetPostpone();
        setComponent(me);
        // Set after setComponent, so the status ends as SYSTEM.
        setValueStatus(ValueStatus.SYSTEM); //never anything else
    }

    @Override
    protected void initPlugs() {
        //by-pass.  Will never be any users of this var.
    }




    @Override
    public Component getComponentValue() {
        return me;
    }


    /**
     * Only logs an error if other is not the owning component.
     *
     * @param other must be me
     * @return true in any case
     */
    @Override
    protected boolean connect(ComponentState other, Plug myplug, Plug otherplug) {
        // Identity check that only logs. The connect never fails.
        if (other != me ) {
            logger.error("DEVERROR - connecting to something else than myself ({}) on {}",other,this);
        }
        return true;
    }


    @Override
    public Connection.ConnectionType getConnectionType() {
        return Connection.ConnectionType.UNDEFINED;
    }

    @Override
    public Connection getConnection() {
        // Each call returns a new SelfConnection, whose connect and disconnect do nothing and
        // report success.
        return new SelfConnection();
    }

    @Override
    protected void removeOldValue(ComponentState old) {
        // Only a non-null old value is unexpected. Nothing is removed either way.
        if (old != null) {
            logger.error("DEV ERROR, NON-FATAL - surprising call on : " + this);
        } //else old is null, it's fine.
    }

    @Override
    public DomainData getDefaultDomainData() {
        // Built on the first call and cached. The domain holds exactly one value, the owner's
        // data, and is not dynamic.
        if (defaultdomaindata == null) {

            Table.ContentType t = StateDomain.valueType2contentType(StateConstants.ValueType.VAL_COMPONENT);
            DomainData dom = new DomainData("defaultdomain", "Default Domain for FakeMeVar", t);
            List<StateValue> values_list = Arrays.asList(new StateValue[]{me.getData()});
            dom.setValueList(values_list);
            dom.setDynamic(false);
            defaultdomaindata = dom;
        }
        return defaultdomaindata;
    }


    private static final class SelfConnection extends Connection {
        SelfConnection() {super(ConnectionType.UNDEFINED,null,null,null,null,null,null);}
        @Override
        public boolean connect() {
            //do nothing
            return true;
        }
        @Override
        public boolean disconnect() {
            //do nothing
            return true;
        }
    }
}
