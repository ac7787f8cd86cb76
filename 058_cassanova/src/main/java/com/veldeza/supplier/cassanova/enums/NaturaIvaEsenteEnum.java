package com.veldeza.supplier.cassanova.enums;

/**
 * Type de esenté d'IVA
 *
 */
public enum NaturaIvaEsenteEnum {
	
	/**
	 * Jackson maps these by constant name, so the JSON must carry values such as "N_1".
	 */
	N_1,
		
	N_2,
		
	N_3,
		
	N_4,
		
	N_5,
		
	N_6,
		
	N_7;
}
