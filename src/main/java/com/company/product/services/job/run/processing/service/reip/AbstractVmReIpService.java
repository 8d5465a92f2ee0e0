/*
 * Decides whether a recovered VM gets new IPv4 addresses, and computes those addresses.
 * isReipEnabled gates the work and collectReipRules loads the job's rules. For each interface that
 * a hypervisor subclass collects, findBestMatchingReipRule picks the rule and
 * createTargetIpAddress builds the new address, which the subclass then writes through one of the
 * configure methods. Addresses are handled as dotted quads packed into the low 32 bits of a long.
 */
package com.company.product.services.job.run.processing.service.reip;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Re-IP of recovered VMs: the rules of the job, the choice of the rule for a guest interface and
 * the target address. Each hypervisor reads and writes the guest network settings of its VMs.
 *
 * @param <VM> the hypervisor's VM type
 */
public abstract class AbstractVmReIpService<VM extends VirtualMachine> {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Re-IP runs when the job is set to re-IP always, names at least one rule and the source
     * object does not turn it off.
     */
    public boolean isReipEnabled(Job job, SourceObject sourceObject) {
        JobOptions options = job.getJobOptions();
        if (options == null || options.getReIpMode() != JobOptions.RE_IP_MODE.ALWAYS) {
            return false;
        }
        if (options.getReIpRuleVidList() == null || options.getReIpRuleVidList().isEmpty()) {
            return false;
        }
        // Only an explicit FALSE on the source object turns re-IP off; null counts as enabled.
        return !Boolean.FALSE.equals(sourceObject.getReipEnabled());
    }

    /**
     * The rules the job names, in its order; vids that no longer resolve are left out.
     */
    public List<ReIpRule> collectReipRules(Job job) throws Exception {
        // The list is built inside readAndReturn, and the job is reattached there before its
        // options are read.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                List<ReIpRule> rules = new ArrayList<>();
                Job localJob = gr.reattach(job);
                List<String> vids = localJob.getJobOptions().getReIpRuleVidList();
                if (vids != null) {
                    for (String vid : vids) {
                        ReIpRule rule = InventoryUtils.get(gr, vid);
                        if (rule != null) {
                            rules.add(rule);
                        }
                    }
                }
                return (T) rules;
            }
        });
    }

    /**
     * Among the rules whose source network holds the interface's address, the one with the
     * longest source mask; the first such rule wins a tie. Null when no rule matches.
     */
    public ReIpRule findBestMatchingReipRule(GuestNetworkConfiguration gnc, List<ReIpRule> reIpRules) {
        // An interface without an IPv4 address matches no rule.
        if (gnc.getIpAddress() == null || !isIpv4(gnc.getIpAddress())) {
            return null;
        }
        long address = toLong(gnc.getIpAddress());
        ReIpRule best = null;
        int bestPrefix = -1;
        for (ReIpRule rule : reIpRules) {
            // A rule with a malformed source address or mask is skipped, so it never fails the
            // search.
            if (!isIpv4(rule.getSourceIp()) || !isIpv4(rule.getSourceSubnetMask())) {
                continue;
            }
            long mask = toLong(rule.getSourceSubnetMask());
            if ((address & mask) == (toLong(rule.getSourceIp()) & mask)) {
                int prefix = Long.bitCount(mask);
                if (prefix > bestPrefix) {
                    best = rule;
                    bestPrefix = prefix;
                }
            }
        }
        return best;
    }

    /**
     * The network part comes from the rule's target address under the target mask, the host part
     * from the source address.
     */
    public String createTargetIpAddress(String sourceIpAddress, ReIpRule reIpRule) {
        long mask = toLong(reIpRule.getTargetSubnetMask());
        long target = (toLong(reIpRule.getTargetIp()) & mask) | (toLong(sourceIpAddress) & ~mask & 0xFFFFFFFFL);
        return toAddress(target);
    }

    public abstract List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VM vm) throws Exception;

    public abstract List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VM vm) throws Exception;

    /**
     * For hypervisors that change the settings through a program run in the guest with the given
     * credential; returns what the program answered.
     */
    public Object configureGuestNetworkConfiguration(VM vm, Credential credential, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {
        throw new FeatureNotSupportedException("guest network configuration through a guest program");
    }

    /**
     * For hypervisors that change the settings through their own management interface.
     */
    public void configureGuestNetworkConfiguration(VM vm, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {
        throw new FeatureNotSupportedException("guest network configuration through the hypervisor");
    }

    protected static boolean isIpv4(String address) {
        if (address == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
        // empty last one and is rejected.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // Each part must be one to three digits with a value of at most 255. Leading zeros
            // pass, so 010 counts as 10.
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit) || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * 24 gives 255.255.255.0.
     */
    protected static String convertPrefixLengthToSubnetMask(int prefixLength) {
        long mask = prefixLength <= 0 ? 0 : (0xFFFFFFFFL << (32 - Math.min(prefixLength, 32))) & 0xFFFFFFFFL;
        return toAddress(mask);
    }

    private static long toLong(String address) {
        long value = 0;
        for (String part : address.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    private static String toAddress(long value) {
        // The inverse of toLong: it takes the four bytes from the highest down and joins them with
        // dots.
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
