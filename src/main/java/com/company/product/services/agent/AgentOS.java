/*
 * Parses a "::"-separated host description into kernel, distribution, major and minor version,
 * architecture, pseudoname and release, then lets each NAME constant decide whether that
 * combination is supported. The constructor fills fields by position and leaves any field whose
 * position is missing at its default (null or 0). NAME.isValidOs first requires a LINUX kernel and
 * only then calls the constant's own isValidOsVersion, which reads the parsed fields back through
 * the getters.
 */
package com.company.product.services.agent;

import java.util.stream.Stream;

public class AgentOS {

    private static final String OS_NAME_UBUNTU = "ubuntu";
    private static final String OS_NAME_REDHAT = "redhat";
    private static final String OS_NAME_SUSE = "suse";
    private static final String OS_NAME_CENTOS = "centos";
    private static final String OS_NAME_DEBIAN = "debian";
    /**
     * Compared case-insensitively against the whole second field, so the spaces must match too.
     */
    private static final String OS_NAME_ORACLE = "Oracle Linux Server";
    private static final String OS_KERNEL_LINUX = "linux";

    private KERNEL kernel;
    private NAME name;
    private int versionMajor;
    private int versionMinor;
    private ARCH architecture;
    private String pseudoname;
    private String release;

    public enum KERNEL {
        LINUX,
        OTHER
    }

    public enum ARCH {
        NOT_DETECT,
        X32,
        X64
    }

