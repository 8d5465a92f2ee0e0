package com.company.product.services.backup.core.calendar;

public class RepositoryMaintenanceCalendarService {
}
