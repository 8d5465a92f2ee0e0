/*
 * A log4j FileManager that writes nothing itself: each write, flush and rollover check goes to a
 * separate RollingFileManager for the tenant active on the current thread, with "0" used when no
 * identifier is set. These delegates and their byte buffers live in two TenantLocal maps.
 * create(tid) builds them from the FactoryData stored when getFileManager made this manager
 * through MtRollingFileManagerFactory. The master tenant's delegate is created on its first write;
 * any other tenant needs create(tid) first, or its output is dropped. close(tid) tears down one
 * tenant and close() tears down all of them.
 */
package com.company.product.services.multitenancy.util.logging;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractManager;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;

public class MtRollingFileManager extends FileManager {

	/**
	 * These are looked up once in the static block and made accessible, so they can be invoked on
	 * delegate manager instances.
	 */
	private static Method streamWriteMethod=null;
	private static Method streamWriteToDestinationMethod=null;
	private static Method streamCloseMethod=null;

	/**
	 * Entries are added only by create. Because TenantLocal.get stores null for an unknown key, a
	 * lookup for a tenant with no delegate leaves a null entry behind.
	 */
	private final TenantLocal<RollingFileManager> childManager = new TenantLocal<RollingFileManager>();
	/**
	 * Holds one buffer of factoryData.bufferSize bytes per tenant; create replaces it and
	 * getByteBuffer creates one if it is missing.
	 */
	private final TenantLocal<ByteBuffer> childBuffer = new TenantLocal<ByteBuffer>();
	private static final MtRollingFileManagerFactory factory = new MtRollingFileManagerFactory();

	/**
	 * Set by the factory right after construction; every method that reads it assumes
	 * setFactoryData has already run.
	 */
	private FactoryData factoryData;

