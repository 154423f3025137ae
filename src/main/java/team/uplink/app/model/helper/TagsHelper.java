/*
 * Static helpers for tags: extracting ids and names, finding roots among the user's tags, and
 * building a parent–child tree that is flattened into display order. Database access goes through
 * DbTagsManager. The tree is built breadth-first and then flattened depth-first, so each parent
 * comes before its descendants.
 */
package team.uplink.app.model.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.TagTreeItem;

public class TagsHelper {
    public static final String[] ADMIN_SCOPES = new String[] {
        "ADMINADMINADMINADMINADMINADMINADMINADMINADMINADM",
        "QKu6XwrKnbZeBsYa9NHZUcch77iporGb2S2un4zb4itXVFkX",
        "UybAVspbbx9JGs4P7sMKwcXJLAd9ZL7hYcFbM62oSYZ2XJSw",
        "LkH9vtMwZcqM8sB3aPZ4NvVXtbBUoFJez9rHNo93cRbdnmGh",
        "kAV7bevL9pptMQAKMQEYWP6397x3U7dbjVZFus99WWEBBtKe",
        "mMpSwGTfHm7csGuZ2NYAKSppzoS3qJAs68kwMc4WXBLN2gbi",
        "nYrKkQ8t8yoz3QssCgM3Ds7S9JYQgRuCTDGdas8ZYrQMTEWL",
        "cn4Dtd9YC8RwP8Z8kpiB3992d6WwxQ68ZN6ZtBhw4HjYNAG5",
        "kYD9H5PCKMAm6Nnvd2HSHRhUWcQzvsur5wvpFrqT2jaQvLAe",
        "4XVZroY3LR7sUiyUSPieuAUtbeRQVY2uFwaxFUUZgGFqjgkp,",
        "tNHQ5EGW3hetCTtKHgZH6RRN2z2gN6nJNQsmsnNGa9GGZF99"
    };

    public static List<Tag> getTags(List<String> tagIds, boolean myTags) {
        return DbTagsManager.getTags(tagIds, myTags);
    }

    public static List<String> getTagIds(List<Tag> tags) {
        List<String> ids = new ArrayList<>();
        for (Tag tag : tags) {
            ids.add(tag.getId());
        }

        return ids;
    }

    public static List<String> getTagNames(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }

        return names;
    }

    /**
     * A tag counts as a root when it has no parent or its parent is not among the user's own tags,
     * so a subtree whose parent lies outside that set shows up as a root. Each tag scans the whole
     * list, so the work grows with the square of the tag count.
     */
    public static List<Tag> getMyRootTags() {
        List<Tag> roots = new ArrayList<>();
        List<Tag> myTags = DbTagsManager.getMyTags(false);

        for (int i = 0; i < myTags.size(); i++) {
            boolean root = myTags.get(i).getParent() == null;
            if (!root) {
                root = true;

                for (int k = 0; k < myTags.size(); k++) {
                    if (myTags.get(i).getParent().equals(myTags.get(k).getId())) {
                        root = false;
                        break;
                    }
                }
            }

            if (root) {
                roots.add(myTags.get(i));
            }
        }

        return roots;
    }

    public static Tag getTag(String tagId) {
        return DbTagsManager.getTag(tagId);
    }

    /**
     * Roots are tags with no parent, or whose parent is absent from the list, and they sit at
     * level 0. The queue then takes items in order and attaches every tag that names the item as
     * parent, one level deeper and sorted by TagTreeItem's ordering. Children are queued in turn,
     * so the whole tree gets filled.
     */
    private static List<TagTreeItem> createTagsTree(List<Tag> mAllTagsList) {
        List<String> tagIds = new ArrayList<>();
        List<TagTreeItem> items = new ArrayList<>();
        for (Tag tag : mAllTagsList) {
            tagIds.add(tag.getId());
        }

        for (Tag tag : mAllTagsList) {

            if (tag.getParent() == null || !tagIds.contains(tag.getParent())) {
                items.add(new TagTreeItem(tag, 0));
            }
        }

        Collections.sort(items);
        List<TagTreeItem> itemsToRemove = new ArrayList<TagTreeItem>(items);

        while (itemsToRemove.size() > 0) {
            TagTreeItem item = itemsToRemove.remove(0);
            List<TagTreeItem> children = new ArrayList<>();

            for (Tag tag : mAllTagsList) {
                if (tag.getParent() != null) {
                    if (tag.getParent().equals(item.getTag().getId())) {
                        children.add(new TagTreeItem(tag, item.getLevel() + 1));
                    }
                }
            }

            Collections.sort(children);
            item.setChildren(children);
            itemsToRemove.addAll(children);
        }

        return items;
    }

    /**
     * Flattens the tree in pre-order: for A with child B, and B with child C, the result is A (0),
     * B (1), C (2), followed by the next root.
     */
    public static List<TagTreeItem> getTagTreeList(List<Tag> tags) {
        List<TagTreeItem> tagTree = createTagsTree(tags);

        List<TagTreeItem> finalTagList = new ArrayList<>();

        for (TagTreeItem item : tagTree) {
            finalTagList = getTagTreeListRecursive(finalTagList, item);
        }

        return finalTagList;
    }

    /**
     * Appends root and then each child subtree into the same list, and returns that list so calls
     * can be chained.
     */
    private static List<TagTreeItem> getTagTreeListRecursive(List<TagTreeItem> tagTreeList, TagTreeItem root) {
        tagTreeList.add(root);

        for (TagTreeItem child : root.getChildren()) {
            getTagTreeListRecursive(tagTreeList, child);
        }

        return tagTreeList;
    }
}
