/*
 * Contract for generating and validating a check digit on a string.
 */
package ir.gov.gartevex.tpis.sdk.algorithms;

public interface ErrorDetectionAlgorithm {

    String generateCheckDigit(String check);

    boolean validateCheckDigit(String check);
}
