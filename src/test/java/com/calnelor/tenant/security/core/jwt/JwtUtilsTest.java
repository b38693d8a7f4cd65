/*
 * Exercises JwtUtils with JUnit: getToken builds tokens, verifyTokenBySerect and verifyToken check
 * them, decodeToken reads claims without checking, and decodeAndVerify checks and then reads. Each
 * test makes its own tokens from the fixed SECRET through the claims helper, so no test depends on
 * another or on run order. The auth0 JWT.decode call reads claims straight from a token without
 * checking its signature.
 */
package com.calnelor.tenant.security.core.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JwtUtilsTest {

    private static final String SECRET = "s3cret";
    /**
     * Ten hours in milliseconds is 10 * 3600 * 1000 = 36,000,000, and the long literal makes the
     * last multiply long.
     */
    private static final long TEN_HOURS = 10 * 3600 * 1000L;

    /**
     * Returns a fresh mutable map on each call, because getToken writes expireTime into the map it
     * is given.
     */
    private static Map<String, String> claims(String key, String value) {
        Map<String, String> body = new HashMap<>();
        body.put(key, value);
        return body;
    }

    @Test
    void getTokenSignsClaimsWithExpiry() {
        Map<String, String> body = claims("userId", "42");
        long before = System.currentTimeMillis();
        String token = JwtUtils.getToken(body, SECRET);

        assertNotNull(token);
        assertNotNull(body.get("expireTime"));
        long exp = JWT.decode(token).getExpiresAt().getTime();
        // The JWT exp claim is kept in whole seconds and is set after before was read, so a five
        // second window covers rounding and elapsed time.
        assertTrue(Math.abs(exp - (before + TEN_HOURS)) < 5000, "exp about ten hours ahead");

        // A null expiry date gives a token with no exp claim, and that token still verifies.
        String noExpiry = JwtUtils.getToken(claims("userId", "42"), SECRET, null);
        assertNull(JWT.decode(noExpiry).getExpiresAt());
        assertDoesNotThrow(() -> JwtUtils.verifyTokenBySerect(noExpiry, SECRET));

        // An empty claim map or a whitespace-only secret yields null instead of a token.
        assertNull(JwtUtils.getToken(new HashMap<>(), SECRET));
        assertNull(JwtUtils.getToken(claims("userId", "42"), " "));
        assertDoesNotThrow(() -> JwtUtils.verifyTokenBySerect(JwtUtils.getToken(SECRET, claims("a", "b")), SECRET));
    }

    @Test
    void verifyTokenRejectsBadTokens() {
        String token = JwtUtils.getToken(claims("userId", "42"), SECRET);
        assertDoesNotThrow(() -> JwtUtils.verifyTokenBySerect(token, SECRET));
        assertDoesNotThrow(() -> JwtUtils.verifyToken(SECRET, token));

        assertThrows(JWTVerificationException.class, () -> JwtUtils.verifyTokenBySerect(token, "other"));

        String[] parts = token.split("\\.");
        String otherPayload = JwtUtils.getToken(claims("userId", "1"), SECRET).split("\\.")[1];
        // Putting another token's payload between this token's header and signature must fail the
        // signature check.
        String changed = parts[0] + "." + otherPayload + "." + parts[2];
        assertThrows(JWTVerificationException.class, () -> JwtUtils.verifyTokenBySerect(changed, SECRET));

        String ownIssuer = JwtUtils.getToken(claims("iss", "someone"), SECRET);
        // A token whose claims set iss to a different value is rejected.
        assertThrows(JWTVerificationException.class, () -> JwtUtils.verifyTokenBySerect(ownIssuer, SECRET));

        // An expiry one minute in the past raises TokenExpiredException.
        String expired = JwtUtils.getToken(claims("userId", "42"), SECRET, new Date(System.currentTimeMillis() - 60000));
        assertThrows(TokenExpiredException.class, () -> JwtUtils.verifyTokenBySerect(expired, SECRET));

        RuntimeException e = assertThrows(RuntimeException.class, () -> JwtUtils.verifyTokenBySerect(token, null));
        // Comparing getClass checks that a null secret raises a plain RuntimeException and not a
        // subclass of it.
        assertEquals(RuntimeException.class, e.getClass());
    }

    @Test
    void decodeTokenReadsClaimsWithoutChecking() {
        // The token is signed with a secret that decodeToken never receives, which shows decoding
        // skips the signature check.
        String token = JwtUtils.getToken(claims("userId", "42"), "another secret");
        Map<String, String> decoded = JwtUtils.decodeToken(token);

        assertEquals("42", decoded.get("userId"));
        assertEquals("calnelor", decoded.get("iss"));
        assertNotNull(decoded.get("expireTime"));
        // Input that cannot be parsed yields null instead of an exception.
        assertNull(JwtUtils.decodeToken("not a token"));
    }

    @Test
    void decodeAndVerifyChecksFirst() {
        String token = JwtUtils.getToken(claims("tenant", "acme"), SECRET);

        assertEquals("acme", JwtUtils.decodeAndVerify(token, SECRET).get("tenant"));
        assertEquals("acme", JwtUtils.verifyAndDecodeToken(SECRET, token).get("tenant"));
        // A wrong secret throws before any claims are returned.
        assertThrows(JWTVerificationException.class, () -> JwtUtils.decodeAndVerify(token, "other"));
    }

    @Test
    void isBlankTreatsNullEmptyAndWhitespaceAsBlank() {
        assertTrue(JwtUtils.isBlank(null));
        assertTrue(JwtUtils.isBlank(""));
        assertTrue(JwtUtils.isBlank(" \t"));
        // Text with surrounding spaces is not blank when it has other characters.
        assertFalse(JwtUtils.isBlank("  bob  "));
    }
}
