/*
 * Defines the top-level access point that hands out the subsystem controllers: save/load, custom
 * data, export, completion, configuration, data sources, service bus client, clipboard, remote IO
 * and visual control. It also offers reset and restart, and a pair of calls to switch visual
 * events off and back on. isReady reports whether the manager is ready.
 */
package com.milaren.core.api;

import com.milaren.core.Datamgr;
import com.milaren.core.complete.CompleteController;
import com.milaren.core.datasource.DataSourceManager;
import com.milaren.core.facade.FacadeConfiguration;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.saveload.SaveLoadManager;
import com.milaren.core.saveload.clipboard.ComponentClipboard;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.RemoteIO;
import com.milaren.exporter.ExporterController;
import com.milaren.exporter.dte.DTEController;
import com.milaren.servicebus.client.JobClient;
import com.milaren.visual.VisualController;

import java.util.List;

/** Manager interface. */
public interface Manager {

  void reset();

  void restart();

  SaveLoadManager getSaveLoadManager();

  CustomDataHandler getCustomDataHandler();

  void disableVisualEvents();

  void enableVisualEvents();

  RuntimeEnvironment getSystem();

  ConfigAPI getConfigAPI();

  ExporterController getExporterController();

  CompleteController getCompleteController();

  Configuration getConfiguration();

  FacadeConfiguration getFacadeConfiguration();

  List<ComponentType> getAllComponents();

  Datamgr getDatamgr();

  DTEController getDTEController();

  /**
   * Deprecated. It returns the core World class, not the api World interface, as the fully
   * qualified name shows.
   */
  @Deprecated
  com.milaren.core.World getWorld();

  boolean isReady();

  DataSourceManager getDataSourceManager();

  JobClient getServiceBusClient();

  ComponentClipboard getClipboard();

  RemoteIO getVbisController();

  boolean isViewerUtilityShortcutsEnabled();

  VisualController getVisualController();
}
