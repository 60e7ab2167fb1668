/*
 * Mutable holder passed to dragBegin and dragEnd that groups the three nodes involved in a drag:
 * the cursor, the dragged component, and a copy of that component. It performs no checks, so any
 * field may be null, and each setter simply replaces the reference.
 */
package com.milaren.visual;

public class DragAndDropVisualContext {
    
    private VisualNode dragCursor;
    private VisualNode draggedComponent;
    private VisualNode draggedComponentCopy;
    
    public DragAndDropVisualContext(VisualNode dragCursor, VisualNode draggedComponent, VisualNode draggedComponentCopy) {
        this.dragCursor = dragCursor;
        this.draggedComponent = draggedComponent;
        this.draggedComponentCopy = draggedComponentCopy;
    }
    
    public VisualNode getDragCursor() {
        return dragCursor;
    }

    public void setDragCursor(VisualNode dragCursor) {
        this.dragCursor = dragCursor;
    }

    public VisualNode getDraggedComponent() {
        return draggedComponent;
    }

    public void setDraggedComponent(VisualNode draggedComponent) {
        this.draggedComponent = draggedComponent;
    }

    public VisualNode getDraggedComponentCopy() {
        return draggedComponentCopy;
    }

    public void setDraggedComponentCopy(VisualNode draggedComponentCopy) {
        this.draggedComponentCopy = draggedComponentCopy;
    }
}
