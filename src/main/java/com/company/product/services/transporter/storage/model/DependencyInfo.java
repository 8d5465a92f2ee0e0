/*
 * Describes one dependency by file name, the int codes in successOn and an optional flag.
 */
package com.company.product.services.transporter.storage.model;

public class DependencyInfo {
    
    public static DependencyInfo dependsOn(String fileName, int[] successOn, boolean optional) {
        return new DependencyInfo(fileName, successOn, optional);
    }
    
    private String fileName;
    private int[] successOn;
    private boolean optional;

    /**
     * Private, so dependsOn is the only way to create an instance; neither checks its arguments,
     * and successOn is kept by reference.
     */
    private DependencyInfo(String fileName, int[] successOn, boolean optional) {
        this.fileName = fileName;
        this.successOn = successOn;
        this.optional = optional;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getFileName() {
        return fileName;
    }

    public int[] getSuccessOn() {
        return successOn;
    }

}
