package com.milaren.core.dnd;

/* This class contains the action which is triggered on a drop.
 * The action depends on the type of the object which is dropped.
 * 
 */
interface DropAction {
		/**
		 * Returns whether the action succeeded; isLegal() says whether it may be run at all.
		 */
		boolean execute();
		boolean isLegal();
		long getDragId();
		public enum DropActionType { COMPONENT_MOVECONNECT, COMPONENT_COPY }
}
