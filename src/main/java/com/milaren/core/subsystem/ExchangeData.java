/*
 * Carries a subsystem's signature parameters and TOA holder IDs for XML exchange, with only the
 * signature list bound to XML.
 */
package com.milaren.core.subsystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML Transformer object, contains the signature and a list of all holders of
 * TOA variables.
 */
@XmlRootElement(name = "subsystemexchange")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExchangeData {

	private static final Logger logger = LoggerFactory.getLogger(ExchangeData.class);

	@XmlElementWrapper(name = "signature")
	@XmlElementRef
	private Collection<SignatureParameter> signature;

	/**
	 * Transient fields are skipped by JAXB, so after unmarshalling through the no-argument
	 * constructor this map stays empty and toaHolders stays null.
	 */
	private transient Map<String, Collection<SignatureParameter>> signatures = new HashMap<>();
	private transient Set<String> toaHolders;

	public ExchangeData() {
	}

	public ExchangeData(Collection<SignatureParameter> signature, Set<String> toaHolders) {
		if (signature != null) {
			this.signature = signature;
		} else {
			logger.error("Signature was null. Setting empty signature.");
			this.signature = new ArrayList<>();
		}

		this.toaHolders = toaHolders != null ? toaHolders : new HashSet<>();

		// group the signature parameters by the id of their source holder
		for (final SignatureParameter sp : this.signature) {
			final String sourceHolderId = sp.getSourceHolderId();

			Collection<SignatureParameter> holderSignatures = null;
			// A null source holder ID is kept as a HashMap null key rather than rejected.
			if (signatures.containsKey(sourceHolderId)) {
				holderSignatures = signatures.get(sourceHolderId);
			} else {
				holderSignatures = new ArrayList<>();
				signatures.put(sourceHolderId, holderSignatures);
			}
			holderSignatures.add(sp);
		}

	}

	public Map<String, Collection<SignatureParameter>> getSignatures() {
		return signatures;
	}

	public Collection<SignatureParameter> getSignature() {
		return signature;
	}

	public Set<String> getTOAHolders() {
		return toaHolders;
	}

	@Override
	public String toString() {
		final String _signature = signature.stream().map(s -> "\t" + s).collect(Collectors.joining("\n"));
		return "Signature:\n" + _signature + "\n" +
				"TOA-Holders:\n\t" + toaHolders + "\n";
	}
}
