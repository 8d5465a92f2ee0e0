package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.shell.ExecuteResponse;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.services.RemoteShellService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("HypervPathService")
public class PathService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V Path Service");
    private static final int RETRY_COUNT = 12; // 2 min
    private static final int RETRY_DELAY = 10_000;

    public CreatePathResponse createPath(final CreatePathRequest request) throws HypervDiscoveryServiceException {
        LockResult lockResult = null;
        try {
            String targetPath = request.getPath();
            Path existingPath = getByNameAndHost(targetPath, request.getHost());

            if (existingPath == null) {
                String uuid = request.getHost().getUuid() + "_" + targetPath;
                LockRequest lockRequest = LockRequest.exclusive(uuid, DEFAULT_LOCK_OWNER, RETRY_COUNT, RETRY_DELAY, LockingConstants.LOCK_REASON.DISCOVER);
                lockResult = lockService.lock(lockRequest);
                LockUtils.assertLocked(lockResult);
                existingPath = getByNameAndHost(targetPath, request.getHost());
                if (existingPath != null) {
                    return new CreatePathResponse(existingPath);
                }
                alerter.l7info("hyperv.services.discovery.path.create.start", request.getPath(), request.getHost().getName());
                final HypervService hypervService = HypervUtils.createHypervService(gr, request.getHost());
                final RemoteShellService shell = new RemoteShellService(hypervService);
                final String shellPath = checkShellPath(targetPath);
                final ExecuteResponse response = shell.execute("if not exist '\"" + shellPath + "\"' md '\"" + shellPath + "\"'");
                if (!response.isSuccess()) {
                    alerter.l7error("hyperv.services.discovery.path.create.failed", response.getExitCode(), response.getOutput());
                    throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.path.cannot.create", response.getExitCode()));
                }
                Pair<Long, Long> capacityAndFreeSpace = getCapacityAndFreeSpace(shell, targetPath);
                final DateTime now = DatetimeUtils.getCurrentDatetime();
                Path newPath = new Path();
                newPath
                        .setName(targetPath)
                        .setHost(request.getHost())
                        .setCapacity(capacityAndFreeSpace.getOne())
                        .setFreeSpace(capacityAndFreeSpace.getTwo())
                        .setAdded(now)
                        .setUpdated(now)
                        .setCondition(Hierarchical.CONDITION.NORMAL);

                existingPath = gr.save(newPath);
            }

            return new CreatePathResponse(existingPath);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lockResult);
        }
    }

    private Pair<Long, Long> getCapacityAndFreeSpace(RemoteShellService shell, String path) throws HypervDiscoveryServiceException, HypervException {
        Pair<Long, Long> result = null;
        path = path.toLowerCase();
        try {
            result = getCapacityAndFreeSpaceFromCsv(shell, path);
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Fall back to querying the drive when the path is not on a cluster shared volume
        if (result == null) {
            result = getCapacityAndFreeSpaceDirectly(shell, path);
        }
        return result;
    }

    private ImmutablePair<Long, Long> getCapacityAndFreeSpaceDirectly(RemoteShellService shell, String path) throws HypervException, HypervDiscoveryServiceException {
        final ExecuteResponse response = shell.execute("powershell.exe -command '\"(New-Object -com  Scripting.FileSystemObject).GetFolder(\\u0027"
                + toPowerShellLiteralContent(checkShellPath(path)) + "\\u0027).Drive | select TotalSize,FreeSpace | ft -hidetableheaders -autosize\"'");
        alerter.l7info("hyperv.services.discovery.path.get.free.info", response.getOutput());
        if (!response.isSuccess()) {
            alerter.l7error("hyperv.services.discovery.path.get.free.failed1", response.getExitCode(), response.getOutput());
            throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.path.cannot.get.info1", response.getExitCode()));
        }
        String resultStr = response.getOutput().trim();
        String[] info = resultStr.split(" ");
        if (info.length < 2 || StringUtils.isEmpty(info[0]) || StringUtils.isEmpty(info[1])) {
            alerter.l7error("hyperv.services.discovery.path.get.free.failed3", response.getExitCode(), response.getOutput());
            throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.path.cannot.get.info2"));
        }

        Long capacity = Long.valueOf(info[0]);
        Long freeSpace = Long.valueOf(info[1]);

        return new ImmutablePair<>(capacity, freeSpace);
    }

    private static String checkShellPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 0x20 || c == '"' || c == '<' || c == '>' || c == '|') {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
        }
        return path;
    }

    private static String toPowerShellLiteralContent(String path) {
        return path.replace("'", "\\u0027\\u0027").replaceAll("([\u2018\u2019\u201A\u201B])", "$1$1");
    }

    private Pair<Long, Long> getCapacityAndFreeSpaceFromCsv(RemoteShellService shell, String path) throws HypervException, HypervDiscoveryServiceException {
        Long capacity = 0L;
        Long freeSpace = 0L;
        final ExecuteResponse response = shell.execute("powershell.exe -command \"get-wmiobject -query 'select name,capacity,freespace from win32_volume where filesystem=''csvfs''' ^| select name,capacity,freespace ^| format-list\"");
        if (!response.isSuccess()) {
            alerter.l7error("hyperv.services.discovery.path.get.free.failed2", response.getExitCode(), response.getOutput());
            throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.path.cannot.get.csv.list", response.getExitCode()));
        }
        String csvListOutput = response.getOutput().trim().replaceAll("(?m)^\\s+", "");
        String list[] = csvListOutput.split("\r\n");
        boolean found = false;
        for (int i = 0; i < list.length; i += 3) {
            if (!(i + 2 < list.length)) {
                continue;
            }
            String fullPathStr = list[i];
            String capacityStr = list[i + 1];
            String freeStr = list[i + 2];
            fullPathStr = fullPathStr.substring(fullPathStr.indexOf(":") + 1).trim();
            if (path.contains(fullPathStr.toLowerCase())) {
                found = true;
                capacity = Long.parseLong(capacityStr.substring(capacityStr.indexOf(":") + 1).trim());
                freeSpace = Long.valueOf(freeStr.substring(freeStr.indexOf(":") + 1).trim());
                break;
            }
        }

        return found ? new ImmutablePair<>(capacity, freeSpace) : null;
    }

    public Path refresh(Path path) throws HypervDiscoveryServiceException {
        try {
            Path finalPath = path;
            RemoteShellService shell = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Path innerPath = gr.reattach(finalPath);
                    final HypervService hypervService = HypervUtils.createHypervService(gr, innerPath.getHost());
                    RemoteShellService shell = new RemoteShellService(hypervService);
                    return (T) shell;
                }
            });
            Pair<Long, Long> capacityAndFreeSpace = getCapacityAndFreeSpace(shell, path.getName());
            path = gr.reattach(path);
            path
                    .setCapacity(capacityAndFreeSpace.getOne())
                    .setFreeSpace(capacityAndFreeSpace.getTwo())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(path);
        } catch (HypervDiscoveryServiceException t) {
            alerter.error(t);
            path.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            return gr.save(path);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public Path getByNameAndHost(final String pathName, final HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(Path.class, null, "host", host, "name", pathName);

        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<Path> getByHost(final HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Path.class, null, "host", host);

        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

}
