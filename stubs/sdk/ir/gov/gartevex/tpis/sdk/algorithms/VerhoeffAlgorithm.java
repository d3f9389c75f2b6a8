/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.algorithms;

import org.apache.commons.validator.routines.checkdigit.CheckDigitException;
import org.apache.commons.validator.routines.checkdigit.VerhoeffCheckDigit;

/** Verhoeff check digit over a decimal string. */
public class VerhoeffAlgorithm implements ErrorDetectionAlgorithm {
    @Override
    public String generateCheckDigit(String check) {
        try {
            return VerhoeffCheckDigit.VERHOEFF_CHECK_DIGIT.calculate(check);
        } catch (CheckDigitException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public boolean validateCheckDigit(String check) {
        return VerhoeffCheckDigit.VERHOEFF_CHECK_DIGIT.isValid(check);
    }
}
