package com.milaren.core.frame;

import com.milaren.core.proto.StateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific data for the {@link TubeController}.
 * Defines the variables controlling the DOF's.
 * 
 * <p>
 * The actual referenced variables are declared in the nested {@link DOFData}
 * class.
 * 
 */
public class TubeElementData extends StateData {
  
  /**
   * Nested class {@code DOFData} associates a variable with a scale and
   * a type describing which degree of freedom is written to the variable,
   * eg. {@code "x"}, {@code "-y"}, {@code "length"}, ...
   * If the type is prefixed with {@code "-"}, then the value
   * set is negated. 
   */
  public static class DOFData {
    private static final Logger logger = LoggerFactory.getLogger(TubeElementData.class.getName());

    String doftype;
    String refvar;
    float scale;
    /**
     * order defaults to 1. sortDofs puts higher orders first.
     */
    int order = 1;
    float offset = 0.0f;
    /**
     * @param offset the offset to set
     */
    public void setOffset(float offset) {
      this.offset = offset;
    }
    /**
     * @param order the order to set
     */
    public void setOrder(int order) {
      this.order = order;
    }
    

    /**
     * A null refvar or doftype is logged but still stored. TubeController skips a null refvar.
     */
    public DOFData(String refvar, String doftype, float scale) {
      if(refvar == null)
        logger.error("no refvar specified");
      if(doftype == null)
        logger.error("no doftype specified");
      this.refvar = refvar;
      this.doftype = doftype;
      this.scale = scale;
    }

  }

  /**
   * Starts as the shared immutable empty list, and addDof swaps in an ArrayList on the first add.
   * Nothing may be added through getDofs before that.
   */
  private List<DOFData> dofs = Collections.emptyList();

  /**
   * Construct leaf DOF information. <code>TubeElementData</code> contains
   * no other {@code StateData} elements. 
   * 
   * @param id the name/id of this element 
   * @param varid
   */
  public TubeElementData(String id, String varid) {
    super(id, id);
  }
  
  public void addDof(DOFData dof) {
    if(dofs.isEmpty())
      dofs = new ArrayList<>();
    dofs.add(dof);
  }
  
  /**
   * Returns the list itself, not a copy.
   */
  public List<DOFData> getDofs() {
    return dofs;
  }
  
  public void sortDofs() {
    Comparator<TubeElementData.DOFData> cmp = new Comparator<TubeElementData.DOFData>() {

      /* (non-Javadoc)
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      @Override
      public int compare(DOFData e1, DOFData e2) {
        // e1 and e2 are swapped, which gives descending order: orders 1, 2, 3 sort to 3, 2, 1.
        // Collections.sort is stable, so equal orders keep their insertion order.
        final int n1 = e2.order;
        final int n2 = e1.order;
        return n1 < n2 ? -1 : n1 == n2 ? 0 : 1;
      }
    };
    Collections.sort(dofs, cmp);
  }
}
