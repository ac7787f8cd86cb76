/*
 * Immutable pair of username and password; both are set once in the package-private constructor,
 * with no null check, and only read afterwards.
 */
package com.veldeza.supplier.italjapan;

/**
 * Supplier account credentials read from the origin params.
 */
class UserAndPassword {
    private final String username;
    private final String password;

    UserAndPassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
