package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;

/**
 * Type info object class which encapsulates all information about supported inventory entities.
 */
public class TypeInfo implements HasTypeId {

    /**
     * Its UUID is -1 rather than null, so isValid is true for EMPTY. It has no class, and its hv
     * type NONE keeps isHvSpecific false.
     */
    public final static TypeInfo EMPTY = new TypeInfo(-1l, null, null, "common.na", CommonConstants.HvType.NONE, null);

    /**
     * Class object associated with type info object.
     */
    private Class clazz;

    /**
     * Type UUID for future recognition.
     */
    private Long typeUuid;

    /**
     * Type internal short human readable name (used in VID field).
     */
    private String typeName;

    /**
     * InventoryTypeProvider return processed type info result. When we need Type enum entry we can return it here.
     */
    private HasTypeId type;

    /**
     * Type static display name.
     */
    private String displayName;

    private String displayNameShort;

    /**
     * Hv type. If type can represent any hv specific type then return null or CommonConstants.HvType.NONE.
     */
    private HvType hvType;

    private String typeValue;

    /**
     * Objects built through direct or construct have every field set explicitly.
     */
    private TypeInfo() {}

    /**
     * Display names are stored as given, with no Lang lookup, unlike construct and the public
     * constructor.
     */
    public static TypeInfo direct(Long id, Class clazz, String name, String displayName, String displayNameShort, String typeValue, HvType hvType, HasTypeId type) {
        TypeInfo ti = new TypeInfo();
        ti.clazz = clazz;
        ti.typeUuid = id;
        ti.typeName = name;
        ti.displayName = displayName;
        ti.displayNameShort = displayNameShort;
        ti.hvType = hvType;
        ti.type = type;
        ti.typeValue = typeValue;
        return ti;
    }

    /**
     * UUID, name and value come from type. displayName is a message key, and the short name uses
     * that key plus ".short", so "a.b" gives "a.b.short".
     */
    public static TypeInfo construct(HasTypeId type, Class clazz, String displayName, HvType hvType) {
        TypeInfo ti = new TypeInfo();
        ti.clazz = clazz;
        ti.typeUuid = type.getTypeUuid();
        ti.typeName = type.getTypeName();
        ti.typeValue = type.getValue();
        ti.displayName = Lang.get(displayName);
        ti.displayNameShort = Lang.get(displayName + ".short");
        ti.hvType = hvType;
        ti.type = type;
        return ti;
    }

    /**
     * typeValue is never set here, so getValue returns null for objects built this way.
     */
    public TypeInfo(Long typeUuid, Class clazz, String name, String displayName, HvType hvType, HasTypeId type) {
        this.typeUuid = typeUuid;
        this.clazz = clazz;
        this.typeName = name;
        this.displayName = Lang.get(displayName);
        this.displayNameShort = Lang.get(displayName + ".short");
        this.hvType = hvType;
        this.type = type;
    }

    /**
     * Checks only the UUID, so any non-null UUID, including EMPTY's -1, counts as valid.
     */
    public boolean isValid() {
        return typeUuid != null;
    }

    /**
     * A null hv type and NONE both mean not hv-specific. Invalid types never are.
     */
    public boolean isHvSpecific() {
        return isValid() && hvType != null && !HvType.NONE.equals(hvType);
    }

    public HasTypeId getType() {
        return type;
    }

    public Class getClazz() {
        return clazz;
    }

    @Override
    public Long getTypeUuid() {
        return typeUuid;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getValue() {
        return typeValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNameShort() {
        return displayNameShort;
    }

    public HvType getHvType() {
        return hvType;
    }

}
