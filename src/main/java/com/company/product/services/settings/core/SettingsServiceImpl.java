/*
 * Global settings store built on AbstractSettingsService, using the default map from
 * SettingsConstants and no owning user. On master-tenant startup it looks for a profile file under
 * the userdata directory, writes every setting from it that is not stored yet, and deletes the
 * file so that it is applied only once. Errors while finding, reading or parsing the profile are
 * reported and never escape consumeProductProfile.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.model.ProductProfile;
import com.company.product.utils.FileUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("SettingsService")
public class SettingsServiceImpl extends AbstractSettingsService implements TenantLifecycleAware {

    public SettingsServiceImpl() {
        setDefaultSettingsMap(SettingsConstants.defaultSettingsMap);
    }

    @Override
    protected User getOwnerParameter() {
        // Returns no user, unlike UserSettingsServiceImpl, which resolves the user of the calling
        // account.
        return null;
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isStartup() && request.isMasterTenant()) {
            consumeProductProfile();
        }
    }

    // installs settings from the first *.profile file in userdata that are not set yet, then deletes the file
    private void consumeProductProfile() {

        try {

            // A relative path, resolved against the working directory of the process.
            File userDir = new File("userdata");

            alerter.l7info("services.setting.defaults.searching", "userdata");

            List<FileUtils.ResultingFile> candidates = FileUtils.listFiles(userDir.toURI().toURL(), (dir, name) -> name.endsWith(".profile"), false);

            alerter.l7info("services.setting.defaults.found", candidates.size());
            
            if (candidates.isEmpty()) {
                return;
            }

            // Only the first match is read; any further profile files stay untouched.
            File candidate = new File(candidates.get(0).getAbsPath());

            alerter.l7info("services.setting.defaults.install");
            
            Gson gson = SerializationUtils.createGsonSerializer().create();
            
            String profileStr = org.apache.commons.io.FileUtils.readFileToString(candidate, Charset.defaultCharset());
            // Gson returns null for empty input, which the checks below treat as a profile without
            // settings.
            ProductProfile productProfile = gson.fromJson(profileStr, ProductProfile.class);

            if (productProfile != null && productProfile.getDirector() != null && productProfile.getDirector().getSettings() != null) {

                Map<String, String> settings = productProfile.getDirector().getSettings();

                for (String key : settings.keySet()) {

                    if (exists(key)) {
                        alerter.l7info("services.setting.defaults.skip", key);
                        continue;
                    }

                    String value = settings.get(key);
                    setValueSilent(key, value);

                }

                alerter.l7info("services.setting.defaults.installed", candidate.getName(), profileStr);

            } else {

                alerter.l7info("services.setting.defaults.skipped", candidate.getName(), profileStr);

            }

            // Reached after both branches, so a profile without settings is removed as well. If
            // reading or parsing throws, the file is kept and is tried again on the next startup.
            org.apache.commons.io.FileUtils.deleteQuietly(candidate);

        } catch (Throwable t) {
            alerter.error(t);
        }

    }

}
