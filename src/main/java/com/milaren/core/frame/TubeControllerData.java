/*
 * Builds the configuration for a tube frame controller: an update-on-move flag and a tube element
 * whose DOF list the controller reads. setDofTypes derives that element from the reference list,
 * pairing each reference with a DOF type by position.
 */
package com.milaren.core.frame;

import com.google.common.collect.Iterables;
import com.milaren.core.proto.ProtoId;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TubeControllerData extends FrameControllerData {
  private static final Logger logger = LoggerFactory.getLogger(TubeControllerData.class.getName());
  /**
   * When true, the controller also re-tubes whenever a connected component moves.
   */
  public boolean updateonmove = false;
  
  private TubeElementData element = null;
  /**
   * @param id
   * @param reflist
   */
  public TubeControllerData(String id, Iterable<String> reflist) {
    super(FrameControllerType.TUBE, new ProtoId.Builder(id).build());
    setReflist(reflist);
  }
  
  public void setOwnElement(TubeElementData el) {
    if (element != null) {
      logger.warn("overwriting default element : {}", this);
    }
    element = el;
  }
  
  public TubeElementData getOwnElement() {
    return element;
  }

  public void setDofTypes(final String [] doftypes) {
    String[] vars = Iterables.toArray(reflist, String.class);
    // A short or null type array is only logged; for example, with three references and two types,
    // the third gets "default".
    if(doftypes == null || doftypes.length < vars.length) {
      logger.error("found incompatible list of references and doftypes : {}/{}", Arrays.asList(vars), Arrays.toString(doftypes));
    }
    // Replaces any earlier element without the warning that setOwnElement logs.
    element = new TubeElementData(getID(), refvar);
    for (int i = 0; i < vars.length; ++i) {
      String varid = vars[i];
      String type = doftypes == null || i >= doftypes.length ? "default" : doftypes[i];
      TubeElementData.DOFData dof = new TubeElementData.DOFData(varid, type, 1f);
      // Orders are 1-based positions; sortDofs then lists higher orders first.
      dof.setOrder(i+1);
      element.addDof(dof);
    }
    element.sortDofs();
  }
  
  
}
