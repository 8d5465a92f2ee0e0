/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * Position of an array port: node, slot and port of the card.
 */
public class PortPos {
    public Integer node;
    public Integer slot;
    public Integer cardPort;
}