    public enum NAME {
        /**
         * Only the major version is checked, so any minor passes, for example 20.10.
         */
        UBUNTU(OS_NAME_UBUNTU) {

            protected boolean isValidOsVersion(AgentOS agentOS) {
                final int versionMajor = agentOS.getVersionMajor();
                return versionMajor == 16 ||
                        versionMajor == 18 ||
                        versionMajor == 20 ||
                        versionMajor == 22;
            }
        },
        REDHAT(OS_NAME_REDHAT) {

            protected boolean isValidOsVersion(AgentOS agentOS) {
                final int versionMajor = agentOS.getVersionMajor();
                final int versionMinor = agentOS.getVersionMinor();
                // Example: 7.3 fails, 7.4 through 7.9 pass, and any 8.x or 9.x passes.
                return (versionMajor == 7 && versionMinor >= 4 && versionMinor <= 9) ||
                        versionMajor == 8 ||
                        versionMajor == 9;
            }
        },
        ORACLE(OS_NAME_ORACLE) {
            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                final int versionMajor = agentOS.getVersionMajor();
                final int versionMinor = agentOS.getVersionMinor();
                // Accepts exactly the same versions as REDHAT.
                return (versionMajor == 7 && versionMinor >= 4 && versionMinor <= 9) ||
                        versionMajor == 8 ||
                        versionMajor == 9;
            }
        },
        SUSE(OS_NAME_SUSE) {

            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                String pseudoName = agentOS.getPseudoname();
                // Without a fifth field the pseudoname stays null, so SUSE is rejected before any
                // substring test.
                if (pseudoName == null) {
                    return false;
                }

                //The service pack level is matched as a substring of the pseudoname
                return (versionMajor == 12 && (pseudoName.contains("sp3") ||
                                pseudoName.contains("sp4") ||
                                pseudoName.contains("sp5"))) ||
                        (versionMajor == 15 && (pseudoName.contains("sp1") ||
                                pseudoName.contains("sp2") ||
                                pseudoName.contains("sp3") ||
                                pseudoName.contains("sp4")));
            }
        },
        CENTOS(OS_NAME_CENTOS) {

            protected boolean isValidOsVersion(AgentOS agentOS) {
                final int versionMajor = agentOS.getVersionMajor();
                final int versionMinor = agentOS.getVersionMinor();
                ARCH architecture = agentOS.getArchitecture();
                // Architecture is only checked for major 9; a null architecture (no fourth field)
                // is not X32 and so passes.
                return (versionMajor == 7 && versionMinor >= 0 && versionMinor <= 9) ||
                        versionMajor == 8 ||
                        (versionMajor == 9 && (architecture != ARCH.X32));
            }
        },
        DEBIAN(OS_NAME_DEBIAN) {

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                final int versionMajor = agentOS.getVersionMajor();
                final int versionMinor = agentOS.getVersionMinor();
                ARCH architecture = agentOS.getArchitecture();
                // The architecture test applies to every Debian version here: 11.5 on x86_64
                // passes, 11.8 fails, and any 12 passes unless it is X32.
                return ((versionMajor == 10 && versionMinor >= 0 && versionMinor <= 13) ||
                        (versionMajor == 11 && versionMinor >= 0 && versionMinor <= 7) ||
                        versionMajor == 12) &&
                        (architecture != ARCH.X32);
            }
        },
        /**
         * The empty osName makes OTHER match an empty name field, and parseName also falls back to
         * it for unknown names; it never validates.
         */
        OTHER("") {
            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                return false;
            }
        };

        private final String osName;

        NAME(String osName) {
            this.osName = osName;
        }

        public String getOsName() {
            return osName;
        }

        protected abstract boolean isValidOsVersion(AgentOS agentOS);

        /**
         * Short-circuits, so for a non-LINUX kernel the per-distribution check is never run.
         */
        public boolean isValidOs(AgentOS agentOS) {
            return isValidOsKernel(agentOS) && isValidOsVersion(agentOS);
        }

        private boolean isValidOsKernel(AgentOS agentOS) {
            return agentOS.getKernel() == KERNEL.LINUX;
        }
    }

    /**
     * Example: "linux::suse::12::x86_64::sp4" gives LINUX, SUSE, 12.0, X64 and pseudoname "sp4",
     * with release left null. An input made only of separators, such as "::", splits to an empty
     * array and takes the OTHER-kernel branch; an empty string yields one empty field, which
     * parseKernel also maps to OTHER.
     */
    public AgentOS(String value) {
        final String[] osInfo = value.split("::");
        int n = 0;
        if (osInfo.length > 0) {
            parseKernel(osInfo[n++]);
        } else {
            kernel = KERNEL.OTHER;
        }
        // With fewer than two fields name stays null, and with fewer than four architecture stays
        // null.
        if (osInfo.length > 1) {
            parseName(osInfo[n++]);
        }
        if (osInfo.length > 2) {
            parseVersion(osInfo[n++]);
        }
        if (osInfo.length > 3) {
            parseArchitecture(osInfo[n++]);
        }
        if (osInfo.length > 4) {
            pseudoname = osInfo[n++];
        }
        if (osInfo.length > 5) {
            release = osInfo[n];
        }
    }

    public KERNEL getKernel() {
        return kernel;
    }

    public NAME getName() {
        return name;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public ARCH getArchitecture() {
        return architecture;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    private void parseKernel(String value) {
        if (OS_KERNEL_LINUX.equals(value)) {
            kernel = KERNEL.LINUX;
        } else {
            kernel = KERNEL.OTHER;
        }
    }

    private void parseName(String value) {
        // Scans constants in declaration order and takes the first case-insensitive match, so
        // "UBUNTU" and "ubuntu" both give UBUNTU; no match gives OTHER.
        name = Stream.of(NAME.values())
                .filter(n -> n.getOsName().equalsIgnoreCase(value))
                .findFirst()
                .orElse(NAME.OTHER);
    }

    private void parseVersion(String value) {
        // Only the first two dot-separated parts are used: "7.4.1" gives 7 and 4. A part that is
        // not a plain integer makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        if (value.contains(".")) {
            final String[] version = value.split("\\.");
            versionMajor = Integer.parseInt(version[0]);
            versionMinor = Integer.parseInt(version[1]);
        } else {
            versionMajor = Integer.parseInt(value);
            versionMinor = 0;
        }
    }

    private void parseArchitecture(String value) {
        // Unrecognised strings map to NOT_DETECT, which passes the "not X32" tests in CENTOS and
        // DEBIAN.
        switch(value) {
            case "x86_64":
                architecture = ARCH.X64;
                break;
            case "i386":
            case "i686":
                architecture = ARCH.X32;
                break;
            default:
                architecture = ARCH.NOT_DETECT;
        }
    }

    @Override
    public String toString() {
        // Minors 1 to 9 are zero-padded: 20.4 prints as 20.04, while 20.0 prints as 20.0 and 10.12
        // as 10.12.
        return "AgentOS{" +
                kernel + ' ' +
                name + ' ' +
                versionMajor + '.' + ((versionMinor > 0 && versionMinor < 10) ? "0" + versionMinor : versionMinor) + ' ' +
                architecture + ' ' +
                "'" + pseudoname + "' " +
                release +
                '}';
    }
}
