/*
 * Holds one REPOSITORY_RESULT and a retry flag, both set in the constructor and never changed
 * afterward; isOneOf and isCorrupted test the result so callers need not switch on it.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

public class RepositoryCallResponse
{
    private REPOSITORY_RESULT result;
    private boolean canRetry;

    public RepositoryCallResponse(REPOSITORY_RESULT result, boolean canRetry)
    {
        this.result = result;
        this.canRetry = canRetry;
    }

    public REPOSITORY_RESULT getResult()
    {
        return result;
    }

    public boolean isCanRetry()
    {
        return canRetry;
    }

    /**
     * Compares by identity, which is enough for enum constants; called with no arguments, it
     * returns false.
     */
    public boolean isOneOf(REPOSITORY_RESULT... results)
    {
        for(REPOSITORY_RESULT result1 : results)
        {
            if(this.result==result1)
                return true;
        }
        return false;
    }

    public boolean isCorrupted()
    {
        return REPOSITORY_RESULT.REPO_CORRUPTED.equals(result);
    }

    @Override
    public String toString()
    {
        return "result="+result+", canRetry="+canRetry;
    }
}
