/*
 * Maps a plan's five Boolean options (service expired, prepaid, regular, price overwrite, variable
 * rule none) to a plan type. Each constant keeps its options both as fields and as one NTuplet5.
 * fromOptions compares a tuple of the caller's options with each constant's tuple in declaration
 * order, and main's checks expect a null in a constant's pattern to accept either value. main and
 * combination check the table: combination walks all 32 true/false rows and fails when two
 * constants other than NONE match one row, then main asserts that fixed inputs resolve to the
 * expected types.
 */
package com.veldeza.payments.enums;

import com.veldeza.payments.utils.NTuplet5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum PaymentPlanTypeEnum {
	/**
	 * The arguments are, in order, serviceExpired, prepaid, regular, priceOverwrite and
	 * variableRuleNone; the tuple keeps this order, and fromOptions takes its options in the same
	 * order.
	 */
	FLAT(Boolean.TRUE, Boolean.FALSE, null, Boolean.TRUE, null),
	FLAT_PREPAID(Boolean.FALSE, Boolean.TRUE, null, Boolean.TRUE, null),
	FLEX_FIXED(Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE),
	FLEX_FIXED_PREPAID(Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null),
	FLEX_VARIABLE(Boolean.TRUE, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE),
	FLEX_VARIABLE_REGULAR(null, null, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE),
	
	/**
	 * Every option is null. Because it is declared last, it is reached only when no earlier
	 * constant compares equal, and main expects it for inputs such as F F T T null and T T T T
	 * null.
	 */
	NONE(null, null, null, null, null);
	
	private final Boolean serviceExpired, prepaid, regular, priceOverwrite, variableRuleNone;
	/**
	 * Holds the same five values as the fields, packed so that a single compareTo decides a match.
	 */
	private final NTuplet5<Boolean,Boolean,Boolean,Boolean,Boolean> combination;
	
	PaymentPlanTypeEnum(Boolean serviceExpired, Boolean prepaid, Boolean regular, Boolean priceOverwrite, Boolean variableRuleNone) {
		
		this.serviceExpired = serviceExpired;
		this.prepaid = prepaid;
		this.regular = regular;
		this.priceOverwrite = priceOverwrite;
		this.variableRuleNone = variableRuleNone;
		
		this.combination = new NTuplet5<Boolean,Boolean,Boolean,Boolean,Boolean>(serviceExpired, prepaid,regular, priceOverwrite, variableRuleNone);
	}
	
	/**
	 * Returns the first constant, in declaration order, whose tuple compares equal to the given
	 * options, or null when none does; reordering the constants can therefore change which one is
	 * returned.
	 */
	public static PaymentPlanTypeEnum fromOptions(Boolean serviceExpired, Boolean prepaid,
			Boolean regular, Boolean priceOverwrite,
			Boolean variableRuleNone) {
		NTuplet5<Boolean,Boolean,Boolean,Boolean,Boolean> t = new NTuplet5<>(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		for (PaymentPlanTypeEnum e : PaymentPlanTypeEnum.values()) {
			if (e.getCombination().compareTo(t) == 0) {
				return e;
			}
		}
		
		return null;
		
	}
	
	public Boolean isServiceExpired() {
		return this.serviceExpired;
	}

	public Boolean isPrepaid() {
		return this.prepaid;
	}
	public Boolean isRegular() {
		return this.regular;
	}
	public Boolean isPriceOverwrite() {
		return this.priceOverwrite;
	}
	
	public Boolean isVariableRuleNone() {
		return this.variableRuleNone;
	}
	
	public NTuplet5<Boolean, Boolean, Boolean, Boolean, Boolean> getCombination() {
		return combination;
	}

	/**
	 * Runs the exhaustive duplicate scan, then asserts a fixed list of inputs; any mismatch throws
	 * a RuntimeException naming the constant that was found.
	 */
	public static void main(String[] args) {
		List<Boolean> values = Arrays.asList(Boolean.FALSE,Boolean.TRUE);
		int cols = 5;
		
		// A shared scratch row that starts all FALSE; index 4 is serviceExpired and index 0 is
		// variableRuleNone, and combination changes it in place.
		List<Boolean> lstRef = new ArrayList<Boolean>();
		for (int i  = 0; i < cols; i++) {
			lstRef.add(values.get(0));
		}  
		
		// Pass i sets column i to TRUE, leaves the higher columns at FALSE and lets the lower
		// columns vary. The passes cover 2, 2, 4, 8 and 16 rows, 32 in all, each once; pass 0 also
		// yields the all-FALSE row.
		for (int i = 0; i < cols; i++) {
			combination(i,lstRef,values,true);
		}
		
		// FLAT
		Boolean serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone;
		PaymentPlanTypeEnum eFound;
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		regular = Boolean.FALSE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = null;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT) {
			throw new RuntimeException("FLAT not matched, found "+eFound);
		}
		
		// FLAT
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		regular = Boolean.FALSE;
		priceOverwrite = Boolean.TRUE;
		// A non-null value where FLAT holds null is still expected to give FLAT.
		variableRuleNone = Boolean.TRUE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT) {
			throw new RuntimeException("FLAT not matched, found "+eFound);
		}
		
		// FLAT
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		regular = Boolean.FALSE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = Boolean.FALSE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT) {
			throw new RuntimeException("FLAT not matched, found "+eFound);
		}
		
		
		// FLEX_FIXED
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		// The input is null here in the same slot where FLEX_FIXED holds null.
		regular = null;
		priceOverwrite = Boolean.FALSE;
		variableRuleNone = Boolean.TRUE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLEX_FIXED) {
			throw new RuntimeException("FLEX_FIXED not matched, found "+eFound);
		}
		
		// FLEX_VARIABLE
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		regular = Boolean.FALSE;
		priceOverwrite = Boolean.FALSE;
		variableRuleNone = Boolean.FALSE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLEX_VARIABLE) {
			throw new RuntimeException("FLEX_VARIABLE not matched, found "+eFound);
		}
				
		// FLAT_PREPAID
		eFound = PaymentPlanTypeEnum.fromOptions(Boolean.FALSE,Boolean.TRUE,Boolean.FALSE,Boolean.TRUE,null);
		if (eFound != FLAT_PREPAID) {
			throw new RuntimeException("FLAT_PREPAID not matched, found "+eFound);
		}
		
		// FLEX_FIXED_PREPAID
		eFound = PaymentPlanTypeEnum.fromOptions(Boolean.FALSE,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,Boolean.TRUE);
		if (eFound != FLEX_FIXED_PREPAID) {
			throw new RuntimeException("FLEX_FIXED_PREPAID not matched, found "+eFound);
		}
		
		// FLEX_VARIABLE_REGULAR
		eFound = PaymentPlanTypeEnum.fromOptions(Boolean.FALSE,null,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE);
		if (eFound != FLEX_VARIABLE_REGULAR) {
			throw new RuntimeException("FLEX_VARIABLE_REGULAR not matched, found "+eFound);
		}
		
		// serviceExpired TRUE against FLEX_VARIABLE_REGULAR's null is still expected to match;
		// FLEX_VARIABLE is passed over because its regular is FALSE.
		serviceExpired = Boolean.TRUE;
		prepaid = null;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.FALSE;
		variableRuleNone = Boolean.FALSE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLEX_VARIABLE_REGULAR) {
			throw new RuntimeException("FLEX_VARIABLE_REGULAR not matched, found "+eFound);
		}
		
		
		serviceExpired = Boolean.FALSE;
		prepaid = Boolean.TRUE;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = Boolean.FALSE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT_PREPAID) {
			throw new RuntimeException("FLAT_PREPAID not matched, found "+eFound);
		}
		
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = Boolean.FALSE;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT) {
			throw new RuntimeException("FLAT not matched, found "+eFound);
		}
		
		// serviceExpired FALSE rules out FLAT, prepaid FALSE rules out FLAT_PREPAID, and every
		// other typed constant has priceOverwrite FALSE, so only NONE is left.
		serviceExpired = Boolean.FALSE;
		prepaid = Boolean.FALSE;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = null;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != NONE) {
			throw new RuntimeException("NONE not matched, found "+eFound);
		}
		
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.FALSE;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = null;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT) {
			throw new RuntimeException("FLAT not matched, found "+eFound);
		}
		
		serviceExpired = Boolean.FALSE;
		prepaid = Boolean.TRUE;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = null;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != FLAT_PREPAID) {
			throw new RuntimeException("FLAT_PREPAID not matched, found "+eFound);
		}
		
		// With both serviceExpired and prepaid TRUE, the input fits neither FLAT (prepaid FALSE)
		// nor FLAT_PREPAID (serviceExpired FALSE), so NONE is expected.
		serviceExpired = Boolean.TRUE;
		prepaid = Boolean.TRUE;
		regular = Boolean.TRUE;
		priceOverwrite = Boolean.TRUE;
		variableRuleNone = null;
		eFound = PaymentPlanTypeEnum.fromOptions(serviceExpired,prepaid,regular,priceOverwrite,variableRuleNone);
		if (eFound != NONE) {
			throw new RuntimeException("NONE not matched, found "+eFound);
		}
		
		
	}
	
	// Walks all boolean combinations of the columns and reports which plan types match each one
	public static void combination(int col, List<Boolean> lstRef, List<Boolean> values, boolean b) {
		// Base case: b is ignored here, the last column takes each value in turn, and each row is
		// printed with index 4 first before being tested against every constant.
		if (col == 0) {
			for (int z = 0; z < values.size(); z++) {
				lstRef.set(col, values.get(z));
				String msg = "";
				for (int i = lstRef.size()-1; i >= 0; i--) {
					msg += " "+convert(lstRef.get(i));
				}

				System.out.println(msg);
				boolean alreadyFound = false;
				
				// Reads the row in reverse so that the first slot is index 4; for example, row
				// [F,T,F,F,T] becomes (T,F,F,T,F) and prints as " T F F T F".
				NTuplet5<Boolean,Boolean,Boolean,Boolean,Boolean> tRef = new NTuplet5<>(lstRef.get(4), lstRef.get(3),lstRef.get(2), lstRef.get(1), lstRef.get(0));
				for (PaymentPlanTypeEnum e : PaymentPlanTypeEnum.values()) {
					
					if (e.getCombination().compareTo(tRef) == 0) {
						// A second match on the same row prints a notice but throws only when the
						// repeated constant is not NONE, so two typed constants sharing a row stop
						// the run.
						if (alreadyFound) {
							System.out.println("duplicated payment plan type "+e);
							if (!Arrays.asList(PaymentPlanTypeEnum.NONE).contains(e)) {
								throw new RuntimeException("duplicated payment plan type "+e);
							}
						} else {
							System.out.println("found payment plan type "+e);
						}
						alreadyFound = true;
					}
					
				}
			}
		} else {
			int tmp = col-1;
			// Only the top call has b true, so the leading column tries TRUE alone while deeper
			// calls try FALSE and then TRUE. The row is shared, so each column keeps the last
			// value set after the call returns.
			for (int z = b ? 1 : 0; z < values.size(); z++) {
				lstRef.set(col, values.get(z));
				combination(tmp,lstRef,values,false);
			}
		}
	}

	/**
	 * Formats an option for the printed rows: null as N, TRUE as T and FALSE as F.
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
