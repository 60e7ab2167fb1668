/*
 * Carries an exporter's name and its output text from the event source to ExporterOutputListener
 * callbacks.
 */
package com.milaren.exporter;

import java.util.EventObject;

public class ExporterOutputEvent extends EventObject {

  private String name = null;
  private String output = null;

  public ExporterOutputEvent(Object source, String exporterName, String output) {
    super(source);
    name = exporterName;
    this.output = output;
  }

  public String getOutput() {
    return output;
  }

  public String getName() {
    return name;
  }
}
