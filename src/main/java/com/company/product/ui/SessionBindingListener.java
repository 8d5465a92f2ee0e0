/*
 * Tracks logged-in users by watching HTTP session attributes. When a Spring Security context whose
 * authentication is a UserAuthenticationToken is bound to a session, that user's id is added to
 * the LoggedUserStore, and when such a context is unbound, the id is removed. Spring calls
 * setApplicationContext, which registers this bean with the servlet context as an attribute
 * listener, so the container then delivers the callbacks. The LOGGED_IN servlet-context attribute
 * is set on each such add and removed on each such removal, so all sessions share it.
 */
package com.company.product.ui;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.security.user.core.LoggedUserStore;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class SessionBindingListener implements HttpSessionAttributeListener, ApplicationContextAware {
    @Autowired
    private LoggedUserStore loggedUserStore;
    @Autowired
    private WebApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Registration needs a servlet context, so any non-web application context makes this bean
        // fail with an exception.
        if (applicationContext instanceof WebApplicationContext) {
            ((WebApplicationContext) applicationContext).getServletContext().addListener(this);
        } else {
            throw new RuntimeException("must be inside a web application context");
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        // The check on se is true for any non-null event. The real filter is that the value is a
        // SecurityContextImpl holding a UserAuthenticationToken, so other attributes and other
        // authentication types are ignored.
        if (
               se instanceof HttpSessionBindingEvent
            && se.getValue() instanceof SecurityContextImpl
            && ((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken
        ) {

            Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).getAuthentication()).getAccountInfo().getUserId();

            loggedUserStore.addUser(userId);
            applicationContext.getServletContext().setAttribute("LOGGED_IN", true);
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        // Inspects the removed value, so the user id comes from the context that was just unbound.
        if (
               se instanceof HttpSessionBindingEvent
            && se.getValue() instanceof SecurityContextImpl
            && ((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken
        ) {
            Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).getAuthentication()).getAccountInfo().getUserId();

            loggedUserStore.removeUser(userId);
            applicationContext.getServletContext().removeAttribute("LOGGED_IN");
        }
    }

    /**
     * Replacing an attribute, including the security context, leaves the store and the flag
     * unchanged.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {

    }
}
