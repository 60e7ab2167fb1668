/*
 * Holds a copied component's type ID as its signature alongside the clip data; both fields are
 * final.
 */
package com.milaren.core.saveload.clipboard;

public class ComponentClip {
	public final String signature;
	public final SLClip clip;
		
	public ComponentClip(String signature, SLClip clip) {
		this.signature = signature;
		this.clip = clip;
	}
}
