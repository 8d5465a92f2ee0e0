/*
 * Static helpers that read and edit inventory trees held as nested maps, where a node may carry a
 * vid, a children list of node maps, an excludeVids list and a topRootVid. The find and remove
 * methods walk depth first, change the first match in place and report whether one was found. The
 * extract methods walk maps that key lists of root nodes by hypervisor type name and sort vids
 * into leaves (no children key) and containers (with one). No state is kept between calls.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NodeUtils {

    private static final String VID_PROPERTY = "vid";
    private static final String CHILDREN_PROPERTY = "children";
    private static final String EXCLUDE_VIDS_PROPERTY = "excludeVids";
    private static final String TOP_ROOT_VID_PROPERTY = "topRootVid";

    public static String getVid(Map node) {
        return (String) node.get(VID_PROPERTY);
    }

    public static List getChildren(Map node) {
        // Returns null, not an empty list, when the key is absent; the walks below test for null,
        // so a node holding an empty children list still counts as a container.
        return node.get(CHILDREN_PROPERTY) != null ? (List) node.get(CHILDREN_PROPERTY) : null;
    }

    public static String getTopRootVid(Map node) {
        return node.get(TOP_ROOT_VID_PROPERTY) != null ? (String) node.get(TOP_ROOT_VID_PROPERTY) : null;
    }

    public static List<String> getExcludeVids(Map node) {
        return node.get(EXCLUDE_VIDS_PROPERTY) != null ? (List) node.get(EXCLUDE_VIDS_PROPERTY) : null;
    }

    public static void setTopRootVid(Map node, String topRootVid) {
        node.put(TOP_ROOT_VID_PROPERTY, topRootVid);
    }

    public static void setVid(Map node, String vid) {
        node.put(VID_PROPERTY, vid);
    }

    public static void setChildren(Map node, List children) {
        if (children == null) {
            node.remove(CHILDREN_PROPERTY);
        } else {
            node.put(CHILDREN_PROPERTY, children);
        }
    }

    /**
     * Creates the list on first use, then reads it back through getChildren so the append lands in
     * the list actually stored in the map.
     */
    public static void addChild(Map nodeParent, Map nodeChild) {
        if (NodeUtils.getChildren(nodeParent) == null) {
            NodeUtils.setChildren(nodeParent, new ArrayList());
        }
        NodeUtils.getChildren(nodeParent).add(nodeChild);
    }

    /**
     * Null or empty input deletes the key, so removeFromExcludeVid dropping the last vid leaves no
     * empty entry behind.
     */
    public static void setExcludeVids(Map node, List<String> excludeVids) {
        if (CollectionUtils.isNullOrEmpty(excludeVids)) {
            node.remove(EXCLUDE_VIDS_PROPERTY);
        } else {
            node.put(EXCLUDE_VIDS_PROPERTY, excludeVids);
        }
    }

    /**
     * Checks each node before its children and stops at the first node whose vid equals parentVid,
     * returning true once updateExcludeVids has run on it; parentVid must be non-null because
     * equals is called on it.
     */
    public static boolean findAndAddExcludeVid(String vid, String parentVid, List nodes) {
        for (Object node : nodes) {
            if (parentVid.equals(NodeUtils.getVid((Map) node))) {
                updateExcludeVids((Map) node, vid, true);
                return true;
            }
            if (getChildren((Map) node) != null) {
                boolean findAndAddExcludeVid = findAndAddExcludeVid(vid, parentVid, getChildren((Map) node));
                if (findAndAddExcludeVid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first node found, depth first, whose excludeVids contains vid is changed; other
     * nodes listing the same vid keep it.
     */
    public static boolean findAndRemoveExcludeVid(String vid, List nodes) {
        for (Object node : nodes) {
            List<String> excludeVids = getExcludeVids((Map) node);
            if (CollectionUtils.isNotNullAndNotEmpty(excludeVids) && excludeVids.contains(vid)) {
                updateExcludeVids((Map) node, vid, false);
                return true;
            }
            if (getChildren((Map) node) != null) {
                boolean findAndRemoveExcludeVid = findAndRemoveExcludeVid(vid, getChildren((Map) node));
                if (findAndRemoveExcludeVid) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateExcludeVids(Map node, String excludeVid, boolean addMore) {
        List<String> excludeVids = getExcludeVids(node);
        if (CollectionUtils.isNotNullAndNotEmpty(excludeVids)) {
            if (addMore) {
                excludeVids.add(excludeVid);
            } else if (excludeVid.contains(excludeVid)) {
                excludeVids.remove(excludeVid);
            }
            NodeUtils.setExcludeVids(node, excludeVids);
        }
    }

    /**
     * Gson's LinkedTreeMap is the map type Gson builds for JSON objects, so new nodes match
     * deserialized ones and keep insertion order.
     */
    public static Map initNodeMap(String vid) {
        Map node = new LinkedTreeMap();
        setVid(node, vid);
        return node;
    }

    /**
     * Matches topRootVid on top-level nodes and, for a node lacking its own, on its direct
     * children only; with masterVid "m", [{children:[{topRootVid:"m"}]}] gives true, but the same
     * child one level deeper gives false.
     */
    public static boolean hasDiscoveryItem(List nodes, String masterVid) {
        if (CollectionUtils.isNotNullAndNotEmpty(nodes)) {
            for (Object node : nodes) {
                if (masterVid.equals(getTopRootVid((Map) node))) {
                    return true;
                }
                if (NodeUtils.getTopRootVid((Map) node) == null) {
                    List children = NodeUtils.getChildren((Map) node);
                    if (children != null && !children.isEmpty()) {
                        for (Object child : children) {
                            if (masterVid.equals(getTopRootVid((Map) child))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes at most one node and returns right after remove, so shifted indexes are never read;
     * a top-level hit leaves excludeVids untouched, while a nested hit goes through
     * removeVidFromNodeParent.
     */
    public static void removeVidFrom(String vid, List nodes) {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return;
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (vid.equals(getVid((Map) nodes.get(i)))) {
                nodes.remove(i);
                return;
            }
            boolean found = removeVidFromNodeParent(vid, (Map) nodes.get(i));
            if (found) {
                return;
            }
        }
    }

    /**
     * Returns leaf vids followed by container vids; each half has no duplicates and no set order,
     * and a vid seen as both leaf and container appears twice.
     */
    public static List<String> extractVIDsAssigned(Map assignedInventories) {
        List<String> leafVidsFromOthers = new ArrayList<>();
        List<String> containerVidsFromOthers = new ArrayList<>();
        List<Map> maps = new ArrayList<>();
        maps.add(assignedInventories);
        NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, maps);

        leafVidsFromOthers.addAll(containerVidsFromOthers);
        return leafVidsFromOthers;
    }

    //inventory could be assigned y or excluded by VM
    public static void extractVidsInUsed(List<String> leafVidsFromOthers, List<String> containerVidsFromOthers, List<Map> maps) {
        // HashSets drop repeats across all trees and types before results are appended to the
        // caller's lists, which may already hold entries.
        Set<String> leaves = new HashSet<>();
        Set<String> containers = new HashSet<>();
        for (Map mapNodes : maps) {
            Set<String> hvTypes = mapNodes.keySet();
            for (String hvType : hvTypes) {
                List nodes = (List) mapNodes.get(hvType);
                for (Object node : nodes) {
                    Map mapNode = (Map) node;
                    extractRecursively(leaves, containers, mapNode);
                }
            }
        }
        leafVidsFromOthers.addAll(leaves.stream().collect(Collectors.toList()));
        containerVidsFromOthers.addAll(containers.stream().collect(Collectors.toList()));

    }

    /**
     * Appends to each type's existing list, creating it on first use, and keeps repeated vids;
     * null mapNodes returns without change.
     */
    public static void extractLeafVids(Map<CommonConstants.HvType, List<String>> map, Map mapNodes) {
        if (mapNodes == null || mapNodes.keySet() == null) return;
        Set<String> hvTypes = mapNodes.keySet();
        for (String hvType : hvTypes) {
            List nodes = (List) mapNodes.get(hvType);
            for (Object node : nodes) {
                Map mapNode = (Map) node;
                NodeUtils.extractRecursively(map, mapNode);
            }
        }
    }

    /**
     * Adds vids in pre-order; a node without a vid ends the walk for its whole subtree, even if
     * its children have vids.
     */
    public static void extractAllVIDs(Map diNode, Set<String> vids) {
        if (getVid(diNode) == null) {
            return;
        }
        vids.add(NodeUtils.getVid(diNode));
        if (CollectionUtils.isNullOrEmpty(NodeUtils.getChildren(diNode))) {
            return;
        }
        for (Object child : NodeUtils.getChildren(diNode)) {
            extractAllVIDs((Map) child, vids);
        }
    }


    /**
     * On a hit the child is removed and its vid is also taken out of the holding node's
     * excludeVids, so the vid remains in neither list.
     */
    private static boolean removeVidFromNodeParent(String vid, Map nodeParent) {
        if (nodeParent == null || CollectionUtils.isNullOrEmpty(NodeUtils.getChildren(nodeParent))) {
            return false;
        }
        List nodes = NodeUtils.getChildren(nodeParent);
        for (int i = 0; i < nodes.size(); i++) {
            if (vid.equals(getVid((Map) nodes.get(i)))) {
                nodes.remove(i);
                removeFromExcludeVid(nodeParent, vid);
                return true;
            }
            if (getChildren((Map) nodes.get(i)) != null) {
                boolean andRemove = removeVidFromNodeParent(vid, (Map) nodes.get(i));
                if (andRemove) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void removeFromExcludeVid(Map nodeParent, String vid) {
        if (NodeUtils.getExcludeVids(nodeParent) != null && NodeUtils.getExcludeVids(nodeParent).contains(vid)) {
            List<String> excludeVids = NodeUtils.getExcludeVids(nodeParent);
            excludeVids.remove(vid);
            NodeUtils.setExcludeVids(nodeParent, excludeVids);
        }
    }

    /**
     * A leaf adds its vid under the hypervisor type InventoryTypeService derives from that vid; a
     * node with an empty children list adds nothing.
     */
    private static void extractRecursively(Map<CommonConstants.HvType, List<String>> map, Map node) {
        if(NodeUtils.getChildren(node) == null) {
            String vid = NodeUtils.getVid(node);
            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            List<String> vids = map.get(hvType) != null ? map.get(hvType) : new ArrayList<>();
            vids.add(vid);
            map.put(hvType, vids);
            return;
        }

        List children = NodeUtils.getChildren(node);
        for (Object child : children) {
            extractRecursively(map, (Map) child);
        }
        return;
    }

    /**
     * For {vid:a, children:[{vid:b}, {vid:c, children:[]}]} this gives leaves {b} and containers
     * {a, c}, since an empty list still marks a container.
     */
    private static void extractRecursively(Set<String> leaves, Set<String> containers, Map node) {
        if (NodeUtils.getChildren(node) == null) {
            leaves.add(NodeUtils.getVid(node));
            return;
        }
        containers.add(NodeUtils.getVid(node));

        List children = NodeUtils.getChildren(node);
        for (Object child : children) {
            extractRecursively(leaves, containers, (Map) child);
        }
    }

    public static void extractContainerVids(Map<CommonConstants.HvType, List<String>> map, Map mapNodes) {
        if (mapNodes == null || mapNodes.keySet() == null) return;
        Set<String> hvTypes = mapNodes.keySet();
        for (String hvType : hvTypes) {
            List nodes = (List) mapNodes.get(hvType);
            for (Object node : nodes) {
                Map mapNode = (Map) node;
                extractContainerRecursively(map, mapNode);
            }
        }
    }
    /**
     * Adds the node's own vid before its children, giving pre-order within each type's list;
     * leaves add nothing and end the walk.
     */
    private static void extractContainerRecursively(Map<CommonConstants.HvType, List<String>> map, Map node) {
        if(NodeUtils.getChildren(node) != null) {
            String vid = NodeUtils.getVid(node);
            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            List<String> vids = map.get(hvType) != null ? map.get(hvType) : new ArrayList<>();
            vids.add(vid);
            map.put(hvType, vids);

            List children = NodeUtils.getChildren(node);
            for (Object child : children) {
                extractContainerRecursively(map, (Map) child);
            }
        }
    }
}
