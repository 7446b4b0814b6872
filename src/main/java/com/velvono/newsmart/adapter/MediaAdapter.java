/*
 * Shows one kind of scanned media, chosen by fileType (0 video, 1 music, 2 photo, 3 document), in
 * a pull-to-refresh list that pages results in from a MediaScanner. Pull-down sets page to 0 and
 * scans the first page, and pull-up scans the current page. addList then either replaces or
 * extends the list, advances page, and allows load-more only after a full page of 50. getCount and
 * getItemViewType add a placeholder row for an empty list and a trailing no-more row once paging
 * has stopped. Tapping a row opens the viewer activity for its file class, and clear resets the
 * state so that the next autoRefresh pulls again.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.DocActivity;
import com.velvono.newsmart.activity.MusicActivity;
import com.velvono.newsmart.activity.PhotoActivity;
import com.velvono.newsmart.activity.VideoActivity;
import com.velvono.newsmart.data.DocFile;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.data.MusicFile;
import com.velvono.newsmart.data.PhotoFile;
import com.velvono.newsmart.data.VideoFile;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MediaScanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * media file List
 */
public class MediaAdapter extends BaseAdapter {

    private Context context;
    private List<MediaInfo> lists = new ArrayList<>();

    /**
     * Three row layouts: empty placeholder, media entry and no-more footer; the list recycles
     * views separately for each type.
     */
    private final int VIEW_TYPE_COUNT = 3;
    private final int VIEW_TYPE_EMPTY = 0;
    private final int VIEW_TYPE_CONTENT = 1;
    private final int VIEW_TYPE_NOMORE = 2;
    private PullToRefreshLayout pullView = null;

    /**
     * Selects both the scanner method the refresh listener calls and the empty-list text.
     */
    private int fileType = 0;// 0:video 1:music 2:photo 3:doc

    /**
     * True only when the last page was full; it decides whether load-more is enabled and whether
     * the footer row is counted.
     */
    private boolean hasMore = false;
    /**
     * Number of pages already added, which is also the page index the next loadMore requests.
     */
    private int page = 0;
    /**
     * Lets autoRefresh trigger the pull only once until clear sets this back to true.
     */
    private boolean auto = true;   //主动刷新第一次

