package com.calderen.moadian.util;

import com.calderen.moadian.net.MoadianLastHttpError;

/** Persian explanations of HTTP failures recorded while talking to Moadian. */
public final class MoadianAuthErrorMessages {

    /** The body excerpt is capped so the message stays readable in a dialog. */
    private static final int BODY_EXCERPT = 300;

    private MoadianAuthErrorMessages() {
    }

    public static String explainHttpFailure(MoadianLastHttpError.Entry http) {
        int code = http.statusCode();
        String reason;
        if (code == 401) {
            reason = "احراز هویت در سامانه مودیان ناموفق بود (HTTP 401). توکن، امضای درخواست یا شناسه حافظه مالیاتی "
                    + "(Memory ID) پذیرفته نشد؛ Memory ID و کلید خصوصی و گواهی امضا را در تنظیمات بررسی کنید.";
        } else if (code == 403) {
            reason = "دسترسی رد شد (HTTP 403). این Memory ID اجازه‌ی این درخواست را ندارد.";
        } else if (code == 404 || code == 405) {
            reason = "آدرس وب‌سرویس نادرست است (HTTP " + code + "). آدرس سامانه را در تنظیمات بررسی کنید.";
        } else if (code >= 500) {
            reason = "خطای سمت سرور سامانه مودیان (HTTP " + code + "). کمی بعد دوباره تلاش کنید.";
        } else {
            reason = "درخواست به سامانه مودیان ناموفق بود (HTTP " + code + ").";
        }
        String body = http.body().replace('\n', ' ').trim();
        if (body.length() > BODY_EXCERPT) {
            body = body.substring(0, BODY_EXCERPT) + "…";
        }
        return reason + "\n" + http.method() + " " + http.url() + (body.isEmpty() ? "" : "\nپاسخ: " + body);
    }
}
