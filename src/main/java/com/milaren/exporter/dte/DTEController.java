/*
 * Declares queries over named data transformers, groupers, table transforms and organizers,
 * returning ItemRecord lists, ItemSet objects, Group lists or ItemTable objects. Most queries come
 * in pairs, one taking BaseComponent lists and a Facade-suffixed one taking FacadeComponent lists,
 * and many accept either one transformer name or a list of names.
 */
package com.milaren.exporter.dte;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.facade.FacadeComponent;

import java.util.Collection;
import java.util.List;

public interface DTEController {

  /**
   * Each exist check has a matching list getter (getDtes, getGroupers, getTableTransforms), so
   * callers can test a single name or enumerate all of them.
   */
  boolean existDataTransformer(String name);

  List<String> getDtes();

  List<ItemRecord> getRecords(String dteName);

  List<ItemRecord> getRecords(String dteName, String grouper);

  List<ItemRecord> getRecords(String dteName, Collection<String> groupNames);

  List<ItemRecord> getRecords(List<String> dteName, String grouper);

  ItemSet getRecordSet(String dteName, List<BaseComponent> components);

  ItemSet getRecordSetFacade(String dteName, List<FacadeComponent> components);

  ItemSet getRecordSet(List<String> dteNames, List<BaseComponent> components);

  ItemSet getRecordSetFacade(List<String> dteNames, List<FacadeComponent> components);

  ItemSet getRecordSet(String dteName, String grouper);

  ItemSet getRecordSet(List<String> dteName);

  List<ItemSet> getRecordSetsByGroup(String dteName, List<Group> groups);

  List<ItemSet> getRecordSetsByGroup(List<String> dteNames, List<Group> groups);

  boolean existGrouper(String grouper);

  List<String> getGroupers();

  List<Group> getGroups(String grouper, Collection<? extends BaseComponent> comps);

  List<Group> getGroupsFacade(String grouper, Collection<FacadeComponent> comps);

  boolean existTableTransform(String tableTransformName);

  List<String> getTableTransforms();

  List<String> getOrganizers();

  /**
   * Takes and returns a list of item sets, so one organizer's output can feed another.
   */
  List<ItemSet> runOrganizer(String organizerName,
                             List<ItemSet> itemSetList);

  ItemTable getRecordTable(String dteName,
                                String grouper,
                                String columns,
                                String transform);

  /**
   * Java overload resolution sends any List argument to the more specific List form of this pair;
   * only other Collection types reach this one.
   */
  ItemTable getRecordTable(String dteName,
                                List<String> grouper,
                                String columns,
                                Collection<BaseComponent> comps);

  ItemTable getRecordTable(String dteName,
                                List<String> grouper,
                                String columns,
                                List<BaseComponent> comps);

  ItemTable getRecordTableFacade(String dteName,
                                      List<String> grouper,
                                      String columns,
                                      List<FacadeComponent> comps);

  /**
   * The same Collection versus List split applies here and to the two-argument getRecordTable
   * pair.
   */
  ItemTable getRecordTable(String dteName,
                                List<String> grouper,
                                String columns,
                                String transform,
                                Collection<BaseComponent> comps);

  ItemTable getRecordTable(String dteName,
                                List<String> grouper,
                                String columns,
                                String transform,
                                List<BaseComponent> comps);

  ItemTable getRecordTableFacade(String dteName,
                                      List<String> grouper,
                                      String columns,
                                      String transform,
                                      List<FacadeComponent> comps);

  ItemTable getRecordTable(String dteName, Collection<BaseComponent> comps);

  ItemTable getRecordTable(String dteName, List<BaseComponent> comps);

  ItemTable getRecordTableFacade(String dteName, List<FacadeComponent> comps);
}
