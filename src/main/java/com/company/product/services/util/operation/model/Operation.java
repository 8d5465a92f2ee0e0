/*
 * Represents one tracked operation whose stopping is delegated to an optional progress listener.
 * It gets a random uuid unless one is supplied, and it records its creation time.
 * getDurationSeconds measures from that creation time. Callers can attach string properties.
 * unregister hands the operation back to the operation service, which must first be set with
 * setOperationService.
 */
package com.company.product.services.util.operation.model;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.OperationService;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class Operation extends DefaultStopListener {

    private String name;
    private final String uuid;
    private ProgressListener progressListener;
    private OperationService operationService;
    private final DateTime createTime;
    /**
     * ConcurrentHashMap rejects null, so addProperty throws NullPointerException on a null key or
     * value, and getProperty throws on a null key.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>(0);

    /**
     * Initializes operation with uuid and create time info.
     */
    private Operation() {
        uuid = UUID.randomUUID().toString();
        createTime = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Initializes operation with given information and generates unique id
     *
     * @param name
     * @param progressListener
     */
    public Operation(String name, ProgressListener progressListener) {
        // Chains to the private constructor so the uuid is random and the create time is taken
        // before name and listener are set.
        this();
        this.name = name;
        this.progressListener = progressListener;
    }

    /**
     * Initializes operation with given information and uuid value
     *
     * @param uuid
     * @param name
     * @param progressListener
     */
    public Operation(String uuid, String name, ProgressListener progressListener) {
        // The uuid is taken as given, so its uniqueness is up to the caller. Create time is set
        // here directly because calling this() would already have assigned the final uuid.
        this.uuid = uuid;
        this.createTime = DatetimeUtils.getCurrentDatetime();
        this.name = name;
        this.progressListener = progressListener;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DateTime getCreateTime() {
        return createTime;
    }

    public Operation setOperationService(OperationService operationService) {
        this.operationService = operationService;
        return this;
    }

    public int getDurationSeconds() {
        // Counts whole seconds and truncates the fraction. For example, created at 10:00:00.900
        // and asked at 10:00:02.100 gives 1.
        return Seconds.secondsBetween(createTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
    }

    public void stop(String... reasons) {
        // With no listener, stop does nothing and isStopped keeps returning false.
        if (progressListener != null) {
            progressListener.stop(reasons);
        }
    }

    public void unregister() {
        // setOperationService must have been called before this. Otherwise operationService is
        // null and this throws NullPointerException.
        operationService.unregister(this);
    }

    @Override
    public boolean isStopped() {
        // Answers only from the progress listener's state. The result is false when there is no
        // listener.
        if (progressListener != null && progressListener.isStopped()) {
            return true;
        }
        return false;
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

}
