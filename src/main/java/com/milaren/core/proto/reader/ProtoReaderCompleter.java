/*
 * Builds a CompleterData from a completer tag whose id defaults to "completer". Each "complete"
 * subtag becomes a CompleteData, in document order, with its proto properties, dataset settings
 * and type. Any other subtag is logged and skipped.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.complete.CompleteData;
import com.milaren.core.complete.CompleterData;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderCompleter extends ProtoReaderGeneral {

	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderCompleter.class.getName());

	static CompleterData parseCompleters(final Tag tag, final ProtoReaderModel parser) {
		CompleterData data = new CompleterData();
		parseProto(data, tag, "completer");

		for (Tag subTag : tag) {
			if (subTag.nameIs("complete")) {
				CompleteData cd = new CompleteData(parser);
				parseProto(cd, subTag, subTag.getName());
				parseDataset(cd, subTag);
				String typestr = subTag.getParameter("type");
				// The type comes straight from the subtag's "type" attribute and is passed on
				// unchecked.
				cd.setCompleterType(typestr); // TODO handle unknown-exception
				data.addComplete(cd);
			} else {
				logger.error("unrecognized subtag : {} in {}", subTag.getName(), tag.getName());
			}
		}

		return data;
	}
}
