/*
 * Reads the stored teams of a tenant, and stores one team found by Graph together with its
 * channels. discover makes all the Graph calls first: the member ids, each member's mailbox
 * purpose and the channel list. It then hands the results to store inside one gr.writeAndReturn
 * step, so the database work uses only data already fetched. store saves the team before
 * storeChannels runs, because the channels point at the saved team.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.CommonUtils;
import com.microsoft.graph.models.extensions.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored teams of a tenant, and the storing of a discovered team with its
 * channels.
 */
@Service
public class TeamService {

    /**
     * The mailbox purpose of the users counted against the license.
     */
    private static final String USER_MAILBOX = "user";

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<Team> getByDiscoveryItem(Office365DiscoveryItem di) {
        return gr.getMultipleByAttribute(Team.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<Team> getByTypeGroup(Office365TypeGroup typeGroup) {
        return gr.getMultipleByAttribute(Team.class, null, "office365TypeGroup", typeGroup);
    }

    /**
     * Adds the team or updates the stored one, with its members that have a user mailbox, and its
     * channels; channels the team no longer has are marked NOT_FOUND.
     */
    public Team discover(DiscoverTeamRequest request) throws Office365DiscoveryServiceException {
        try {
            com.microsoft.graph.models.extensions.Team graphTeam = request.getTeam();
            ExchangeGraphService service = request.getExchangeGraphService();
            List<String> memberGuids = new ArrayList<>();
            for (String userId : service.getTeamMemberIds(graphTeam.id)) {
                // computeIfAbsent fills the shared map, so a user already seen in an earlier team
                // of the same discovery is not looked up again. A null purpose becomes the text
                // null and is cached as well.
                String purpose = request.getMailboxTypeMap().computeIfAbsent(userId, id -> String.valueOf(service.getMailboxPurpose(id)));
                // The purpose is compared ignoring case, and members with any other purpose are
                // left out of memberGuids.
                if (USER_MAILBOX.equalsIgnoreCase(purpose)) {
                    memberGuids.add(userId);
                }
            }
            List<Channel> channels = service.getChannels(graphTeam.id);
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The cast is unchecked, and the closure returns the stored Team.
                    return (T) store(graphTeam, memberGuids, channels, request);
                }
            });
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private Team store(com.microsoft.graph.models.extensions.Team graphTeam, List<String> memberGuids, List<Channel> channels,
            DiscoverTeamRequest request) {
        Office365DiscoveryItem di = gr.reattach(request.getDiscoveryItem());
        // A team is matched by tenant and Graph id, so the same Graph team under another tenant is
        // stored separately.
        Team team = gr.getSingleByAttribute(Team.class, null, "discoveryItem", di, "guid", graphTeam.id);
        if (team == null) {
            // A new team uses the Graph id for both guid and uuid and takes the discovery
            // timestamp as its added time. An existing team keeps its added time.
            team = new Team().setGuid(graphTeam.id).setUuid(graphTeam.id).setDiscoveryItem(di).setAdded(request.getTimestamp());
        }
        // Name, members, type group and updated time are overwritten on every discovery. The
        // member ids are joined into one string by CommonUtils.getItemString.
        team.setName(graphTeam.displayName)
                .setMemberGuids(CommonUtils.getItemString(memberGuids))
                .setOffice365TypeGroup(request.getTypeGroup())
                .setUpdated(request.getTimestamp());
        // The condition is reset to NORMAL, so a team marked otherwise before counts as present
        // again.
        team.setCondition(Hierarchical.CONDITION.NORMAL);
        // The channels are attached to the instance that save returns.
        team = gr.save(team);
        storeChannels(team, channels, request);
        return team;
    }

    private void storeChannels(Team team, List<Channel> channels, DiscoverTeamRequest request) {
        // The stored channels are keyed by Graph id, and each entry is removed when Graph returns
        // that channel. What remains afterwards is what Graph no longer has.
        Map<String, TeamChannel> stored = new HashMap<>();
        for (TeamChannel channel : gr.getMultipleByAttribute(TeamChannel.class, null, "team", team)) {
            stored.put(channel.getGuid(), channel);
        }
        for (Channel channel : channels) {
            // Example: with a and b stored and Graph returning b and c, b is updated, c is
            // created, and a is left in the map.
            TeamChannel teamChannel = stored.remove(channel.id);
            if (teamChannel == null) {
                teamChannel = new TeamChannel().setGuid(channel.id).setUuid(channel.id).setTeam(team).setAdded(request.getTimestamp());
            }
            teamChannel.setName(channel.displayName).setUpdated(request.getTimestamp());
            teamChannel.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.save(teamChannel);
        }
        // Leftover channels are kept, not deleted, but they are marked NOT_FOUND with the new
        // timestamp.
        for (TeamChannel missing : stored.values()) {
            missing.setUpdated(request.getTimestamp());
            missing.setCondition(Hierarchical.CONDITION.NOT_FOUND);
            gr.save(missing);
        }
    }
}
