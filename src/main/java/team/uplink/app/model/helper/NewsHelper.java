/*
 * Helpers for news display. One prefixes HTML with a link style in the app's accent colour. The
 * others read, name and arrange tags from the tag database. Tags are built into a tree from their
 * parent ids, then flattened so that each parent is followed by its own descendants.
 */
package team.uplink.app.model.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.TagTreeItem;

public class NewsHelper {

    /**
     * Prepends a style block so every link in the HTML shows in the accent colour with no
     * underline.
     */
    public static String getStyledFont(String text) {
        return "<style>a{color:" + getLinkColor() + "; text-decoration:none}</style>" + text;
    }

    private static String getLinkColor() {
        // Masking with 0x00ffffff drops the alpha byte, so only RGB is written. For example, an
        // accent of 0xFF3366CC becomes "#3366cc".
        return "#" + Integer.toHexString(MyApplication.Companion.getContext().getResources().getColor(R.color.accent) & 0x00ffffff);
    }

    public static List<Tag> getTags(List<String> tagIds, boolean includeParents) {
        return DbTagsManager.getTags(tagIds, includeParents);
    }

    public static List<String> getTagIds(List<Tag> tags) {
        List<String> tagIds = new ArrayList<>();
        for (Tag t : tags) {
            tagIds.add(t.getId());
        }
        return tagIds;
    }

    public static List<String> getTagNames(List<Tag> tags) {
        List<String> tagIds = new ArrayList<>();
        for (Tag t : tags) {
            tagIds.add(t.getName());
        }
        return tagIds;
    }

    public static List<Tag> getMyRootTags() {
        List<Tag> rootTags = new ArrayList<>();
        // A tag counts as a root when it has no parent, or when its parent is not among the user's
        // own tags. So a child of a tag the user lacks is still listed as a root.
        List<Tag> myTags = DbTagsManager.getMyTags(false);

        for(int tag = 0; tag < myTags.size(); tag++) {
            boolean isRootTag = true;
            if(myTags.get(tag).getParent() != null) {
                for(int hierarchyTag = 0; hierarchyTag < myTags.size(); hierarchyTag++) {
                    // parent of the tag is in the list --> tag is a child
                    if (myTags.get(tag).getParent().equals(myTags.get(hierarchyTag).getId())) {
                        isRootTag = false;
                        break;
                    }
                }
            }
            if (isRootTag) {
                rootTags.add(myTags.get(tag));
            }
        }
        return rootTags;
    }

    public static Tag getTag(String tagId) {
        return DbTagsManager.getTag(tagId);
    }

    // create root items from all tags
    private static List<TagTreeItem> createTagsTree(List<Tag> tags) {
        List<String> ids = new ArrayList<>();
        // create result tree
        List<TagTreeItem> root = new ArrayList<>();

        // create list of ids
        for (Tag t : tags) {
            ids.add(t.getId());
        }

        // identify root tags
        for (Tag t : tags) {
            // Same root rule as above: a tag whose parent is missing from the given list starts
            // its own tree at level 0.
            if (t.getParent() == null || !ids.contains(t.getParent())) {
                root.add(new TagTreeItem(t, 0));
            }
        }

        Collections.sort(root);

        // process tree
        List<TagTreeItem> toProcess = new ArrayList<>(root);
        // Breadth-first walk: each item taken from the front of the queue gets its children,
        // sorted and one level deeper, and those children are queued in turn.
        while (toProcess.size() > 0) {
            // get item
            TagTreeItem item = toProcess.remove(0);

            // find children
            List<TagTreeItem> children = new ArrayList<>();
            for (Tag t : tags) {
                if (t.getParent() != null && t.getParent().equals(item.getTag().getId())) {
                    children.add(new TagTreeItem(t, item.getLevel() + 1));
                }
            }

            Collections.sort(children);

            item.setChildren(children);

            // add this items children to check them as well
            toProcess.addAll(children);
        }

        return root;
    }

    public static List<TagTreeItem> getTagTreeList(List<Tag> tags) {
        List<TagTreeItem> roots = createTagsTree(tags);
        List<TagTreeItem> result = new ArrayList<>();

        // Flattens depth-first, so the list holds each root followed by its whole subtree before
        // the next root.
        for (TagTreeItem r : roots) {
            result = getTagTreeListRecursive(result, r);
        }

        return result;
    }

    private static List<TagTreeItem> getTagTreeListRecursive(List<TagTreeItem> target, TagTreeItem root) {
        // Appends to the list it was given and returns that same list, so the caller's
        // reassignment keeps building one growing list.
        target.add(root);

        for (TagTreeItem children : root.getChildren()) {
            target = getTagTreeListRecursive(target, children);
        }

        return target;
    }
}
