/*
 * Builds a MessageData from a messages tag by adding each message subtag's id and trimmed text
 * content. A message with no id or no content is logged and skipped, and any other subtag name is
 * logged as unrecognized.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.complete.MessageData;
import com.milaren.core.proto.Proto;
import com.milaren.reader.Tag;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderMessages extends ProtoReaderGeneral {
	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.core.proto.reader.ProtoReaderMessages");

	static Proto parseMessages(Tag tag) {
		MessageData msg = new MessageData();
		
		parseProto(msg, tag, "messages");

		// parse the message subtags
		for (Iterator iterator = tag.createSubTagIterator(); iterator.hasNext();) {
			Tag subTag = (Tag) iterator.next();
			
			if (subTag.nameIs("message")) { 
				String id = subTag.getParameter("id");
				if (id == null) {
					logger.error("id is null. Ignoring tag: {}", subTag);
					continue;
				}
				
				String content = subTag.getContent();
				if (content == null) {
					logger.error("content is null. Ignoring tag: {}", subTag);
					continue;
				}

				// Surrounding whitespace is removed, so the content "  Hello \n" is stored as
				// "Hello".
				msg.addMessage(id, content.trim());
			} else
				logger.error("unrecognized subtag : {}", subTag);
		}

		return msg;
	}
}
