/*
 * Converts between model objects and remoting DTOs, mostly through copyProperties, which pairs
 * each public setter on the target with a same-named getter on the source and converts the value
 * in convertValue. Enum conversion goes through convertTo, used both by the mappers and by
 * convertValue, so a constant missing on the target side becomes null instead of an error. Where
 * the two sides name a property differently, or a field must keep its value, the mapper sets it
 * explicitly after the copy, so those calls must follow copyProperties.
 */
package com.company.product.services.core.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.PolicyRuleDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.schedule.model.Schedule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.springframework.stereotype.Service;

/**
 * Conversions between the program's model and the remoting DTOs that several facades share.
 * Enums are mapped by constant name; objects whose properties carry the same names on both sides
 * are copied property by property.
 */
@Service
public class DtoHelperService {

    /**
     * The constant of the target enum with the same name as the given enum constant or text, or
     * the one at the given ordinal for a number. Null, and a name the target enum doesn't have,
     * give null.
     */
    public static <E extends Enum<E>> E convertTo(Class<E> target, @N Object value) {
        if (value == null) {
            return null;
        } else if (target.isInstance(value)) {
            return target.cast(value);
        } else if (value instanceof Enum || value instanceof String) {
            // Names match exactly, case included: "active" finds no ACTIVE constant and gives
            // null.
            String name = value instanceof Enum ? ((Enum<?>) value).name() : (String) value;
            for (E constant : target.getEnumConstants()) {
                if (constant.name().equals(name)) {
                    return constant;
                }
            }
            return null;
        } else if (value instanceof Number) {
            // The number is taken as an ordinal after intValue, so 1.9 picks index 1; it must lie
            // between 0 and the constant count minus one.
            return target.getEnumConstants()[((Number) value).intValue()];
        }
        // Any other kind of value, e.g. a Boolean, ends here.
        throw new FeatureNotSupportedException("can't convert " + value.getClass().getName() + " to " + target.getName());
    }

    /**
     * As {@link #convertTo(Class, Object)}, but the default stands for null and for a name the
     * target enum doesn't have.
     */
    public static <E extends Enum<E>> E convertTo(Class<E> target, @N Object value, E defaultValue) {
        E converted = convertTo(target, value);
        // E.g. with an enum X holding A, convertTo(X.class, "MISSING", X.A) gives X.A, as does a
        // null value.
        return converted == null ? defaultValue : converted;
    }

