/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.backup.flr.remote;

/**
 * An iSCSI target the library mounted or prepared; kept in saved mount state.
 */
public class IscsiTarget {
}
