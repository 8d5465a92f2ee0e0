/*
 * Persists VMware folders found during discovery and keeps their parent links, so the stored
 * folders form the same tree as the server's. store saves a folder under its parent and registers
 * it in the context's folder map by MOR id, reusing a stored row only in an update context.
 * refreshVmFolder reads one folder's name back from its server. Removals of a whole datacenter or
 * vCenter sort the folders so that children go before their parents. Every failure comes back as
 * FolderServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for folder discovery: folders of datacenters at the root of a vCenter and folders
 * of hosts and of virtual machines inside a datacenter.
 */
@Service("VmwareFolderService")
public class FolderService {

    /**
     * Writes the discovery log line for each stored folder.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Shared persistence entry point for every read, save and removal in this class.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Stores a folder found during discovery. The parent folder is null for a folder right under the
     * root of the vCenter or of a datacenter.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Folder store(DiscoveryContext context, Folder parent, com.vmware.vim25.mo.Folder vmwareFolder, VmwareConstants.FOLDER_TYPE type)
            throws FolderServiceException {
        try {
            String morId = vmwareFolder.getMOR().getValue();
            // getByMorId gives the first folder of the item with this MOR id, or null, and null
            // leads to a new Folder.
            Folder folder = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(getByMorId(context.getDi(), morId), new Folder()) : new Folder();
            // Parent, type, datacenter, vCenter and name are overwritten on every run, so a folder
            // moved on the server moves in storage too.
            folder.setName(StringUtils.unescapeVmwareUrlChars(vmwareFolder.getName()))
                    .setFolder(parent)
                    .setType(type)
                    .setDatacenter(context.getDatacenter())
                    .setVirtualCenter(context.getVirtualCenter())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            folder.setUpdated(context.getTimestamp());
            // Only an unsaved row gets its MOR id, uuid and added time; a reused row keeps them.
            if (folder.getId() == null) {
                folder.setMorId(morId).setUuid(morId).setAdded(DatetimeUtils.getCurrentDatetime());
            }
            folder = gr.save(folder);
            // The map is optional; when present, it holds the saved instance under the MOR id so
            // later steps can find the folder as a parent.
            if (context.getFolders() != null) {
                context.getFolders().put(morId, folder);
            }
            alerter.l7info("vmware.services.discovery.found.folder", folder.getName(), folder.getMorId());
            return folder;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    private Folder getByMorId(VmwareDiscoveryItem di, String morId) {
        // Loads all folders with the MOR id and returns the first whose item id matches; a null
        // item never matches, so store then builds a new folder.
        for (Folder folder : gr.getMultipleByAttribute(Folder.class, null, "morId", morId)) {
            if (di != null && di.getId().equals(folder.getDiscoveryItem().getId())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Reads the name of a folder of virtual machines again from its server; a folder the server no
     * longer holds is marked not found.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Folder refreshVmFolder(Folder folder) throws FolderServiceException {
        try {
            folder = gr.reattach(folder);
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, folder.getDiscoveryItem())) {
                // A null name is taken to mean that the server no longer holds the folder.
                String name = VmwareUtils.createFolder(folder.getMorId(), si).getName();
                if (name == null) {
                    folder.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                } else {
                    folder.setName(StringUtils.unescapeVmwareUrlChars(name)).setCondition(Hierarchical.CONDITION.NORMAL);
                }
            }
            // Set in both branches with the current time, since no discovery context supplies a
            // timestamp here.
            folder.setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public List<Folder> getByDatacenter(Datacenter dc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Folders at the root of the vCenter: in no datacenter and in no other folder.
     */
    public List<Folder> getTopLevel(VirtualCenter vc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "virtualCenter", vc, "datacenter", null, "folder", null);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public List<Folder> getFolderContents(Folder parent) throws FolderServiceException {
        try {
            // Only direct children; deeper folders are found under their own parents.
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "folder", parent);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public void remove(Collection<Long> ids) throws FolderServiceException {
        try {
            // Removes by id without loading the folders, so no child-first ordering is applied on
            // this path.
            gr.remove(Folder.class, ids);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public void removeAllByDatacenter(Datacenter dc) throws FolderServiceException {
        try {
            // All folders of the datacenter, at any depth, go through the same child-first
            // removal.
            removeInnermostFirst(getByDatacenter(dc));
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public void removeAllByVirtualCenter(VirtualCenter vc) throws FolderServiceException {
        try {
            // Every folder of the vCenter, both inside datacenters and at its root.
            removeInnermostFirst(gr.getMultipleByAttribute(Folder.class, null, "virtualCenter", vc));
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Folders refer to their parents, so the deepest go first.
     */
    private void removeInnermostFirst(List<Folder> folders) {
        // Sorts the given list in place, deepest first: A at the root (0), B in A (1) and C in B
        // (2) are removed as C, B, A; equal depths keep their order because List.sort is stable.
        folders.sort((a, b) -> Integer.compare(depth(b), depth(a)));
        gr.remove(folders);
    }

    private static int depth(Folder folder) {
        int depth = 0;
        // Depth counts parent links upward, so a folder with no parent has depth 0.
        for (Folder f = folder.getFolder(); f != null; f = f.getFolder()) {
            depth++;
        }
        return depth;
    }
}
