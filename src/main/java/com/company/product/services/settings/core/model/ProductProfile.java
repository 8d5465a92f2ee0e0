/*
 * Read-only model of a product profile: a name plus a director section holding a string settings
 * map and JVM arguments. The classes expose only getters, and nothing shown here assigns the
 * fields.
 */
package com.company.product.services.settings.core.model;

import java.util.Map;

public class ProductProfile {

    private String name;

    private Director director;



    /**
     * Director and Jvm are non-static inner classes, so each instance needs an enclosing
     * ProductProfile.
     */
    public class Director {

        private Jvm jvm;

        private Map<String, String> settings;

        public Map<String, String> getSettings() {
            return settings;
        }

        public Jvm getJvm() {
            return jvm;
        }
    }

    public class Jvm {
        private String args;

        public String getArgs() {
            return args;
        }
    }

    public Director getDirector() {
        return director;
    }

    public String getName() {
        return name;
    }
}