    /**
     * Each element converted as by {@link #convertTo(Class, Object)}, in order; null gives null.
     */
    public static <E extends Enum<E>> List<E> convertTo(Class<E> target, @N Collection<?> values) {
        if (values == null) {
            return null;
        }
        // Elements are not filtered: null and unmatched ones add null, so the result keeps the
        // input's size and positions.
        List<E> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(convertTo(target, value));
        }
        return result;
    }

    /**
     * As {@link #convertTo(Class, Collection)} for a set: a set in the order of the given one.
     */
    public static <E extends Enum<E>> Set<E> convertTo(Class<E> target, @N Set<?> values) {
        // Conversions that meet are merged: two unmatched names both give null and leave a single
        // null entry.
        return values == null ? null : new LinkedHashSet<>(convertTo(target, (Collection<?>) values));
    }

    // Checks of operations

    /**
     * The answer of an operation check: it may proceed when nothing blocks it.
     */
    public OperationCheckResponseDto create(@N List<?> blockingItems, @N Job owningJob) {
        // canProceed is true for a null or empty list, so callers may pass null when nothing
        // blocks.
        OperationCheckResponseDto dto = new OperationCheckResponseDto()
                .setCanProceed(blockingItems == null || blockingItems.isEmpty())
                .setOwningJob(toItemDto(owningJob));
        if (blockingItems != null) {
            for (Object item : blockingItems) {
                // Every element must be an Identifiable; anything else throws ClassCastException
                // at this cast.
                dto.getBlockingItems().add(toItemDto((Identifiable) item));
            }
        }
        return dto;
    }

    public OperationCheckResponseDto create(@N Identifiable checkedItem, @N List<?> blockingItems, @N Job owningJob) {
        return create(blockingItems, owningJob).setCheckedItem(toItemDto(checkedItem));
    }

    private static OperationCheckResponseDto.ItemDto toItemDto(@N Identifiable item) {
        // A null item gives a null ItemDto, so a check without an owning job leaves that field
        // null.
        return item == null ? null : new OperationCheckResponseDto.ItemDto().setVid(InventoryTypeService.toVid(item)).setName(item.getName());
    }

    /**
     * The reasons of an item's locks.
     */
    public List<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
        // The set removes repeated reasons while keeping the order of first appearance, and the
        // list hands them back in that order.
        return new ArrayList<>(new LinkedHashSet<>(convertTo(ApiConstants.LOCK_REASON.class, lockedStatus.getLockReasons())));
    }

    /**
     * Which optional capabilities the transporter may be used for (unset counts as allowed).
     */
    public Map<String, Boolean> getTransporterCapsMap(TransporterHost transporterHost) {
        Map<String, Boolean> caps = new LinkedHashMap<>();
        // Only an explicit FALSE disables a capability; null and TRUE both map to true.
        caps.put("vmwarevSphere", !Boolean.FALSE.equals(transporterHost.getAllowVmwarevSphereCapability()));
        caps.put("repositoryManagement", !Boolean.FALSE.equals(transporterHost.getAllowRepositoryManagementCapability()));
        return caps;
    }

    // Schedules

    public static ScheduleDto create(Schedule schedule) {
        return copyProperties(schedule, new ScheduleDto());
    }

    /**
     * A schedule the client left out (an option not in use) stays null.
     */
    public static Schedule create(@N ScheduleDto dto) {
        return dto == null ? null : copyProperties(dto, new Schedule());
    }

    /**
     * The DTO of a job's schedule, with its retention settings when asked.
     */
    public static ScheduleDto createFromJobSchedule(JobScheduleProperties properties, boolean withRetention) {
        // The DTO's name comes from scheduleName because the two sides name it differently;
        // setName runs after the copy so it wins.
        ScheduleDto dto = copyProperties(properties, new ScheduleDto()).setName(properties.getScheduleName());
        if (!withRetention) {
            // Without retention the four retention fields are cleared to null, so the client sees
            // them unset.
            dto.setScheduleRetentionType(null).setCustomKeepSavepointCount(null).setCustomKeepSavepointType(null)
                    .setKeepImmutableSavepointCount(null);
        }
        return dto;
    }

    /**
     * The schedule of a job's schedule properties, for the schedule calculations.
     */
    public static Schedule createFromJobSchedule(@N String uuid, String name, @N DateTime referenceTime, JobScheduleProperties properties) {
        // uuid, name and referenceTime are set last, so they override any same-named values copied
        // from the properties.
        return copyProperties(properties, new Schedule()).setUuid(uuid).setName(name).setReferenceTime(referenceTime);
    }

    // Policies

    public static PolicyRuleGroupDto createPolicyRuleGroupDto(PolicyRuleGroup group) {
        List<PolicyRuleDto> rules = new ArrayList<>();
        for (PolicyRule rule : group.getPolicyRules()) {
            // Each rule is copied on its own because the group holds its rules in a collection
            // while the DTO takes an array.
            rules.add(copyProperties(rule, new PolicyRuleDto()));
        }
        return copyProperties(group, new PolicyRuleGroupDto()).setPolicyRules(rules.toArray(new PolicyRuleDto[0]));
    }

    public static PolicyRuleGroup createPolicyRuleGroup(PolicyRuleGroupDto dto) {
        return updatePolicyRuleGroup(new PolicyRuleGroup(), dto);
    }

    /**
     * Replaces the group's settings and rules by those of the DTO, in the DTO's order.
     */
    public static PolicyRuleGroup updatePolicyRuleGroup(PolicyRuleGroup group, PolicyRuleGroupDto dto) {
        // The entity's id is saved and put back after the copy, since a DTO getId would otherwise
        // overwrite it, even with null.
        Long id = group.getId();
        copyProperties(dto, group).setId(id);
        // Clearing first makes the DTO's rules replace the old ones instead of being added to
        // them.
        group.getPolicyRules().clear();
        int position = 0;
        for (PolicyRuleDto ruleDto : dto.getPolicyRules()) {
            PolicyRule rule = copyProperties(ruleDto, new PolicyRule());
            // Any rule id copied from the DTO is cleared, so no rule keeps an identity sent by the
            // client.
            rule.setId(null);
            rule.setPolicyRuleGroup(group);
            // Positions follow the DTO order: three rules get 0, 1 and 2.
            rule.setPosition(position++);
            group.getPolicyRules().add(rule);
        }
        return group;
    }

    // Retention and recovery points

    public static RetentionPolicyDto create(JobOptions jobOptions) {
        // The mode is set after the copy because the DTO names it retentionMode while JobOptions
        // names it savepointRetentionMode; an unknown mode name gives null.
        return copyProperties(jobOptions, new RetentionPolicyDto())
                .setRetentionMode(convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode()));
    }

    public static List<RealtimeRecoveryPointDto> createRealtimeRecoveryPointDtos(List<JournalRecoveryPoint> recoveryPoints) {
        List<RealtimeRecoveryPointDto> dtos = new ArrayList<>(recoveryPoints.size());
        for (JournalRecoveryPoint point : recoveryPoints) {
            dtos.add(new RealtimeRecoveryPointDto().setJournalExtentId(point.getJournalExtentId())
                    .setTime(point.getTime()));
        }
        return dtos;
    }

    // Office 365

    /**
     * The Teams recovery parameters (name to value) as the plugin's recovery request takes them.
     */
    public static Map<String, String> create(@N Map<String, String> teamsRecoveryParameters) {
        // A copy, so later changes to the caller's map don't reach the request; insertion order is
        // kept.
        return teamsRecoveryParameters == null ? null : new LinkedHashMap<>(teamsRecoveryParameters);
    }

    // Office 365 permissions

    public GrantPermissionsRequest create(GrantPermissionsRequestDto dto) {
        return copyProperties(dto, new GrantPermissionsRequest());
    }

    public GrantPermissionsResponseDto create(GrantPermissionsResponse response) {
        return copyProperties(response, new GrantPermissionsResponseDto());
    }

    // Property copying

    /**
     * Sets each property of the target (a setX method, chained or not) from the source's property
     * of the same name (getX or isX): enums by constant name, numbers between their boxes, Joda
     * dates between DateTime and LocalDateTime. Properties without a counterpart or of another kind
     * are left as they are.
     */
    static <T> T copyProperties(Object source, T target) {
        // getMethods lists public methods only, inherited ones included, so non-public setters are
        // never called.
        for (Method setter : target.getClass().getMethods()) {
            // Skips anything that isn't a one-argument instance setter, e.g. a two-argument setAll
            // or a static setX.
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1 || Modifier.isStatic(setter.getModifiers())) {
                continue;
            }
            // The property name is the setter name without "set": setName looks for getName, then
            // isName.
            Method getter = findGetter(source.getClass(), setter.getName().substring(3));
            if (getter == null) {
                continue;
            }
            try {
                Object value = getter.invoke(source);
                Class<?> type = setter.getParameterTypes()[0];
                // A null source value clears the target property, except for primitives, which
                // can't take null and keep their value.
                if (value == null) {
                    if (!type.isPrimitive()) {
                        setter.invoke(target, (Object) null);
                    }
                    continue;
                }
                Object converted = convertValue(value, type, setter.getGenericParameterTypes()[0]);
                // A null conversion means no rule applies, so the target keeps its current value
                // instead of being cleared.
                if (converted != null) {
                    setter.invoke(target, converted);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Reflection failures are wrapped unchecked; a FeatureNotSupportedException from
                // convertTo isn't caught here and passes through unchanged.
                throw new IllegalStateException("can't copy " + setter.getName() + " to " + target.getClass().getSimpleName(), e);
            }
        }
        return target;
    }

    private static Method findGetter(Class<?> clazz, String property) {
        // get is tried before is, so a class with both getActive and isActive uses getActive.
        for (String prefix : new String[]{"get", "is"}) {
            try {
                Method getter = clazz.getMethod(prefix + property);
                // A void method of that name isn't a getter and is passed over.
                if (getter.getReturnType() != void.class) {
                    return getter;
                }
            } catch (NoSuchMethodException e) {
                // looked up under the other prefix
            }
        }
        return null;
    }

    private static Object convertValue(Object value, Class<?> type, Type genericType) {
        // Boxing lets an Integer value match an int parameter in the next check.
        Class<?> boxed = type.isPrimitive() ? box(type) : type;
        // Collections never pass as is, so a List is always rebuilt below instead of being shared
        // between source and target.
        if (boxed.isInstance(value) && !(value instanceof Collection)) {
            return value;
        } else if (type.isEnum()) {
            // Enum targets go by constant name or ordinal; a value convertTo can't take, e.g. a
            // Boolean, throws.
            return convertTo((Class<Enum>) type, value);
        } else if (type == String.class && value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number number = (Number) value;
            if (boxed == Long.class) {
                return number.longValue();
            } else if (boxed == Integer.class) {
                return number.intValue();
            } else if (boxed == Double.class) {
                return number.doubleValue();
            }
        } else if (value instanceof DateTime && type == LocalDateTime.class) {
            return ((DateTime) value).toLocalDateTime();
        } else if (value instanceof LocalDateTime && type == DateTime.class) {
            // The no-argument toDateTime reads the local fields in the JVM's default zone.
            return ((LocalDateTime) value).toDateTime();
        } else if (value instanceof Collection && type == List.class) {
            // A raw List gives no element type, so items are copied unchanged; only a List of some
            // enum converts each item.
            Type element = genericType instanceof ParameterizedType ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : null;
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(element instanceof Class && ((Class<?>) element).isEnum() ? convertTo((Class<Enum>) element, item) : item);
            }
            return list;
        }
        // Any other pairing, including a Set or other non-List collection target, returns null and
        // leaves the target untouched.
        return null;
    }

    private static Class<?> box(Class<?> primitive) {
        // Only int, long, boolean and double are mapped; e.g. float comes back unchanged, no Float
        // value is an instance of float, so such properties aren't copied.
        if (primitive == int.class) {
            return Integer.class;
        } else if (primitive == long.class) {
            return Long.class;
        } else if (primitive == boolean.class) {
            return Boolean.class;
        } else if (primitive == double.class) {
            return Double.class;
        }
        return primitive;
    }
}
