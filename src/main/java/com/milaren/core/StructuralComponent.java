/*
 * Tracks one component's connections, keyed by the component at the other end, and derives from
 * them its master, parent, link-parent and cross-lock relations. connect saves a connection and
 * sets master, parent or link parent according to this component's role in it. disconnect removes
 * it, clears those roles, and may delete or re-place the component when its parent side goes away.
 * A link parent spreads to every component reachable through active link connections. isolate
 * disconnects everything, starting with the master.
 */
package com.milaren.core;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.connection.Connection;
import com.milaren.core.state.RoleVar;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StructuralComponent
{
	private static final Logger logger = LoggerFactory.getLogger(StructuralComponent.class);
	/**
	 * The owning component; every role query on a connection (isParent, isChild, isSlave,
	 * isMaster) is asked from its side.
	 */
	final private ComponentState comp;
	/**
	 * Keyed by the peer component, so at most one connection per peer is held and a second one to
	 * the same peer replaces the first. It starts as the shared empty map, which rejects put, so
	 * saveConnection passes it through newIfEmpty first.
	 */
	private Map<BaseComponent, Connection> connections = Collections.emptyMap();
	private Connection master = null;
	private Connection parent = null;
	/**
	 * It may hold a connection this component is not an end of, because propagateLinkParent hands
	 * the same connection to every neighbour in the link mesh.
	 */
	private Connection linkParent;
	/**
	 * Cross-locking connections touching this component, kept without duplicates; an empty list
	 * means not cross-locked.
	 */
	private List<Connection> xLocks = Collections.emptyList();
	private boolean isChildOfLinkOwner;
	private boolean isLinkMeshed = false;
	/**
	 * Defaults describe an unlinked component until updateLinkMeshFlags recomputes them.
	 */
	private boolean isRootOfLinkMesh = true;
	private boolean isLeafOfLinkMesh = true;
	private boolean isMeshPointInLinkMesh = false;

	public StructuralComponent(ComponentState c)
	{
		comp = c;
	}
	
	protected String getID()
	{
		return comp.getID();
	}

	public Connection getConnection(BaseComponent id)
	{
		return connections.get(id);
	}

	public Iterable<Connection> getConnections()
	{
		return connections.values();
	}

	/**
	 * Returns the shared empty list when there are no connections and a new list otherwise, so
	 * callers must not add to an empty result.
	 */
	protected List<ComponentState> getOtherEnd(List<Connection> connections)
	{
		List<ComponentState> result = Collections.emptyList();
		for(Connection connection : connections)
		{
			ComponentState other = getOtherEnd(connection);
			if(result.isEmpty())
				result = new ArrayList<ComponentState>();
			result.add(other);
		}
		return result;
	}

	protected ComponentState getOtherEnd(Connection connection)
	{
		return (ComponentState) connection.getOtherEnd(comp);
	}
	
	/**
	 * Keeps only link connections that are neither non-connected nor disconnecting, so links being
	 * torn down no longer count as mesh edges.
	 */
	protected List<Connection> getLinkConnections()
	{
		List<Connection> links = Collections.emptyList();
		for(Connection con : this.getConnections())
		{
			if(con.isLink() && !con.isNonConnected() && !con.isDisconnecting())
			{
				if(links.isEmpty())
					links = new ArrayList<Connection>();
				links.add(con);
			}
		}
		return links;
	}
	
	/**
	 * Four cases: null over null does nothing; a new value over an existing one is refused (logged
	 * only if it differs) and not propagated; null over a value clears it and spreads null; a
	 * value over none is stored and spread. The refusal ends the recursion: with A–B–C linked, A
	 * stores con and calls B, B stores it and calls A (already set, returns) and C, and C's call
	 * back to B returns.
	 */
	protected void setLinkParentConnection(Connection con)
	{
		if(con == null && linkParent == null)
			return;
		else if (con != null && linkParent != null)
		{
			if(con != linkParent)
				logger.error("{} already has a linkParent : {}", this.getID(), linkParent);
			return;
		}

		linkParent = con;

		propagateLinkParent(con);
	}
	
	protected void propagateLinkParent(Connection con)
	{
		for(ComponentState other : getOtherEnd(getLinkConnections()))
		{
			other.setLinkParentConnection(con);
		}
	}
	
	/**
	 * Unlike getLinkParentConnection, this treats a non-connected link parent as absent.
	 */
	boolean hasLinkParent()
	{
		return (this.linkParent != null) && !linkParent.isNonConnected();
	}
	
	Connection getLinkParentConnection()
	{
		return this.linkParent;
	}

	/**
	 * Null always clears; a non-null value is refused while a parent exists, so the first parent
	 * is kept until it is cleared.
	 */
	protected void setParentConnection(Connection con)
	{
		if (con != null && parent != null)
		{
			logger.error("{} already has a parent : {}", this.getID(), parent);
			return;
		}

		parent = con;
	}

	/**
	 * Logs when a parent is present but not connected, then reports true only for a connected
	 * parent.
	 */
	boolean hasParent()
	{
		if(this.parent != null)
		{
				if(!this.parent.isConnected())
				{
					if(this.parent.isNonConnected())
					{
						logger.error("There is a parent, but called after 'cleanup' of parent connection. Why not removed? Status is "+Connection.CONNECTIONSTATUS(this.parent.getStatus()));
					}
					else
					{
						logger.warn(DebugController.DEV," - There is a parent, but the Status is "+Connection.CONNECTIONSTATUS(this.parent.getStatus())+". Probably a dev mistake. Parent connection : {}",this.parent);
					}
				}
		}
		
		
		return (this.parent != null) && this.parent.isConnected();
	}

	/**
	 * Looser than hasParent: a parent connection in any status other than non-connected counts.
	 */
	boolean hasParentConnection()
	{
		return (this.parent != null) && !this.parent.isNonConnected();
	}

	final protected Connection getParentConnection()
	{
		return this.parent;
	}

	final protected BaseComponent getParentComponent()
	{
		if (parent == null)
			return null;

		return parent.getParent();
	}

	final protected RoleVar getParentVar()
	{
		if (parent == null)
			return null;

		return parent.getParentVar();
	}

	boolean hasMaster()
	{
		return (this.master != null) && this.master.isConnected();
	}

	protected void setMasterConnection(Connection con)
	{
		if (con != null && master != null)
		{
			logger.error("{} already has a master : {}", getID(), master);
			return;
		}

		master = con;
	}

	final protected Connection getMasterConnection()
	{
		return this.master;
	}

	/**
	 * The master is taken as the parent end of the master connection.
	 */
	final protected BaseComponent getMasterComponent()
	{
		if (master == null)
			return null;

		return master.getParent();
	}

	private BaseComponent getConnectionKey(Connection con)
	{
		return con.getOtherEnd(comp);
	}

	protected void saveConnection(Connection con)
	{
		// The key must be computed the same way in removeConnection, or the entry cannot be found
		// again.
		BaseComponent id = getConnectionKey(con);
		if (id == null)
		{
			logger.error("no identifying key found for {}", "saveConnection." + getID(), con);
		}
		else
		{
			connections = CollectionInitializer.newIfEmpty(connections);
			connections.put(id, con);
		}
	}

	/**
	 * Returns false when no entry exists for the peer; disconnect uses that to skip all further
	 * teardown.
	 */
	protected boolean removeConnection(Connection con)
	{
		if(connections.remove(getConnectionKey(con)) == null)
			return false;
		return true;
	}

	void dispose()
	{
		// Iterates the live map and resets it afterwards; master, parent and link-parent fields
		// are left as they are.
		for(Connection con : StructuralComponent.this.getConnections())
		{
			con.cleanUp();
		}
		connections = Collections.emptyMap();
	}

	/**
	 * Any exception from a disconnect is logged and ends the loop, so connections after the
	 * failing one stay connected.
	 */
	protected void isolate()
	{
		if(connections.isEmpty())
			return;
		
		logger.debug(DebugController.SUBIN, "isolate.{}", getID());
		try
		{
			// master
			if (hasMaster())
			{
				Connection masterConnection = getMasterConnection();
				// A master connection no longer in the map is taken to be disconnecting already
				// and is not disconnected twice.
				if (connections.containsValue(masterConnection))
				{
					masterConnection.disconnect();
				}
				else
				{
					// The master component is cast to GenericComponent only to log whether it is
					// deleting.
					logger.debug(DebugController.NOTE, "isolate.{}: master is already being disconnected : {}/{}", getID(), getMasterComponent(), ((GenericComponent)getMasterComponent()).isDeleting());
				}
			}

			// iterate over a copy, since disconnecting modifies the map
			Map<BaseComponent, Connection> temp = new HashMap<BaseComponent, Connection>(connections);
			for (Object element : temp.values())
			{
				Connection con = (Connection) element;
				// The master connected above no longer counts as connected in the copy, so it is
				// skipped here.
				if(!con.isConnected())
				{
					logger.debug(DebugController.NOTE, "isolate.{}: Connection already disconnected: {}", this.getID(), con);
					continue;
				}
				con.disconnect();
			}
		}
		catch (Exception ex)
		{
			logger.error("isolate." + getID(), ex);
		}
		logger.debug(DebugController.SUBOUT, "isolate.{}", getID());
	}

	/**
	 * Children here are the far ends of connections where this component is the master side, of
	 * any connection kind.
	 */
	List<ComponentState> getVisualChildren()
	{
		if(connections.isEmpty())
			return Collections.emptyList();
		List<ComponentState> visual = new ArrayList<ComponentState>();
		for (Connection con : this.getConnections())
		{
			if (!con.isMaster(this.comp))
				continue;
			visual.add(con.getChildAsComponent());
		}
		return visual;
	}

	/**
	 * Only sub and subsystem connections where this component is the parent count;
	 * getNumberOfChildren counts the same set.
	 */
	List<Component> getChildren()
	{
		if(connections.isEmpty())
			return Collections.emptyList();
		List<Component> children = new ArrayList<Component>();
		for (Connection con : this.getConnections())
		{
			if(!con.isSub() && !con.isSubSystem())
				continue;
			if(con.isParent(this.comp))
				children.add(con.getChildAsComponent());
		}
		return children;
	}

	List<Component> getSubLinked()
	{
		if(connections.isEmpty())
			return Collections.emptyList();
		List<Component> children = new ArrayList<Component>();
		for (Connection con : this.getConnections())
		{
			if(con.isSubLink())
			{
				if(con.isParent(this.comp))
					children.add(con.getChildAsComponent());
			}
		}
		return children;
	}

	int getNumberOfChildren()
	{
		return this.getChildren().size();
	}
	
	
	/**
	 * Rebuilds the mesh still reachable over active links after con is gone. If con's far end is
	 * no longer in it and no member is a sub-link child of a link owner, the link parent is
	 * cleared across the mesh. With A–B–C and C such a child, removing A–B from B gives mesh {B,
	 * C}; A is missing but C keeps the link parent.
	 */
	protected void removeLinkParent(Connection con)
	{
		List<ComponentBase> others = new ArrayList<ComponentBase>();
		buildLinkMesh(others);
		ComponentState other = getOtherEnd(con);
		if(!others.contains(other))
		{
			if(!isChildOfLinkOwner(others))
				setLinkParentConnection(null);
		}
	}
	
	protected boolean isChildOfLinkOwner(List<ComponentBase> other)
	{
		for(ComponentBase each : other)
		{
			if(each.isChildOfLinkOwner())
				return true;
		}
		return false;
	}
	
	/**
	 * Depth-first walk; the contains check stops revisits, so cycles in the mesh end the
	 * recursion.
	 */
	public void buildLinkMesh(List<ComponentBase> mesh)
	{
		if(mesh.contains(this.comp))
			return;

		mesh.add(this.comp);
		for(ComponentState c :this. getOtherEnd(getLinkConnections()))
		{
			c.buildLinkMesh(mesh);
		}
	}
	
	protected boolean isLinkMeshed()		{ return this.isLinkMeshed; }
	protected boolean isRootOfLinkMesh()	{ return this.isRootOfLinkMesh; }
	protected boolean isLeafOfLinkMesh()	{ return this.isLeafOfLinkMesh; }
	protected boolean isMeshPointInLinkMesh(){ return this.isMeshPointInLinkMesh; }
	
	protected boolean isChildOfLinkOwner()	{ return this.isChildOfLinkOwner; }

	protected void copyXLockingConnections(StructuralComponent other)
	{
		logger.debug(DebugController.TEST, "DEBUGGING #14512 copyXLock to '{}' from {}", this.comp, other.comp);
		for (Connection con : other.getXLockingConnections())
		{
			this.addXLockingConnection(con);
		}
	}

	/**
	 * Duplicates are detected with equals, so adding the same connection twice keeps one entry.
	 */
	protected void addXLockingConnection(Connection con)
	{
		if(this.xLocks.contains(con))
			return;
		logger.debug(DebugController.TEST, "DEBUGGING #14512 AddXLock to '{}' : {}", this.comp, con);
		xLocks = CollectionInitializer.newIfEmpty(xLocks);
		xLocks.add(con);
	}

	private Iterable<Connection> getXLockingConnections()
	{
		return this.xLocks;
	}

	/**
	 * A null argument drops every cross-lock at once instead of removing one.
	 */
	protected void removeLockingConnection(Connection con)
	{
		if(con == null)
		{
			xLocks = Collections.emptyList();
			return;
		}
		xLocks.remove(con);
	}

	protected boolean isXLocked()
	{
		return !xLocks.isEmpty();
	}

	/**
	 * Connected cross-locking connections are added on both ends and non-cross-locking ones
	 * removed from both; a cross-locking connection that is not connected is skipped, so it is
	 * neither added nor removed.
	 */
	protected void updateXLockingConnections()
	{
		for (Connection con : this.getConnections())
		{
			ComponentBase parent = con.getParentAsComponent();
			ComponentBase child = con.getChildAsComponent();
			if(con.isCrossLocking())
			{
					if (!con.isConnected())
					{
						logger.info("CHANGED BEHAVIOR. Not adding XlockingConnection '{}', because the status is not connected.", con);
						continue;
					}

					parent.addXLockingConnection(con);
					child.addXLockingConnection(con);
			}
			else
			{
				parent.removeXLockingConnection(con);
				child.removeXLockingConnection(con);
			}
		}
	}
	

	/**
	 * Counts link connections in any status, so after disconnect removes one it is no longer
	 * counted. Root needs no link towards a master and exactly one link: a component that is the
	 * parent end of one link gives meshed=true, root=true, leaf=false, mesh point=false, while two
	 * such links make root false.
	 */
	private void updateLinkMeshFlags()
	{
		isLinkMeshed = false;
		isRootOfLinkMesh = true;
		isLeafOfLinkMesh = true;

		boolean isRootOfLinkChain = true;
		int numberOfLinks = 0;
		boolean hasLinkToSlave = false;
		boolean hasLinkToMaster = false;
		for (Connection con : getConnections())
		{
			if (con.isLink())
			{
				numberOfLinks++;
				if (con.isParent(this.comp))
				{
					hasLinkToSlave = true;
				}
				else if (con.isChild(this.comp))
				{
					hasLinkToMaster = true;
				}
			}
		}

		isLinkMeshed = (numberOfLinks > 0);
		isRootOfLinkChain = !hasLinkToMaster;
		isRootOfLinkMesh = isRootOfLinkChain && (numberOfLinks == 1);
		isLeafOfLinkMesh = !hasLinkToSlave;
		isMeshPointInLinkMesh = numberOfLinks >= 3;
		
		logger.debug(DebugController.NOTE, "updateLinkMeshFlags on "+this.comp+" : meshed="+this.isLinkMeshed+", root="+isRootOfLinkMesh+", tail="+isLeafOfLinkMesh);
	}

	/**
	 * Order matters: the connection leaves the map first so that mesh rebuilding and flag counting
	 * below no longer see it.
	 */
	final void disconnect(Connection con)
	{
		if (!removeConnection(con))
		{
			logger.error("failed to find connection : {}", "disconnect." + getID(), con);
			return;
		}
		if (!con.isGeometric())
			logger.debug(DebugController.NOTE, "disconnecting {} non-visually", this.getID());

		if (this.getMasterConnection() == con)
			this.setMasterConnection(null);

		if (this.getParentConnection() == con)
			this.setParentConnection(null);

		if (con.isSubLink())
		{
			this.isChildOfLinkOwner = false;
			this.setLinkParentConnection(null);
		}

		// Only the child end reacts, and not when it is itself being deleted, so a deletion does
		// not trigger a second delete or re-place.
		if (!con.isMaster(comp))
		{
			if (con.isChild(comp))
			{
				if (comp.isDeleting())
				{
					logger.debug(DebugController.NOTE, "due to myself deleting. Ignoring : {}", comp);
				}
				else
				{
					handleDisconnectParent(con);
				}
			}
		}

		// removeLinkParent runs before updateLinkMeshFlags, so link-parent clearing uses the mesh
		// already without this link.
		if (con.isLink())
		{
			this.removeLinkParent(con);
			this.updateLinkMeshFlags();
		}
	}

/**
 * One-shot guard: the next delete decision in handleDisconnectParent is skipped and the flag
 * resets to false.
 */
private boolean notDeleteOnDisconnectParent = false;

public void notDeleteOnDisconnectParent(boolean flag){
	notDeleteOnDisconnectParent = flag;
}
	
	
	/**
	 * Never reset here, so once set every later geometric link, association or sub-link parent
	 * loss deletes instead of re-placing.
	 */
	private boolean hasLostLinkOwner;
	void markLostLinkOwner()
	{
		this.hasLostLinkOwner = true;
	}

	/**
	 * Sub connections always delete; subsystem ones delete only while the parent end is a deleting
	 * component; geometric link, association or sub-link ones re-place the component in the world,
	 * or delete once the link owner is lost. Other kinds leave the component alone.
	 */
	private void handleDisconnectParent(Connection con)
	{
		boolean delete = false;
		boolean replace = false;
		if(con.isSub())
		{
			logger.trace(DebugController.MARK, "{} is a subcomponent so delete", this.getID());
			delete = true;
		}
		else if (con.isSubSystem())
		{
			BaseComponent ssParent = con.getParent();
			if(ssParent.isComponent())
				delete = ((ComponentState)ssParent).isDeleting();
		}
		else if ((con.isLink() || con.isAssociation() || con.isSubLink()) && con.isGeometric())
		{
			if(hasLostLinkOwner)
			{
				delete = true; // force delete this one..
			}
			else
				replace = true;
		}
			
		if(delete)
		{
			if(notDeleteOnDisconnectParent)
			{
				notDeleteOnDisconnectParent = false;
				return;
			}
			this.comp.delete();
		}
		else if (replace)
		{
			logger.trace(DebugController.MARK, "disconnecting {} as Slave. Found myself without a master, so promoting myself to root.", this.getID());
			this.comp.getWorld().rePlaceInWorld(this.comp);
		}
	}

	/**
	 * Saving first matters: propagateLinkParent below walks getLinkConnections, which must already
	 * include the new link to reach the new neighbour.
	 */
	final protected void connect(Connection con)
	{
		saveConnection(con);

		if(con.isSlave(comp))
			setMasterConnection(con);
		
			if(con.isChild(comp))
			{
				if(!con.isAssociation() && !con.isLink() && !con.isSubLink()) // note! subLink handled below too
					setParentConnection(con);
			}
		
		// handle sublink also as a link..
		
		if(con.isChild(comp))
		{
			// A sub-link child takes the sub-link as its link parent and spreads it across its
			// mesh, while its parent connection stays unset.
			if(con.isSubLink())
			{
				this.setLinkParentConnection(con);
				this.isChildOfLinkOwner = true;
			}
		}

		if (con.isLink())
		{
			// A component that already had a link parent pushes it over the new link, so a newly
			// joined neighbour inherits it.
			if (this.hasLinkParent())
			{
				this.propagateLinkParent(this.getLinkParentConnection());
			}
			this.updateLinkMeshFlags();
		}
	}
	
	/**
	 * If both con and the master are null the equality check passes and the null check reports the
	 * missing master.
	 */
	boolean freeMaster(Connection con)
	{
		Connection mymaster = this.getMasterConnection();
		if (con != mymaster)
		{
			logger.error("called with another connection than the master on : {}", this);
			return false;
		}

		if (mymaster == null)
		{
			logger.error("no master found on : {}", this);
			return false;
		}

		this.setMasterConnection(null);
		return true;
	}

	void clearMaster()
	{
		this.setMasterConnection(null);
	}

	/**
	 * The link parent component is the parent end of the link-parent connection; a non-connected
	 * one yields null.
	 */
	public ComponentState getLinkParent()
	{
		if(!hasLinkParent())
			return null;
		
		return 	(ComponentState) getLinkParentConnection().getParent();
	}
}
