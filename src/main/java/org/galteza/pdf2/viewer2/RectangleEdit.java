/*
 * Undoable edit for an annotation rectangle change made through a RectangleDragger. Undo restores
 * the old rectangle and redo reapplies the new corners, and both then rebuild the annotation. Its
 * name is the look-and-feel's internal-frame Move or Size button text.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.UIManager;
import javax.swing.undo.AbstractUndoableEdit;

class RectangleEdit extends AbstractUndoableEdit
{
    /**
     * True for a move, false for a resize; it only chooses the presentation name.
     */
    final boolean move;
    final AnnotationComponentFactory.RectangleDragger outer;
    final float[] oldRect;
    final float x1;
    final float y1;
    final float x2;
    final float y2;

    RectangleEdit(AnnotationComponentFactory.RectangleDragger outer, boolean move, float[] oldRect, float x1, float y1, float x2, float y2)
    {
        this.outer = outer;
        this.move = move;
        this.oldRect = oldRect;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public String getPresentationName()
    {
        return move ? UIManager.getString("InternalFrameTitlePane.moveButtonText") : UIManager.getString("InternalFrameTitlePane.sizeButtonText");
    }

    public void undo()
    {
        // super.undo throws CannotUndoException when the edit cannot be undone, which leaves the
        // annotation untouched.
        super.undo();
        // With no old rectangle, undo only rebuilds the annotation and keeps its current
        // rectangle.
        if(oldRect != null)
            this.outer.annotation.setRectangle(this.oldRect[0],this.oldRect[1],this.oldRect[2],this.oldRect[3]);
        this.outer.annotation.rebuild();
    }

    public void redo()
    {
        super.redo();
        this.outer.annotation.setRectangle(this.x1,this.y1,this.x2,this.y2);
        this.outer.annotation.rebuild();
    }
}
