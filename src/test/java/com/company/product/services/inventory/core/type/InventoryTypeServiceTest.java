/*
 * Tests the static InventoryTypeService. It turns a type and id into a vid string such as "JOB-42"
 * and parses it back. It also finds type info by class, instance, type uuid, vid or type name, and
 * answers VM and backup checks. A provider registered once before all tests maps VIRTUAL_CONTAINER
 * to Item and lists that type name under the VM type class. The registration is made through a
 * static method, so every test in the class sees it.
 */
package com.company.product.services.inventory.core.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CollectionUtils;

import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryTypeServiceTest {

    /**
     * A minimal Identifiable; its name is derived from the id, so item7 for id 7.
     */
    public static class Item implements Identifiable {
        private final Long id;

        Item(Long id) {
            this.id = id;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return "item" + id;
        }
    }

    /**
     * Has no registration of its own, so resolving it is expected to fall back to Item's type.
     */
    public static class SpecialItem extends Item {
        SpecialItem(Long id) {
            super(id);
        }
    }

    /**
     * Captured once after registration, so tests can assert the same instance comes back from
     * every lookup.
     */
    private static TypeInfo itemType;

    @BeforeClass
    public static void registerProvider() {
        // The empty braces create an anonymous subclass of AbstractInventoryTypeProvider, built
        // from one type info and a VM type-class entry.
        InventoryTypeService.addProvider(new AbstractInventoryTypeProvider(
                CollectionUtils.arl(AbstractInventoryTypeProvider.info(ResourceConstants.TYPE.VIRTUAL_CONTAINER, Item.class)),
                CollectionUtils.map(InventoryTypeProvider.TYPE_CLASS.VM, CollectionUtils.set(ResourceConstants.TYPE.VIRTUAL_CONTAINER.getTypeName()))) {
        });
        itemType = InventoryTypeService.getTypeInfo(Item.class);
    }

    @Test
    public void vidIsTypeNameDashIdAndParsesBack() {
        // The type name, a dash and the id give "JOB-42"; parsing splits it back into "JOB" and
        // 42.
        String vid = InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, 42L);
        assertEquals("JOB-42", vid);
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        assertEquals("JOB", pair.getOne());
        assertEquals(Long.valueOf(42), pair.getTwo());
        assertEquals(Long.valueOf(42), InventoryTypeService.getIdFromVid(vid));
    }

    @Test
    public void malformedVidsGiveNull() {
        assertNull(InventoryTypeService.fromVid(null));
        // A vid with no dash, an empty id, an empty type name or a non-numeric id is expected to
        // give null rather than throw.
        assertNull(InventoryTypeService.fromVid("JOB"));
        assertNull(InventoryTypeService.fromVid("JOB-"));
        assertNull(InventoryTypeService.fromVid("-12"));
        assertNull(InventoryTypeService.fromVid("JOB-abc"));
        assertNull(InventoryTypeService.getTypeInfoFromVid("JOB-abc"));
        // A null id gives no vid.
        assertNull(InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, null));
    }

    @Test
    public void instancesResolveThroughTheirSuperclassesAndGetTheirVid() {
        assertSame(itemType, InventoryTypeService.getTypeInfoFromInstance(new SpecialItem(7L)));
        // SpecialItem 7 takes its type name from Item's registration, giving
        // "VIRTUAL_CONTAINER-7".
        assertEquals("VIRTUAL_CONTAINER-7", InventoryTypeService.toVid(new SpecialItem(7L)));
        assertSame(itemType, InventoryTypeService.getTypeInfo(itemType.getTypeUuid()));
        assertSame(itemType, InventoryTypeService.getTypeInfoFromVid("VIRTUAL_CONTAINER-7"));
    }

    @Test
    public void unknownTypesResolveToNull() {
        assertNull(InventoryTypeService.getTypeInfo(String.class));
        assertNull(InventoryTypeService.getTypeInfoFromInstance("not an item"));
        assertNull(InventoryTypeService.toVid(new Object()));
        // A type uuid no provider registered resolves to null.
        assertNull(InventoryTypeService.getTypeInfo(-12345L));
        assertNull(InventoryTypeService.getTypeInfoFromTypeName("NO_SUCH_TYPE"));
    }

    @Test
    public void typeClassesComeFromTheProviders() {
        // isVm accepts a vid and checks its type name against the names the provider listed under
        // the VM type class.
        assertTrue(InventoryTypeService.isVm("VIRTUAL_CONTAINER-3"));
        assertTrue(InventoryTypeService.isVm(itemType));
        assertFalse(InventoryTypeService.isBackup("VIRTUAL_CONTAINER-3"));
        // A string that is not a vid gives false rather than an exception.
        assertFalse(InventoryTypeService.isVm("not a vid"));
    }
}
