/*
 * Splits the raw payment string on ";" and, for each known key, keeps the text between "={" and
 * the last "}".
 */
package com.ralmedor.guwan.pay.alipay;

/**
 * The raw answer of a payment: resultStatus={...};result={...};memo={...}.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String raw) {
        for (String part : raw.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = value(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = value(part, "result");
            }
        }
    }

    private static String value(String part, String key) {
        String prefix = key + "={";
        // Example: "result={abc}" gives abc.
        return part.substring(part.indexOf(prefix) + prefix.length(), part.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
