/*
 * Checked signal that the supplier API answered 401 to a call.
 */
package com.veldeza.supplier.italjapan.rest;

public class ItaljapanUnauthorizedException extends Exception {
}