    public MediaAdapter(final Context context, PullToRefreshLayout pullView, int fileType,
                        final MediaScanner media) {
        super();
        this.context = context;
        this.fileType = fileType;
        this.pullView = pullView;
        // Load-more starts disabled, because hasMore is false until a full page arrives.
        this.pullView.setCanLoadMore(hasMore);// 不能上拉刷新

        // A fileType outside 0–3 registers no refresh listener, so pulling scans nothing.
        switch (fileType) {
            case 0:
                this.pullView.setRefreshListener(new BaseRefreshListener() {
                    @Override
                    public void refresh() {//refresh, refresh list for new at file-head
                        Logcat.v("refresh video");
                        // Resetting page before scanning makes the next addList replace the list
                        // rather than append to it.
                        page = 0;
                        media.scanVideo(page);
                    }

                    @Override
                    public void loadMore() {
                        Logcat.v("loadMore video");
                        // Uses page as already advanced by addList. Example: after the first page,
                        // page is 1, so pull-up scans page 1.
                        media.scanVideo(page);
                    }
                });
                break;
            case 1:
                this.pullView.setRefreshListener(new BaseRefreshListener() {
                    @Override
                    public void refresh() {
                        Logcat.v("refresh music");
                        page = 0;
                        media.scanMusic(page);
                    }

                    @Override
                    public void loadMore() {
                        Logcat.v("loadMore music");
                        media.scanMusic(page);
                    }
                });
                break;
            case 2:
                this.pullView.setRefreshListener(new BaseRefreshListener() {
                    @Override
                    public void refresh() {
                        Logcat.v("refresh photo");
                        page = 0;
                        media.scanPhoto(page);
                    }

                    @Override
                    public void loadMore() {
                        Logcat.v("loadMore photo");
                        media.scanPhoto(page);
                    }
                });
                break;
            case 3:
                this.pullView.setRefreshListener(new BaseRefreshListener() {
                    @Override
                    public void refresh() {
                        Logcat.v("refresh doc");
                        page = 0;
                        media.scanDoc(page);
                    }

                    @Override
                    public void loadMore() {
                        Logcat.v("loadMore doc");
                        media.scanDoc(page);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Fires at most once per clear; later calls only log.
     */
    public void autoRefresh() {
        Logcat.v("media: " + fileType + " autoRefresh=>" + auto);
        if (auto) {
            pullView.autoRefresh();
            auto = false;
        }
    }

    public void addList(List<MediaInfo> medias) {
        // A null result is treated as an empty page, which ends paging because hasMore becomes
        // false.
        if (null == medias)
            medias = new ArrayList<>();
        Logcat.i("media: " + fileType + " addList size==>" + medias.size());
        // Both indicators are stopped, whichever gesture started the scan.
        pullView.finishRefresh();//结束刷新
        pullView.finishLoadMore();//结束加载
        // On the first page a new list object replaces the old one, dropping earlier rows.
        if (page == 0) {//第一页
            lists = new ArrayList<>();
        }

        // Example: 50 items on page 0 give a list of 50, hasMore true and page 1; then 12 more
        // give 62, hasMore false and page 2. A final page of exactly 50 leaves load-more on until
        // an empty page arrives.
        lists.addAll(medias);
        // a full page of 50 means there may be more to load
        hasMore = medias.size() >= 50;
        page++;
        pullView.setCanLoadMore(hasMore);//是否可加载更多
        Logcat.w("after addList size=" + lists.size() + " hasmore=" + hasMore + " cur_page=" + page);
        notifyDataSetChanged();
    }

    /**
     * Stops both indicators and returns to the state right after construction, with auto re-armed
     * for the next autoRefresh.
     */
    public void clear() {
        Logcat.e("media: " + fileType + " MediaAdapter clear");
        pullView.finishLoadMore();//结束加载
        pullView.finishRefresh();//结束刷新
        lists = new ArrayList<>();
        hasMore = false;

        page = 0;//第一页
        auto = true;   //主动刷新第一次
        pullView.setCanLoadMore(hasMore);//不能加载更多

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: no items gives 1 (the placeholder); 30 items with no more pages gives 31
        // (adding the footer); 50 items with more pages gives 50 and no footer.
        if (lists.size() == 0) {
            return 1;
        } else if (!hasMore) {
            return lists.size() + 1;
        } else {
            return lists.size();
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        if (lists.size() == 0) {
            return VIEW_TYPE_EMPTY;
        } else if (position == lists.size()) {
            return VIEW_TYPE_NOMORE;
        } else {
            return VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public MediaInfo getItem(int position) {
        // The placeholder and footer positions return null because they lie outside the list.
        if (position < 0 || position >= lists.size())
            return null;
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewBean viewBean;
        int type = getItemViewType(position);
        if (convertView == null) {
            viewBean = new ViewBean();

            // Only content rows fill ico and txt2, and the footer's holder stays empty; recycling
            // by view type keeps these holders from being mixed.
            switch (type) {
                case VIEW_TYPE_EMPTY:
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_empty, parent, false);
                    viewBean.txt1 = (TextView) convertView.findViewById(R.id.txt_empty);
                    break;
                case VIEW_TYPE_NOMORE:
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_nomore, parent, false);
                    break;
                case VIEW_TYPE_CONTENT:
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.item_media, parent, false);
                    viewBean.ico = (ImageView) convertView
                            .findViewById(R.id.ico);
                    viewBean.txt1 = (TextView) convertView.findViewById(R.id.name);
                    viewBean.txt2 = (TextView) convertView.findViewById(R.id.txt);
                    break;
            }

            convertView.setTag(viewBean);
        } else {
            viewBean = (ViewBean) convertView.getTag();
        }

        //0:video 1:music 2:photo 3:doc
        switch (type) {
            case VIEW_TYPE_EMPTY:
                // A fileType outside 0–3 leaves the placeholder text as set in the layout.
                switch (fileType) {
                    case 0:
                        viewBean.txt1.setText(R.string.no_video);
                        break;
                    case 1:
                        viewBean.txt1.setText(R.string.no_music);
                        break;
                    case 2:
                        viewBean.txt1.setText(R.string.no_photo);
                        break;
                    case 3:
                        viewBean.txt1.setText(R.string.no_doc);
                        break;
                }
                break;
            case VIEW_TYPE_NOMORE:
                break;
            case VIEW_TYPE_CONTENT:
                final MediaInfo media = lists.get(position);
                viewBean.ico.setImageBitmap(media.getBmp(context));
                if (media instanceof DocFile) {
                    // Documents show the last path segment; for example, "/x/y/report.pdf" shows
                    // "report.pdf".
                    viewBean.txt1.setText(media.getmPath().split("/")[media.getmPath().split("/").length - 1]);
                } else {
                    viewBean.txt1.setText(media.getmName());
                }
                viewBean.txt2.setText(media.getDescrption());

                // Reattached on each bind, so a recycled row opens the file now shown at this
                // position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logcat.v("file exist?==>" + media.exist() + " media=>" + String.valueOf(media));

                        if (media instanceof PhotoFile) {
                            // lists is always an ArrayList here, so the Serializable cast holds;
                            // the viewer receives the whole list plus the tapped index.
                            context.startActivity(new Intent(context, PhotoActivity.class)
                                    .putExtra("photos", (Serializable) lists).putExtra("pos", position));
                        } else if (media instanceof MusicFile) {
                            context.startActivity(new Intent(context, MusicActivity.class)
                                    .putExtra("musics", (Serializable) lists).putExtra("pos", position));
                        } else if (media instanceof VideoFile) {
                            // Video opens with only the tapped file, not the list.
                            context.startActivity(new Intent(context, VideoActivity.class)
                                    .putExtra("video", media));
                        } else if (media instanceof DocFile) {
                            // DocActivity receives the list under the same "photos" key used for
                            // PhotoActivity.
                            context.startActivity(new Intent(context, DocActivity.class)
                                    .putExtra("photos", (Serializable) lists).putExtra("pos", position));
                        }
                    }
                });
                break;
        }

        return convertView;
    }

    public final class ViewBean {
        ImageView ico;
        TextView txt1;
        TextView txt2;
    }

}
