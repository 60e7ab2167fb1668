package com.milaren.core.proto;

/**
 * The location of a product model (country, language and location name),
 * read from the 'location' tag of the model description.
 */
public class LocationData extends Proto {

	private String country = "default";
	private String language = "default";
	private String location = "default";

	public LocationData() {
		super("location", LOCATION_DATA);
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
