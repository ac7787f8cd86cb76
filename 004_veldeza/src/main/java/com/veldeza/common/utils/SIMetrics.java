/*
 * Converts quantities between decimal SI prefixes and between metric and imperial mass units.
 * unitConversion scales by a power of ten taken from the prefixes' exponents, and systemConversion
 * multiplies by a fixed factor. main is a console demonstration: it rounds a product weight up to
 * whole kilograms, then prints it as pounds or as kilograms and grams, depending on a channel
 * code.
 */
package com.veldeza.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SIMetrics {
	
	/**
	 * Each factor multiplies a value in the source unit; g_to_lbs equals kg_to_lbs divided by
	 * 1000.
	 */
	public enum FactorConversion{
		kg_to_lbs(2.2046226218),
		lbs_to_kg(0.45359237),
		g_to_lbs(2.20462262185E-3);
		
		private final Double factor;
		
		FactorConversion(Double factor) {
			this.factor = factor;
		}
		
		public Double getFactor() {
			return this.factor;
		}
	}
	
	/**
	 * multiplier always equals 10 raised to power; unitConversion reads only power.
	 */
	public enum UMPrefix{
		kilo("k","kilo",Math.pow(10.00, 3.00),3),
		hecto("h","kilo",Math.pow(10.00,2.00),2),
		deca("da","kilo", Math.pow(10.00,1.00),1),
		base("","",Math.pow(10.00,0.00),0),
		deci("d","kilo",Math.pow(10.00,-1.00),-1),
		centi("c","kilo",Math.pow(10.00,-2.00),-2),
		milli("m","kilo", Math.pow(10.00, -3.00),-3);
		
		private final String symbol;
		private final String name;
		private final Double multiplier;
		private final Integer power;

		UMPrefix(String symbol,String name,Double multiplier,Integer power){
			this.name=name;
			this.symbol=symbol;
			this.multiplier=multiplier;
			this.power=power;
		}
		
		public String getSymbol() {
			return symbol;
		}

		public String getName() {
			return name;
		}

		public Double getMultiplier() {
			return multiplier;
		}
		
		public Integer getPower() {
			return power;
		}
	}
		
		
	
	/**
	 * Computes value × 10^(from.power − to.power); 5.5 kilo to base gives 5.5 × 10^3 = 5500. A
	 * null value fails on unboxing.
	 */
	public static Double unitConversion(Double value,UMPrefix from, UMPrefix to) {
		return new Double(value.doubleValue()*(Math.pow(10, (from.power-to.power))));
	}
	
	/**
	 * For example, 6 kg with kg_to_lbs gives 6 × 2.2046226218 ≈ 13.23.
	 */
	public static Double systemConversion(Double value, FactorConversion to) {
		return new Double(value.doubleValue()*to.factor.doubleValue());
	}
	
	public static void main(String[] args) throws Exception {
		
		com.veldeza.common.model.db.company.Product product=new com.veldeza.common.model.db.company.Product();
		product.setWeight(5.50);
		String channel_code="US";
			if (product.getWeight()>0 && (channel_code.equalsIgnoreCase("US") || channel_code.equalsIgnoreCase("Canada") || channel_code.equalsIgnoreCase("Australia"))) {		
				boolean isEnglishSystem=channel_code.equalsIgnoreCase("US");
				Double weight=product.getWeight();
				// A unit string starting with "g" in either case is read as grams; any other unit,
				// including an empty one, is read as kilograms.
				UMPrefix factorFrom= !product.getWeight_um().isEmpty() && product.getWeight_um().substring(0,1).equalsIgnoreCase("g")?UMPrefix.base:UMPrefix.kilo;
				int numDecimal=0;
				//Kg
				Double kg=new Double(new BigDecimal(SIMetrics.unitConversion(weight,factorFrom, SIMetrics.UMPrefix.kilo).doubleValue()).setScale(numDecimal,RoundingMode.CEILING).doubleValue());
				System.out.println(kg+"kg");
				if(isEnglishSystem) {
					// 6 kg becomes about 13.23 lbs, which is rounded up to 14.
					BigDecimal value= new BigDecimal(SIMetrics.systemConversion(kg, SIMetrics.FactorConversion.kg_to_lbs).doubleValue()).setScale(numDecimal, RoundingMode.CEILING);
					System.out.println("English");
					//Pounds
					System.out.println(Integer.toString(value.intValue())+"lbs");
					// Takes the fractional part scaled by 10^numDecimal; with numDecimal 0 the
					// rounded value has no fraction, so this prints 0 (14 − 14 = 0).
					Integer oz=(value.subtract(new BigDecimal(value.intValue()))).multiply(new BigDecimal(Math.pow(10, numDecimal))).intValue();

			    	System.out.println(oz.toString()+"oz");
				}else {
					//Kg
					System.out.println("Metric");
					System.out.println(Integer.toString(kg.intValue())+"kg");
					//g
			    	Integer g=(SIMetrics.unitConversion(kg, SIMetrics.UMPrefix.kilo,SIMetrics.UMPrefix.base).intValue())%(SIMetrics.UMPrefix.kilo.getMultiplier().intValue());
			    	System.out.println(g.toString()+"gr");
				}
			}
		
	}
	
}
