/*
 * Builds archive paths of the form tenants/<tid>/<module>/ and looks up zip entries under them,
 * with the module segment supplied by the subclass through getModuleName.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.core.annotations.N;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class AbstractProductMigration implements ProductMigrationAware {

    protected ZipEntry getEntry(ZipFile zipFile, String tid, @N String name) {

        // A null or empty name yields the tenant folder entry itself; with tid 1 and module MT the
        // lookup is tenants/1/MT/, and with name a.txt it is tenants/1/MT/a.txt.
        String path = name != null && !name.isEmpty() ? getTargetPath(tid) + name : getTargetPath(tid);
        return zipFile.getEntry(path);
    }

    protected String getTargetPath(String tid, String... childPath) {

        // form example: tenants/1/MT/
        String path = "tenants/" + tid + "/" + getModuleName() + "/";
        // Each child segment gets a trailing slash, so tid 1 with children a and b under module MT
        // gives tenants/1/MT/a/b/.
        if(childPath != null && childPath.length > 0) {
            for (String subpath : childPath) {
                path += subpath + "/";
            }
        }
        return path;
    }

}
