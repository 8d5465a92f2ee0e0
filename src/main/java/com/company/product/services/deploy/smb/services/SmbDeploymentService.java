package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;

import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.OutputStream;

/**
 * Files and folders on the shares of a Windows host.
 */
public interface SmbDeploymentService {

    void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException;

    /**
     * The text of each file, in the order of the paths.
     */
    String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException;

    /**
     * Writes the first file of the request to the stream and returns the number of bytes written.
     */
    int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException;

    /**
     * In the implementation over SMB, a path counts as existing when it is either a file or a
     * folder.
     */
    boolean exists(HostInfo hostInfo, String path) throws SmbDeploymentServiceException;

    /**
     * In the implementation a missing folder is no error; an existing folder is removed together
     * with its contents.
     */
    void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException;

    void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException;

    void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException;

    /**
     * A stream into the new file; closing it closes the connection.
     */
    OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException;
}
