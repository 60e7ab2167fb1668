/*
 * Static helpers for text files and for JAXB XML conversion of exchange data. Every failure is
 * logged, not thrown, so callers get a fallback value instead of an exception. Reading returns the
 * text gathered so far, unmarshalling returns null, and marshalling returns whatever was written
 * before the error.
 */
package com.milaren.core.subsystem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubSystemHelper {
    private static final Logger logger = LoggerFactory.getLogger(SubSystemHelper.class);

    public static void writeToFile(String filePath, String content) {
        // FileWriter with a path uses the platform default charset and replaces any existing file.
        try (OutputStreamWriter writer = new FileWriter(filePath)) {
            writer.write(content);
        }
        catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static String readFromFile(String filePath) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                // Every line gains "\n", so "a\r\nb" reads as "a\nb\n" and a file without a final
                // line break gains one.
                sb.append("\n");
                line = br.readLine();
            }
        }
        catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // On an I/O error this is the text read before the failure, possibly the empty string.
        return sb.toString();
    }

    public static <T> T unmarshalExchangeData(String filecontent, Class<T> type) {
        T data = null;
        try {
            // A new context is built for the requested type on each call.
            JAXBContext context = JAXBContext.newInstance(type);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // parse without DTDs and external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(filecontent));
            // Unmarshalling against the declared type returns its value even when the root element
            // is not registered for that class.
            data = unmarshaller.unmarshal(reader, type).getValue();
        }
        catch (JAXBException | XMLStreamException e) {
            // Only the content and type are logged; data stays null.
            logger.error("Could not unmarshal string\n{}\n to {}.", filecontent, type);
        }
        return data;
    }
    
    public static <T> String marshalExchangeData(T data) {
    	// The runtime class of data selects the JAXB context, so data must not be null.
    	Class<? extends Object> type = data.getClass();
        StringWriter writer = new StringWriter();
        try {
            JAXBContext context = JAXBContext.newInstance(type);
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(data,writer);
        }
        catch (JAXBException e) {
            logger.error("Could not marshal POJO, {}\n\n{}", type, e.getMessage());
        }
        // After a marshalling error this may be empty or partial XML.
        return writer.toString();
    }
}
