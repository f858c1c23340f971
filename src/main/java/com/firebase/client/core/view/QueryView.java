/*
 * Maintains the subset of a location's children that a query's start, end and limit parameters
 * admit, and turns raw child changes into the events that subset should raise. filterChanges
 * builds name-and-priority predicates from the parameters, applies each incoming change to the
 * view's own snapshotNode only when it passes, refills a limited window from the snapshot, and
 * re-emits kept changes with predecessors taken from the final view. getChildRelevance runs that
 * filtering as a dry run through SnapshotDiffer and then restores the view.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.SnapshotHolder;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a view for queries (i.e. non-default queries)
 */
public class QueryView extends View {

    /**
     * Starts from an empty snapshot instead of storing initialSnap, and builds the contents by
     * applying the changes generated for initialSnap.
     */
    public QueryView(final Query query, Node initialSnap, Context ctx) {
        super(query, EmptyNode.Empty(), ctx);

        final List<Change> changes = generateChangesForSnapshot(initialSnap);
        // apply changes
        processChanges(initialSnap, changes);
    }

    /**
     * Predicts how replacing the data at path with snapshot would move this view's children: each
     * child now in view starts as IN_VIEW, the diff runs filterChanges to update snapshotNode,
     * children present afterwards but not before become ENTERING_VIEW, earlier children now
     * missing become LEAVING_VIEW, and snapshotNode is then restored. The events filterChanges
     * returns are discarded here.
     */
    public Map<ChildName, ViewState> getChildRelevance(Path path,
            Node snapshot, SnapshotHolder snapshotHolder) {
        final Map<ChildName, ViewState> childRelevance = new HashMap<ChildName, ViewState>();

        if (!this.snapshotNode.isLeafNode()) {
            ChildrenNode childrenNode = (ChildrenNode) this.snapshotNode;
            childrenNode.forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName name, Node child) {
                    childRelevance.put(name, ViewState.IN_VIEW);
                }
            });
        }

        // generate a diff to find out which children will move in or out
        final Node before = snapshotNode;
        // The diff runs from the holder's current root to that root with the new snapshot at path,
        // so the query path's other children stay as they are.
        Node after = snapshotHolder.getRootNode();

        // full diff
        Tree<Boolean> diffMask = new Tree<Boolean>();
        // Setting a value at the query's path makes the differ list every child change there
        // instead of stopping at the first one.
        diffMask.subTree(this.query.getPath()).setValue(true);
        SnapshotDiffer.diff(after,
                after.updateChild(path, snapshot), path, diffMask,
                new SnapshotDiffer.DiffListener() {
                    @Override
                    public void onDiff(Path path, Node snapshot,
                            List<Change> changes) {
                        if (changes != null) {
                            // Listings for ancestors or descendants are ignored; only the query's
                            // own path reaches filterChanges, which updates snapshotNode as a side
                            // effect.
                            if (path.equals(QueryView.this.query.getPath())) {
                                // let the filtering logic handle it
                                QueryView.this.filterChanges(snapshot,
                                        changes);
                            }
                        }
                    }
                });

        // Figure out which nodes entered
        if (!this.snapshotNode.isLeafNode()) {
            ChildrenNode childrenNode = (ChildrenNode) this.snapshotNode;
            childrenNode.forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName name, Node child) {
                    // Children already recorded keep IN_VIEW even if their contents changed; only
                    // names new to the view are marked as entering.
                    if (!childRelevance.containsKey(name)) {
                        childRelevance.put(name, ViewState.ENTERING_VIEW);
                    }
                }
            });

            // figure out which left
            for (final Map.Entry<ChildName, ViewState> entry : childRelevance.entrySet()) {
                // A child recorded before the diff that is now absent from the filtered snapshot
                // is leaving; children added just above are present, so they keep ENTERING_VIEW.
                Node child = this.snapshotNode.getImmediateChild(entry.getKey());
                if (child.isEmpty()) {
                    entry.setValue(ViewState.LEAVING_VIEW);
                }
            }
        } else {
            // our node was removed
            for (final Map.Entry<ChildName, ViewState> entry : childRelevance.entrySet()) {
                entry.setValue(ViewState.LEAVING_VIEW);
            }
        }

        // back to what it was
        this.snapshotNode = before;

        return childRelevance;
    }

    /**
     * Answers from the filtered snapshot, so a child that exists in the data but falls outside the
     * query gives false.
     */
    public boolean hasChild(String childKey) {
        return !this.snapshotNode.getImmediateChild(
                ChildName.fromString(childKey)).isEmpty();
    }

    @Override
    protected List<Change> filterChanges(Node snapshot, List<Change> changes) {
        // Returns null rather than an empty list when there is nothing to filter, leaving
        // snapshotNode untouched.
        if (changes == null || changes.isEmpty()) {
            return null;
        }

        // A child is kept only if every predicate here holds; each compares its name and priority
        // against one bound from the query parameters.
        List<Constraint> constraints = new ArrayList<Constraint>();
        final QueryParams params = this.query.getParams();
        ChildName windowEnd = null;
        ChildName windowStart = null;
        final NameAndPriority startPosition;
        if (params.hasStartSet()) {
            if (params.getStartName() != null) {
                startPosition = new NameAndPriority(
                        ChildName.fromString(params.getStartName()),
                        params.getStartPriority());
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(ChildName name,
                            NodePriority priority) {
                        NameAndPriority np = new NameAndPriority(name, priority);
                        // compareTo(np) < 1 means the start position sorts at or before the child,
                        // so the start bound is inclusive.
                        return startPosition.compareTo(np) < 1;
                    }
                });
            }
            // Added whenever a start is set, even alongside the name constraint above, so the
            // child's priority alone must also be at least the start priority.
            constraints.add(new Constraint() {
                @Override
                public boolean meetsConstraint(ChildName name,
                        NodePriority priority) {
                    return params.getStartPriority().compareTo(priority) < 1;
                }
            });
        }
        final NameAndPriority endPosition;
        if (params.hasEndSet()) {
            if (params.getEndName() != null) {
                endPosition = new NameAndPriority(
                        ChildName.fromString(params.getEndName()),
                        params.getEndPriority());
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(ChildName name,
                            NodePriority priority) {
                        NameAndPriority np = new NameAndPriority(name, priority);
                        // compareTo(np) > -1 admits children sorting at or before the end
                        // position, so the end bound is inclusive.
                        return endPosition.compareTo(np) > -1;
                    }
                });
            } else {
                // With no end name the priority bound is added only when an end priority exists;
                // an end with neither adds no constraint.
                if (params.getEndPriority() != null) {
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(ChildName name,
                                NodePriority priority) {
                            return params.getEndPriority().compareTo(
                                    priority) > -1;
                        }
                    });
                }
            }
        }

        // Add limit constraints, if relevant
        if (params.hasLimitSet()) {
            // With a start the window counts forward, so its far edge is the limit-th qualifying
            // child; without one it counts backward from the end. Example: qualifying a,b,c,d,e
            // and limit 2 give windowEnd b with a start, or windowStart d without.
            if (params.hasStartSet()) {
                windowEnd = getLimitName(snapshot, constraints,
                        params.getLimit(), false);

                // A null edge, from a leaf snapshot or no qualifying child, adds no limit
                // constraint, leaving only the bounds above.
                if (windowEnd != null) {
                    NodePriority windowEndPriority = snapshot.getImmediateChild(
                            windowEnd).getPriority();
                    final NameAndPriority nap = new NameAndPriority(windowEnd,
                            windowEndPriority);
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(ChildName name,
                                NodePriority priority) {
                            NameAndPriority np = new NameAndPriority(name,
                                    priority);
                            return nap.compareTo(np) > -1;
                        }
                    });
                }
            } else {
                windowStart = getLimitName(snapshot, constraints,
                        params.getLimit(), true);

                if (windowStart != null) {
                    NodePriority windowStartPriority = snapshot.getImmediateChild(
                            windowStart).getPriority();
                    final NameAndPriority nap = new NameAndPriority(
                            windowStart, windowStartPriority);
                    // Mirror of the forward case: only children sorting at or after windowStart,
                    // itself included, pass.
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(ChildName name,
                                NodePriority priority) {
                            NameAndPriority np = new NameAndPriority(name,
                                    priority);
                            return nap.compareTo(np) < 1;
                        }
                    });
                }
            }
        }

        Iterator<Change> it = changes.iterator();
        final List<Change> addedNodes = new ArrayList<Change>();
        final List<Change> filteredChanges = new ArrayList<Change>();
        final List<Change> movedNodes = new ArrayList<Change>();
        final List<Change> modifiedChangeEvents = new ArrayList<Change>();
        // Each accepted change is applied to snapshotNode at once, so later presence checks in
        // this loop see it. Removals are emitted straight away; additions, moves and content
        // changes are collected and emitted later.
        while (it.hasNext()) {
            Change change = it.next();
            ChildName changeNode = change.getChildName();
            Node changeSnap = change.getSnapshotNode();
            switch (change.getEventType()) {
                case CHILD_ADDED:
                    if (meetsConstraints(changeSnap, changeNode, constraints)) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(changeNode,
                                changeSnap);
                        addedNodes.add(change);
                    }
                    break;
                case CHILD_REMOVED:
                    // A removal matters only for a child the view holds; removals of filtered-out
                    // children are dropped.
                    if (!this.snapshotNode.getImmediateChild(changeNode).isEmpty()) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(changeNode,
                                EmptyNode.Empty());
                        filteredChanges.add(change);
                    }
                    break;
                case CHILD_CHANGED:
                    // A content change is kept only for a child already in view that still meets
                    // every constraint.
                    if (!this.snapshotNode.getImmediateChild(changeNode).isEmpty()) {
                        if (meetsConstraints(changeSnap, changeNode,
                                constraints)) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(changeNode,
                                    changeSnap);
                            modifiedChangeEvents.add(change);
                        }
                    }
                    break;
                // In view and still qualifying becomes a move; in view but no longer qualifying
                // becomes a removal; newly qualifying becomes an addition; otherwise it is
                // dropped.
                case CHILD_MOVED:
                    boolean wasPresent = !this.snapshotNode.getImmediateChild(
                            changeNode).isEmpty();
                    boolean meetsCriteria = meetsConstraints(changeSnap,
                            changeNode, constraints);
                    if (wasPresent) {
                        if (meetsCriteria) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(changeNode,
                                    changeSnap);
                            movedNodes.add(change);
                        } else { // moved out of range
                            // Built before the child is cleared, so it carries the child's last
                            // snapshot in the view.
                            filteredChanges.add(new Change(
                                    Constants.EventType.CHILD_REMOVED,
                                    this.snapshotNode.getImmediateChild(changeNode),
                                    changeNode));
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(changeNode,
                                    EmptyNode.Empty());
                        }
                    } else if (meetsCriteria) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(changeNode,
                                changeSnap);
                        addedNodes.add(change);
                    }
                    break;
            }
        }

        // At most one of windowStart and windowEnd is set above, so from here windowEnd holds
        // whichever edge exists.
        if (windowEnd == null) {
            windowEnd = windowStart;
        }
        // Re-add a node if it was removed by filtering. Do it within limits
        // bounds
        if (windowEnd != null) {
            // The refill walks the snapshot passed in, forward from the view's last child when
            // counting from a start, else backward from its first child. Children after
            // startAddingAt are added, those after windowEnd are removed, and the walk stops once
            // both phases are on. Example: view a,b, b removed, snapshot a,c,d, windowEnd c:
            // adding turns on at a, c is added, deleting turns on at c, and the walk stops at d,
            // leaving a,c.
            final ChildrenNode newNode = (ChildrenNode) this.snapshotNode;
            final ChildrenNode oldNode = (ChildrenNode) snapshot;
            boolean startAdding = windowStart != null;
            final ChildName startAddingAt = startAdding ? newNode.getFirstChildName()
                    : newNode.getLastChildName();
            final ChildName startDeletingAt = windowEnd;

            final WindowProgress progress = new WindowProgress();
            oldNode.forEachChild(new ChildrenNode.ShortCircuitingChildVisitor() {
                @Override
                public boolean shouldContinue(ChildName childName, Node node) {
                    // An empty view has no child to start after, so adding starts with the first
                    // child visited.
                    if (!progress.isAdding() && startAddingAt == null) {
                        progress.setAdding(true);
                    }
                    if (progress.isAdding() && progress.isDeleting()) {
                        return false;
                    }
                    if (progress.isDeleting()) {
                        filteredChanges.add(new Change(
                                Constants.EventType.CHILD_REMOVED, node,
                                childName));
                        QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(
                                childName, EmptyNode.Empty());
                    } else if (progress.isAdding()) {
                        addedNodes.add(new Change(Constants.EventType.CHILD_ADDED, node,
                                childName));
                        QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(
                                childName, node);
                    }
                    // Both flags are set only after the current child is handled, so the child
                    // that turns a phase on is not itself added or removed by that phase.
                    if (startAddingAt != null && startAddingAt.equals(childName)) {
                        progress.setAdding(true);
                    }
                    if (startDeletingAt.equals(childName)) {
                        progress.setDeleting(true);
                    }
                    return true;
                }
            }, startAdding);
        }

        // re-add any added nodes
        for (Change change : addedNodes) {
            ChildName childName = change.getChildName();
            Node changeNode = change.getSnapshotNode();
            ChildName prevName = this.snapshotNode.getPredecessorChildName(
                    childName, changeNode);
            filteredChanges.add(new Change(Constants.EventType.CHILD_ADDED, change.getSnapshotNode(),
                    change.getChildName(), prevName));
        }
        // re-add any moved node
        for (Change change : movedNodes) {
            ChildName childName = change.getChildName();
            Node changeNode = change.getSnapshotNode();
            ChildName prevName = this.snapshotNode.getPredecessorChildName(
                    childName, changeNode);
            filteredChanges.add(new Change(Constants.EventType.CHILD_MOVED, change.getSnapshotNode(),
                    change.getChildName(), prevName));
        }
        // re-add any changes
        for (Change change : modifiedChangeEvents) {
            ChildName childName = change.getChildName();
            Node changeNode = change.getSnapshotNode();
            ChildName prevName = this.snapshotNode.getPredecessorChildName(
                    childName, changeNode);
            filteredChanges.add(new Change(Constants.EventType.CHILD_CHANGED, change.getSnapshotNode(),
                    change.getChildName(), prevName));
        }
        // The VALUE event carrying the whole filtered view comes last, and only when the view is
        // complete and some child event survived.
        if (this.complete) {
            if (filteredChanges.size() > 0) {
                filteredChanges.add(new Change(Constants.EventType.VALUE, this.snapshotNode));
            }
        }
        return filteredChanges;
    }

    /**
     * Helper method to determine if a node meets the constraints for being
     * relevant for a query.
     *
     * @param node
     *        The node to check against the constraints
     * @param name
     *        The name fo the node
     * @param constraints
     * @return
     */
    private boolean meetsConstraints(Node node, ChildName name,
            List<Constraint> constraints) {
        // Constraints are checked in insertion order and the first failure ends the check; an
        // empty list admits every child.
        Iterator<Constraint> it = constraints.iterator();
        NodePriority priority = node.getPriority();
        while (it.hasNext()) {
            boolean fits = it.next().meetsConstraint(name, priority);
            if (!fits) {
                return false;
            }
        }
        return true;
    }

    /**
     * Helper method to care for the case when a node limit and other constraints
     * are set and the last node within those constraints is needed
     *
     * @param node
     *        The node on which the children are located
     * @param constraints
     * @param limit
     * @param reverse
     * @return
     */
    private ChildName getLimitName(Node node, final List<Constraint> constraints,
            int limit, boolean reverse) {
        if (node.isLeafNode()) {
            return null;
        }

        // Counts qualifying children in visiting order and stops at the one that brings the count
        // to zero; if fewer qualify, the last qualifying child is returned, and if none, null. A
        // limit of zero or less never reaches zero, so every child is visited. Example: limit 3
        // with qualifying a,c,e,f returns e.
        final LimitProgress progress = new LimitProgress(limit, null);
        ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {
            @Override
            public boolean shouldContinue(ChildName childName, Node node) {
                if (meetsConstraints(node, childName, constraints)) {
                    progress.setLastChild(childName);
                    if (progress.decrementLimit()) {
                        return false;
                    }
                }
                return true;
            }
        };

        ChildrenNode childrenNode = (ChildrenNode) node;
        childrenNode.forEachChild(visitor, reverse);
        return progress.getLastChild();
    }

    /**
     * A predicate on a child's name and priority only; the child's value plays no part in
     * filtering.
     */
    private interface Constraint {
        boolean meetsConstraint(ChildName name, NodePriority priority);
    }

    /**
     * Holds the refill walk's flags in an object because an anonymous class cannot assign local
     * variables of the enclosing method.
     */
    private static class WindowProgress {
        private boolean adding;
        private boolean deleting;

        private WindowProgress() {
            this.adding = false;
            this.deleting = false;
        }

        public boolean isAdding() {
            return adding;
        }

        public void setAdding(boolean adding) {
            this.adding = adding;
        }

        public boolean isDeleting() {
            return deleting;
        }

        public void setDeleting(boolean deleting) {
            this.deleting = deleting;
        }
    }

    /**
     * Mutable counter for getLimitName's visitor, held in an object for the same reason;
     * getLimitName passes null as the starting last child.
     */
    private static class LimitProgress {

        private int limit;
        private ChildName lastChild;

        private LimitProgress(int limit, ChildName oldLastChild) {
            this.limit = limit;
            this.lastChild = oldLastChild;
        }

        /**
         * True exactly when this call brings the count to zero: from 2 the first call gives 1 and
         * false, the second 0 and true, and later calls go negative and return false.
         */
        public boolean decrementLimit() {
            --limit;
            return limit == 0;
        }

        public ChildName getLastChild() {
            return lastChild;
        }

        public void setLastChild(ChildName lastChild) {
            this.lastChild = lastChild;
        }
    }

    /**
     * Labels each child in getChildRelevance as entering, leaving or staying in the view.
     */
    public enum ViewState {
        ENTERING_VIEW, LEAVING_VIEW, IN_VIEW, OUT_OF_VIEW
    }

}
