/*
 * Exchanges calculation parameters with an external program through files. Export writes the XML
 * text from the base class to one URL; import parses another URL into a tag and hands it to
 * inputParameterTag. Both file names come from DynamicPatternResolver patterns held in a
 * DoubleFileNamer. Patterns without a timestamp are resolved once at construction, while
 * timestamped ones are re-resolved with a shared date before every export. Imported files can be
 * deleted after reading.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.DynamicPatternResolver;
import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationToFileExporter extends CalculationExporterSkeleton{

    private static final Logger logger = LoggerFactory.getLogger(
            "com.milaren.core.state.calculation.CalculationToFileExporter");

    private final RuntimeEnvironment runtimeEnvironment;

    private final BaseComponent component;

   private final boolean deleteAfterRead;
    /**
     * Resolves the names of the import and export files.
    */
    private DoubleFileNamer filenamer;

   public CalculationToFileExporter(String id,
                                    String holderID,
                                    String importUrl,
                                    String exportUrl,
                                    RuntimeEnvironment rte,
                                    ExchangedCalculation buffer,
                                    BaseComponent component,
                                    boolean delete) {
        super(id, holderID, rte, buffer);
        runtimeEnvironment = rte;
        this.component = component;
        filenamer = new DoubleFileNamer(runtimeEnvironment, importUrl, exportUrl);
        deleteAfterRead = delete;

        // Fixed names are resolved once here; timestamped names are resolved only in
        // outputCalculation, so the input name follows the latest export.
        if(! filenamer.useTimestamp()) {
            filenamer.renewUrls(component);
        }
    }

    @Override
    public boolean inputCalculation() throws IOException {
        return inputCalculation(filenamer.inputUrl());
    }

    @Override
    public boolean inputCalculation(URL url) throws IOException {
        Tag inputTag = readFile(url);
        if(inputTag == null) {
            return false;
        }
        boolean flag = super.inputParameterTag(inputTag);
        // The tag is released after inputParameterTag has used it, whatever its result.
        inputTag.cleanup();
        if(deleteAfterRead){
            // A failed delete is only logged; the import result is still returned.
            try {
                runtimeEnvironment.getLocalIO().delete(url);
            } catch (Exception e) {
                logger.error("Unable to address file '" + url +
                             "' locally. Not able to delete it.", e);
            }
        }
        return flag;
    }

    @Override
    public void outputCalculation() throws IOException {
        // Renewing both names with one date before each export lets the next import read the file
        // carrying this export's timestamp.
        if(filenamer.useTimestamp()) {
            filenamer.renewUrls(component);
        }
        outputCalculation(filenamer.outputUrl());
    }

    @Override
    public void outputCalculation(URL url) throws IOException {
        String outputString = super.getCalculationData();
        // With no parameters to export, nothing is written and no error reaches the caller.
        if(outputString == null) {
            return;
        }
        writeFile(outputString, url);
        return;
    }

    private final void writeFile(String content, URL url) throws IOException {
        logger.debug(DebugController.SUBIN, "{}", url);

        try {
            runtimeEnvironment.getLocalIO().save(url, content);
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Exception e) {
            logger.error("Save error: ", e);
            return;
        }
        finally {
            logger.debug(DebugController.SUBOUT, "{}", url);
        }
    }

    /**
     * Reads a file containing a calculation to an xmltag.
     */
    private Tag readFile(URL url) throws IOException {
        DFParser parser = new DFParser( url );
        Tag tag = parser.parse();
        // A wrong root tag yields null, which inputCalculation reports as false.
        if (!tag.nameIs("calculation")) {
            logger.error("root tag not a Calculation : {}", tag);
            return null;
        }
        return tag;
    }

   private static class DoubleFileNamer {
      private DynamicPatternResolver importFileNamer;
      private DynamicPatternResolver exportFileNamer;
      private RuntimeEnvironment rte;

      public DoubleFileNamer(RuntimeEnvironment runtimeEnvironment,
                             String importUrl,
                             String exportUrl) {
         rte = runtimeEnvironment;
         importFileNamer = new DynamicPatternResolver(runtimeEnvironment, importUrl);
         exportFileNamer = new DynamicPatternResolver(runtimeEnvironment, exportUrl);
      }


      public void renewUrls(BaseComponent component) {
         // Both resolvers get the same Date, so the import and export names carry an identical
         // timestamp.
         if(useTimestamp()) {
            Date timestamp = new Date();
            importFileNamer.setTimestamp(timestamp);
            exportFileNamer.setTimestamp(timestamp);
         }
         importFileNamer.resolve(component);
         exportFileNamer.resolve(component);
      }

      public URL outputUrl() {
        return getUrl(exportFileNamer.getResolved());
      }
      public URL inputUrl() {
        return getUrl(importFileNamer.getResolved());
      }

      private URL getUrl(String filename) {
        URL url = rte.getURL(filename);
        // A missing URL is only logged; null is returned to the caller as is.
        if(url == null) {
          logger.error("calculation file={} does not exist. Please create the file.", filename);
        }
        return url;

      }

      public boolean useTimestamp() {
         // Timestamps are in use when either pattern asks for one, and renewUrls then stamps both.
         return importFileNamer.useTimestamp() || exportFileNamer.useTimestamp();
      }
   }
}
