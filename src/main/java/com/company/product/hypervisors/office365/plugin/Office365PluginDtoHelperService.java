package com.company.product.hypervisors.office365.plugin;

public class Office365PluginDtoHelperService {
}
