/*
 * Wraps a Tag as a tree node with its own child list and a depth level that the caller supplies;
 * nothing here checks the level against the children's levels. Nodes sort by their tag's name
 * through Tag.compareTo.
 */
package team.uplink.app.model.objects;

import java.util.ArrayList;
import java.util.List;

public class TagTreeItem implements Comparable<TagTreeItem> {

    private List<TagTreeItem> mChildren;
    private Tag mTag;
    private int mLevel;

    public TagTreeItem(List<TagTreeItem> children, Tag tag, int level) {
        mChildren = children;
        mTag = tag;
        mLevel = level;
    }

    public TagTreeItem(Tag tag, int level) {
        // Starts a leaf with an empty, mutable ArrayList so children can be added through
        // getChildren().
        this(new ArrayList<>(), tag, level);
    }

    public List<TagTreeItem> getChildren() {
        return mChildren;
    }

    public void setChildren(List<TagTreeItem> children) {
        mChildren = children;
    }

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag tag) {
        mTag = tag;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }


    @Override
    public int compareTo(TagTreeItem other) {
        return mTag.compareTo(other.getTag());
    }
}
