/*
 * Builds and exchanges subsystem data: a request carries chain and TOA signature parameters, and a
 * response sends values back for the request's IN parameters. handleRequest keeps the request and
 * writes its OUT parameters into the owner and every descendant. If a completer is present, it
 * then completes the owner and writes the values a second time. createResponse must come after
 * handleRequest: it fills the stored request's IN parameters from the owner's state vector.
 * handleResponse applies the "owner" signature's IN parameters to the owner alone.
 */
package com.milaren.core.subsystem;

import com.milaren.core.ComponentState;
import com.milaren.core.TypicalController;
import com.milaren.core.api.Component;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.frame.FrameComplete;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.TypicalIdVar;
import com.milaren.core.state.custom.TOAGroupVar;
import com.milaren.core.subsystem.data.providers.SignatureProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubSystemExchanger {
	private static final Logger logger = LoggerFactory.getLogger(SubSystemExchanger.class);
	
	//fields
	static final String KEYWORD_OWNER = "owner";
	/**
	 * Source of response values and the only component that chain parameters are ever applied to.
	 */
	private final ComponentState owner;
	/**
	 * Last request given to handleRequest; createResponse reads its parameters and returns null
	 * while this is unset.
	 */
	private ExchangeData exchangeData_persisted_request;
	private final FrameComplete completer;
	
	//the constructor
	public SubSystemExchanger(ComponentState component, FrameComplete completer) {
		this.owner = component;
		this.completer = completer;
	}

	//create the exchange requests & handle the exchange responses
	public ExchangeData createRequest(Collection<ChainData> chains, Collection<TOAGroupVar> toaVars, Set<String> toaHolders) {
		Collection<SignatureParameter> signature = null;
		
		// Signature stays null only when both chains and toaVars are null, so such a request
		// carries just toaHolders; an empty collection still yields a non-null, possibly empty
		// signature.
		if(chains != null || toaVars != null) {
			signature = new ArrayList<>();
			if(chains != null) {
				signature.addAll(SignatureProvider.createChainSignature(owner, chains));
			}
			if(toaVars != null) {
				signature.addAll(SignatureProvider.createToaSignature(owner, toaVars));
			}
		}
		ExchangeData exchangeData = new ExchangeData(signature, toaHolders);
		
		return exchangeData;
	}
	public ExchangeData createResponse() {
		if(exchangeData_persisted_request == null) {
			//no request has been handled yet
			return null;
		}
		Collection<SignatureParameter> signature = exchangeData_persisted_request.getSignature();
		
		// Each IN parameter takes the value ID of the owner variable named by its target; if that
		// variable is missing, the parameter keeps whatever value it arrived with.
		for(SignatureParameter sigParameter : signature) {
			if(sigParameter.getDirection() == Direction.IN) {
				String sourceid = sigParameter.getTarget();
				if(!owner.getStateVector().existVar(sourceid)) {
					logger.error("Source variable not found - id: '{}'",  sourceid);
					continue;
				}
				
				String value = owner.getStateVector().getVar(sourceid).getValue().getID();
				sigParameter.setValue(value);
			}
		}
		// Holders are dropped, so the response carries parameters only.
		ExchangeData exchangeData = new ExchangeData(signature, null);
		
		return exchangeData;
	}
	public void handleRequest(String fileContent) {
		ExchangeData exchangeData = SubSystemHelper.unmarshalExchangeData(fileContent, ExchangeData.class);
		handleRequest(exchangeData);
	}
	public void handleRequest(ExchangeData exchangeData) {
		exchangeData_persisted_request = exchangeData;
		updateSubsystemComponents(exchangeData, Direction.OUT);

		// complete the owner and apply the values again
		if (completer != null) {
		    completer.doComplete(owner);
			// The component list is rebuilt on this call, so the second pass also reaches
			// descendants that exist only after completion.
			updateSubsystemComponents(exchangeData, Direction.OUT);
		}
	}
	public void handleResponse(String fileContent) {
		ExchangeData exchangeData = SubSystemHelper.unmarshalExchangeData(fileContent, ExchangeData.class);
		handleResponse(exchangeData);
	}
	public void handleResponse(ExchangeData exchangeData) {
		Map<String, Collection<SignatureParameter>> signatures = exchangeData.getSignatures();
		
		// A missing "owner" entry gives null, which applySignatureValues treats as nothing to
		// apply.
		Collection<SignatureParameter> ownerSignature = signatures.get(KEYWORD_OWNER);
		applySignatureValues(ownerSignature, owner, Direction.IN);
	}
	
	//helper methods
	private void updateSubsystemComponents(ExchangeData exchangeData, Direction direction) {
		Map<String, Collection<SignatureParameter>> signatures = exchangeData.getSignatures();
		Collection<Component> components = new ArrayList<>();
		components.add(owner);
		components.addAll(owner.getDescendants());
		
		//Update all components INCLUDING the owner!!
		for(Component component : components) {
			// update from groupall
			{
				Collection<SignatureParameter> worldSignature = signatures.get("groupall");
				applySignatureValues(worldSignature, component, direction);
			}
			// update from owner
			{
				Collection<SignatureParameter> ownerSignature = signatures.get(KEYWORD_OWNER);
				applySignatureValues(ownerSignature, component, direction);
			}
			// update from typical
			{
				Optional<TypicalIdVar> typicalMember = TypicalController.isTypicalMember(component);
				if(typicalMember.isPresent()) {
					String typicalId = typicalMember.get().getValue().getID();
					if (typicalId.equals("") || typicalId.equals("notypical")) {
						// This continue moves to the next component; since the typical layer is
						// the last step, only that layer is skipped.
						continue;
					}
					if(!signatures.containsKey(typicalId)) {
						logger.warn("Typical Signature '{}' was not found. No values updated from typical!", typicalId);
						continue;
					}
					
					Collection<SignatureParameter> typicalSignature = signatures.get(typicalId);
					applySignatureValues(typicalSignature, component, direction);
				}
			}
		}
	}
	private void applySignatureValues(Collection<SignatureParameter> signature, Component component, Direction direction) {
		if(signature == null) return; // the holder has no parameters in this exchange
		for(SignatureParameter sigParameter : signature) {
			// An IN parameter names its variable by source, an OUT parameter by target; e.g. an
			// OUT parameter with target "x" writes into variable "x" of the component.
			if(sigParameter.getDirection() != direction) {
				continue;
			}
			
			String varId = null;
			switch(direction) {
				case IN:
					varId = sigParameter.getSource();
					break;
				case OUT:
					varId = sigParameter.getTarget();
					break;
				default:
					continue;
			}
			
			//Note: Chain signatures are always component-unique!!
			if(component != owner) {
				// On a descendant, a chain parameter with target "x" is skipped even if that
				// descendant has "x".
				if(sigParameter.getSetType() == SignatureParameter.SetType.CHAIN) {
					continue;
				}
			}
			
			if(!component.getStateVector().existVar(varId)) {
				logger.warn("Variable '{}' not found on component '{}'", varId, component.getID());
				continue;
			}
			
			StateVar var = component.getStateVector().getVar(varId);
			String value = sigParameter.getValue();
			
			//Note: Constant vars are always component-unique!!
			switch(sigParameter.getSetType()) {
				case CHAIN:
					var.setConstantConstraint(value);
					break;
				case TOA:
					var.setValue(value);
					break;
				default:
					continue;
			}
		}
	}
}
