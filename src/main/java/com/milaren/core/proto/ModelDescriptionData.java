/*
 * Mutable description of a model, with the fixed id "modeldescription" and the type
 * MODEL_DESCRIPTION_DATA. Its version, location, product selector and pm fields start null and are
 * filled through setters after construction.
 */
package com.milaren.core.proto;

public class ModelDescriptionData extends Proto {
	
	private VersionData versionData;
	private LocationData locationData;
	private ProductSelectorData productSelector;
	
	private String modelType; // equals Selector if model is a selector
	private String pmName;
	private String pmId;

	private static final String SELECTOR = "selector";
	
	public ModelDescriptionData() {
		super("modeldescription", MODEL_DESCRIPTION_DATA);
	}
	
	public String getModelType() {
		return modelType;
	}
	
	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public VersionData getVersionData() {
		return versionData;
	}

	public void setVersionData(VersionData versionData) {
		this.versionData = versionData;
	}

	public LocationData getLocationData() {
		return locationData;
	}

	public void setLocationData(LocationData locationData) {
		this.locationData = locationData;
	}

	public ProductSelectorData getProductSelectorData() {
		return productSelector;
	}

	public void setProductSelectorData(ProductSelectorData productSelectorData) {
		this.productSelector = productSelectorData;
	}
	
	public boolean isSelector() {
		// modelType must be set before this call, because it is dereferenced. The comparison
		// ignores case, so "Selector" also counts.
		return modelType.equalsIgnoreCase(SELECTOR);	// will get true if interpretermodeltype is 'selector'
	}

	public String getPmName() {
		return pmName;
	}

	public void setPmName(String pmName) {
		this.pmName = pmName;
	}

	public String getPmId() {
		return pmId;
	}

	public void setPmId(String pmId) {
		this.pmId = pmId;
	}
}
