/*
 * Gives read access to a named dataset. It has existence checks for protos, tables, lists,
 * constants and grid tables, and getters for their contents. The two default methods pair an exist
 * check with its getter, so callers receive an Optional.
 */
package com.milaren.core.api;

import com.milaren.core.proto.GridTable;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.util.Selectable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Interface providing access to datasets */
public interface Dataset extends Selectable {
  public boolean existProto(String name);

  public boolean existTable(String name);

  public boolean existList(String name);

  public boolean existConstant(String name);

  public List<String> getListAsStrings(String name);

  public String getConstantValue(String name);

  public String lookupInTable(String table, String key);

  public Map<String, String> getTableAsMap(String name);

  public boolean existGridTable(String name);

  public GridTable getGridTable(ResourceLocator locator, String libraryName);

  /**
   * getConstantValue is only called when existConstant is true. A missing constant gives an empty
   * Optional, and so does an existing one whose value is null, through ofNullable.
   */
  public default Optional<String> lookUpConstant(String key) {
    String value = null;
    if (existConstant(key)) value = getConstantValue(key);
    return Optional.ofNullable(value);
  }

  /**
   * Same pattern for lists: existList guards getListAsStrings, and a missing list gives
   * Optional.empty().
   */
  public default Optional<Collection<String>> lookUpList(String key) {
    Collection<String> values = null;
    if (existList(key)) values = getListAsStrings(key);
    return Optional.ofNullable(values);
  }
}
