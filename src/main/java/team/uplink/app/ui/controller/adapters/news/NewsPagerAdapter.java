/*
 * Supplies a ViewPager with one fragment per news item, loaded from DbNewsManager by topic. The
 * news type picks the fragment: link items get a web fragment, PDF items a PDF fragment, and text
 * or any other type a text fragment. The add, remove and reload methods change the list and then
 * call notifyDataSetChanged.
 */
package team.uplink.app.ui.controller.adapters.news;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.fragments.news.NewsFragment;
import team.uplink.app.ui.controller.fragments.news.PdfNewsFragment;
import team.uplink.app.ui.controller.fragments.news.WebNewsFragment;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    private List<News> mNews;

    public NewsPagerAdapter(FragmentManager fm, List<String> newsTopic) {
        super(fm);
        mNews = DbNewsManager.getNews(newsTopic);
    }

    @Override
    public int getCount() {
        return mNews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged,
        // so pages follow items that were inserted, removed or reloaded.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        switch(mNews.get(position).getType()){
            case NEWS_TEXT:
                return NewsFragment.newInstance(mNews.get(position).getTopic());

            case NEWS_LINK:
                return WebNewsFragment.newInstance(mNews.get(position).getTopic());

            case NEWS_PDF:
                return PdfNewsFragment.newInstance(mNews.get(position).getTopic());

            default:
                return NewsFragment.newInstance(mNews.get(position).getTopic());
        }
    }

    public void addNewsId(News news, boolean atStart){
        if(news != null) {
            if (atStart)
                mNews.add(0, news);
            else
                mNews.add(news);
            notifyDataSetChanged();
        }
    }

    public void addNewsList(List<News> news, boolean inEnd){
        if(news != null && news.size() > 0) {
            if (inEnd)
                mNews.addAll(news);
            else
                mNews.addAll(0, news);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by News.equals and removes the first equal item.
     */
    public void removeNews(News news){
        if(mNews.contains(news)) {
            mNews.remove(news);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list with what DbNewsManager returns around the given item, last item and
     * timestamp.
     */
    public void updateList(String newsId, News lastItem, long oldestTimestamp){
        List<News> newsList = DbNewsManager.getNewsAroundTime(newsId, lastItem, oldestTimestamp);
        mNews.clear();
        mNews.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Needs a non-empty list; with no items, get(-1) throws.
     */
    public String geNewsIdOfLastItem(){
        return mNews.get(mNews.size() - 1).getTopic();
    }

    public String geNewsIdOfFirstItem(){
        return mNews.get(0).getTopic();
    }

}
