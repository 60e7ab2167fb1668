/*
 * Mutable holder with the fixed id "productselector" and the type PRODUCT_SELECTOR_DATA, carrying
 * two world variable names set after construction.
 */
package com.milaren.core.proto;

public class ProductSelectorData extends Proto {

	private String pmWorldVar;
	private String pmvWorldVar;

	public ProductSelectorData() {
		super("productselector", PRODUCT_SELECTOR_DATA);
	}

	public String getPmWorldVar() {
		return pmWorldVar;
	}

	public void setPmWorldVar(String pmWorldVar) {
		this.pmWorldVar = pmWorldVar;
	}

	public String getPmvWorldVar() {
		return pmvWorldVar;
	}

	public void setPmvWorldVar(String pmvWorldVar) {
		this.pmvWorldVar = pmvWorldVar;
	}

}
