/*
 * Compares two trees at a path and reports, through a DiffListener, the child events that turn the
 * left tree into the right: additions, removals, priority moves and content changes. A diff first
 * recurses below the path, calling back for a node after its descendants, then walks from the path
 * toward the root so each ancestor inside the mask hears that its child changed or moved. A mask
 * tree marks where listings must be complete; elsewhere the child walk stops at the first
 * difference and lists nothing.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SnapshotDiffer {

    public interface DiffListener {
        void onDiff(Path path, Node snapshot, List<Change> changes);
    }

    private Tree diffMask;
    private DiffListener callback;

    private SnapshotDiffer(Tree diffMask, DiffListener callback) {
        this.diffMask = diffMask;
        this.callback = callback;
    }

    /**
     * A priority difference counts only when the node exists on both sides; the upward walk runs
     * only if something differed at path.
     */
    public static void diff(Node left, Node right, Path path, Tree diffMask, DiffListener callback) {
        Node leftPathNode = left.getChild(path);
        Node rightPathNode = right.getChild(path);
        SnapshotDiffer differ = new SnapshotDiffer(diffMask, callback);

        boolean hasChildDiff = differ.diffRecursive(path, leftPathNode, rightPathNode);
        boolean hasPriorityDiff = !leftPathNode.isEmpty() && !rightPathNode.isEmpty()
                && leftPathNode.getPriority().compareTo(rightPathNode.getPriority()) != 0;

        if (hasChildDiff || hasPriorityDiff) {
            differ.propagateDiffUpward(path, left, right, hasChildDiff, hasPriorityDiff);
        }
    }

    /**
     * Returns whether the contents at currentPath differ, calling back after any descendants with
     * the change list, or with null changes when only the priority differs. Two leaves with
     * different values give true and an empty list. A leaf facing a node with children is treated
     * as an empty child list, so every child on the other side is reported added or removed.
     */
    private boolean diffRecursive(Path currentPath, Node left, Node right) {
        List<Change> currentChanges = new ArrayList<Change>();
        boolean childChange = false;

        if (left.equals(right)) {
            // Noop everything is equal
            childChange = false;
        } else if (left.isLeafNode() && right.isLeafNode()) {
            // Both are leaf nodes, compare their values
            childChange = !left.getValue().equals(right.getValue());
        } else if (left.isLeafNode()) {
            diffChildrenRecursive(currentPath, (ChildrenNode)EmptyNode.Empty(), (ChildrenNode)right, currentChanges);
            childChange = true;
        } else if (right.isLeafNode()) {
            diffChildrenRecursive(currentPath, (ChildrenNode)left, (ChildrenNode)EmptyNode.Empty(), currentChanges);
            childChange = true;
        } else {
            childChange = diffChildrenRecursive(currentPath, (ChildrenNode)left, (ChildrenNode)right, currentChanges);
        }

        if (childChange) {
            callback.onDiff(currentPath, right, currentChanges);
        } else {
            if (left.getPriority().compareTo(right.getPriority()) != 0) {
                callback.onDiff(currentPath, right, null);
            }
        }

        return childChange;
    }

    /**
     * Merge-walks both children lists, advancing whichever entry compareChildren puts first, into
     * added, removed, moved and changed buckets emitted in that order. A key met on one side and
     * later on the other is a move: with old order a,b and new order b,a, old a is parked in
     * removed, and when new a arrives removedSet finds it, its slot is nulled and the pair is
     * recorded as moved.
     */
    private boolean diffChildrenRecursive(Path path, ChildrenNode left, ChildrenNode right, List<Change> outChanges) {
        // Outside the diff mask the walk stops at the first change found
        boolean fullDiff = true;

        // An empty mask subtree here reduces the walk to finding whether anything differs; with no
        // mask every level is listed fully.
        if (diffMask != null && diffMask.subTree(path).isEmpty()) {
            fullDiff = false;
        }
        boolean hasChanges = false;
        boolean exhausted = false;

        List<Map.Entry<ChildName, Node>> added = new ArrayList<Map.Entry<ChildName, Node>>();
        List<Map.Entry<ChildName, Node>> removed = new ArrayList<Map.Entry<ChildName, Node>>();
        List<Pair<Map.Entry<ChildName, Node>>> moved = new ArrayList<Pair<Map.Entry<ChildName, Node>>>();
        List<Map.Entry<ChildName, Node>> changed = new ArrayList<Map.Entry<ChildName, Node>>();
        // These record each entry's slot so a later match can null it instead of shifting the
        // list; the emit loops skip nulls.
        Map<ChildName, Integer> addedSet = new HashMap<ChildName, Integer>();
        Map<ChildName, Integer> removedSet = new HashMap<ChildName, Integer>();
        Iterator<Map.Entry<ChildName, Node>> oldIt = left.iterator();
        Iterator<Map.Entry<ChildName, Node>> newIt = right.iterator();
        Map.Entry<ChildName, Node> oldEntry = oldIt.hasNext() ? oldIt.next() : null;
        Map.Entry<ChildName, Node>  newEntry = newIt.hasNext() ? newIt.next() : null;

        do {
            if (oldEntry == null && newEntry == null) {
                exhausted = true;
                break;
            }

            int cmp = compareChildren(oldEntry, newEntry);
            if (cmp < 0) {
                if (addedSet.containsKey(oldEntry.getKey())) {
                    // The node was readded, means it was a move
                    int newIndex = addedSet.get(oldEntry.getKey());
                    moved.add(new Pair<Map.Entry<ChildName, Node>>(oldEntry, added.get(newIndex)));
                    added.set(newIndex, null);
                } else {
                    removedSet.put(oldEntry.getKey(), removed.size());
                    removed.add(oldEntry);
                }
                hasChanges = true;

                oldEntry = oldIt.hasNext() ? oldIt.next() : null;
            } else if (cmp == 0) {
                // Neither null    oldKey == newKey here; a priority change is diffed with the
                // moves below, so its content change is reported once.
                if (oldEntry.getValue().getPriority().compareTo(newEntry.getValue().getPriority()) == 0
                        && diffRecursive(path.child(newEntry.getKey().asString()),
                        oldEntry.getValue(), newEntry.getValue())) {
                    changed.add(newEntry);
                    hasChanges = true;
                }

                if (oldEntry.getValue().getPriority().compareTo(newEntry.getValue().getPriority()) != 0) {
                    moved.add(new Pair<Map.Entry<ChildName, Node>>(oldEntry, newEntry));
                    hasChanges = true;
                }
                oldEntry = oldIt.hasNext() ? oldIt.next() : null;
                newEntry = newIt.hasNext() ? newIt.next() : null;
            } else {
                if (removedSet.containsKey(newEntry.getKey())) {
                    // The node was readded, means it was a move
                    int oldIndex = removedSet.get(newEntry.getKey());
                    moved.add(new Pair<Map.Entry<ChildName, Node>>(removed.get(oldIndex), newEntry));
                    removed.set(oldIndex, null);
                } else {
                    addedSet.put(newEntry.getKey(), added.size());
                    added.add(newEntry);
                }
                hasChanges = true;
                newEntry = newIt.hasNext() ? newIt.next() : null;
            }
        } while (fullDiff || !hasChanges);

        // Reached only when not diffing fully and a change was found; outChanges stays empty and
        // children not yet reached get no callbacks.
        if (!exhausted) {
            // Stopped early: a change exists, its details are not reported
            return true;
        }

        // Removed and added children are diffed against the empty node so their descendants get
        // callbacks before the child event is listed.
        for (int i = 0; i < removed.size(); ++i) {
            Map.Entry<ChildName, Node> removedEntry = removed.get(i);
            if (removedEntry != null) {
                diffRecursive(path.child(removedEntry.getKey().asString()), removedEntry.getValue(), EmptyNode.Empty());
                outChanges.add(new Change(Constants.EventType.CHILD_REMOVED, removedEntry.getValue(), removedEntry.getKey()));
            }
        }

        for (int i = 0; i < added.size(); ++i) {
            Map.Entry<ChildName, Node> addedEntry = added.get(i);
            if (addedEntry != null) {
                Path childPath = path.child(addedEntry.getKey().asString());
                // Predecessors come from the right tree, so each child is placed by its position
                // after the change.
                ChildName predName = right.getPredecessorChildName(addedEntry.getKey(), addedEntry.getValue());

                diffRecursive(childPath, EmptyNode.Empty(), addedEntry.getValue());
                outChanges.add(new Change(Constants.EventType.CHILD_ADDED, addedEntry.getValue(), addedEntry.getKey(), predName));
            }
        }

        for (int i = 0; i < moved.size(); ++i) {
            Pair<Map.Entry<ChildName, Node>> p = moved.get(i);
            Map.Entry<ChildName, Node> oldMovedEntry = p.getFirst();
            Map.Entry<ChildName, Node> newMovedEntry = p.getSecond();

            Path childPath = path.child(newMovedEntry.getKey().asString());
            ChildName predName = right.getPredecessorChildName(newMovedEntry.getKey(), newMovedEntry.getValue());
            outChanges.add(new Change(Constants.EventType.CHILD_MOVED, newMovedEntry.getValue(), newMovedEntry.getKey(), predName));

            // A moved child's content is diffed after its move event, so a move with new content
            // yields CHILD_MOVED and then CHILD_CHANGED.
            if (diffRecursive(childPath, oldMovedEntry.getValue(), newMovedEntry.getValue())) {
                changed.add(newMovedEntry);
            }
        }

        for (int i = 0; i < changed.size(); ++i) {
            Map.Entry<ChildName, Node> changedEntry = changed.get(i);
            ChildName predName = right.getPredecessorChildName(changedEntry.getKey(), changedEntry.getValue());
            outChanges.add(new Change(Constants.EventType.CHILD_CHANGED, changedEntry.getValue(), changedEntry.getKey(), predName));
        }

        return hasChanges;
    }

    /**
     * A missing entry sorts after any present one, so once one side runs out the rest of the other
     * comes out as added or removed. Equal keys count as the same child whatever their priorities.
     */
    private int compareChildren(Map.Entry<ChildName, Node> oldChild, Map.Entry<ChildName, Node> newChild) {
        if (oldChild == null) {
            return 1;
        }
        if (newChild == null) {
            return -1;
        }
        if (oldChild.getKey().equals(newChild.getKey())) {
            return 0;
        }

        return NodeUtilities.nameAndPriorityCompare(oldChild.getKey(), oldChild.getValue().getPriority(), newChild.getKey(), newChild.getValue().getPriority());
    }

    /**
     * Reports the difference to each ancestor while the path has a parent: CHILD_ADDED or
     * CHILD_REMOVED when the child appears or vanishes, otherwise CHILD_MOVED for a priority and
     * CHILD_CHANGED for a content difference, with the right parent node. Example: a priority
     * change at /a/b gives CHILD_MOVED b at /a, then CHILD_CHANGED a at the root.
     */
    private void propagateDiffUpward(Path path, Node left, Node right, boolean hasChildDiff, boolean hasPriorityDiff) {
        boolean childDiff = hasChildDiff;
        boolean priorityDiff = hasPriorityDiff;
        Path currentPath = path;

        while (currentPath.getParent() != null) {
            Node leftPathNode = left.getChild(currentPath);
            Node rightPathNode = right.getChild(currentPath);
            Path parent = currentPath.getParent();
            if (diffMask != null) {
                // An ancestor outside the mask gets no callback, but a priority difference still
                // becomes a content difference for the levels above.
                if (diffMask.subTree(parent).isEmpty()) {
                    if (priorityDiff) {
                        childDiff = true;
                        priorityDiff = false;
                    }
                    currentPath = parent;
                    continue;
                }
            }

            Node rightParentNode = right.getChild(parent);
            List<Change> currentChanges = new ArrayList<Change>();

            ChildName childName = ChildName.fromString(currentPath.getBack());
            if (leftPathNode.isEmpty()) {
                ChildName predName = rightParentNode.getPredecessorChildName(childName, rightPathNode);
                currentChanges.add(new Change(Constants.EventType.CHILD_ADDED, rightPathNode, childName, predName));
            } else if (rightPathNode.isEmpty()) {
                currentChanges.add(new Change(Constants.EventType.CHILD_REMOVED, leftPathNode, childName));
            } else {
                ChildName predName = rightParentNode.getPredecessorChildName(childName, rightPathNode);
                if (priorityDiff) {
                    currentChanges.add(new Change(Constants.EventType.CHILD_MOVED, rightPathNode, childName, predName));
                }
                if (childDiff) {
                    currentChanges.add(new Change(Constants.EventType.CHILD_CHANGED, rightPathNode, childName, predName));
                }
            }

            callback.onDiff(parent, rightParentNode, currentChanges);

            // Above the first reported level a child's priority change is just a change in the
            // parent's content, so only CHILD_CHANGED goes further up.
            if (priorityDiff) {
                childDiff = true;
                priorityDiff = false;
            }

            currentPath = parent;
        }
    }

}
