/*
 * Holds a titled text page tied to a Tag. Sites sort by title, and equality and hashing go through
 * the tag.
 */
package team.uplink.app.model.objects;

/**
 * Model object class for a {@link Site}.
 */
@SuppressWarnings("unused")
public class Site implements Comparable<Site> {
    private String mTitle;

    private String mText;

    private Tag mTag;

    public Site(String title, String text, Tag tag) {
        mTitle = title;
        mText = text;
        mTag = tag;
    }

    /**
     * The blank form has a null tag, so equals and hashCode need a tag to be set before they are
     * called.
     */
    public Site() {
        mTitle = "";
        mText = "";
        mTag = null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag tag) {
        mTag = tag;
    }

    /**
     * Case-sensitive String ordering of titles, so "B" sorts before "a".
     */
    @Override
    public int compareTo(Site o) {
        return mTitle.compareTo(o.getTitle());
    }

    @Override
    public boolean equals(Object o) {
        return mTag.equals(((Site) o).getTag());
    }

    /**
     * Hashes the tag's id rather than the tag itself.
     */
    @Override
    public int hashCode() {
        return mTag.getId().hashCode();
    }
}
