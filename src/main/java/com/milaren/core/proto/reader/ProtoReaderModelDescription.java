/*
 * Builds ModelDescriptionData from a modeldescription tag. The model type, product-model id and
 * product-model name come from attributes. Version, location and product selector subtags are
 * parsed by the private helpers, and any other subtag is logged as an error and skipped. The
 * subtags of a version tag become compatibility entries appended to its VersionData.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.LocationData;
import com.milaren.core.proto.ModelDescriptionData;
import com.milaren.core.proto.ProductSelectorData;
import com.milaren.core.proto.VersionData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderModelDescription extends ProtoReaderGeneral {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.reader.ProtoReaderModelDescription");
	
	static ModelDescriptionData parse (Tag tag) {
		
		ModelDescriptionData modelDesc = new ModelDescriptionData();
		
		String type = tag.getParameter("type", "standard");
		String pmId = tag.getParameter("pmid", "default");
		String pmName = tag.getParameter("pmname");
		
		// When pmid is absent, or literally default, the id falls back to pmname, which may itself
		// be null.
		if (pmId.equals("default")) pmId = pmName;
		
		modelDesc.setModelType(type);
		modelDesc.setPmName(pmName);
		modelDesc.setPmId(pmId);
		
		// A repeated version, location or productselector subtag overwrites the earlier one
		// through its setter.
		for (Iterator<Tag> iterator = tag.createSubTagIterator();iterator.hasNext();) {
			Tag subTag = iterator.next();
			if (subTag.nameIs("version")) {
				VersionData ver = parseVersion(subTag);
				modelDesc.setVersionData(ver);
			} else if (subTag.nameIs("location")) {
				LocationData loc = parseLocation(subTag);
				modelDesc.setLocationData(loc);
			} else if (subTag.nameIs("productselector")) {
				ProductSelectorData psd = parseSelector(subTag);
				modelDesc.setProductSelectorData(psd);
			} else {
				logger.error("unrecognized tag: {}",subTag.getName());
			}
		}
		return modelDesc;
	}
	
	private static LocationData parseLocation(Tag t) {
		LocationData loc = new LocationData();
		// Each missing attribute is stored as the string default rather than as null.
		String country = t.getParameter("country","default");
		String language = t.getParameter("language","default");
		String location = t.getParameter("location", "default");

		loc.setCountry(country);
		loc.setLanguage(language);
		loc.setLocation(location);
		return loc;
	}
	
	private static ProductSelectorData parseSelector(Tag t){
		ProductSelectorData ps = new ProductSelectorData();
		String pmworldvar = t.getParameter("pmworldvar");
		String pmvworldvar = t.getParameter("pmvworldvar");
		// Missing world variables are only logged; the selector is still built and may hold null
		// values.
		if(pmworldvar==null||pmvworldvar==null) logger.error("parseSelector: pmworldvar, pmvworldvar must be set!");
		
		ps.setPmWorldVar(pmworldvar);
		ps.setPmvWorldVar(pmvworldvar);
		return ps;
	}
	
	private static VersionData parseVersion(Tag tag) {
		VersionData vd = null;
		String major = tag.getParameter("major");
		String minor = tag.getParameter("minor");
		String build = tag.getParameter("build");
		final String DEFAULT_VALUE = "0";
		// If any of the three is missing, all three are reset to 0, so major=2 minor=1 without
		// build becomes 0.0.0 rather than a mix of given and default parts.
		if (major == null || minor == null || build == null) {
			major = DEFAULT_VALUE;
			minor = DEFAULT_VALUE;
			build = DEFAULT_VALUE;

			logger.warn("parseVersion: Major, Minor and build must be set!");
		}
		 vd = new VersionData(ParserUtil.parseInt(major), ParserUtil.parseInt(minor), ParserUtil.parseInt(build));

		 String message=null;
		 // Every subtag counts as a compatibility entry whatever its name, with its text content
		 // as the message; unlike the main version, missing numbers here are only logged and not
		 // defaulted, so null reaches parseInt.
		 for (Iterator<Tag> iterator = tag.createSubTagIterator();iterator.hasNext();) {
				Tag subTag = iterator.next();
				major = subTag.getParameter("major");
				minor = subTag.getParameter("minor");
				build = subTag.getParameter("build");
				if (major == null || minor == null || build == null) {
					logger.error("parseVersion (compability): Major, Minor and build must be set!");
				}
				message = subTag.getContent();
				vd.addCompability(ParserUtil.parseInt(major), ParserUtil.parseInt(minor), ParserUtil.parseInt(build),message);
		 } 

		return vd;

	}
}
