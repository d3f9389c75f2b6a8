/*
 * Turns raw workbench status codes into Persian UI text and decides whether payment registration
 * may proceed. Each mapping method trims and upper-cases the code before matching, so case and
 * surrounding spaces do not matter. Null or blank input gets a fixed fallback instead. Unmatched
 * codes are returned unchanged as their own label. summary combines the per-field labels of a
 * status DTO, and an error takes precedence over the statuses.
 */
package com.calderen.moadian.service.workbench;

/**
 * Mapping of Moadian workbench/API status codes to Persian UI text.
 */
public final class WorkbenchStatusLabels {

    private WorkbenchStatusLabels() {
    }

    /** True when the payment API accepts this invoice status; also true when the status is unknown. */
    public static boolean isReadyForPayment(String invoiceStatus) {
        // A missing status does not block payment; only non-blank codes outside the three accepted
        // ones return false, e.g. " approved " normalises to APPROVED and gives true.
        if (invoiceStatus == null || invoiceStatus.isBlank()) {
            return true;
        }
        return switch (invoiceStatus.trim().toUpperCase()) {
            case "APPROVED", "SYSTEMIC_APPROVED", "AWAITING_REACTION" -> true;
            default -> false;
        };
    }

    /** Persian explanation when payment is blocked for this status. */
    public static String paymentBlockedReason(String invoiceStatus) {
        // For null or blank input, isReadyForPayment returns true, so this text appears only if a
        // caller asks for a reason anyway.
        if (invoiceStatus == null || invoiceStatus.isBlank()) {
            return "وضعیت صورتحساب در کارپوشه نامشخص است.";
        }
        // There is no case for the accepted codes, so calling this with APPROVED returns the
        // default text naming that status.
        return switch (invoiceStatus.trim().toUpperCase()) {
            case "REJECTED" -> "صورتحساب در کارپوشه رد شده است.";
            case "CANCELED", "CANCELLED" -> "صورتحساب در کارپوشه باطل شده است.";
            case "NO_NEED_REACTION" -> "وضعیت کارپوشه «عدم نیاز به واکنش» است. "
                    + "سامانه مودیان API ثبت پرداخت را فقط برای «تأیید شده»، «تأیید سیستمی» و «در انتظار واکنش» می‌پذیرد. "
                    + "این وضعیت معمولاً وقتی رخ می‌دهد که خریدار در کارپوشه واکنش نمی‌دهد — مثلاً صورتحساب نوع ۲، "
                    + "فروش به مصرف‌کننده، یا اطلاعات نادرست خریدار (شناسه/کد اقتصادی، کد ملی، کد پستی). "
                    + "برای ثبت پرداخت اقساطی از API، صورتحساب جدید با اطلاعات صحیح خریدار صادر کنید تا وضعیت «تأیید شده» یا «در انتظار واکنش» شود. "
                    + "برای صورتحساب‌های فعلی می‌توانید از کارپوشه وب (جزئیات → جدول پرداخت) ثبت دستی امتحان کنید.";
            case "IMPOSSIBLE_REACTION" -> "وضعیت کارپوشه «عدم امکان واکنش» است — خریدار نمی‌تواند صورتحساب را تأیید کند "
                    + "(کارپوشه، پرونده مالیاتی یا اطلاعات شناسایی خریدار). API ثبت پرداخت فقط برای "
                    + "«تأیید شده»، «تأیید سیستمی» و «در انتظار واکنش» فعال است.";
            // Embeds the Persian label, or the raw code if it is unmapped; an unmapped " foo "
            // appears untrimmed because invoiceStatusFa returns the original string.
            default -> "وضعیت صورتحساب برای ثبت پرداخت API مناسب نیست ("
                    + invoiceStatusFa(invoiceStatus) + "). سامانه فقط «تأیید شده»، «تأیید سیستمی» و «در انتظار واکنش» را می‌پذیرد.";
        };
    }

    public static String invoiceStatusFa(String code) {
        if (code == null || code.isBlank()) {
            // A dash placeholder rather than an empty string, so the main status part of a summary
            // is never blank.
            return "—";
        }
        return switch (code.trim().toUpperCase()) {
            case "REJECTED" -> "رد شده";
            case "APPROVED" -> "تأیید شده";
            case "AWAITING_REACTION" -> "در انتظار واکنش";
            case "NO_NEED_REACTION" -> "عدم نیاز به واکنش";
            case "IMPOSSIBLE_REACTION" -> "عدم امکان واکنش";
            case "SYSTEMIC_APPROVED" -> "تأیید سیستمی";
            case "CANCELED", "CANCELLED" -> "باطل شده";
            default -> code;
        };
    }

    public static String article6StatusFa(String code) {
        if (code == null || code.isBlank()) {
            // Empty rather than a dash, so summary can detect a missing Article 6 status with
            // isBlank and leave it out.
            return "";
        }
        return switch (code.trim().toUpperCase()) {
            case "EXCEEDED" -> "عدول ماده ۶";
            case "NOT_EXCEEDED" -> "عدم عدول ماده ۶";
            default -> code;
        };
    }

    public static String errorFa(String code) {
        if (code == null || code.isBlank()) {
            return "";
        }
        return switch (code.trim().toUpperCase()) {
            case "NOT_FOUND" -> "یافت نشد";
            case "ACCESS_DENIED" -> "دسترسی ندارید";
            default -> code;
        };
    }

    public static String summary(InvoiceWorkbenchStatusDto dto) {
        if (dto == null) {
            return "—";
        }
        // Any non-blank error wins; e.g. the error "not_found" returns the Persian "not found"
        // text whatever invoiceStatus holds.
        if (dto.getError() != null && !dto.getError().isBlank()) {
            return errorFa(dto.getError());
        }
        String main = invoiceStatusFa(dto.getInvoiceStatus());
        String article6 = article6StatusFa(dto.getArticle6Status());
        // E.g. APPROVED with EXCEEDED gives the two Persian labels joined by " — ", while APPROVED
        // with a null Article 6 status gives only the first label.
        if (article6.isBlank()) {
            return main;
        }
        return main + " — " + article6;
    }
}
