/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.backup.flr;

/**
 * The library's file-level recovery session; only its list of database files that a search skips
 * is used here.
 */
public class BackupFlrSessionImpl {

    public static final String[] DB_SKIP_LIST = {};
}
