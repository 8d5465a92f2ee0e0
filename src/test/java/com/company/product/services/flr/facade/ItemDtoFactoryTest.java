/*
 * Tests ItemDtoFactory.createList, which turns a FlrSessionListResult into one page of
 * RecoverableItemDto given a start index, a count, a filter and an optional name resolver. The
 * factory's resolver and class-to-type map are private, so setUp injects them by reflection.
 * folder() gives a five-item listing of two folders and three files under "/d1/p1/home/".
 */
package com.company.product.services.flr.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/**
 * A page of a listing as the remote API returns it: the window, the filter and the paths to use the
 * items with.
 */
public class ItemDtoFactoryTest {

    private ItemDtoFactory factory;

    @Before
    public void setUp() throws Exception {
        factory = new ItemDtoFactory();
        ItemRecoveryResolverService resolverService = new ItemRecoveryResolverService();
        Field containers = ItemRecoveryResolverService.class.getDeclaredField("containers");
        containers.setAccessible(true);
        ((Set<Class>) containers.get(resolverService)).add(FlrFolder.class);
        set("itemRecoveryResolverService", resolverService);
        // The type each DTO carries is looked up by item class here, so a.txt is expected to carry
        // 4.0.
        Map<Class, Float> types = new HashMap<>();
        types.put(FlrFile.class, 4.0F);
        types.put(FlrFolder.class, 3.0F);
        types.put(FlrDisk.class, 1.0F);
        set("classToType", types);
    }

    /**
     * Writes a private field of the factory under test by reflection, because the test sets no
     * other way to reach it.
     */
    private void set(String name, Object value) throws Exception {
        Field field = ItemDtoFactory.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(factory, value);
    }

    /**
     * Items alternate folder, file, folder, file, file, so a window or filter picks out a
     * recognisable name sequence.
     */
    private static FlrSessionListResult folder() {
        RestorableItem[] items = {new FlrFolder("docs", 0, 5, null), new FlrFile("a.txt", 10L, 6L), new FlrFolder("music", 0, 7, null),
                new FlrFile("b.txt", 20L, 8L), new FlrFile("c.txt", 30L, 9L)};
        return new FlrSessionListResult(items, "/d1/p1/home/", false, false, FlrConstants.LIST_RESULT.OK, null, null, items.length);
    }

    @Test
    public void aPageHoldsTheItemsOfItsWindow() {
        // Start 1 with count 2 takes indexes 1 and 2, a.txt and music; the total stays 5 and
        // hasMore is true because 1 + 2 = 3 is below 5.
        FlrListDto<RecoverableItemDto> page = factory.createList(folder(), 1, 2, FlrConstants.LIST_FILTER.NORMAL, null, null);

        assertEquals("a.txt, music", page.getItems().stream().map(RecoverableItemDto::getName).collect(Collectors.joining(", ")));
        assertEquals(Integer.valueOf(5), page.getTotal());
        assertTrue(page.isHasMore());
        RecoverableItemDto file = page.getItems().get(0);
        // The item path is the listing path, which already ends in a slash, joined with the item
        // name.
        assertEquals("/d1/p1/home/a.txt", file.getPath());
        assertEquals(Float.valueOf(4.0F), file.getType());
        assertEquals(Long.valueOf(10L), file.getSize());
        assertFalse(file.isContainer());
        // Start 3 with count 2 ends at index 5, the end of the five items, so no more remain.
        assertFalse(factory.createList(folder(), 3, 2, FlrConstants.LIST_FILTER.NORMAL, null, null).isHasMore());
    }

    @Test
    public void onlyContainersPassTheContainerFilter() {
        // A count of 0 is expected to return every item that passes the filter, and the total
        // counts only the two folders, not all five items.
        FlrListDto<RecoverableItemDto> page = factory.createList(folder(), 0, 0, FlrConstants.LIST_FILTER.CONTAINERS_ONLY, null, null);

        assertEquals("docs, music", page.getItems().stream().map(RecoverableItemDto::getName).collect(Collectors.joining(", ")));
        assertEquals(Integer.valueOf(2), page.getTotal());
        assertTrue(page.getItems().get(1).isContainer());
    }

    @Test
    public void aDiskIsShownByItsNameAndUsedByItsUuid() {
        FlrDisk disk = new FlrDisk("d1", 100L, null);
        FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
        // The resolver maps the disk to the display name "Disk 1"; the expected path "/d1" still
        // uses the uuid under the root "/".
        resolver.addDevice(disk, "Disk 1");
        FlrSessionListResult root = new FlrSessionListResult(new RestorableItem[]{disk}, "/", false, false,
                FlrConstants.LIST_RESULT.OK, null, null, 1);

        RecoverableItemDto item = factory.createList(root, 0, 0, FlrConstants.LIST_FILTER.NORMAL, resolver, null).getItems().get(0);

        assertEquals("Disk 1", item.getName());
        assertEquals("/d1", item.getPath());
        assertEquals(Long.valueOf(100L), item.getSize());
    }
}
