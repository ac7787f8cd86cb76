package com.veldeza.common.gpsr;

/**
 * getValue returns the constant's name, so for example GHS01 gives "GHS01".
 */
public enum HazardPittogram {
	GHS01,//Explosive
	GHS02,//Flammable
	GHS03,//Oxidizing
	GHS04,//Compressed Gas
	GHS05,//Corrosive
	GHS06,//Acute Toxicity
	GHS07,//Exclamation Mark
	GHS08,//Health Hazard
	GHS09;//Environmental Hazard

	public String getValue() {
		return this.name();
	}
}
