/*
 * Plain state for the connection bar. The setters only store values and raise no change event, so
 * bound views refresh only after the caller invokes notifyChange.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

/**
 * What the connection bar shows; views bound to it update on notifyChange.
 */
public class ConnectionBarData extends BaseObservable {
    private boolean visible;
    private boolean expanded;
    /**
     * Whether the bar may be expanded, kept apart from whether it currently is.
     */
    private boolean expandable;
    private String text;

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isExpanded() { return expanded; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public boolean isExpandable() { return expandable; }

    public void setExpandable(boolean expandable) { this.expandable = expandable; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
