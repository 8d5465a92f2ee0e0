/*
 * Lets a plugin say how its separate JVM is launched and how much memory it needs.
 */
package com.company.product.api.plugin.misc.jvm;

import java.util.Collection;

/**
 * Supplies the arguments and memory need of the separate JVM a plugin starts.
 */
public interface JvmArgumentsProvider {

    Collection<String> getJvmArguments(boolean debugMode);

    long getJvmRamRequirement();
}
