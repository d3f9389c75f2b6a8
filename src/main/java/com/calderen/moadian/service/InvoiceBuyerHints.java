/*
 * Checks the buyer fields of an invoice header against a few rules and returns one readable hint
 * per rule that fires, so an empty list means no rule fired. A second stateless helper scans send
 * warnings for three buyer-related error codes.
 */
package com.calderen.moadian.service;

import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;

import java.util.ArrayList;
import java.util.List;

/**
 * هشدارهای فیلدهای خریدار در سرآمد صورتحساب.
 */
public final class InvoiceBuyerHints {

    /** tob — شخص حقیقی / حقوقی */
    public static final int BUYER_TYPE_NATURAL = 1;
    public static final int BUYER_TYPE_LEGAL = 2;

    private InvoiceBuyerHints() {
    }

    /**
     * @param header سرآمد صورتحساب
     * @return پیام‌های خواندنی؛ خالی یعنی الگوی رایج ثبت مؤدیان رعایت شده
     */
    public static List<String> analyze(HeaderDto header) {
        List<String> hints = new ArrayList<>();
        if (header == null) {
            return hints;
        }
        // trim turns null into an empty string, so the later checks only need isEmpty and never a
        // null check.
        Integer tob = header.getTob();
        String bid = trim(header.getBid());
        String tinb = trim(header.getTinb());
        String bpc = trim(header.getBpc());

        // tob is an Integer, so the null check comes first to avoid an unboxing
        // NullPointerException.
        if (tob != null && tob == BUYER_TYPE_NATURAL) {
            if (!bid.isEmpty() && !tinb.isEmpty() && bid.equals(tinb)) {
                hints.add(
                        "برای شخص حقیقی (tob=1) معمولاً tinb کد اقتصادی ۱۴ رقمی (کدملی+0001) است و bid همان کد ملی ۱۰ رقمی — نه یکسان.");
            }
            // Example: bid "1234567890" with tinb "12345678900001" equals bid+"0001" and is
            // skipped; tinb "123" differs and has length 3, so a hint is added. A 14-character
            // tinb that does not match passes silently.
            if (!bid.isEmpty() && !tinb.isEmpty() && !tinb.equals(bid + "0001")) {
                if (tinb.length() != 14) {
                    hints.add("tinb خریدار حقیقی معمولاً ۱۴ رقم است (کد ملی + 0001).");
                }
            }
        }
        if (tob != null && tob == BUYER_TYPE_LEGAL && looksLikeNationalId(bid)) {
            hints.add(
                    "tob=2 (حقوقی) است ولی bid شبیه کد ملی ۱۰ رقمی است — برای شخص حقیقی در کاوان tob=1 انتخاب کنید.");
        }
        if (bpc.isEmpty()) {
            hints.add("کد پستی خریدار (bpc) خالی است — برای واکنش در کارپوشه معمولاً لازم است.");
        }
        // A missing insp is treated the same as zero or a negative value.
        if (header.getSetm() != null && header.getSetm() == 2 && (header.getInsp() == null || header.getInsp() <= 0)) {
            hints.add(
                    "setm=2 (نسیه) است — اگر مبلغ نسیه/پیش‌پرداخت دارید فیلد insp را در کاوان پر کنید.");
        }
        return hints;
    }

    /** بررسی وجود کدهای خطای 1301001، 1301101 یا 1301201 در پیام‌های ارسال. */
    public static boolean hasBuyerMismatchWarnings(List<String> sendWarnings) {
        if (sendWarnings == null || sendWarnings.isEmpty()) {
            return false;
        }
        for (String w : sendWarnings) {
            // This is a substring match, so a code anywhere inside the message counts, and null
            // entries are skipped.
            if (w != null && (w.contains("1301001") || w.contains("1301101") || w.contains("1301201"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean looksLikeNationalId(String bid) {
        return bid != null && bid.matches("\\d{10}");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
