/*
 * Shows one day's ranked shares as a list whose first row holds one large image, whose second row
 * holds two and whose later rows hold three each. The time comes in through newInstance's
 * arguments and is read in onViewCreated. onActivityCreated then attaches the adapter and starts
 * the first load. loadData asks ShareController for the ranking, and its callbacks refill
 * mDayListBean, the one list the adapter reads, before setting the loading view and
 * pull-to-refresh state. RankAdapter maps each row to a slice of that list and opens
 * ShareDetailActivity when a share is tapped.
 */
package callara.client.android.petstar.ui.find.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yalantis.phoenix.PullToRefreshView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

public class DayRankFragment extends ClientFragment {
    private ListView mRecyclerView;
    private LoadingView mLoadingView;
    private Account mAccount;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Read in onViewCreated. RankViewHolder1 sizes its views from it, so it must be set before the
     * adapter inflates any row.
     */
    private int mScreenWidth;
    private final RankAdapter mRankAdapter = new RankAdapter();

    /**
     * Every result callback in loadData clears and refills this list in place. RankAdapter indexes
     * into it directly by row and slot.
     */
    private final List<ShareBean> mDayListBean = new ArrayList<>();

    private LayoutInflater mLayoutInflater;
    private long mTime;

    /**
     * The time is stored under "time", the same key onViewCreated reads back.
     */
    public static DayRankFragment newInstance(long time){
        Bundle bundle = new Bundle();
        bundle.putLong("time", time);
        DayRankFragment usersListFragment = new DayRankFragment();
        usersListFragment.setArguments(bundle);
        return usersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_square_day_rank_list,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTime = getArguments().getLong("time");
        mRecyclerView = (ListView)view.findViewById(R.id.users_recycler_view);
        mLoadingView = (LoadingView)view.findViewById(R.id.loadingView);

        // mTime and mAccount are set here, before onActivityCreated runs the first loadData, which
        // passes both to the controller.
        mAccount = getLoginAccount();
        mScreenWidth = ScreenUtils.getScreenWidth(getActivity());
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setListenerScrollerTarget(mRecyclerView);
        // Pull-to-refresh is wired here, but onActivityCreated disables it until the first load
        // answers.
        mPullToRefreshView.setOnRefreshListener(mOnRefreshListener);

    }

