/*
 * Maps four Boolean options (service expired, automatic renew, prepaid, pay per use) to a service
 * renewal type. It compares an NTuplet4 of the options with each constant's tuple in declaration
 * order, and main's checks expect a null in a constant's pattern to accept either value. main and
 * combination check the table: combination walks all 16 true/false rows and fails when two
 * constants other than ARCHIVE match one row, then main asserts that fixed inputs resolve as
 * expected.
 */
package com.veldeza.payments.enums;

import com.veldeza.payments.utils.NTuplet4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum RenewServiceTypeEnum {
	/**
	 * The argument order is serviceExpired, automaticRenew, prepaid, payPerUse, which follows the
	 * constructor and not the order in which the fields are declared.
	 */
	BASIC(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE),
	BASIC_PREPAID(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE),
	PAY_PER_USE(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE),
	PAY_PER_USE_PREPAID(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE),
	PAY_PER_USE_REGULAR(Boolean.FALSE, null, null, Boolean.TRUE),
	ARCHIVE(Boolean.TRUE, Boolean.FALSE, null, null);
	
	/**
	 * These are declared in a different order from the constructor; only the tuple's order matters
	 * for matching.
	 */
	private final Boolean automaticRenew,prepaid,payPerUse,serviceExpired;
	private final NTuplet4<Boolean,Boolean,Boolean,Boolean> combination;
	
	RenewServiceTypeEnum(Boolean serviceExpired, Boolean automaticRenew, Boolean prepaid, 
			Boolean payPerUse) {
		this.serviceExpired = serviceExpired;
		this.automaticRenew = automaticRenew;
		this.prepaid = prepaid;
		
		this.payPerUse = payPerUse;
		
		this.combination = new NTuplet4<Boolean, Boolean, Boolean, Boolean>(serviceExpired,automaticRenew, prepaid,payPerUse);
	}
	
	public Boolean isAutomaticRenew() {
		return this.automaticRenew;
	}
	
	public Boolean isPrepaid() {
		return this.prepaid;
	}
	
	public Boolean isPayPerUse() {
		return this.payPerUse;
	}
	
	public Boolean isServiceExpired() {
		return this.serviceExpired;
	}

	public NTuplet4<Boolean, Boolean, Boolean, Boolean> getCombination() {
		return combination;
	}
	
	/**
	 * Returns the first constant in declaration order whose tuple compares equal, or null when
	 * none does. This enum has no all-null constant, so options that match nothing give null.
	 */
	public static RenewServiceTypeEnum fromOptions(Boolean serviceExpired, Boolean automaticRenew,
			Boolean prepaid, Boolean payPerUse) {
		NTuplet4<Boolean, Boolean, Boolean, Boolean> t = new NTuplet4<>(serviceExpired, automaticRenew, prepaid, payPerUse);
		for (RenewServiceTypeEnum e : RenewServiceTypeEnum.values()) {
			if (e.getCombination().compareTo(t) == 0) {
				return e;
			}
		}
		
		return null;
	}

	public static void main(String[] args) {
		List<Boolean> values = Arrays.asList(Boolean.FALSE,Boolean.TRUE);
		int cols = 4;
		
		List<Boolean> lstRef = new ArrayList<Boolean>();
		for (int i  = 0; i < cols; i++) {
			lstRef.add(values.get(0));
		}  
		
		// The passes cover 2, 2, 4 and 8 rows, so each of the 16 four-column rows appears once; in
		// pass i, column i is TRUE and the higher columns are still FALSE.
		for (int i = 0; i < cols; i++) {
			combination(i,lstRef,values,true);
		}
		
		// ARCHIVE holds null for prepaid and payPerUse, and main expects it for a null, FALSE or
		// TRUE prepaid as long as automaticRenew is FALSE.
		RenewServiceTypeEnum e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.FALSE,null,null);
		if (e != ARCHIVE) {
			throw new RuntimeException("ARCHIVE not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,null);
		if (e != ARCHIVE) {
			throw new RuntimeException("ARCHIVE not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.FALSE,Boolean.TRUE,null);
		if (e != ARCHIVE) {
			throw new RuntimeException("ARCHIVE not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE);
		if (e != BASIC) {
			throw new RuntimeException("BASIC not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.TRUE,Boolean.TRUE,Boolean.FALSE);
		if (e != BASIC_PREPAID) {
			throw new RuntimeException("BASIC_PREPAID not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.TRUE,Boolean.FALSE,Boolean.TRUE);
		if (e != PAY_PER_USE) {
			throw new RuntimeException("PAY_PER_USE not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.TRUE,Boolean.FALSE,Boolean.TRUE);
		if (e != PAY_PER_USE) {
			throw new RuntimeException("PAY_PER_USE not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.TRUE,Boolean.TRUE,Boolean.TRUE,Boolean.TRUE);
		if (e != PAY_PER_USE_PREPAID) {
			throw new RuntimeException("PAY_PER_USE_PREPAID not matched, found "+e);
		}
		
		// PAY_PER_USE_REGULAR is expected whenever serviceExpired is FALSE and payPerUse is TRUE,
		// with automaticRenew null and prepaid null, FALSE or TRUE.
		e = RenewServiceTypeEnum.fromOptions(Boolean.FALSE,null,null,Boolean.TRUE);
		if (e != PAY_PER_USE_REGULAR) {
			throw new RuntimeException("PAY_PER_USE_REGULAR not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.FALSE,null,Boolean.FALSE,Boolean.TRUE);
		if (e != PAY_PER_USE_REGULAR) {
			throw new RuntimeException("PAY_PER_USE_REGULAR not matched, found "+e);
		}
		
		e = RenewServiceTypeEnum.fromOptions(Boolean.FALSE,null,Boolean.TRUE,Boolean.TRUE);
		if (e != PAY_PER_USE_REGULAR) {
			throw new RuntimeException("PAY_PER_USE_REGULAR not matched, found "+e);
		}
	}
	
	// Walks all boolean combinations of the columns and reports which renew types match each one
	public static void combination(int col, List<Boolean> lstRef, List<Boolean> values, boolean b) {
		if (col == 0) {
			for (int z = 0; z < values.size(); z++) {
				lstRef.set(col, values.get(z));
				String msg = "";
				for (int i = lstRef.size()-1; i >= 0; i--) {
					msg += " "+convert(lstRef.get(i));
				}

				System.out.println(msg);
				boolean alreadyFound = false;
				
				// Index 3 is serviceExpired and index 0 is payPerUse; for example, row [T,F,T,T]
				// gives (T,T,F,T), which exactly matches PAY_PER_USE.
				NTuplet4<Boolean,Boolean,Boolean,Boolean> tRef = new NTuplet4<>(lstRef.get(3), lstRef.get(2),lstRef.get(1), lstRef.get(0));
				for (RenewServiceTypeEnum e : RenewServiceTypeEnum.values()) {
					
					if (e.getCombination().compareTo(tRef) == 0) {
						// A repeat throws unless the repeated constant is ARCHIVE, so any other
						// pair of constants sharing a row stops the run.
						if (alreadyFound) {
							System.out.println("duplicated renew type "+e);
							if (!Arrays.asList(
									RenewServiceTypeEnum.ARCHIVE
									).contains(e)) {
								throw new RuntimeException("duplicated renew type "+e);
							}
						} else {
							System.out.println("found renew type "+e);
						}
						alreadyFound = true;
					}
					
				}
			}
		} else {
			int tmp = col-1;
			// Only the top call (b true) skips FALSE for its column, and the shared row keeps its
			// values between calls.
			for (int z = b ? 1 : 0; z < values.size(); z++) {
				lstRef.set(col, values.get(z));
				combination(tmp,lstRef,values,false);
			}
		}
	}

	/**
	 * Uses the same T/F/N letters as the plan type uses for its printed rows.
	 */
	public static String convert(Boolean v) {
		if (v == null) {
			return "N";
		}
		
		if (v) {
			return "T";
		}
		
		return "F";
	}

}
