/*
 * Reads backup-object and savepoint data with HQL on Hibernate's current session, so each method
 * must run where a session is bound to the current context. Count queries read the single COUNT(*)
 * row and fall back to 0 when no row comes back. Id queries return the raw result list.
 * countVmTypes combines two private counts over the same inventory ids into one response.
 */
package com.company.product.services.backup.object;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupObjectDao {

    /**
     * Injected by Spring; getCurrentSession on it supplies the session used by every query.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Marked read-only and cacheable, so when Hibernate's query cache is enabled, repeated counts
     * for the same hvType may be served from it.
     */
    public long getCountByHvType(CommonConstants.HvType hvType) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE bo.hvType = :hvType")
                .setParameter("hvType", hvType)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Returns the ids of all objects whose repository matches the given entity.
     */
    public List<Long> getBackupObjectIds(BackupRepository br) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br")
                .setParameter("br", br);
        return query.list();
    }

    /**
     * Narrows the previous query to objects whose condition equals the given value.
     */
    public List<Long> getBackupObjectIds(BackupRepository br, Hierarchical.CONDITION condition) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br " +
                        " AND condition = :condition"
                )
                .setParameter("br", br)
                .setParameter("condition", condition);
        return query.list();
    }

    public int getSavepointCountByState(Long boId, Savepoint.CHECK_STATE checkState) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM Savepoint WHERE backupObjectSavepointId = :boId " +
                        "AND checkState = :checkState")
                .setParameter("boId", boId)
                .setParameter("checkState", checkState);
        // HQL COUNT yields a Long, hence the cast. intValue narrows it silently, whereas the VM
        // counts below use toIntExact.
        List list = query.list();
        return list.isEmpty() ? 0 : ((Long)list.get(0)).intValue();
    }

    /**
     * Collects savepoint ids in one check state across several backup objects in a single IN
     * query.
     */
    public List<Long> getSavepointIdsByState(List<Long> boIdList, Savepoint.CHECK_STATE checkState) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM Savepoint WHERE backupObjectSavepointId IN (:boIdList) " +
                        "AND checkState = :checkState")
                .setParameter("boIdList", boIdList)
                .setParameter("checkState", checkState);
        return query.list();
    }

    /**
     * Both counts convert the vids to numeric ids through InventoryTypeService and run as separate
     * queries. An object flagged true counts only as a template, and one flagged false counts only
     * as a VM. For example, three objects flagged true, false and false give 2 VMs and 1 template.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {

        return new CountVmTypesResponse(getVmCount(vidList), getVmTemplateCount(vidList));
    }

    private int getVmTemplateCount(List<String> vidList) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo " +
                        "WHERE bo.isVmTemplate = true " +
                        "AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);
        final List<Long> result = query.list();
        // Math.toIntExact throws ArithmeticException when the count exceeds the int range instead
        // of wrapping.
        return Math.toIntExact(result.isEmpty() ? 0 : result.get(0));
    }

    private int getVmCount(List<String> vidList) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo " +
                        "WHERE (bo.isVmTemplate = false OR bo.isVmTemplate = null) " +
                        "AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);
        final List<Long> result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0 : result.get(0));
    }
}