    /**
     * Asks ShareController for the ranking at mTime and reacts in four callbacks: cached result,
     * cache failure, server result and server failure. The cache callbacks only fill the list or
     * show a waiting message. onComplete and onFail also end the pull gesture, set the loading
     * view and turn pulling back on.
     */
    private void loadData(boolean needCache) {
        ShareController.getInstance().getDayRankList(mAccount,needCache,mTime,new Listener<DayRankListBean>() {
            @Override
            public void onCacheComplete(Controller controller, DayRankListBean result, Object... attachs) {
                // getContext is null once the fragment has left its host, so a reply that arrives
                // late touches no views.
                if (null != getContext()) {
                    mDayListBean.clear();
                    // The adapter is told about the cleared list before the refill, so rows built
                    // from the old data are dropped first.
                    mRankAdapter.notifyDataSetInvalidated();
                    // An empty or missing cached list leaves the screen empty rather than showing
                    // the previous data.
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mDayListBean.addAll(result.shares);
                        mRankAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cached data, the loading view shows its waiting message until onComplete
                // or onFail replaces it.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onComplete(Controller controller, DayRankListBean result, Object... attachs) {
                if (null != getContext()) {
                    mDayListBean.clear();
                    mRankAdapter.notifyDataSetInvalidated();
                    // A null shares field is treated like an empty ranking, which then shows the
                    // no-data message below.
                    if (result.shares != null) {
                        mDayListBean.addAll(result.shares);
                    }
                    // Notified outside the null check so that an empty result also redraws the
                    // list as empty.
                    mRankAdapter.notifyDataSetChanged();
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshComplete();
                    if (!mDayListBean.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("日榜还没有数据噢");
                    }
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                if (null != getContext()) {
                    // When nothing is on screen, the failure takes over the loading view with a
                    // retry that calls loadData(true). When older rows are visible they stay, and
                    // the error only appears as a toast.
                    if (mDayListBean.isEmpty()) {
                        mLoadingView.setLoadFailVisible(error.getDetail());
                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                            @Override
                            public void onClickFailView() {
                                loadData(true);
                            }
                        });
                    } else {
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                    // Both branches turn pulling back on, so the user can retry by pulling even
                    // after a failure.
                    mPullToRefreshView.setEnabled(true);
                    mPullToRefreshView.setRefreshFail();
                }
            }
        });
    }

    PullToRefreshView.OnRefreshListener mOnRefreshListener = new PullToRefreshView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The cache flag is true only while the list is empty. A pull over a list that already
            // shows rows passes false.
            if(mDayListBean.isEmpty()) {
                loadData(true);
            } else {
                loadData(false);
            }

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here, after onViewCreated has found the list view and read the
        // screen width the holders need.
        mRecyclerView.setAdapter(mRankAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Pulling stays off until the first load answers in onComplete or onFail, which turn it
        // back on. This call to loadData(true) starts that load.
        mPullToRefreshView.setEnabled(false);
        loadData(true);

    }

    /**
     * Common type for the three holders, so getView can keep any of them in a view's tag and cast
     * it back by row type.
     */
    private class RankViewHolder{
        public RankViewHolder(View view){

        }
    }

    private class RankViewHolder1 extends RankViewHolder{
        public SimpleDraweeView icon;
        public TextView number;
        public ImageView video_flag;

        public RankViewHolder1(View view){
            super(view);
            icon = (SimpleDraweeView)view.findViewById(R.id.icon);
            number = (TextView)view.findViewById(R.id.number);
            video_flag = (ImageView)view.findViewById(R.id.video_flag);
            // Both sides take 56% of the screen width, multiplying before dividing to keep integer
            // precision. On a 720 px wide screen: width = 720*56/100 = 403, the root height is
            // 720*574/720 = 574, and the icon frame is 403+56 = 459 square with an 80 px bottom
            // margin. The inner icon view is 403 square and centered in that frame.
            int width = mScreenWidth*56/100;
            int height = mScreenWidth*56/100;
            AbsListView.LayoutParams paramsRootLayout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreenWidth*574/720);
            RelativeLayout root_layout = (RelativeLayout)view.findViewById(R.id.root_layout);
            root_layout.setLayoutParams(paramsRootLayout);


            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(mScreenWidth*56/720+width, mScreenWidth*56/720+height);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params1.setMargins(0, 0, 0, mScreenWidth*80/720);
            RelativeLayout icon_root_view = (RelativeLayout)view.findViewById(R.id.icon_root_view);
            icon_root_view.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width,height);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout icon_view = (RelativeLayout)view.findViewById(R.id.icon_view);
            icon_view.setLayoutParams(params2);
        }


    }

    /**
     * Holds the two slots of row 1. Each slot's layout is both the tap target and the view hidden
     * when its share is absent.
     */
    private class RankViewHolder2 extends RankViewHolder{

        public SimpleDraweeView icon1;
        public TextView number1;
        public ImageView video_flag1;
        public RelativeLayout rl_layout1;

        public SimpleDraweeView icon2;
        public TextView number2;
        public ImageView video_flag2;
        public RelativeLayout rl_layout2;


        public RankViewHolder2(View view){
            super(view);
            icon1 = (SimpleDraweeView)view.findViewById(R.id.icon1);
            icon2 = (SimpleDraweeView)view.findViewById(R.id.icon2);
            number1 = (TextView)view.findViewById(R.id.number1);
            number2 = (TextView)view.findViewById(R.id.number2);
            video_flag1 = (ImageView)view.findViewById(R.id.video_flag1);
            video_flag2 = (ImageView)view.findViewById(R.id.video_flag2);
            rl_layout1 = (RelativeLayout)view.findViewById(R.id.rl_layout1);
            rl_layout2 = (RelativeLayout)view.findViewById(R.id.rl_layout2);
        }
    }

    /**
     * Same as RankViewHolder2 with a third slot; it is used for row 2 and every later row.
     */
    private class RankViewHolder3 extends RankViewHolder{

        public SimpleDraweeView icon1;
        public TextView number1;
        public ImageView video_flag1;
        public RelativeLayout rl_layout1;

        public SimpleDraweeView icon2;
        public TextView number2;
        public ImageView video_flag2;
        public RelativeLayout rl_layout2;

        public SimpleDraweeView icon3;
        public TextView number3;
        public ImageView video_flag3;
        public RelativeLayout rl_layout3;


        public RankViewHolder3(View view){
            super(view);
            icon1 = (SimpleDraweeView)view.findViewById(R.id.icon1);
            icon2 = (SimpleDraweeView)view.findViewById(R.id.icon2);
            icon3 = (SimpleDraweeView)view.findViewById(R.id.icon3);
            number1 = (TextView)view.findViewById(R.id.number1);
            number2 = (TextView)view.findViewById(R.id.number2);
            number3 = (TextView)view.findViewById(R.id.number3);
            video_flag1 = (ImageView)view.findViewById(R.id.video_flag1);
            video_flag2 = (ImageView)view.findViewById(R.id.video_flag2);
            video_flag3 = (ImageView)view.findViewById(R.id.video_flag3);
            rl_layout1 = (RelativeLayout)view.findViewById(R.id.rl_layout1);
            rl_layout2 = (RelativeLayout)view.findViewById(R.id.rl_layout2);
            rl_layout3 = (RelativeLayout)view.findViewById(R.id.rl_layout3);
        }
    }


    private class RankAdapter extends BaseAdapter {

        /**
         * Must cover every value getItemViewType returns, 0 to 2, so ListView only recycles a view
         * into a row with the same layout.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 maps to type 0, position 1 to type 1, and every later position to type 2.
            int type;
            if(position == 0) {
                type = 0;
            } else if(position == 1) {
                type = 1;
            } else {
                type = 2;
            }
            return type;
        }

        // Row 0 holds the first share, row 1 the next two, every further row three more.
        @Override
        public int getCount() {

            // 0 or 1 shares give that many rows, and 2 or 3 give two rows. Beyond that,
            // (size-4)/3+3 rounds the extra rows up. For example, 7 shares give (7-4)/3+3 = 4
            // rows: row 2 shows shares 3 to 5 and row 3 shows share 6.
            return mDayListBean.size()==0 || mDayListBean.size() == 1?mDayListBean.size():mDayListBean.size() <= 3?2:(mDayListBean.size()- 4)/3+3;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; getView reads mDayListBean itself.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            RankViewHolder holder ;
            // A recycled convertView comes from a row of the same view type, so its tag holds the
            // matching holder subclass and the casts below succeed.
            if(convertView == null) {
                if (type == 0){
                    convertView = mLayoutInflater.inflate(R.layout.square_day_rank_list_item_1, null);
                    holder = new RankViewHolder1(convertView);

                }else if(type == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.square_day_rank_list_item_2, null);
                    holder = new RankViewHolder2(convertView);
                }else{
                    convertView = mLayoutInflater.inflate(R.layout.square_day_rank_list_item_3, null);
                    holder = new RankViewHolder3(convertView);
                }

                convertView.setTag(holder);
            }else {
                holder = (RankViewHolder) convertView.getTag();
            }
            // Row 0 reads index 0 without a check. getCount returns 0 rows for an empty list, so
            // this row only exists when at least one share is present.
            if(type == 0){
                ShareBean bean = mDayListBean.get(0);
                RankViewHolder1 holder1 = (RankViewHolder1)holder;
                String url = setVideoFlag(holder1.video_flag,bean,true);
                setOnClick(holder1.icon,bean);
                setIcon(holder1.icon,url);
                holder1.number.setText(bean.likeNum+"");
            }else if(type == 1){
                RankViewHolder2 holder2 = (RankViewHolder2)holder;
                ShareBean bean=null,bean2=null;
                // Size checks cover a partly filled row; for example, two shares leave bean2 null.
                if(mDayListBean.size()>1) {
                    bean = mDayListBean.get(1);
                }
                if(mDayListBean.size()>2) {
                    bean2 = mDayListBean.get(2);
                }

                // Slots are set visible on each bind because a recycled row may have hidden them.
                // INVISIBLE rather than GONE keeps an empty slot's space, so the other slots stay
                // in place.
                if(bean != null) {
                    String url = setVideoFlag(holder2.video_flag1, bean,false);
                    setIcon(holder2.icon1, url);
                    holder2.number1.setText(bean.likeNum + "");
                    setOnClick(holder2.rl_layout1,bean);
                    holder2.rl_layout1.setVisibility(View.VISIBLE);
                }else{
                    holder2.rl_layout1.setVisibility(View.INVISIBLE);
                }

                if(bean2 != null) {
                    String url = setVideoFlag(holder2.video_flag2, bean2,false);
                    setIcon(holder2.icon2, url);
                    holder2.number2.setText(bean2.likeNum + "");
                    setOnClick(holder2.rl_layout2,bean2);
                    holder2.rl_layout2.setVisibility(View.VISIBLE);
                }else{
                    holder2.rl_layout2.setVisibility(View.INVISIBLE);
                }
            }else{
                RankViewHolder3 holder3 = (RankViewHolder3)holder;
                ShareBean bean=null,bean2=null,bean3=null;
                // Row p starts at share (p-1)*3 because rows 0 and 1 already hold shares 0 to 2.
                // Row 2 takes shares 3 to 5 and row 3 takes 6 to 8.
                if(mDayListBean.size() > (position -1)*3) {
                    bean = mDayListBean.get((position -1)*3);
                }
                if(mDayListBean.size() > (position -1)*3+1) {
                    bean2 = mDayListBean.get((position -1)*3+1);
                }
                if(mDayListBean.size() > (position -1)*3+2) {
                    bean3 = mDayListBean.get((position -1)*3+2);
                }

                if(bean != null) {
                    String url = setVideoFlag(holder3.video_flag1, bean,false);
                    setIcon(holder3.icon1, url);
                    holder3.number1.setText(bean.likeNum + "");
                    setOnClick(holder3.rl_layout1,bean);
                    holder3.rl_layout1.setVisibility(View.VISIBLE);
                }else{
                    holder3.rl_layout1.setVisibility(View.INVISIBLE);
                }

                if(bean2 != null) {
                    String url = setVideoFlag(holder3.video_flag2, bean2,false);
                    setIcon(holder3.icon2, url);
                    holder3.number2.setText(bean2.likeNum + "");
                    setOnClick(holder3.rl_layout2,bean2);
                    holder3.rl_layout2.setVisibility(View.VISIBLE);
                }else{
                    holder3.rl_layout2.setVisibility(View.INVISIBLE);
                }

                if(bean3 != null) {
                    String url = setVideoFlag(holder3.video_flag3, bean3,false);
                    setIcon(holder3.icon3, url);
                    holder3.number3.setText(bean3.likeNum + "");
                    setOnClick(holder3.rl_layout3,bean3);
                    holder3.rl_layout3.setVisibility(View.VISIBLE);
                }else{
                    holder3.rl_layout3.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Shows the flag view only for type 3 shares and returns the image URL to load. Type 3
         * draws the image from attachment, other types from url. The big row-0 image goes through
         * Helper.useShareImage, while small slots get the 200 or 150 size URL depending on
         * Helper.useHighImage.
         */
        private String setVideoFlag(View view,ShareBean bean,boolean isbig){
            String url;
            if (bean.type == 3) {
                view.setVisibility(View.VISIBLE);
                if(isbig){
                    url = Helper.useShareImage(getContext(), bean.attachment);
                }else
                url = Helper.useHighImage(getContext())?ImageDisplayer.getS200PicUrl(bean.attachment):ImageDisplayer.getS150PicUrl(bean.attachment);

            } else {
                view.setVisibility(View.GONE);
                if(isbig){
                    url = Helper.useShareImage(getContext(), bean.url);
                }else
                url = Helper.useHighImage(getContext())?ImageDisplayer.getS200PicUrl(bean.url):ImageDisplayer.getS150PicUrl(bean.url);
            }
            return url;
        }

        private void setIcon(SimpleDraweeView view,String url){
            // Forces a square view before the image is set, so every slot draws at equal width and
            // height.
            view.setAspectRatio(1.0f);
            view.setImageURI(UriUtils.parseUri(url));
        }

        /**
         * Sets a new listener on each bind, so a recycled slot opens, by id, the share it now
         * shows rather than an earlier one.
         */
        private void setOnClick(View view, final ShareBean bean){

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDetailActivity.launch(getActivity(), bean.id);
                }
            });
        }
    }
}
