/*
 * Tests the rule matching and address arithmetic of AbstractVmReIpService through an anonymous
 * subclass whose two guest-network collectors return empty lists. rule() and nic() build the
 * inputs. findBestMatchingReipRule picks one rule for one interface, createTargetIpAddress maps a
 * single address, and convertPrefixLengthToSubnetMask is called statically.
 */
package com.company.product.services.job.run.processing.service.reip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.reip.core.model.ReIpRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules of re-IP: which rule an interface gets and which address it ends with.
 */
public class AbstractVmReIpServiceTest {

    /**
     * Both abstract collectors return empty lists, which is all that is needed to instantiate the
     * class.
     */
    private final AbstractVmReIpService<VirtualMachine> service = new AbstractVmReIpService<VirtualMachine>() {
        @Override
        public List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) {
            return Collections.emptyList();
        }

        @Override
        public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) {
            return Collections.emptyList();
        }
    };

    private static ReIpRule rule(String sourceIp, String sourceMask, String targetIp, String targetMask) {
        return new ReIpRule().setSourceIp(sourceIp).setSourceSubnetMask(sourceMask).setTargetIp(targetIp).setTargetSubnetMask(targetMask);
    }

    private static GuestNetworkConfiguration nic(String ip) {
        return new GuestNetworkConfiguration().setIpAddress(ip);
    }

    @Test
    public void theMostSpecificMatchingRuleWins() {
        ReIpRule wide = rule("10.0.0.0", "255.0.0.0", "172.16.0.0", "255.255.0.0");
        ReIpRule narrow = rule("10.1.2.0", "255.255.255.0", "192.168.5.0", "255.255.255.0");
        ReIpRule other = rule("192.168.0.0", "255.255.0.0", "172.17.0.0", "255.255.0.0");

        // The address lies in both the /8 rule and the /24 rule; the one with the longer mask wins
        // even though wide comes first in the list.
        assertSame(narrow, service.findBestMatchingReipRule(nic("10.1.2.7"), Arrays.asList(wide, narrow, other)));
        // Outside the /24 network but inside the /8 one, so wide is chosen; other's source network
        // differs in the first byte and never matches.
        assertSame(wide, service.findBestMatchingReipRule(nic("10.9.9.9"), Arrays.asList(wide, narrow, other)));
    }

    @Test
    public void noRuleForAnUnmatchedOrUnusableAddress() {
        // The second rule's source cannot be parsed as an address, so it has to be passed over
        // without matching anything.
        List<ReIpRule> rules = Arrays.asList(rule("10.1.2.0", "255.255.255.0", "192.168.5.0", "255.255.255.0"),
                rule("not an address", "255.0.0.0", "172.16.0.0", "255.255.0.0"));

        // Its third byte is 3, outside the /24 rule.
        assertNull(service.findBestMatchingReipRule(nic("10.1.3.7"), rules));
        assertNull(service.findBestMatchingReipRule(nic("fe80::1"), rules));
        // A null address yields null rather than an exception.
        assertNull(service.findBestMatchingReipRule(nic(null), rules));
    }

    @Test
    public void targetKeepsTheHostPartOfTheSourceAddress() {
        // Both masks are /24, so the network bytes are replaced and the host byte 7 is kept.
        assertEquals("192.168.5.7", service.createTargetIpAddress("10.1.2.7", rule("10.1.2.0", "255.255.255.0", "192.168.5.0", "255.255.255.0")));
        // The result keeps only the bytes the target mask leaves open: with a /16 target mask the
        // last two source bytes 2 and 7 follow the target network, and the source's second byte is
        // dropped.
        assertEquals("172.16.2.7", service.createTargetIpAddress("10.1.2.7", rule("10.0.0.0", "255.0.0.0", "172.16.0.0", "255.255.0.0")));
        // With all-ones masks nothing of the source is kept, so the target address is used as it
        // is.
        assertEquals("192.168.5.20", service.createTargetIpAddress("10.1.2.7", rule("10.1.2.7", "255.255.255.255", "192.168.5.20", "255.255.255.255")));
    }

    @Test
    public void prefixLengthToMask() {
        assertEquals("255.255.255.0", AbstractVmReIpService.convertPrefixLengthToSubnetMask(24));
        // 20 bits fill two bytes and the top four bits of the third: 128 + 64 + 32 + 16 = 240.
        assertEquals("255.255.240.0", AbstractVmReIpService.convertPrefixLengthToSubnetMask(20));
        // Both ends of the prefix range are covered: 0 gives all zeros and 32 gives all ones.
        assertEquals("0.0.0.0", AbstractVmReIpService.convertPrefixLengthToSubnetMask(0));
        assertEquals("255.255.255.255", AbstractVmReIpService.convertPrefixLengthToSubnetMask(32));
    }
}
