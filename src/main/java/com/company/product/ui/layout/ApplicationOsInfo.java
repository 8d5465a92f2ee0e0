/*
 * Records at construction whether the host is Windows or Linux, for DefaultModelAndView to
 * serialize as applicationOs.
 */
package com.company.product.ui.layout;

import com.company.product.utils.OsUtils;

public class ApplicationOsInfo {
    private boolean isWindows = OsUtils.isWindows();

    public boolean isWindows() {
        return isWindows;
    }

    private boolean isLinux = OsUtils.isLinux();

    public boolean isLinux() {
        return isLinux;
    }
}
