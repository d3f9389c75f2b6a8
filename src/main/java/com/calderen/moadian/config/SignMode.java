/*
 * Selects the signing source: key and certificate files, or a PKCS#11 token.
 */
package com.calderen.moadian.config;

public enum SignMode {
    FILE,
    TOKEN
}
