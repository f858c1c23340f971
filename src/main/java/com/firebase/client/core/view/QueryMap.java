/*
 * Keeps the views registered at one path, keyed by their query parameters, and whether listening
 * there is active, which holds exactly while a stop listener is stored. activate stores a
 * listener; deactivate invokes it once and drops it, while removeStopListener drops it without
 * invoking it and hands it to the caller.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryMap {

    public interface StopListener {
        void stopListening();
    }

    private Path path;
    private Map<QueryParams, View> views;
    private StopListener stopListener;

    public QueryMap(Path path) {
        this.path = path;
        this.views = new HashMap<QueryParams, View>();
    }

    public Path getPath() {
        return path;
    }

    public boolean contains(QueryParams p) {
        return this.views.containsKey(p);
    }

    public boolean isActive() {
        return stopListener != null;
    }

    public boolean hasDefaultQuery() {
        return this.views.containsKey(QueryParams.DEFAULT_PARAMS);
    }

    public boolean hasActiveDefaultQuery() {
        return this.hasDefaultQuery() && this.isActive();
    }

    public View getView(QueryParams p) {
        return views.get(p);
    }

    public View getDefaultView() {
        return views.get(QueryParams.DEFAULT_PARAMS);
    }

    public void set(QueryParams p, View v) {
        this.views.put(p, v);
    }

    public boolean isEmpty() {
        return this.views.isEmpty();
    }

    /**
     * Returns the map's live key set, not a copy, so calling set while iterating it can throw
     * ConcurrentModificationException.
     */
    public Set<QueryParams> getParamsSet() {
        return this.views.keySet();
    }

    public Collection<View> getViews() {
        return views.values();
    }

    public void activate(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void deactivate() {
        if (this.stopListener != null) {
            this.stopListener.stopListening();
            this.stopListener = null;
        }
    }

    /**
     * Detaches the listener without calling stopListening, returning null if the map was not
     * active; afterwards isActive is false.
     */
    public StopListener removeStopListener() {
        StopListener stopListener = this.stopListener;
        this.stopListener = null;
        return stopListener;
    }

    /**
     * Marks every view held here, whatever its parameters.
     */
    public void markComplete() {
        for (View v : this.views.values()) {
            v.markComplete();
        }
    }

    @Override
    public String toString() {
        return this.views.keySet().toString();
    }
}
