package renviLio.cases;

/**
 * A rack layout that can be built, checked and have its behaviors activated.
 */
public interface Case {

  /**
   * Convert from as-is to 'this' by inserting, deleting and connecting
   * components on the rack
   */
  void construct();

  /**
   * Whether all components and roles are connected within the boundaries of this
   * case
   */
  boolean isHonoured();

  /**
   * Activate behaviors present in this case
   */
  void refreshBehaviors();
}
