/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import ir.gov.gartevex.tpis.sdk.algorithms.ErrorDetectionAlgorithm;

import java.time.Instant;
import java.time.ZoneOffset;

/**
 * 22 characters: the memory ID, the day count since 1970-01-01 as 5 hex digits, the serial as 10
 * hex digits, and a check digit over the decimal form of those three parts.
 */
public class TaxIdProviderImpl implements TaxIdProvider {
    private final ErrorDetectionAlgorithm algorithm;

    public TaxIdProviderImpl(ErrorDetectionAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String generateTaxId(String memoryId, long serial, Instant createDate) {
        long days = createDate.atZone(ZoneOffset.UTC).toLocalDate().toEpochDay();
        StringBuilder decimal = new StringBuilder();
        memoryId.chars().forEach(decimal::append);
        decimal.append(String.format("%06d", days)).append(String.format("%012d", serial));
        return memoryId + String.format("%05X", days) + String.format("%010X", serial)
                + algorithm.generateCheckDigit(decimal.toString());
    }
}
