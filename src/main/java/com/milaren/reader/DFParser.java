package com.milaren.reader;

import com.milaren.core.system.io.FileReader;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses an XML data file (model, config, script, saved scene, ...) into a read-only {@link TagDom} tree.
 */
public class DFParser {

	private static final Logger logger = LoggerFactory.getLogger(DFParser.class.getName());

	private final Reader reader;

	/** Name of the source, only used in messages. */
	private final String name;

	/**
	 * @param reader the XML text; it is closed by {@link #parse()}
	 * @param name name of the source, used in messages
	 */
	public DFParser(Reader reader, String name) {
		this.reader = reader;
		this.name = name;
	}

	/**
	 * Opens the file through {@link FileReader}, so encrypted and gzipped files are decoded.
	 * @param url the file to parse
	 * @throws IOException if the file cannot be opened
	 */
	public DFParser(URL url) throws IOException {
		this(FileReader.openFile(url), url.toString());
	}

	/**
	 * Parses the whole input and closes the reader.
	 * @return the root tag
	 * @throws IOException if the input cannot be read or is not well-formed XML
	 */
	public Tag parse() throws IOException {
		logger.trace("parsing {}", name);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// CDATA sections become text, which TagDom reads as content
			factory.setCoalescing(true);
			// external entities and DTDs are not fetched
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ParseErrorHandler());
			Document document = builder.parse(new InputSource(reader));
			return new TagDom(document.getDocumentElement());
		} catch (SAXParseException e) {
			throw new IOException(name + ", line " + e.getLineNumber() + ", column " + e.getColumnNumber()
					+ ": " + e.getMessage(), e);
		} catch (SAXException e) {
			throw new IOException(name + ": " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(name + ": " + e.getMessage(), e);
		} finally {
			reader.close();
		}
	}

	/**
	 * Logs warnings and fails on errors, instead of the default printing to stderr.
	 */
	private class ParseErrorHandler implements ErrorHandler {

		@Override
		public void warning(SAXParseException e) {
			logger.warn("{}, line {}: {}", name, e.getLineNumber(), e.getMessage());
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}
	}
}
