/*
 * Shows an emoji picker as a paged grid with two tabs, the full set and a recently used list, and
 * reports picks and delete taps to the hosting activity. onAttach keeps the listener and a
 * PrefsStore, then onCreate loads the full set and the stored recent list, so onAttach must run
 * first. onCreateView binds the views and renders the full set, and onPause writes the recent list
 * back. showEmojis rebuilds the shared pages list, one grid page per 20 emojis, and resets the
 * indicator. Each page's click handler inserts or deletes through the listener and updates
 * recentEmojis through addRecent.
 */
package com.tb.emoji;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.yahlj.yiyao.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceFragment extends Fragment implements View.OnClickListener {
    private OnEmojiActionListener listener;
    private PrefsStore prefs;
    //所有页面的数据
    ArrayList<View> pages = new ArrayList<>();
    /**
     * Filled in onCreate from EmojiUtil.getAllEmojis() and rendered by the first tab.
     */
    ArrayList<Emoji> firstEmojis;
    /**
     * Kept newest first and capped at 20 entries by addRecent. onCreate replaces it with the
     * stored list when one exists, and onPause saves it.
     */
    ArrayList<Emoji> recentEmojis = new ArrayList<Emoji>();
    /**
     * The grid is 7 by 3, which gives 21 cells. Each page holds 20 emojis plus a delete cell in
     * the last slot, so columns * rows - 1 is the per-page emoji count throughout.
     */
    private int columns = 7;
    private int rows = 3;

    //UI组件
    /**
     * viewPager显示表情
     **/
    ViewPager viewPager;
    /**
     * viewPager页面指示器
     **/
    EmojiIndicatorView indicator;
    /**
     * 最近使用TextView
     **/
    TextView recentTab;
    /**
     * 第一套表情TextView
     **/
    TextView firstTab;

    public static FaceFragment newInstance() {
        FaceFragment fragment = new FaceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //初始化tab的UI组件
    private void initTabs() {
        // Marks the first tab as selected so that tapping it again does not rebuild the pages. The
        // recent tab starts unselected, so its first tap renders it.
        showEmojis(firstEmojis);
        firstTab.setSelected(true);
        //注册点击事件
        firstTab.setOnClickListener(this);
        recentTab.setOnClickListener(this);
    }

    //创建viewPager每页
    private View createPage(final int index, final ArrayList<Emoji> emojis) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_face_grid, null);
        GridView gv = (GridView) view.findViewById(R.id.chart_face_gv);
        //每页数量
        final List<Emoji> pageEmojis = new ArrayList<>();

        // Copies the slice from index*20 up to min((index+1)*20, size). With 45 emojis, page 2
        // gets items 40 to 44, which is 5 items.
        pageEmojis.addAll(emojis.subList(index * (columns * rows - 1), ((columns * rows - 1) * (index + 1)) > emojis.size() ? emojis.size() : ((columns * rows - 1) * (index + 1))));
        //补齐不够的项
        if (pageEmojis.size() < (columns * rows - 1)) {
            for (int i = pageEmojis.size(); i < (columns * rows - 1); i++) {
                pageEmojis.add(null);
            }
        }
        // The delete cell is an Emoji whose only set value is the delete drawable.
        Emoji delFace = new Emoji();
        //最后一个位置为删除按钮
        delFace.setImageRes(R.drawable.face_delete);
        pageEmojis.add(delFace);

        gv.setAdapter(new FaceGridAdapter(pageEmojis, getActivity()));
        gv.setNumColumns(columns);
        //单击表情执行的操作
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 20 is the delete cell. Any other position, including a null padding
                // cell, is passed to onEmojiSelected, and addRecent drops nulls.
                if (position == columns * rows - 1) {
                    //删除Emoji
                    if (listener != null) {
                        listener.onDeleteClicked();
                    }

                } else {
                    //插入选中的表情
                    if (listener != null) {
                        listener.onEmojiSelected(pageEmojis.get(position));
                    }
                    //添加表情到最近使用列表
                    addRecent(pageEmojis.get(position));
                }
            }
        });
        return view;
    }

    /**
     * 添加表情到最近使用列表
     **/
    private void addRecent(Emoji emoji) {
        // Null entries are ignored.
        if (emoji != null && recentEmojis != null) {
            //最近使用页面已经存在的表情插入到最前
            if (recentEmojis.contains(emoji)) {
                //位置下标
                int fromIndex = recentEmojis.indexOf(emoji);
                //将移动的emoji放到第一
                recentEmojis.remove(fromIndex);
                recentEmojis.add(0, emoji);
            } else {
                //不存在就移除最后一位，添加到第一
                if (recentEmojis.size() == rows * columns - 1) {
                    recentEmojis.remove(rows * columns - 2);
                }
                recentEmojis.add(0, emoji);
            }
        }
    }

    //Emoji显示
    private void showEmojis(ArrayList<Emoji> emojis) {
        // Resets the indicator to the new page count, then refills the shared pages list and sets
        // a fresh adapter. An empty list gives zero pages. For example, 45 emojis give 3 pages.
        updateIndicator(emojis);
        //重置页面
        pages.clear();
        //填充每页数据
        for (int i = 0; i < countPages(emojis); i++) {
            pages.add(createPage(i, emojis));
        }
        FacePagerAdapter pagerAdapter = new FacePagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Starts at 0 because a newly set adapter opens on its first page.
            int previousPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator needs both the old and the new page to move its highlight.
                indicator.switchIndicator(previousPosition, position);
                previousPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 更新页面索引器
     **/
    private void updateIndicator(ArrayList<Emoji> emojis) {
        int count = countPages(emojis);
        indicator.initIndicator(count);
    }

    private int countPages(ArrayList<Emoji> emojis) {
        int count = 0;
        int size = emojis.size();
        // Ceiling division by 20: 40 gives 2, 41 gives 3, and 0 gives 0.
        count = size % (columns * rows - 1) == 0 ? size / (columns * rows - 1) : size / (columns * rows - 1) + 1;
        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All four views must be found before initTabs, which uses each of them.
        View view = inflater.inflate(R.layout.fragment_face, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.face_viewPager);
        indicator = (EmojiIndicatorView) view.findViewById(R.id.face_indicator);
        recentTab = (TextView) view.findViewById(R.id.face_recent);
        firstTab = (TextView) view.findViewById(R.id.face_first_set);
        initTabs();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // If the activity does not implement the interface, taps only update the recent list.
        if (activity instanceof OnEmojiActionListener) {
            listener = (OnEmojiActionListener) activity;
        }
        // Set before onCreate runs, which reads the recent list through it.
        prefs = PrefsStore.getInstance(activity);
        super.onAttach(activity);
    }

    //读取第一套表情
    @Override
    public void onCreate(Bundle savedInstanceState) {
        firstEmojis = EmojiUtil.getAllEmojis();
        //读取最近使用的表情
        try {
            // prefs is set in onAttach(Activity) and must be set before this runs. A failed read
            // leaves recentEmojis empty.
            if (prefs.getCollection(PrefsStore.PREFERENCE_NAME) != null) {
                // A stored collection replaces the default list; nothing stored gives a new empty
                // list.
                recentEmojis = (ArrayList<Emoji>) prefs.getCollection(PrefsStore.PREFERENCE_NAME);
            } else {
                recentEmojis = new ArrayList<Emoji>();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    //保存最近使用列表到SharedPreferences中
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Writes the whole recent list on every pause. A write failure is only printed.
            prefs.putCollection(PrefsStore.PREFERENCE_NAME, recentEmojis);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The indicator is hidden for the recent tab because that list never exceeds 20 entries
        // and so fits on a single page. Re-tapping the tab that is already selected does not
        // rebuild.
        if (view.getId() == R.id.face_first_set) {
            //第一套表情
            if (indicator.getVisibility() == View.GONE) {
                indicator.setVisibility(View.VISIBLE);
            }
            if (!firstTab.isSelected()) {
                firstTab.setSelected(true);
                showEmojis(firstEmojis);
            }
            recentTab.setSelected(false);
        } else if (view.getId() == R.id.face_recent) {
            //最近使用表情
            if (indicator.getVisibility() == View.VISIBLE) {
                indicator.setVisibility(View.GONE);
            }
            if (!recentTab.isSelected()) {
                recentTab.setSelected(true);
                showEmojis(recentEmojis);
            }
            firstTab.setSelected(false);
        }
    }

    /**
     * 表情页的ViewPager
     */
    class FacePagerAdapter extends PagerAdapter {

        /**
         * Holds the same list object passed in, which is the fragment's pages list.
         */
        private List<View> pages;

        public FacePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * gridview的Adapter
     */
    class FaceGridAdapter extends BaseAdapter {

        //数据源
        private List<Emoji> emojis;
        private Context context;

        public FaceGridAdapter(List<Emoji> emojis, Context context) {
            super();
            this.emojis = emojis;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Always 21 for pages built by createPage.
            return emojis.size();
        }

        @Override
        public Object getItem(int position) {
            return emojis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates a cell only when no recycled view is given, keeping its ImageView in the
            // tag for reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_face, null);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.face_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Null padding cells get no bitmap set.
            if (emojis.get(position) != null) {
                // Decodes the drawable at 32dp square on every call.
                viewHolder.image.setImageBitmap(EmojiUtil.decodeBitmap(getActivity().getResources(), emojis.get(position).getImageRes(), EmojiUtil.dpToPx(getActivity(), 32.0F), EmojiUtil.dpToPx(getActivity(), 32.0F)));
            }
            return convertView;
        }

        class ViewHolder {
            ImageView image;
        }
    }

    /**
     * Implemented by the host activity. onEmojiSelected can receive null when a padding cell is
     * tapped.
     */
    public interface OnEmojiActionListener {
        public void onEmojiSelected(Emoji emoji);

        public void onDeleteClicked();
    }
}
