package com.company.product.services.registration.core.operations;

import com.company.product.services.util.logging.Alerter;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tells whether an e-mail address can receive mail: it must have the form local@domain and its
 * domain must have a mail (MX) or address (A) record in the DNS.
 */
@Component
public class CheckFakeEmailOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * @return true for an address that can receive mail
     */
    public boolean run(String email) {
        if (email == null) {
            return false;
        }
        int at = email.lastIndexOf('@');
        if (at <= 0 || at == email.length() - 1 || email.indexOf(' ') >= 0) {
            return false;
        }
        String domain = email.substring(at + 1).trim();
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            Attributes attributes = context.getAttributes(domain, new String[]{"MX", "A"});
            Attribute mx = attributes.get("MX");
            Attribute a = attributes.get("A");
            return (mx != null && mx.size() > 0) || (a != null && a.size() > 0);
        } catch (NamingException e) {
            alerter.l7info("services.registration.email.domain.unknown", domain, e.getMessage());
            return false;
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignored) {
                }
            }
        }
    }
}
