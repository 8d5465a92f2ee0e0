/*
 * Registers the AlerterUsersRoles bean, an alerter writing through the UsersRoles logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterUsersRoles")
public class UsersAndRolesAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("UsersRoles");
	}

}
