/*
 * Issues and reads HMAC-SHA256-signed JWTs whose claims are string maps. The getToken overloads
 * all end in the three-argument form, which adds an expiry and the issuer. decodeToken reads
 * claims without checking the signature. verifyTokenBySerect checks the signature, the "iss" claim
 * and the expiry, and decodeAndVerify runs verification before decoding. Errors during creation
 * and decoding turn into null returns, while verification errors are thrown. The deprecated
 * overloads only swap the argument order.
 */
package com.calnelor.tenant.security.core.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtils {

    private static final Logger log = LoggerFactory.getLogger(JwtUtils.class);
    private static final String ISSUER = "calnelor";

    /**
     * 3,600,000 ms is one hour, so tokens live 36,000,000 ms, which is ten hours, by default.
     */
    public static final int PERIOD = 3600000 * 10;

    /**
     * 根据私钥生成token
     *
     * @param token 私钥
     * @param body      payload信息 map中不能包含 iss 字段
     * @return token or null
     */
    @Deprecated
    public static String getToken(String token, Map<String, String> body) {
        return getToken(body, token);
    }
    public static String getToken(Map<String, String> body, String token) {

        // The expiry is computed on the calendar as now plus PERIOD, so the "expireTime" claim and
        // the exp claim get the same instant.
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.MILLISECOND, PERIOD);
        return getToken(body, token, instance.getTime());

    }

    public static String getToken(Map<String, String> body, String token, Date expiresDate) {

        // A null or empty body yields null, not a token without custom claims.
        if (body == null || body.isEmpty()) {
            log.warn("claims 不能为空");
            return null;
        }

        // The expiry is written into the caller's map as epoch milliseconds in string form. With a
        // null expiresDate the string still gets now plus PERIOD.
        String expiredTime = null;
        if (expiresDate != null) {
            expiredTime = String.valueOf(expiresDate.getTime());
        } else {
            expiredTime = String.valueOf(System.currentTimeMillis() + PERIOD);
        }
        // This mutates the map the caller passed in, so "expireTime" is visible to the caller
        // afterwards.
        body.put("expireTime", expiredTime);
        try {
            // A blank secret throws here, and the catch below turns it into a null return.
            checkSecret(token);
            Algorithm algorithm = Algorithm.HMAC256(token);
            JWTCreator.Builder builder = JWT.create()
                                 .withIssuer(ISSUER)
                                 .withClaim("iss", ISSUER);

            // Body claims are added after the issuer, each as a string claim.
            body.forEach(builder::withClaim);
            return builder.withExpiresAt(expiresDate).sign(algorithm);
        } catch (Exception e) {
            log.error("生成token异常");
            return null;
        }

    }

    /**
     * 解码
     * @param token token
     * @return Map, 解析失败时为 null
     * @throws TokenExpiredException
     */

    public static Map<String, String> decodeToken(String token) throws TokenExpiredException {
        try {
            // JWT.decode only parses the token and does not check the signature or expiry, so pair
            // it with verification when the token's origin matters.
            DecodedJWT decodedJwt = JWT.decode(token);
            return getStringMapFromClaim(token, decodedJwt);
        } catch (Exception e) {
            log.warn(e.getMessage());
            String message = "解析token失败";
            log.error("token: {}, {}", token, message);
            return null;
        }

    }

    /**
     *
     * @param serect 私钥
     * @param token token
     * 校验不通过时抛出异常
     */
    @Deprecated
    public static void verifyToken(String serect, String token) throws TokenExpiredException {
        verifyTokenBySerect(token, serect);
    }
    public static void verifyTokenBySerect(String token, String serect) throws TokenExpiredException {

        try {
            // A null secret makes HMAC256 throw outside the JWT exception types, and the last
            // catch wraps that in a RuntimeException.
            Algorithm algorithm = Algorithm.HMAC256(serect);
            JWTVerifier jwtVerifier = JWT.require(algorithm).withClaim("iss", ISSUER).build();
            jwtVerifier.verify(token);

        } catch (TokenExpiredException e) {
            log.info("token过期，" + "token = {}", token);
            throw e;
        } catch (JWTVerificationException e) {
            log.warn("token校验失败，" + "token = {}", token);
            throw e;
        } catch (Exception e) {
            log.warn("token校验失败，" + "token = {}, e = {}", token, e.getMessage());
            throw new RuntimeException("解析token失败");
        }


    }

    public static Map<String, String> decodeAndVerify(String token, String serect) throws TokenExpiredException {
        // Verification throws on failure, so decoding runs only for tokens that passed.
        verifyToken(serect, token);
        return decodeToken(token);
    }

    @Deprecated
    public static Map<String, String> verifyAndDecodeToken(String serect, String token) throws TokenExpiredException {
        return decodeAndVerify(token, serect);
    }

    private static Map<String,String> getStringMapFromClaim(String token, DecodedJWT decodedJwt) {
        Map<String, Claim> claims = decodedJwt.getClaims();

        // An empty claim set throws here, which decodeToken catches and turns into null.
        if (claims.isEmpty()) {
            String message = "解析token失败";
            log.error("token: {}, {}", token, message);
            throw new JWTDecodeException(message);
        }

        Map<String, String> map = new HashMap<String, String>();
        claims.forEach((key, value) -> {
            if (key == null) {
                log.warn("entry.getKey() == null");
                return;
            }
            if (value == null) {
                log.warn("entry.getValue() == null");
                return;
            }

            // asString gives null for non-string claims such as the numeric exp, so those keys map
            // to null in the result.
            map.put(key, value.asString());
        });
        return map;

    }

    private static void checkSecret(String token) {
        if (isBlank(token)) {
            throw new RuntimeException("密钥不能为空");
        }
    }
    /**
     * <p>Checks if a CharSequence is whitespace, empty ("") or null.</p>
     *
     * <pre>
     * JwtUtils.isBlank(null)      = true
     * JwtUtils.isBlank("")        = true
     * JwtUtils.isBlank(" ")       = true
     * JwtUtils.isBlank("bob")     = false
     * JwtUtils.isBlank("  bob  ") = false
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is null, empty or whitespace
     */
    public static boolean isBlank(final CharSequence cs) {
        // Treats null like length 0, so null, "" and "   " are all blank. "a " returns false at
        // the first non-whitespace character.
        final int strLen = cs == null ? 0 : cs.length();
        if (strLen == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
