package com.milaren.exporter;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runs the exporters, data transformers and groupers defined in the currently loaded config file,
 * and looks them up by name.
 */
public interface ExporterController {

  /**
   * Adds an exporteroutputlistener to listen for any data returned from
   * the exporterscript.
   * @param listener ExporterOutputListener to be added.
   */
  void addExporterOutputListener(ExporterOutputListener listener);

  /**
   * Removes an exporteroutputlistener.
   * @param listener ExporterOutputListener to be removed.
   */
  void removeExporterOutputListener(ExporterOutputListener listener);

  /**
   * Gets a list of all exporter names specified in the currently loaded
   * configfile.
   * @return List of all Exporter names specified.
   */
  List<String> getAllExporters();

  /**
   * Deprecated, use runExporter instead.
   * <p/>
   * Runs an exporter from the currently loaded configfile with the specified
   * name.
   * @param exporterName Name of the exporter to run.
   * @see com.milaren.exporter.ExporterController#runExporter(String)
   */
  @Deprecated
  String getExporterData(String exporterName);

  /**
   * Runs an exporter from the currently loaded configfile with the specified
   * name and returns any data returned by it.
   * Data returned by the exporter script can be read by using an
   * exporterlistener.
   * @param exporterName Name of the exporter to run.
   * @return Output result string from the script.
   */
  String runExporter(String exporterName);

  /**
   * Runs an exporter filtered by a selected set of componentIds.
   * Data returned by the exporter script can be read by using an
   * exporterlistener.
   *
   * @param exporterName Name of the exporter to run.
   * @param componentIds Ids of the components to export.
   * @return Output result string from the script.
   */
  String runExporter(String exporterName, Collection<String> componentIds);

  /**
   * @see com.milaren.exporter.ExporterController#runExporter(String, java.util.Collection)
   * @param exporterName name of the exporter to run
   * @param componentIds list of component ids to the dte
   * @param exporterParams parameters which can be accessed in the exporter
   * @return result of the exporter
   */
  String runExporter(String exporterName,
                     Collection<String> componentIds,
                     Map<String, String> exporterParams);

  String getExporterExtension(String exporterName);

  /**
   * Runs an exporter from the currently loaded configfile with the specified
   * name and sends the result to the url.
   * @param exporterName Name of the exporter to run.
   * @param url URL to where data should be posted.
   */
  void runExporter(String exporterName, URL url);

  /**
   * By its parameters, combines the component filter of runExporter(String, Collection) with the
   * URL target of runExporter(String, URL).
   */
  void runExporter(String exportername, Collection<String> componentIds, URL url);

  /**
   * The exist* checks take the same names the run and format methods use, so a name can be checked
   * before use.
   */
  boolean existExporter(String exporterName);
  
  boolean existDataTransformer(String dteName);
  
  boolean existGrouper(String grouper);
  
  String formatDteAsString(String dataTransformer, Collection<String> groupNames);

  /**
   * Returns one byte array per entry, produced from the named exporter and data transformer.
   */
  List<byte[]> generateFiles(String exporterName, String dteName);
}
