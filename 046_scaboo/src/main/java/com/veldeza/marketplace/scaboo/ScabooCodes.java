/*
 * Subclasses the generic codes type for Scaboo and hands the given credential bundle straight to
 * its constructor.
 */
package com.veldeza.marketplace.scaboo;

import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.GenericCodes;

public class ScabooCodes extends GenericCodes {

    public ScabooCodes(CredentialBundle credentialBundle) {
        super(credentialBundle);
    }

}
