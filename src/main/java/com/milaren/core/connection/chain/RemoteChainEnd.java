/*
 * Resolves the far end of a chain through the connection on a role. The partner role is the other
 * side of that connection. When there is none, or a subclass treats the partner chain as absent,
 * the end is one-sided and its value comes straight from the component's state vector through
 * getValueFromComponent. Otherwise value, constant and attach mark are all forwarded to the chain
 * stored under the partner role and otherId in the component's chain handler.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.connection.Connection;
import com.milaren.core.state.RoleVar;

import java.util.NoSuchElementException;

public abstract class RemoteChainEnd<T> implements ChainEnd<T> {
    private final RoleVar role;
    /**
     * Id of the chain on the partner role, or of the item looked up when the end is one-sided.
     */
    private final String otherId;

    public RemoteChainEnd(RoleVar role, String otherId) {
        this.role = role;
        this.otherId = otherId;
    }

    @Override
    public final T getValue() {
        ComponentState component = getComponent();
        RoleVar otherRole = getOtherRole();

        // One-sided ends read the item named by otherId from the component; two-sided ends return
        // whatever the partner chain's local end holds.
        if (isOneSided(otherRole)) {
            StateVectorForComponent other = (StateVectorForComponent) component.getStateVector();
            return getValueFromComponent(other, otherId);
        } else {
            ChainEnd<T> otherEnd = getOtherLocal(component, otherRole.getID());
            return otherEnd.getValue();
        }
    }

    protected abstract T getValueFromComponent(StateVectorForComponent other, String id);

    public abstract RemoteChainEnd<T> create(RoleVar nextRole, String nextOtherId);

    @Override
    public final String getConstant() {
        RoleVar otherRole = getOtherRole();

        if (isOneSided(otherRole)) {
            // One-sided ends have no partner chain, so they never supply a constant.
            return null;
        } else {
            ComponentState component = getComponent();
            ChainEnd<T> otherLocal = getOtherLocal(component, otherRole.getID());
            return otherLocal.getConstant();
        }
    }

    public final void markOtherChain(boolean attached) {
        RoleVar otherRole = getOtherRole();

        if (isOneSided(otherRole)) {
            return;
        }

        ComponentState component = getComponent();
        Chain<T, ?> otherChain = getOtherChain(component, otherRole.getID());
        otherChain.mark(attached);
    }

    final Connection getConnection() {
        Connection connection = role.getConnection();
        return connection;
    }

    final ComponentState getComponent() {
        ComponentState component = (ComponentState) role.getComponentValue();
        return component;
    }

    private ChainEnd<T> getOtherLocal(ComponentState component, String otherRole) {
        Chain<T, ?> otherChain = getOtherChain(component, otherRole);
        ChainEnd<T> otherEnd = otherChain.getLocal();
        return otherEnd;
    }

    private Chain<T, ?> getOtherChain(ComponentState component, String otherRole) {
        Chain<T, ?> otherChain = component.getChainHandler().getChain(otherRole, otherId);

        // Reached on a two-sided end whose partner role has no chain with otherId.
        if (otherChain == null) {
            throw new NoSuchElementException("No chain defined on component: " + component.getID() + " in role: "
                    + otherRole + " with chain id: " + otherId);
        }

        return otherChain;
    }

    private RoleVar getOtherRole() {
        Connection connection = getConnection();
        RoleVar childVar = connection.getChildVar();
        // Compared by identity: when this role is the child the parent is the partner, otherwise
        // the child is.
        return childVar == role ? connection.getParentVar() : childVar;
    }

    private boolean isOneSided(RoleVar otherRole) {
        if (otherRole == null) {
            return true;
        }

        ComponentState component = getComponent();
        Chain<T, ?> otherChain = component.getChainHandler().getChain(otherRole.getID(), otherId);
        return isSemiOneSided(otherChain);
    }

    /**
     * Returning false makes any existing partner role count as two-sided, so a missing partner
     * chain throws in getOtherChain.
     */
    protected boolean isSemiOneSided(Chain<T, ?> otherChain) {
        return false;
    }

    @Override
    public String toString() {
        return "RemoteChainEnd[role=" + role.getID() + ", chainedid=" + otherId + "]";
    }
}
