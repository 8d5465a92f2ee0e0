/*
 * Provides the shared steps of the session operations: loading a session context from the
 * ephemeral store, checking its state, resolving the savepoint, ordering filesystem listings and
 * building the names and event data that describe a session. Subclasses call retrieveContext first
 * and then check the context with assertActive while holding the context's lock. Every check
 * reports a problem by throwing ItemRecoveryServiceException with a localized message instead of
 * returning a flag, so a caller's later steps never run on a missing context, savepoint or result.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the operations of a recovery session. Session contexts live in the ephemeral store under
 * "ITEM_RECOVERY_SERVICE", keyed by session uuid.
 */
public abstract class AbstractItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * A listing with more items than this is not kept in a session's list cache.
     */
    protected static final int CACHE_MAX_RESULT_ITEMS = 10000;

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected ItemRecoveryResolverService itemRecoveryResolverService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * A missing entry is turned into an exception, so callers never receive a null context and can
     * use it directly.
     */
    protected T retrieveContext(String uuid) throws ItemRecoveryServiceException {
        T context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
        if (context == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        }
        return context;
    }

    protected void assertActive(T context) throws ItemRecoveryServiceException {
        // The comparison starts from the ACTIVE constant, so a context whose state is null counts
        // as not active instead of raising a NullPointerException.
        if (!AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(context.getState())) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.state.is.not.active"));
        }
    }

    /**
     * Used right after a session call returns, so that a null result gives a localized error
     * instead of a NullPointerException further on.
     */
    protected void assertHasResult(Result result) throws ItemRecoveryServiceException {
        if (result == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.result"));
        }
    }

    protected void setupSavepointInfo(Long spId, T context) throws ItemRecoveryServiceException {
        // A null id skips the lookup and gives the same error as an id that matches no savepoint,
        // so the context is never left with half its savepoint info set.
        Savepoint savepoint = spId == null ? null : gr.get(Savepoint.class, spId);
        if (savepoint == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
        }
        // The context keeps both the numeric id and the savepoint's uuid, taken together from the
        // one savepoint loaded above.
        context.setSavepointInfo(spId, savepoint.getUuid());
    }

    protected boolean willBeCached(int count) {
        // The limit is inclusive: a listing of exactly 10000 items is cached, and one of 10001 is
        // not.
        return count <= CACHE_MAX_RESULT_ITEMS;
    }

    /**
     * Folders and other containers come first; inside each group names compare ignoring case.
     */
    protected void sortFilesystemResult(RestorableItem[] items) {
        // Null or single-item arrays are left as they are, because there is nothing to order.
        if (items == null || items.length < 2) {
            return;
        }
        Arrays.sort(items, (i1, i2) -> {
            boolean c1 = itemRecoveryResolverService.isContainer(false, i1);
            boolean c2 = itemRecoveryResolverService.isContainer(false, i2);
            // The container test decides first: a folder named "b" comes before a file named "A"
            // whatever their names.
            if (c1 != c2) {
                return c1 ? -1 : 1;
            }
            // Arrays.sort on objects is stable, so names that differ only in case, such as
            // "readme" and "README", keep the order they came in.
            return String.CASE_INSENSITIVE_ORDER.compare(nameOf(i1), nameOf(i2));
        });
    }

    private static String nameOf(RestorableItem item) {
        // Items without a name, and named items whose name is null, compare as "", so they come
        // before every named item in their group.
        return item instanceof NamedRestorableItem ? Objects.toString(((NamedRestorableItem) item).getName(), "") : "";
    }

    /**
     * The session's parameters as the recovery events carry them.
     */
    protected SessionRequestDto toSessionRequestDto(T context) {
        return new SessionRequestDto().setHvType(context.getHvType())
                .setTargetType(context.getTargetType()).setTargetId(context.getTargetId())
                .setSavePointId(context.getSpId()).setOlrSupport(context.isOlrSupport())
                .setAppScan(context.getAppScan()).setAppType(context.getApplicationType())
                .setProxyTransporterVid(context.getProxyTransporterVid());
    }

    /**
     * The display name of the session's application, plain files when it has none.
     */
    protected String getRecoveryTypeName(T context) {
        RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                .get(context.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE : context.getApplicationType());
        return integration.getApplicationTypeEventDisplayName();
    }

    /**
     * The name of the backup the session was opened on, or a placeholder when it is gone.
     */
    protected String getTargetObjectName(T context) {
        // The target type and id are combined into the inventory id that the lookup takes.
        BackupObject backupObject = InventoryUtils.get(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
        return backupObject != null ? backupObject.getName() : Lang.get("common.na");
    }
}
