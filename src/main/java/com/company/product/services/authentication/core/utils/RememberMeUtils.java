/*
 * Sets and clears one cookie that holds the URL-encoded login of a user. setCookie and
 * removeCookie use the same name, path and secure flag, which removal needs in order to reach the
 * same cookie.
 */
package com.company.product.services.authentication.core.utils;

import com.company.product.services.authentication.user.model.User;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The remember-me cookie keeps the login name of the last user who asked for it, so that the login
 * page can offer it again; it holds no credentials.
 */
public final class RememberMeUtils {

    public static final String COOKIE_NAME = "rememberMe";

    /**
     * 30 days.
     */
    private static final int MAX_AGE_SECONDS = 30 * 24 * 60 * 60;

    private RememberMeUtils() {
    }

    public static void setCookie(HttpServletResponse response, User user) {
        // Encoding keeps characters that are not allowed in a cookie value out of it; for example,
        // a space becomes + and @ becomes %40.
        Cookie cookie = new Cookie(COOKIE_NAME, URLEncoder.encode(user.getLogin(), StandardCharsets.UTF_8));
        cookie.setMaxAge(MAX_AGE_SECONDS);
        cookie.setSecure(true);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public static void removeCookie(HttpServletResponse response) {
        Cookie cookie = new Cookie(COOKIE_NAME, "");
        // A max age of zero tells the browser to delete the cookie at once.
        cookie.setMaxAge(0);
        cookie.setSecure(true);
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
