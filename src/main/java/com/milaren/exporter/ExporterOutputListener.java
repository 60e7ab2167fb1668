/*
 * Callback interface receiving ExporterOutputEvent objects with an exporter name and output.
 */
package com.milaren.exporter;

public interface ExporterOutputListener {

  void exporterRun(ExporterOutputEvent e);

}
