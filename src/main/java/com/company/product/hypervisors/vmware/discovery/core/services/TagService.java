/*
 * Discovers vSphere tags through the vAPI tagging endpoint and keeps them as persisted Tag
 * entities, each keyed by its vSphere tag id together with the discovery item. discoverTags loads
 * every tag on the server into the context's tag map. The public discoverVmTags overloads open a
 * vAPI connection, build the Tag and TagAssociation stubs, and pass each VM to a private worker.
 * That worker lists the tag ids attached to the VM and resolves them, reusing tags already in the
 * context map and creating or refreshing the others. Servers older than 6.0 skip tagging, and
 * standalone contexts also skip VM tagging. A static lock makes tag creation run one at a time
 * across threads.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.TagServiceException;
import com.company.product.hypervisors.vmware.util.VapiConnection;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service worker for vSphere tag discovery.
 */
@Service("VmwareTagService")
public class TagService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	/**
	 * Static, so it guards tag creation across every instance and thread, not just within one
	 * bean.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Pause in milliseconds before the single retry of a failed VM tag lookup.
	 */
	private static final long WAITING_TIME_TO_RETRY_DISCOVERY_TAGS = 1000L;

	/**
	 * Fills the context's tag map with every tag on the server. Any failure is wrapped in
	 * TagServiceException, including errors raised while closing either connection.
	 */
	public void discoverTags(DiscoveryContext context) throws TagServiceException {

		VmwareDiscoveryItem di = context.getDi();

		// This service instance is used only for the version check, and try-with-resources closes
		// it.
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {

			long start = System.currentTimeMillis();
			alerter.l7info("vmware.services.discovery.tag.scan.start", "system.vmware.skip.tag.discovery");
			if (!isTagSupported(si)) {
				alerter.l7info("vmware.services.discovery.tag.scan.skip");
				return;
			}

			try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
				Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
				Tag taggingService = taggingServices.getOne();

				List<String> tagIds = taggingService.list();
				Map<String, com.company.product.hypervisors.vmware.discovery.core.model.Tag> tagMap = context.getTags();
				// Ids already in the map are skipped, so an earlier call or a VM pass in the same
				// context keeps its tags without refetching them; each new id is fetched, created
				// or refreshed, and then cached.
				for (String tagId : tagIds) {
					if (tagMap.containsKey(tagId)) {
						continue;
					}
					TagModel tagModel = taggingService.get(tagId);
					com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = createOrUpdateTag(tagModel,
							di, context.getTimestamp());
					tagMap.put(tagId, tag);
				}
				// The reported count is every listed id, including the ones that were skipped.
				alerter.l7info("vmware.services.discovery.tag.scan.finish", tagIds.size(),
						System.currentTimeMillis() - start);

			} // end try

		} catch (Throwable t) {
			throw new TagServiceException(t);

		} // end try
	}

	/**
	 * Tags one VM on its own connection. If the failure is one that shouldRetryTagDiscovery
	 * accepts, it waits one second and tries once more on a fresh connection. A second failure is
	 * rethrown, and is wrapped only if it is not already a TagServiceException. An interrupt
	 * during the wait propagates as InterruptedException.
	 */
	public void discoverVmTags(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm, DiscoveryContext context)
			throws TagServiceException, InterruptedException {

		// Returns without touching the VM's tags, so any tags it already has stay as they are.
		if (context.isStandalone() || !isTagSupported(rawVm)) {
			return;
		}

		Tag taggingService = null;
		TagAssociation tagAssociation = null;
		VmwareDiscoveryItem di = context.getDi();
		try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {

			Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
			taggingService = taggingServices.getOne();
			tagAssociation = taggingServices.getTwo();
			discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);

		} catch (Throwable t) {
			if (VmwareUtils.shouldRetryTagDiscovery(t)) {
				Thread.sleep(WAITING_TIME_TO_RETRY_DISCOVERY_TAGS);
				alerter.l7info("vmware.services.discovery.tag.retry", vm.getName());
				try (VapiConnection retryConnection = new VapiConnection(di.getHost(), di.getUsername(),
						di.getPassword())) {
					Pair<Tag, TagAssociation> retryServices = createTaggingServices(retryConnection);
					discoverVmTags(context, vm, rawVm.getMOR(), retryServices.getOne(), retryServices.getTwo());
				} catch (TagServiceException retryError) {
					throw retryError;
				} catch (Throwable retryError) {
					throw new TagServiceException(retryError);
				}

			} else {
				throw new TagServiceException(t);
			}

		} // end try

	}

	/**
	 * Tags many VMs over one shared connection and one pair of stubs. An empty map returns before
	 * any connection is opened. A retryable failure on one VM is retried once, after one second,
	 * on the same stubs. A second failure, or a failure that is not retryable, stops the loop for
	 * the remaining VMs.
	 */
	public void discoverVmTags(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap,
			DiscoveryContext context) throws TagServiceException {

		if (vmMap.isEmpty()) {
			return;
		}

		// Support is checked only on the raw VM of the first map entry, and that result is applied
		// to every VM in the map.
		if (context.isStandalone()
				|| !isTagSupported(vmMap.get(vmMap.keySet().iterator().next()))) {
			return;
		}

		VmwareDiscoveryItem di = context.getDi();
		long start = System.currentTimeMillis();
		alerter.l7info("vmware.services.discovery.tag.vm.start");
		try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {

			Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
			Tag taggingService = taggingServices.getOne();
			TagAssociation tagAssociation = taggingServices.getTwo();
			for (Map.Entry<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> entry : vmMap.entrySet()) {

				VirtualMachine vm = entry.getKey();
				com.vmware.vim25.mo.VirtualMachine rawVm = entry.getValue();
				try {
					discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
				} catch (Exception ex) {
					if (VmwareUtils.shouldRetryTagDiscovery(ex)) {
						Thread.sleep(WAITING_TIME_TO_RETRY_DISCOVERY_TAGS);
						alerter.l7info("vmware.services.discovery.tag.retry", vm.getName());
						discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
					} else {
						throw new TagServiceException(ex);
					}
				}

			}
			alerter.l7info("vmware.services.discovery.tag.vm.finish", System.currentTimeMillis() - start);
		} catch (Throwable t) {
			// This catch also wraps TagServiceExceptions thrown inside the loop, so they can
			// arrive nested one level deep.
			throw new TagServiceException(t);
		} // end try
	}

	/**
	 * Resolves the VM by its managed object reference, maps the attached tag ids, and wraps any
	 * failure.
	 */
	private void discoverVmTags(DiscoveryContext context, VirtualMachine vm, ManagedObjectReference vmMorId,
			Tag taggingService, TagAssociation tagAssociation) throws TagServiceException {

		try {
			List<String> tagIds = tagAssociation.listAttachedTags(toDynamicId(vmMorId));
			mapTagsToVm(context, vm, taggingService, tagIds);
		} catch (Throwable t) {
			throw new TagServiceException(t);
		}

	}

	/**
	 * First resolves each attached id to a persisted tag, looking in the context map before asking
	 * the server. Then, inside a gr.write block, it replaces the VM's tag collection wholesale.
	 * Example: a VM holding tags a and b that now has b and c attached ends with [b, c]. An empty
	 * id list clears the collection.
	 */
	private void mapTagsToVm(DiscoveryContext context, VirtualMachine vm, Tag taggingService, List<String> tagIds)
			throws Exception {

		List<com.company.product.hypervisors.vmware.discovery.core.model.Tag> tags = new ArrayList<com.company.product.hypervisors.vmware.discovery.core.model.Tag>();
		for (String tagId : tagIds) {
			com.company.product.hypervisors.vmware.discovery.core.model.Tag tag;
			// The context map may be null here; then every id is fetched and nothing is cached.
			if (context.getTags() != null && context.getTags().containsKey(tagId)) {
				tag = context.getTags().get(tagId);
			} else {
				TagModel tagModel = taggingService.get(tagId);
				tag = createOrUpdateTag(tagModel, context.getDi(), context.getTimestamp());
				if (context.getTags() != null) {
					context.getTags().put(tagId, tag);
				}
			}

			alerter.l7info(Options.prefixedBy(vm), "vmware.services.discovery.found.tag", tag.getName());

			tags.add(tag);
		}

		// The remote calls finish before this block, so only the reattach and the collection
		// change run inside the write.
		gr.write(() -> {
			VirtualMachine localVm = gr.reattach(vm);
			// If the entity has no collection yet, it receives the new list; otherwise the
			// existing collection is cleared and refilled rather than replaced.
			if (localVm.getTags() == null) {
				localVm.setTags(tags);
			} else {
				localVm.getTags().clear();
				if (!tags.isEmpty()) {
					localVm.getTags().addAll(tags);
				}
			}
		});

	}

	/**
	 * Copies the managed object type and id one-to-one into the identifier form the vAPI
	 * association calls take.
	 */
	private DynamicID toDynamicId(ManagedObjectReference vmMor) {
		return new DynamicID(vmMor.getType(), vmMor.getValue());
	}

	/**
	 * Uses a double-checked lookup: an unlocked read, then a second read under LOCK before
	 * creating. If two threads meet the same tag id and discovery item, only one of them saves a
	 * row. An existing tag is rewritten only when its updated time differs from this run's
	 * timestamp. Example: a tag last updated at run T1 is refreshed during run T2, and a later VM
	 * in T2 finds updated equal to T2 and skips the save.
	 */
	private com.company.product.hypervisors.vmware.discovery.core.model.Tag createOrUpdateTag(TagModel tagModel,
			VmwareDiscoveryItem di, DateTime timestamp) throws TagServiceException {

		String tagId = tagModel.getId();
		com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = getByTagIdAndDi(tagId, di);
		if (tag == null) {
			boolean wasCreatedInThisThread = true;
			synchronized (LOCK) {
				tag = getByTagIdAndDi(tagId, di);
				if (tag == null) {
					tag = createTag(tagModel, di, timestamp);
				} else {
					// Another thread created the row first, so this tag is returned without the
					// timestamp refresh.
					wasCreatedInThisThread = false;
				}
			} // end sync
			alerter.l7info(
					wasCreatedInThisThread ? "vmware.services.discovery.found.tag.created"
							: "vmware.services.discovery.found.tag.created.in.another.thread",
					tag.getName());

		} else if (!timestamp.equals(tag.getUpdated())) {

			updateTag(tag, tagModel, timestamp);
			alerter.l7info("vmware.services.discovery.found.tag.updated", tag.getName());
		}

		return tag;
	}

	/**
	 * Sets both added and updated to the run's timestamp and marks the tag NORMAL before saving.
	 */
	private com.company.product.hypervisors.vmware.discovery.core.model.Tag createTag(TagModel tagModel,
			VmwareDiscoveryItem di, DateTime timestamp) {
		com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = new com.company.product.hypervisors.vmware.discovery.core.model.Tag()
				.setName(tagModel.getName()).setTagId(tagModel.getId()).setDiscoveryItem(di)
				.setAdded(timestamp).setUpdated(timestamp);
		tag.setCondition(Hierarchical.CONDITION.NORMAL);
		gr.save(tag);
		return tag;
	}

	/**
	 * Keeps the added time and the discovery item, and resets the condition to NORMAL.
	 */
	private void updateTag(com.company.product.hypervisors.vmware.discovery.core.model.Tag tag, TagModel tagModel,
			DateTime timestamp) {
		tag.setName(tagModel.getName()).setTagId(tagModel.getId()).setUpdated(timestamp);
		tag.setCondition(Hierarchical.CONDITION.NORMAL);
		gr.save(tag);
	}

	/**
	 * Both stubs come from the same connection, which every caller closes with try-with-resources
	 * after use.
	 */
	private Pair<Tag, TagAssociation> createTaggingServices(VapiConnection connection) {
		Tag taggingService = connection.createStub(Tag.class);
		TagAssociation tagAssociation = connection.createStub(TagAssociation.class);
		return new ImmutablePair<>(taggingService, tagAssociation);
	}

	/**
	 * Returns every persisted tag for the discovery item and wraps lookup failures.
	 */
	public Collection<com.company.product.hypervisors.vmware.discovery.core.model.Tag> getByDi(VmwareDiscoveryItem di)
			throws TagServiceException {
		try {
			return gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class,
					null, new Object[] {
							com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di });
		} catch (Throwable t) {
			throw new TagServiceException(t);
		}
	}

	public void removeByDiscoveryItem(VmwareDiscoveryItem di) throws TagServiceException {
		try {
			gr.removeByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null,
					new Object[] {
							com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di });
		} catch (Throwable t) {
			throw new TagServiceException(t);
		}
	}

	/**
	 * Matches on both tag id and discovery item, so the same vSphere tag id seen through two
	 * discovery items gives two separate rows.
	 */
	private com.company.product.hypervisors.vmware.discovery.core.model.Tag getByTagIdAndDi(String tagId,
			VmwareDiscoveryItem di) throws TagServiceException {
		try {
			return gr.getSingleByAttribute(
					com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null,
					new Object[] { com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_TAG_ID, tagId,
							com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di });
		} catch (Throwable t) {
			throw new TagServiceException(t);
		}
	}

	/**
	 * Checks the version of the server that the VM's connection belongs to.
	 */
	private boolean isTagSupported(com.vmware.vim25.mo.VirtualMachine rawVm) {
		return isTagSupported(rawVm.getServerConnection().getServiceInstance());
	}
	private boolean isTagSupported(ServiceInstance serviceInstance) {
		// The tagging API is only available from vCenter 6.0 onwards
		int versionCompare = VersionComparator.compare(serviceInstance.getAboutInfo().getVersion(), "6.0");
		return (versionCompare >= 0);
	}

	public void remove(com.company.product.hypervisors.vmware.discovery.core.model.Tag tag) throws TagServiceException {
		try {
			gr.remove(tag);
		} catch (Throwable t) {
			throw new TagServiceException(t);
		}
	}

}
