/*
 * Item type adding one boxed modification time, which stays null until the chained setter fills
 * it, since only the default constructor exists.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class TeamChatMessageItem extends ApplicationItem {
    /** The time the message was last changed, in milliseconds since the epoch. */
    private Long modified;
}
