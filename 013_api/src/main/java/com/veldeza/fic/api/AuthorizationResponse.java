/*
 * Holds one redirect string, fixed at construction and only readable afterwards.
 */
package com.veldeza.fic.api;

public class AuthorizationResponse {
    private final String redirect;

    public AuthorizationResponse(String redirect) {
        this.redirect = redirect;
    }


    public String getRedirect() {
        return redirect;
    }

}
