/*
 * Checked exception whose four constructors mirror those of Exception; BackupDiscoveryUtils throws
 * it when a plugin call returns no response at all.
 */
package com.company.product.services.backup.discovery;

public class BackupDiscoveryServiceException extends Exception
{
    public BackupDiscoveryServiceException()
    {
    }

    public BackupDiscoveryServiceException(String message)
    {
        super(message);
    }

    public BackupDiscoveryServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BackupDiscoveryServiceException(Throwable cause)
    {
        super(cause);
    }
}
