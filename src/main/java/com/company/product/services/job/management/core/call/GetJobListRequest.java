/*
 * Holds paging, sorting and grouping parameters for listing jobs, set through chained setters. It
 * also maps free text to a last-run state and detects sorting by last run status.
 */
package com.company.product.services.job.management.core.call;

public class GetJobListRequest {
    private String sortColumnName;
    private boolean sortAsc;
    private int count;
    private int start;
    private String all;

    /**
     * Column name that isSortByLastRunStatus compares against, case-insensitively.
     */
    private static final String lastRunStatusColumn = "lastRunStatus";

    private Long groupId;

    /**
     * Each state carries its display text, and toString returns that text, which is what
     * castValueState searches.
     */
    public enum lastRunJobStates {
        CREATED("Not executed yet"),
        RUNNING("Running"),
        STOPPED("Stopped"),
        FAILED("Failed"),
        SUCCEEDED("Successful")
        ;

        private String value;

        private lastRunJobStates(String value) {
            this.value = value;
        }
        public String toString() {
            return value;
        }
    }

    /**
     * Matches when a state's display text, lowercased, contains the trimmed, lowercased input.
     * There is no break, so the last match in declaration order wins. Example: "ed" matches "Not
     * executed yet", "Stopped" and "Failed", giving FAILED. An empty or blank input matches every
     * state, giving SUCCEEDED. When nothing matches, the result is null, and a null input throws
     * NullPointerException.
     */
    public lastRunJobStates castValueState(String o) {
         lastRunJobStates state = null;

        for (lastRunJobStates type : lastRunJobStates.values()) {
            if (type.toString().toLowerCase().contains(o.toLowerCase().trim())) {
                state = type;
            }
        }
        return state;
    }

    /**
     * Case-insensitive substring test, so any column name containing "lastrunstatus" counts;
     * sortColumnName must be set before this call.
     */
    public boolean isSortByLastRunStatus() {
        return sortColumnName.toLowerCase().contains(lastRunStatusColumn.toLowerCase());
    }

    public String getSortColumnName() {
        return sortColumnName;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    public int getCount() {
        return count;
    }

    public int getStart() {
        return start;
    }

    public String getAll() {
        return all;
    }

    public Long getGroupId() {
        return groupId;
    }

    public GetJobListRequest setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
        return this;
    }

    public GetJobListRequest setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
        return this;
    }

    public GetJobListRequest setCount(int count) {
        this.count = count;
        return this;
    }

    public GetJobListRequest setStart(int start) {
        this.start = start;
        return this;
    }

    public GetJobListRequest setAll(String all) {
        this.all = all;
        return this;
    }

    public GetJobListRequest setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }
}