	static {
		try {
			streamWriteMethod = RollingFileManager.class.getDeclaredMethod("write", byte[].class, int.class, int.class, boolean.class);
			streamWriteToDestinationMethod = OutputStreamManager.class.getDeclaredMethod("writeToDestination", byte[].class, int.class, int.class);
			streamCloseMethod = AbstractManager.class.getDeclaredMethod("close");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		streamWriteMethod.setAccessible(true);
		streamWriteToDestinationMethod.setAccessible(true);
		streamCloseMethod.setAccessible(true);
	}

	protected MtRollingFileManager(LoggerContext loggerContext, String fileName, OutputStream os, boolean append,
			boolean locking, boolean createOnDemand, String advertiseURI, Layout<? extends Serializable> layout,
			String filePermissions, String fileOwner, String fileGroup, boolean writeHeader, ByteBuffer buffer) {
		// The factory passes null for the context, file name and stream, because all output goes
		// to the per-tenant delegates.
		super(loggerContext, fileName, os, append, locking, createOnDemand, advertiseURI, layout, filePermissions, fileOwner, fileGroup, writeHeader, buffer);
	}

	public MtRollingFileManager setFactoryData(FactoryData factoryData)
	{
		this.factoryData = factoryData;
		return this;
	}

	public RolloverStrategy getStrategy()
	{
		return factoryData.strategy;
	}

	@Override
	protected synchronized void write(byte[] bytes, int offset, int length, boolean immediateFlush) {
		RollingFileManager manager = getRollingFileManager();
		if (manager != null) {
			try {
				streamWriteMethod.invoke(manager, bytes, offset, length, immediateFlush);
			} catch (IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected synchronized void writeToDestination(byte[] bytes, int offset, int length) {
		RollingFileManager manager = getRollingFileManager();
		if (manager != null) {
			try {
				streamWriteToDestinationMethod.invoke(manager, bytes, offset, length);
			} catch (IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void flush() {
		RollingFileManager manager = getRollingFileManager();
		if (manager != null) {
			manager.flush();
		}
	}

	/**
	 * Creates the tenant's buffer on first use. A bufferSize of 0 yields a zero-capacity buffer
	 * here, whereas the factory gives the base class null in that case.
	 */
	public synchronized ByteBuffer getByteBuffer() {
		String tid = getTenantIdentifier();

		ByteBuffer byteBuffer = childBuffer.get(tid);
		if (byteBuffer == null) {
			byteBuffer = ByteBuffer.wrap(new byte[factoryData.bufferSize]);
			childBuffer.set(tid, byteBuffer);
		}
		return byteBuffer;
	}

	/**
	 * Does nothing if the tenant already has a delegate. For tenant "42", the file name and the
	 * rollover pattern both pass through getFileNameForTenant. Only a size trigger is carried
	 * over, taken from extractSize; other triggers in the configured policy are not applied to
	 * delegates.
	 */
	protected synchronized void create(String tid) {
		if (childManager.get(tid) == null) {
			String fileName = LoggingServiceImpl.getFileNameForTenant(factoryData.fileName, tid);
			String filePattern = LoggingServiceImpl.getFileNameForTenant(factoryData.pattern, tid);

			String maxFileSize = extractSize(factoryData.policy);

			final TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(maxFileSize);

			final RollingFileManager manager = RollingFileManager.getFileManager(fileName, filePattern, factoryData.append,
					factoryData.bufferedIO, policy, factoryData.strategy, factoryData.advertiseURI, factoryData.layout,
					factoryData.bufferSize, factoryData.immediateFlush, factoryData.createOnDemand,
					factoryData.filePermissions, factoryData.fileOwner, factoryData.fileGroup, factoryData.configuration);

			// The new policy is tied to its manager before the manager is stored and can receive
			// writes.
			policy.initialize(manager);
			childManager.set(tid, manager);
			childBuffer.set(tid, ByteBuffer.wrap(new byte[factoryData.bufferSize]));
		}
	}

	protected synchronized void close(String tid) {
		// The entries are removed first, so later writes for this tenant find no delegate: they
		// are dropped, or for the master tenant a new delegate is created. Errors from both close
		// calls are printed, not thrown.
		RollingFileManager manager = childManager.remove(tid);
		childBuffer.remove(tid);
		if (manager != null) {
			try {
				streamCloseMethod.invoke(manager);
			} catch (IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
			}
			try {
				manager.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void close() {
		// The closure reads childManager.get(), the active tenant's entry, so it depends on
		// runAsNoException making each stored tid active in turn. It runs while the map's lock is
		// held.
		childManager.eachTenantNoException(new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				RollingFileManager manager = childManager.get();
				try {
					streamCloseMethod.invoke(manager);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					manager.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				return null;
			}
		});
		// Both maps are cleared only after every delegate has been closed.
		childManager.removeAll();
		childBuffer.removeAll();
	}

	protected OutputStream getOutputStream() {
		return null;
	}

	/**
	 * Unlike write, this never creates a delegate. The assert fires only with assertions enabled;
	 * otherwise a missing delegate is skipped.
	 */
	public synchronized void checkRollover(final LogEvent event)
	{
		String tid = getTenantIdentifier();
		RollingFileManager manager = childManager.get(tid);

		assert (manager != null);

		if (manager != null) {
			manager.checkRollover(event);
		}
	}

	/**
	 * Only the master tenant gets a delegate on demand; any other unknown tenant gets null.
	 */
	private RollingFileManager getRollingFileManager() {
		String tid = getTenantIdentifier();
		RollingFileManager manager = childManager.get(tid);
		if (manager == null && MultitenancyInfoService.isMasterTenant(tid)) {
			create(tid);
			manager = childManager.get(tid);
		}

		return manager;
	}

	private String getTenantIdentifier() {
		String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		// "0" is the same key TenantLocal.getMaster reads and the identifier
		// TenantInfo.createMasterTenant uses.
		tid = tid == null ? "0" : tid;
		return tid;
	}

	public static MtRollingFileManager getFileManager(final String fileName, final String pattern,
			final boolean append, final boolean bufferedIO, final TriggeringPolicy policy,
			final RolloverStrategy strategy, final String advertiseURI, final Layout<? extends Serializable> layout,
			final int bufferSize, final boolean immediateFlush, final boolean createOnDemand, final boolean writeHeader,
			final String filePermissions, final String fileOwner, final String fileGroup,
			final Configuration configuration) {

		// Log4j's getManager returns a manager already registered under fileName if there is one.
		// In that case the new FactoryData is ignored and the existing instance is shared.
		return (MtRollingFileManager) getManager(fileName, new MtRollingFileManager.FactoryData(fileName, pattern, append,
						bufferedIO, policy, strategy, advertiseURI, layout, bufferSize, immediateFlush, createOnDemand,
						writeHeader, filePermissions, fileOwner, fileGroup, configuration), factory);
	}

	private String extractSize(TriggeringPolicy policy) {
		// Falls back to this default unless the policy is composite and contains a size-based
		// policy. A plain SizeBasedTriggeringPolicy, or any reflection failure, also leaves "10
		// MB". For a configured 5 MB limit, maxFileSize reads 5242880, and that string is parsed
		// back as bytes.
		String size = "10 MB";
		try
		{
			if (policy instanceof CompositeTriggeringPolicy) {
				final CompositeTriggeringPolicy ctp = (CompositeTriggeringPolicy) factoryData.policy;
				Field field = policy.getClass().getDeclaredField("policies");
				field.setAccessible(true);
				TriggeringPolicy[] policies = (TriggeringPolicy[]) field.get(ctp);
				for (TriggeringPolicy tp : policies) {
					if (tp instanceof SizeBasedTriggeringPolicy) {
						field = tp.getClass().getDeclaredField("maxFileSize");
						field.setAccessible(true);
						long maxSize = (long) field.get(tp);
						// The exact byte count is passed on, so sizes below or between whole
						// megabytes are kept as configured.
						size = String.valueOf(maxSize);
						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
			// fall back to the default size
		}
		return size;
	}

	/**
	 * Appender settings captured once and reused for every tenant's delegate in create;
	 * writeHeader reaches only the base constructor, and policy is read only by extractSize.
	 */
	private static class FactoryData {
		private final String fileName;
		private final String pattern;
		private final boolean append;
		private final boolean bufferedIO;
		private final int bufferSize;
		private final boolean immediateFlush;
		private final boolean createOnDemand;
		private final boolean writeHeader;
		private final String filePermissions;
		private final String fileOwner;
		private final String fileGroup;
		private final Configuration configuration;
		private final TriggeringPolicy policy;
		private final RolloverStrategy strategy;
		private final String advertiseURI;
		private final Layout<? extends Serializable> layout;

		/**
		 * Creates the data for the factory.
		 *
		 * @param fileName
		 *            The name of the file.
		 * @param append
		 *            If true, events are appended to the file. If false, the
		 *            file is overwritten when opened.
		 * @param createOnDemand
		 *            The createOnDemand attribute.
		 * @param filePermissions
		 *            File attribute permissions in POSIX format.
		 * @param fileOwner
		 *            File owner.
		 */
		public FactoryData(final String fileName, final String pattern, final boolean append, final boolean bufferedIO,
				final TriggeringPolicy policy, final RolloverStrategy strategy, final String advertiseURI,
				final Layout<? extends Serializable> layout, final int bufferSize, final boolean immediateFlush,
				final boolean createOnDemand, final boolean writeHeader, final String filePermissions,
				final String fileOwner, final String fileGroup, final Configuration config) {
			this.fileName = fileName;
			this.pattern = pattern;
			this.append = append;
			this.bufferedIO = bufferedIO;
			this.bufferSize = bufferSize;
			this.policy = policy;
			this.strategy = strategy;
			this.advertiseURI = advertiseURI;
			this.layout = layout;
			this.immediateFlush = immediateFlush;
			this.createOnDemand = createOnDemand;
			this.writeHeader = writeHeader;
			this.filePermissions = filePermissions;
			this.fileOwner = fileOwner;
			this.fileGroup = fileGroup;
			this.configuration = config;
		}
	}

	private static class MtRollingFileManagerFactory implements ManagerFactory<MtRollingFileManager, FactoryData> {

		@Override
		public MtRollingFileManager createManager(final String name, final FactoryData data) {

			// The routing manager gets a base buffer only when bufferSize is positive; it gets no
			// file or stream.
			final ByteBuffer buffer = data.bufferSize > 0 ? ByteBuffer.wrap(new byte[data.bufferSize]) : null;
			return new MtRollingFileManager(null, null, null, data.append, false, data.createOnDemand, data.advertiseURI, data.layout,
					data.filePermissions, data.fileOwner, data.fileGroup, data.writeHeader, buffer)
					.setFactoryData(data);
		}
	}
}
