/*
 * Value holder for a target's vid, name and address, all fixed by the constructor and read back
 * through getters; SessionInfo carries one.
 */
package com.company.product.services.rts.util;

public class TargetInfo {

    private String vid;
    private String name;
    private String address;

    public TargetInfo(String vid, String name, String address) {
        this.vid = vid;
        this.name = name;
        this.address = address;
    }

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
