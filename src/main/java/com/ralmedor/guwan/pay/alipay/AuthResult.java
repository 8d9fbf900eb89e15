/*
 * Parses an authorisation result map into resultStatus plus the result_code and auth_code values
 * found in its result string.
 */
package com.ralmedor.guwan.pay.alipay;

import java.util.Map;

/**
 * The answer of an authorisation: resultStatus and a result of key=value pairs joined by "&".
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> raw, boolean removeBrackets) {
        resultStatus = raw.get("resultStatus");
        String result = raw.get("result");
        // Without a result entry, both codes stay null.
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            // Parts without "=" are skipped, other keys are ignored, and a repeated key keeps its
            // last value.
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            // With removeBrackets, "\"abc\"" becomes abc. The length check keeps a lone quote from
            // being cut to an invalid range.
            if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            if (pair.startsWith("result_code=")) {
                resultCode = value;
            } else if (pair.startsWith("auth_code=")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
