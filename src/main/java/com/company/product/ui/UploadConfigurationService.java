/*
 * Applies the http.max.upload.size setting to the shared CommonsMultipartResolver at startup and
 * again whenever that setting changes. init registers this bean's event listeners through the
 * alerter, then applies the stored value. onSettingChanged passes the new value straight in, so
 * the settings service is read only when no value is given. Each applied limit is logged with its
 * byte count.
 */
package com.company.product.ui;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Component
public class UploadConfigurationService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private CommonsMultipartResolver multipartResolver;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @PostConstruct
    public void init() {
        alerter.addListenersForInstance(this);
        applySetting(null);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is("http.max.upload.size")) {
            return;
        }

        // Long.valueOf throws on null or non-numeric text, so such a change is not applied.
        applySetting(Long.valueOf(event.getNewValue()));
    }

    private void applySetting(@N Long value) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // A null value means the stored setting is read. A change to 10485760, for
                // example, skips the lookup and sets that byte limit directly.
                Long maxUploadBytes = value == null ? settingsService.getLongValue("http.max.upload.size") : value;
                multipartResolver.setMaxUploadSize(maxUploadBytes);
                alerter.l7info("services.spring.web.configuration.applied", new Object[]{maxUploadBytes});
                return null;
            }
        }.runAsMasterSystemNoException();
    }
}
