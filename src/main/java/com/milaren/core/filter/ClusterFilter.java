package com.milaren.core.filter;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Dataset;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Filter that provides the possiblity to filter components on their ToA. One of two lists can be provided
 * - include or exclude.
 * The 'exclude' logic is as follows : Only include components that are NOT a part of excluded ToA's
 * The 'include' logic is as follows : Only include components that are a part of included ToA's
 */
public class ClusterFilter implements ComponentFilter {

  private static final String LIST_INCLUDED = "cluster_includedtoas";
  private static final String LIST_EXCLUDED = "cluster_excludedtoas";
  private final List<String> toas_included;
  private final List<String> toas_excluded;

  public ClusterFilter(Dataset data) {
    // A missing list means no restriction. Both lists may be set at once; exclusion is then
    // checked before inclusion.
    toas_included = data.existList(LIST_INCLUDED)
      ? data.getListAsStrings(LIST_INCLUDED)
      : Collections.emptyList();
    toas_excluded = data.existList(LIST_EXCLUDED)
      ? data.getListAsStrings(LIST_EXCLUDED)
      : Collections.emptyList();
  }

  /**
   * Accepts all components if both excluded and included are empty lists. Otherwise filters.
   */
  @Override
  public boolean accept(BaseComponent component) {
    if (toas_excluded.isEmpty() && toas_included.isEmpty()) {
      return true;
    }
    // Exclusion wins, so a component matching both lists is rejected.
    boolean isExcluded = isToa(component, toas_excluded);
    if (isExcluded) {
      return false;
    }
    // Without an include list, everything that is not excluded passes
    return toas_included.isEmpty() || isToa(component, toas_included);
  }

  /**
   * True if the component has any of the listed types of actor. An empty collection gives false.
   */
  private boolean isToa(BaseComponent component, Collection<String> toas) {
    for (String toa : toas) {
      if (component.isTypeOfActor(toa)) {
        return true;
      }
    }
    return false;
  }
}
