/*
 * Stores a custom state byte array reported by the plugin on the job's source object. It runs as
 * the job's account inside a GenericResolver write, then logs a hex dump of the bytes. The
 * sourceObject field is replaced by the freshly loaded instance, so later reports work on that
 * copy.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

public class JobCustomStateListenerImpl implements JobCustomStateListener {

	private Alerter alerter;
	private RunAsService runAsService;
	private GenericResolver gr;
	private SourceObject sourceObject;
	private AccountInfo accountInfo;
	private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

	public JobCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject sourceObject, AccountInfo accountInfo) {
		this.alerter = alerter;
		this.runAsService = runAsService;
		this.gr = gr;
		this.sourceObject = sourceObject;
		this.accountInfo = accountInfo;
	}

	@Override
	public boolean report(byte[] customState) {
		// The one-element array lets the lambda record success. It stays null if the body does not
		// reach the assignment, and report then returns false.
		Boolean[] result = new Boolean[1];
		runAsService.runAsNoException(() -> {
			gr.write(() -> {
				// Reloads the object by its VID inside the write, so the state is set on a current
				// instance rather than on the one passed to the constructor.
				sourceObject = (SourceObject) InventoryUtils.get(gr, InventoryTypeService.toVid(sourceObject));
				sourceObject.setCustomState(customState);
				gr.save(sourceObject);
			});
			alerter.l7info("services.jobrunner.jo.action.custom.state.received",
					new Object[]{customState != null ? HEX_DUMP_ENCODER.encode(customState) : null});
			result[0] = true;
		}, accountInfo);
		return (result[0] == null ? false : result[0]);
	}

}
