package com.company.product.services.transporter.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.transporter.discovery.dto.AliveStatus;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TransporterDiscoveryService {

  /**
   * Most values mirror a transporter connection error one to one (see toDiscoverResult). OK,
   * DUPLICATE_TRANSPORTER, CERTIFICATE_ABSENT and the DIRECT_CONNECT_UNSUPPORTED values are set
   * only by discoverInstance itself, and OTHER covers every unmapped or unknown failure.
   */
  public enum DISCOVER_RESULT {
    OK,
    OTHER,
    HOST_UNREACHABLE,
    CONNECTION_REFUSED,
    NO_RESPONSE,
    CERTIFICATE_ABSENT,
    DUPLICATE_TRANSPORTER,
    CERTIFICATE_CHANGED,
    CERTIFICATE_EXPIRED,
    CERTIFICATE_NOT_YET_VALID,
    CONNECTION_NOT_SECURE,
    CA_CERTIFICATE_ABSENT,
    DIRECT_CONNECT_UNSUPPORTED,
    DIRECT_CONNECT_UNSUPPORTED_FORADD,
    DIRECT_CONNECT_UNSUPPORTED_FOREDIT,
    CERTIFICATE_FORGED,
    CERTIFICATE_CHAIN_FORGED
  }

  @Autowired @Qualifier("AlerterTransporter")
  private Alerter alerter;

  @Autowired @Qualifier("AlerterDump")
  private Alerter alerterDump;

  @Autowired
  private PluginService pluginService;

  @Autowired
  private GenericResolver gr;

  @Autowired
  private TransporterHostService transporterHostService;

  @Autowired @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  private RealtimeReplicationJobService realtimeReplicationJobService;

  /** Counter for unique suffixes of the dump file names */
  private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);

  private static final String BIN_SH = "/bin/sh";

  /**
   * LOCK is static, so it is shared by every instance and every tenant. It guards the alive-cache
   * maps and the tenant clean-up.
   */
  private static final Object LOCK = new Object();

  /**
   * Tenant-local transporter service.
   */
  private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
    // The plugin instance is created lazily, once per tenant. A plugin failure becomes a
    // RuntimeException that is thrown from get(); most callers catch it as a Throwable and wrap
    // it.
    @Override
    protected TransporterService initialValue() {
      try {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
        return plugin.getTransporterService();
      }
      catch (PluginServiceException e) {
        // wrap into runtime exception
        throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
      }
    }
  };

  /**
   * Cache of transporters alive statuses.
   */
  private final TenantLocal<Map<Long, AliveStatus>> aliveCache = new TenantLocal<Map<Long, AliveStatus>>() {
    @Override
    protected Map<Long, AliveStatus> initialValue() {
      // This HashMap is not thread-safe, so every access to it is made under LOCK.
      return new HashMap<>(10);
    }
  };

  /////////////////////////////////////////////////////////////////////////////

  public void handleTenantDisable() {
    // This takes the same LOCK as the alive-cache access, so a concurrent isTransporterAlive never
    // writes into a map that is being dropped for this tenant. Both tenant-local values are
    // removed so that a later access can build them again through initialValue.
    synchronized (LOCK) {
      String tid = MultitenancyInfoService.getTenantIdentifier();
      aliveCache.remove(tid);
      pluginTransporterService.remove(tid);
    }
  }

  /**
   * Discover information about the instance, returning DTO.
   *
   * @param request request to discover instance with specified transporter
   * @return information about the instance
   */
  public DiscoverPhysicalTransporterResponse discoverInstance(DiscoverPhysicalTransporterRequest request)
          throws TransporterDiscoveryServiceException {

    try {

      // Try to resolve transporter host
      ProgressListener pl = request.getProgressListener();
      TransporterHost th = gr.reattach(request.getTransporterHost());

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.start",
              new Object[]{th.getHost(), th.getPort()});

      // The progress report is 40 before probing and 90 after a result is chosen. The early
      // returns never report 90.
      pl.report(40);

      // Check whether key is set to specified transporter or not
      if (th.getRuntimeInfo().getKey() == null &&
              request.getUseKeyForTransporter()) {
        // Key must be set!
        return new DiscoverPhysicalTransporterResponse()
                .setResult(DISCOVER_RESULT.CONNECTION_NOT_SECURE);
      }

      // Prepare transporter Dto
      TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th,
              request.getProxyTransporterHost());

      // Probe the transporter
      ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
              ProbeTransporterRequest.builder()
                      .transporter(pluginTransporter)
                      .build());

      // Process response
      if (response == null) {
        // Without a response there is no uuid or certificate to judge, so discovery fails instead
        // of guessing a result.
        throw new TransporterDiscoveryServiceException(Lang.get("common.plugin.no.result"));
      }

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.response",
              new Object[]{response});

      // Return response returned back to client...
      DISCOVER_RESULT result;
      TransporterHost existingTransporter = null;
      X509Certificate certificate = response.getCertificate();

      if (response.isAvailable()) {
        // -----------------------------
        // Probe did not have any error
        // -----------------------------

        // if no uuid
        if (response.getUuid() == null || response.getUuid().isEmpty()) {
          // A uuid is required for the duplicate check and for the stored runtime info.
          throw new TransporterDiscoveryServiceException(Lang.get("services.transporter.discovery.no.uuid"));
        }

        // duplicate check
        TransporterHost thNew = transporterHostService.getByUuid(response.getUuid());
        // A record with the same uuid and the same id is the transporter being discovered, so it
        // is not a duplicate. A duplicate skips the key, certificate and direct-connect checks.
        if (thNew != null && !thNew.getId().equals(th.getId())) {
          // Duplicate transporter detected!
          result = DISCOVER_RESULT.DUPLICATE_TRANSPORTER;
          existingTransporter = thNew;
        } else {
          // no duplicates, go on...
          if (th.getRuntimeInfo().getKey() == null && response.getCapabilityInfo() == null) {
            // No key is set and the probe did not return capabilities
            return new DiscoverPhysicalTransporterResponse()
                    .setResult(DISCOVER_RESULT.HOST_UNREACHABLE);
          }

          result = certificate == null ? DISCOVER_RESULT.CERTIFICATE_ABSENT : DISCOVER_RESULT.OK;
          if (!"127.0.0.1".equals(th.getHost()) && !"localhost".equals(th.getHost())) {
            if (response.getFingerprint() == null || response.getFingerprint().isEmpty()) {
              // Certificate was not returned by transporter...
              result = DISCOVER_RESULT.CERTIFICATE_ABSENT;
            } else if (!StringUtils.isEmpty(th.getRuntimeInfo().getFingerprint()) &&
                    !response.getFingerprint().equals(th.getRuntimeInfo().getFingerprint()) &&
                    !request.getAcceptAllCertificateForTransporter() &&
                    !th.getStateInfo().getChangeStatus().createIsPending() &&
                    !th.getStateInfo().getChangeStatus().deployIsPending()) {

              // Check the case for non local transporter whether the certificate has already been changed
              result = DISCOVER_RESULT.CERTIFICATE_CHANGED;
            }
          }

          // Runtime info is persisted only for OK. DUPLICATE_TRANSPORTER and both certificate
          // results leave the stored record unchanged. The certificate in the response must be
          // non-null here, because its validity dates are read unconditionally.
          if (result == DISCOVER_RESULT.OK) {

            boolean journalServiceSupport = realtimeReplicationJobService.isJournalServiceSupport(th);

            // Store all runtime results
            transporterHostService.update(th,
                    response.getUuid(),
                    response.getBiosSerialNumber(),
                    response.getVersion(),
                    response.getFingerprint(),
                    new DateTime(response.getCertificate().getNotBefore()),
                    new DateTime(response.getCertificate().getNotAfter()),
                    response.getCapabilityInfo(),
                    journalServiceSupport);
          }
          // This check runs after the runtime info has been stored. The stored data is therefore
          // kept even when the result becomes one of the DIRECT_CONNECT_UNSUPPORTED values, and
          // those values override CERTIFICATE_ABSENT and CERTIFICATE_CHANGED. A pending create is
          // checked before a pending change.
          if (Boolean.TRUE.equals(th.getIsProxyTransporter()) &&
                  response.getCapabilityInfo() != null &&
                  !response.getCapabilityInfo().isDirectConnectSupport()) {

            if (th.getStateInfo().getChangeStatus().createIsPending()) {
              result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED_FORADD;
            }
            else if (th.getStateInfo().getChangeStatus().changeIsPending()) {
              result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED_FOREDIT;
            }
            else {
              result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED;
            }
          }
        }
      } else {
        // ----------------------------------------------------------
        // Some error occurred during probe, use it for exception...
        // ----------------------------------------------------------
        if (response.getTransporterError() == null) {
          // An unavailable response must name its error, because there is nothing else to convert
          // into a result.
          throw new TransporterDiscoveryServiceException(Lang.get("services.transporter.discovery.no.error"));
        } else {
          result = toDiscoverResult(response.getTransporterError(), certificate);
        }
      }

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.succeeded",
              new Object[]{result});

      pl.report(90);

      // Build discovery response
      return new DiscoverPhysicalTransporterResponse()
              .setResult(result)
              .setExistingTransporter(existingTransporter)
              .setCertificate(certificate);

    } catch (Throwable t) {
      alerter.l7error(Options.prefixedBy(request.getTransporterHost()),
              "services.transporter.discovery.failed",
              new Object[]{Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Probes the transporter (via the proxy transporter) and converts the outcome
   * to a discover result.
   *
   * @param th                    destination transporter host
   * @param proxyTransporterHost  proxy transporter host
   * @return outcome of the check, OTHER on any failure
   */
  public DISCOVER_RESULT handleConnectionWithKey(TransporterHost th, TransporterHost proxyTransporterHost) {
    try {
      TransporterHostInfo pluginTransporterHost = PluginDtoHelperService.toPluginTypeWithProxy(th, proxyTransporterHost);
      ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
              ProbeTransporterRequest.builder().transporter(pluginTransporterHost).build());
      // Обработка случая, когда в ответ ничего не пришло
      if (response == null) {
        return DISCOVER_RESULT.OTHER;
      }
      // The key/capability check comes before the availability check. With no key and no
      // capabilities the result is therefore CONNECTION_REFUSED even when the probe carried a more
      // specific transporter error. In discoverInstance the same condition yields
      // HOST_UNREACHABLE, and only for an available response.
      if (th.getRuntimeInfo().getKey() == null &&
              response.getCapabilityInfo() == null) {
        // No key is set and the probe did not return capabilities
        return DISCOVER_RESULT.CONNECTION_REFUSED;
      }
      if (!response.isAvailable()) {
        if (response.getTransporterError() == null) {
          // Транспортер сказал "не доступен", но не сказал почему...
          return DISCOVER_RESULT.OTHER;
        } else {
          return toDiscoverResult(response.getTransporterError(), response.getCertificate());
        }
      } else {
        return DISCOVER_RESULT.OK;
      }
    } catch (Throwable t) {
      alerter.error(t);
      // unknown error
      return DISCOVER_RESULT.OTHER;
    }
  }

  /**
   * Probes the transporter and converts the outcome to a discover result.
   *
   * @param thi transporter host plugin object
   * @return outcome of the check, OTHER on any failure
   */
  public DISCOVER_RESULT handleConnectionWithKey(TransporterHostInfo thi) {
    try {
      ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder().transporter(thi).build());
      // Обработка случая, когда в ответ ничего не пришло
      if (response == null) {
        return DISCOVER_RESULT.OTHER;
      }
      // This is the same rule as the TransporterHost overload, but the key is read from the plugin
      // DTO.
      if (thi.getKey() == null && response.getCapabilityInfo() == null) {
        // No key is set and the probe did not return capabilities
        return DISCOVER_RESULT.CONNECTION_REFUSED;
      }
      if (!response.isAvailable()) {
        if (response.getTransporterError() == null) {
          // Транспортер сказал "не доступен", но не сказал почему...
          return DISCOVER_RESULT.OTHER;
        } else {
          return toDiscoverResult(response.getTransporterError(), response.getCertificate());
        }
      } else {
        return DISCOVER_RESULT.OK;
      }
    } catch (Throwable t) {
      alerter.error(t);
      // unknown error
      return DISCOVER_RESULT.OTHER;
    }
  }

  /**
   * Probes the transporter and checks whether another transporter
   * with the same uuid is already registered.
   *
   * @param th                    destination transporter host
   * @param proxyTransporterHost  proxy transporter host
   * @return true if a duplicate transporter exists
   * @throws GenericException
   * @throws TransporterHostServiceException
   */
  public boolean checkDuplicateTransporter(TransporterHost th, TransporterHost proxyTransporterHost)
          throws GenericException, TransporterHostServiceException {

    // The probe uses the conversion without the fingerprint. The response is used only for its
    // uuid, and the duplicate rule matches discoverInstance: same uuid, different id.
    TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeNoFingerprintWithProxy(th, proxyTransporterHost);
    ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
            ProbeTransporterRequest.builder().transporter(pluginTransporter).build());

    TransporterHost thNew = transporterHostService.getByUuid(response.getUuid());
    if (thNew != null && !thNew.getId().equals(th.getId())) {
      // Duplicate instance was detected!
      return true;
    }

    return false;
  }

  /**
   * Converts transporter error to discover result...
   *
   * @param transporterError      transporter error
   * @param certificate           certificate
   * @return discover result
   */
  private DISCOVER_RESULT toDiscoverResult(TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError, X509Certificate certificate) {
    // ...based on error type
    switch (transporterError) {
      case CERTIFICATE_EXPIRED:
        return DISCOVER_RESULT.CERTIFICATE_EXPIRED;
      case CERTIFICATE_NOT_YET_VALID:
        return DISCOVER_RESULT.CERTIFICATE_NOT_YET_VALID;
      case HOST_UNREACHABLE:
        return DISCOVER_RESULT.HOST_UNREACHABLE;
      case CONNECTION_REFUSED:
        return DISCOVER_RESULT.CONNECTION_REFUSED;
      case RESPONSE_ABSENT:
        return DISCOVER_RESULT.NO_RESPONSE;
      case CA_CERTIFICATE_ABSENT:
        return DISCOVER_RESULT.CA_CERTIFICATE_ABSENT;
      case CERTIFICATE_FORGED:
        return DISCOVER_RESULT.CERTIFICATE_FORGED;
      case CERTIFICATE_CHAIN_FORGED:
        return DISCOVER_RESULT.CERTIFICATE_CHAIN_FORGED;
      case CONNECTION_NOT_SECURE:
        return DISCOVER_RESULT.CONNECTION_NOT_SECURE;
      case CERTIFICATE_CHANGED:
        return DISCOVER_RESULT.CERTIFICATE_CHANGED;
      // Any transporter error without a listed counterpart, including values added to the error
      // enum later, maps to OTHER.
      default:
        return DISCOVER_RESULT.OTHER;
    }
  }

  /**
   * Probe transporter instance.
   *
   * @param th                     transporter host
   * @param proxyTransporterHost   proxy transporter host
   * @param requestBuilder         probe request builder
   * @return probe result
   */
  public ProbeTransporterResponse probeTransporter(TransporterHost th, TransporterHost proxyTransporterHost, ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder)
          throws TransporterDiscoveryServiceException {

    try {
      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.probe.start",
              new Object[]{th.getHost(), th.getPort()});

      TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeNoFingerprintWithProxy(th, proxyTransporterHost);

      // Probe the transporter
      ProbeTransporterRequest probeTransporterRequest = requestBuilder.transporter(pluginTransporter).build();
      ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(probeTransporterRequest);
      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.probe.response",
              new Object[]{response});

      return response;

    } catch (Throwable t) {
      alerter.l7error(
              "services.transporter.discovery.probe.failed",
              new Object[]{th.getHost(), Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Probe transporter instance.
   *
   * @param hostInfo destination transporter host plugin object
   * @return probe result
   */
  public ProbeTransporterResponse probeTransporter(TransporterHostInfo hostInfo)
          throws TransporterDiscoveryServiceException {
    try {
      alerter.l7info("services.transporter.discovery.probe.start", new Object[]{hostInfo.getHost(), hostInfo.getPort()});

      // Process response
      ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder().transporter(hostInfo).build());

      alerter.l7info("services.transporter.discovery.probe.response", new Object[]{response});

      return response;

    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.probe.failed", new Object[]{hostInfo.getHost(), Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Probe transporter instance.
   *
   * @param th                    destination transporter host
   * @param proxyTransporterHost  proxy transporter host
   * @return probe result
   */
  public ProbeTransporterResponse probeTransporterIncludeFingerprint(TransporterHost th, TransporterHost proxyTransporterHost)
          throws TransporterDiscoveryServiceException {

    try {
      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.probe.start",
              new Object[]{th.getHost(), th.getPort()});

      TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, proxyTransporterHost);

      // Probe the transporter
      ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder()
              .transporter(pluginTransporter)
              .build());

      // Process response
      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.probe.response",
              new Object[]{response});

      return response;

    } catch (Throwable t) {
      alerter.l7error(
              "services.transporter.discovery.probe.failed",
              new Object[]{th.getHost(), Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Ask transporter instance is it alive or not.
   *
   * @param th                    destination transporter host
   * @param thProxy               proxy transporter host
   * @return alive flag for the specified transporter
   */
  public boolean isTransporterAlive(TransporterHost th, TransporterHost thProxy)
          throws TransporterDiscoveryServiceException {

    try {
      // Resolve transporter and proxy transporter
      th = gr.reattach(th);
      // Both hosts are reattached before the deletion check. Only a missing transporter yields
      // false; a missing proxy is passed on as null.
      thProxy = gr.reattach(thProxy);

      // Check transporter was not deleted from the system
      if (th == null) {
        return false;
      }

      AliveStatus result;

      // Get or create status for the transporter
      synchronized (LOCK) {
        // The get-or-create step must run under the global LOCK because the per-tenant HashMap is
        // not thread-safe. A new entry starts as a dead placeholder, so the first caller always
        // probes.
        result = aliveCache.get().get(th.getId());
        if (result == null) {
          // put a dead status to the cache
          aliveCache.get().put(th.getId(), result = AliveStatus.dead(null));
        }
      }

      // Sync on cache element, to process details of the discovery
      synchronized (result.getLOCK()) {

        DateTime now = DatetimeUtils.getCurrentDatetime();

        // A cached status is reused only while it is ready and was recorded less than 30 seconds
        // ago. For example, a status recorded at 12:00:00 is reused at 12:00:29, but at 12:00:30
        // or later the transporter is probed again, because minusSeconds(30) then no longer lies
        // before the stored time.
        if (result.isReady() && now.minusSeconds(30).isBefore(result.getWhen())) {
          // The status was checked less than 30 seconds ago, use the cached one
          alerter.l7info(Options.prefixedBy(th),
                  "services.transporter.discovery.alive.cached",
                  new Object[]{result.getAvailable()});
        } else {
          alerter.l7info(Options.prefixedBy(th),
                  "services.transporter.discovery.alive.start",
                  new Object[]{});

          TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, thProxy);

          // Probe the transporter
          ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder()
                  .transporter(pluginTransporter)
                  .build());

          // format the result
          result.setWhen(DatetimeUtils.getCurrentDatetime());
          // A null response counts as not available and is cached like any other result. If the
          // probe throws, neither the time nor the flag is updated, so the next call probes again.
          result.setAvailable(response != null && response.isAvailable());

          alerter.l7info(Options.prefixedBy(th),
                  "services.transporter.discovery.alive.succeeded",
                  new Object[]{result.getAvailable(), response});
        }

        // Finally return the result status
        return result.getAvailable();
      }

    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Check whether connection between transporter and host(s) is available or not.
   *
   * @param th       transporter host to check connectivity
   * @param thProxy  proxy transporter host
   * @param hosts    list of hosts to check
   * @return transporter availability flag and availability info per host
   */
  public Pair<Boolean, Map<String, AvailabilityInfo>> isTransporterAvailableFor(
          TransporterHost th,
          TransporterHost thProxy,
          List<HostInfo> hosts) throws TransporterDiscoveryServiceException {
    try {
      // Resolve transporter
      th = gr.reattach(th);

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.hosts.check.start",
              new Object[]{hosts});

      TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, thProxy);

      // Probe the transporter
      ProbeHostsResponse response = pluginTransporterService.get().probeHosts(pluginTransporter, hosts);
      // The null check has to come before the success log, which reads the response. The exception
      // it throws is wrapped again by the catch below.
      if (response == null) {
        throw new TransporterDiscoveryServiceException(Lang.get("common.plugin.no.result"));
      }

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.hosts.check.succeeded",
              new Object[]{response.isTransporterAvailable(), response.getAvailabilityInfo()});

      return new ImmutablePair<>(response.isTransporterAvailable(), response.getAvailabilityInfo());
    } catch (Throwable t) {
      alerter.l7error(Options.prefixedBy(th),
              "services.transporter.hosts.check.failed",
              new Object[]{Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Collect transporter logs.
   *
   * @param th                    destination transporter host
   * @param targetDir             target directory where the logs should be stored
   * @param stopListener          stop listener
   * @param startDateUnixTime     the period we need logs are from
   * @param endDateUnixTime       the period we need logs are to
   * @return transporter logs as a dump file
   */
  public File collectTransporterLogs(TransporterHost th,
                                     File targetDir,
                                     StopListener stopListener,
                                     Long startDateUnixTime,
                                     Long endDateUnixTime) throws TransporterDiscoveryServiceException {

    File targetFile = null;

    try {
      // Resolve transporter
      th = gr.reattach(th);

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.log.collect.start",
              new Object[]{th.getLocal()});

      targetFile = createTargetFileForLogs(th.getId(), th.getHost(), targetDir);
      // The stream is closed before the success log, so the logged length is the final file size.
      try (OutputStream stream = new FileOutputStream(targetFile)) {

        // Prepare the request
        CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
                PluginDtoHelperService.toPluginType(th),
                stream,
                () -> stopListener != null && stopListener.isStopped(),
                startDateUnixTime,
                endDateUnixTime);

        alerter.l7info(Options.prefixedBy(th),
                "services.transporter.log.collect.request",
                new Object[]{request.toString()});

        // Process request
        pluginTransporterService.get().collectTransporterLogs(request);
      }

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.log.collect.succeeded",
              new Object[]{targetFile == null ? null : targetFile.getName(),
                      targetFile == null ? null : targetFile.length()});

      return targetFile;
    } catch (Throwable t) {
      // delete the dump file
      FileUtils.deleteQuietly(targetFile);

      alerter.l7error(Options.prefixedBy(th),
              "services.transporter.log.collect.failed",
              new Object[]{Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Collect transporter logs which is not yet registered. Don't use if the transporter was registered!
   *
   * @param th              transporter to collect logs (should be not registered transporter)
   * @param targetDir       target directory where the logs should be stored
   * @param stopListener    stop listener
   * @return transporter logs as dump file
   */
  public File collectTransporterLogs(
          TransporterHostInfo th,
          File targetDir,
          StopListener stopListener) throws TransporterDiscoveryServiceException {

    File targetFile = null;

    try {
      alerter.l7info("services.transporter.log.collect.start",
              new Object[]{false});

      // Without a registered transporter there is no id, so the file name relies on the host name,
      // or on the random fallback when the name is empty.
      targetFile = createTargetFileForLogs(null, th.getHost(), targetDir);

      try (OutputStream stream = new FileOutputStream(targetFile)) {
        // Prepare the request
        CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
                th,
                stream,
                () -> stopListener != null && stopListener.isStopped());

        // Process request
        pluginTransporterService.get().collectTransporterLogs(request);
      }

      alerter.l7info("services.transporter.log.collect.succeeded",
              new Object[]{targetFile == null ? null : targetFile.getName(),
                      targetFile == null ? null : targetFile.length()});

      return targetFile;
    } catch (Throwable t) {
      // delete the dump file
      FileUtils.deleteQuietly(targetFile);

      alerter.l7error("services.transporter.log.collect.failed",
              new Object[]{Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Collect transporter repository metadata.
   *
   * @param th              transporter to collect repository metadata from
   * @param targetDir       target directory where the metadata should be stored
   * @param stopListener    stop listener
   * @return repository metadata as dump file
   */
  public File collectTransporterRepositoryMetadata(TransporterHost th, File targetDir, StopListener stopListener) throws TransporterDiscoveryServiceException {
    File targetFile = null;
    try {
      // Resolve transporter
      th = gr.reattach(th);

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.repository.metadata.collect.start",
              new Object[]{th.getLocal()});

      targetFile = createTargetFileForRepositoryMetadata(th.getId(), th.getHost(), targetDir);
      try (OutputStream stream = new FileOutputStream(targetFile)) {
        // Prepare the request
        CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
                PluginDtoHelperService.toPluginType(th),
                stream,
                () -> stopListener != null && stopListener.isStopped());

        // Process request
        pluginTransporterService.get().collectTransporterRepositoryMetadata(request);
      }

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.repository.metadata.collect.succeeded",
              new Object[]{targetFile == null ? null : targetFile.getName(),
                      targetFile == null ? null : targetFile.length()});

      return targetFile;
    } catch (Throwable t) {
      // delete the dump file
      FileUtils.deleteQuietly(targetFile);

      alerter.l7error(Options.prefixedBy(th),
              "services.transporter.repository.metadata.collect.failed",
              new Object[]{Utils.getDescription(t)});
      throw new TransporterDiscoveryServiceException(t);
    }

  }

  /**
   * Collect VM host info by the VM credentials using transporter.
   *
   * @param th                        transporter
   * @param credential                VM credentials
   * @param proxyTransporterHost      proxy transporter host
   * @return host info
   * @throws TransporterDiscoveryServiceException
   */
  public String collectHostInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost)
          throws TransporterDiscoveryServiceException {

    try {
      th = gr.reattach(th);

      Instant start = Instant.now();

      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.get.host.info.start",
              new Object[]{th.getHost(), th.getPort()});

      // Private-key credentials are rejected before any plugin call. The
      // FeatureNotSupportedException is caught below and wrapped like any other failure.
      assertNotPrivateKey(credential);

      // Collect host info
      TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginTypeWithProxy(th, credential, proxyTransporterHost);
      String collectHostInfo = pluginTransporterService.get().collectHostInfo(transporterHostInfo);

      // Elapsed time is in whole seconds, truncated. For example, 2,999 ms is logged as 2.
      long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1_000;
      alerter.l7info(Options.prefixedBy(th),
              "services.transporter.discovery.get.host.info.done",
              new Object[]{th.getHost(), th.getPort(), timeElapsed});
      return collectHostInfo;
    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.get.host.info.failed",
              new Object[]{th.getHost(), Utils.getDescription(t)});

      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Collect NAS info using the transporter.
   *
   * @param collectNasInfoRequest request to collect NAS info
   * @return NAS info response
   * @throws TransporterDiscoveryServiceException
   */
  public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest collectNasInfoRequest)
          throws TransporterDiscoveryServiceException {
    try {
      return pluginTransporterService.get().collectNasInfo(collectNasInfoRequest);
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Creates a file destination for storing logs received from the transporter.
   *
   * @param transporterId         id transporter id or null if transporter not defined
   * @param name                  the host name
   * @param targetDir             target directory where the logs should be stored
   * @return dump file
   */
  private File createTargetFileForLogs(Long transporterId, String name, File targetDir) {
    if (name != null && !name.isEmpty()) {
      name = RenderingUtils.renderFilename(name, "");
      name = FilenameUtils.normalizeNoEndSeparator(name);
    }
    if (name != null && !name.isEmpty()) {
      name = Lang.get("services.transporter.log.default.fname1", name);
    } else {
      // The fallback name is used when the host name is null or empty, or when it becomes empty or
      // null after rendering. normalizeNoEndSeparator returns null for a path whose ".." climbs
      // above its root. The random UUID keeps such names apart even when the transporter id is
      // null.
      name = Lang.get("services.transporter.log.default.fname2", new Object[]{transporterId, UUID.randomUUID().toString()});
    }
    // The counter suffix separates dumps of the same host within this service instance. For
    // example, two collections for host "srv01" end in "_7.zip" and "_8.zip". The counter is
    // shared with the repository metadata files and starts again from 0 with the bean.
    return new File(targetDir, name + "_" + FILE_COUNTER.incrementAndGet() + ".zip");
  }

  /**
   * Creates a file destination for storing repository metadata received from the transporter.
   *
   * @param transporterId         id transporter id or null if transporter not defined
   * @param name                  the host name
   * @param targetDir             target directory where the metadata should be stored
   * @return dump file
   */
  private File createTargetFileForRepositoryMetadata(Long transporterId, String name, File targetDir) {
    if (name != null && !name.isEmpty()) {
      name = RenderingUtils.renderFilename(name, "");
      name = FilenameUtils.normalizeNoEndSeparator(name);
    }
    if (name != null && !name.isEmpty()) {
      name = Lang.get("services.transporter.repository.metadata.default.fname1", name);
    } else {
      // This follows the same naming rule as the log dumps, with its own message keys. The counter
      // is shared, so suffixes interleave between logs and metadata.
      name = Lang.get("services.transporter.repository.metadata.default.fname2", new Object[]{transporterId, UUID.randomUUID().toString()});
    }
    return new File(targetDir, name + "_" + FILE_COUNTER.incrementAndGet() + ".zip");
  }

  /**
   * Execute command on the transporter side.
   *
   * @param th                transporter
   * @param credential        the credential
   * @param scriptPath        the script to be executed
   * @param outputStream      stream for storing script output result
   * @param executeTimeout    the execution timeout
   * @param stopListener      listener to poll from in order to stop the activity if requested by an external agent
   * @return response
   * @throws TransporterDiscoveryServiceException
   */
  public ExecuteCommandResponse executeCommand(
          TransporterHost th,
          Credential credential,
          String scriptPath,
          OutputStream outputStream,
          Integer executeTimeout,
          StopListener stopListener
  ) throws TransporterDiscoveryServiceException {

    // The check is outside the try block, and only GenericException is wrapped there, so a
    // private-key credential surfaces as FeatureNotSupportedException unwrapped.
    assertNotPrivateKey(credential);

    TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(th, credential);

    // The script runs through cmd.exe with "/C", so the transporter executes scriptPath and then
    // the shell exits.
    ExecuteCommandRequest request = new ExecuteCommandRequest(
            transporterHostInfo,
            RtsUtils.convertUsername(credential.getUsername()),
            credential.getPassword(),
            "cmd.exe",
            new String[]{"/C", scriptPath},
            outputStream,
            () -> stopListener != null && stopListener.isStopped(),
            ExecuteCommandRequest.TARGET.TRANSPORTER);
    request.setExecuteTimeout(executeTimeout);
    // Only GenericException is wrapped. Runtime failures, including a failure to set up the
    // tenant's plugin service, propagate unchanged.
    try {
      final com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse =
          pluginTransporterService.get().executeCommand(request);

      return new ExecuteCommandResponse(
          DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
          pluginResponse.getExitCode()
      );
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }

  public ExecuteCommandResponse executeFileIndexing(
      ExecuteFileIndexingCommandRequest request) throws TransporterDiscoveryServiceException {
    try {
      final IndexFilesRequest indexFilesRequest = new IndexFilesRequest()
          .setHostInfo(request.getTransporterHostInfo())
          .setFileIndexingTasks(request.getFileIndexingTasks())
          .setListener(request.getListener())
          .setStopListener(() -> request.getStopListener() != null && request.getStopListener().isStopped());

      final com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse =
          pluginTransporterService.get().executeFileIndexing(indexFilesRequest);

      return new ExecuteCommandResponse(
          DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
          pluginResponse.getExitCode()
      );
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }

  public ExecuteCommandResponse executeCommandLinux(
      TransporterHost th,
      Credential credential,
      String[] arguments,
      OutputStream outputStream,
      Integer executeTimeout,
      StopListener stopListener
  ) throws TransporterDiscoveryServiceException {

    assertNotPrivateKey(credential);

    TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(th, credential);

    // The arguments are passed to /bin/sh exactly as given. The caller must supply any shell flags
    // such as "-c" itself.
    ExecuteCommandRequest request = new ExecuteCommandRequest(
        transporterHostInfo,
        RtsUtils.convertUsername(credential.getUsername()),
        credential.getPassword(),
        BIN_SH,
        arguments,
        outputStream,
        () -> stopListener != null && stopListener.isStopped(),
        ExecuteCommandRequest.TARGET.TRANSPORTER);
    request.setExecuteTimeout(executeTimeout);
    try {
      final com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse =
          pluginTransporterService.get().executeCommand(request);

      return new ExecuteCommandResponse(
          DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()),
          pluginResponse.getExitCode()
      );
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }

  /**
   * Upload file to the file system available for the transporter.
   *
   * @param th                    transporter
   * @param credential            credential
   * @param sourceInputStream     source file input stream
   * @param targetPath            a target path for the file to be uploaded
   * @param stopListener          listener to poll from in order to stop the activity if requested by an external agent
   * @throws TransporterDiscoveryServiceException thrown in case of error during the upload process
   */
  public void uploadFile(
          TransporterHost th,
          Credential credential,
          InputStream sourceInputStream,
          String targetPath,
          StopListener stopListener
  ) throws TransporterDiscoveryServiceException {
    try {

      // This throws FeatureNotSupportedException, which the catch below does not wrap.
      assertNotPrivateKey(credential);

      TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(th, credential);

      UploadFileRequest request = new UploadFileRequest(
              transporterHostInfo,
              targetPath,
              sourceInputStream,
              () -> stopListener != null && stopListener.isStopped(),
              UploadFileRequest.TARGET.TRANSPORTER);

      pluginTransporterService.get().uploadFile(request);
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }

  private static void assertNotPrivateKey(Credential credential) {
    if (credential.isPrivateKey()) {
      throw new FeatureNotSupportedException("Private key is not supported");
    }
  }

}
