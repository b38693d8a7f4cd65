package com.calnelor.tenant.security.core.jwt;

import java.util.HashMap;
import java.util.Map;

/**
 * Example, not a test: signs the claims given as key=value arguments with the secret given first,
 * prints the token, then prints the claims that verifying and decoding it gives back.
 */
public class JwtUtilsExample {

    /**
     * Needs the secret plus at least one claim; duplicate keys keep the last value.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: SECRET key=value [key=value ...]");
            System.exit(1);
        }
        String secret = args[0];
        Map<String, String> claims = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            // Limit 2 keeps any further '=' in the value, so "a=b=c" gives key "a", value "b=c".
            String[] pair = args[i].split("=", 2);
            // An argument without '=' becomes a claim with an empty value.
            claims.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String token = JwtUtils.getToken(claims, secret);
        System.out.println(token);
        System.out.println(JwtUtils.decodeAndVerify(token, secret));
    }
}
