/*
 * Bundles a Team, a string-to-string map named for mailbox types and the stop listener for one
 * refresh. All three are set only in the constructor. The map reference is kept, not copied, so
 * later changes by its owner stay visible through the getter.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.core.progress.StopListener;

import java.util.Map;

public class RefreshTeamRequest {
    private Team team;
    private Map<String, String> mailboxTypeMap;
    private StopListener stopListener;

    public RefreshTeamRequest(Team team, Map<String, String> mailboxTypeMap, StopListener stopListener) {
        this.team = team;
        this.mailboxTypeMap = mailboxTypeMap;
        this.stopListener = stopListener;
    }

    public Team getTeam() {
        return team;
    }

    public Map<String, String> getMailboxTypeMap() {
        return mailboxTypeMap;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
