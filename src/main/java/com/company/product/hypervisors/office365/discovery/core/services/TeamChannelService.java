/*
 * Deletes every stored channel of a list of teams with one removal by the team attribute.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removal of the stored channels of teams.
 */
@Service
public class TeamChannelService {

    @Autowired
    private GenericResolver gr;

    public void removeByTeams(List<Team> teams) {
        // An empty team list removes nothing and runs no removal.
        if (!teams.isEmpty()) {
            gr.removeByAttribute(TeamChannel.class, null, new Object[]{"team", teams});
        }
    }
}
