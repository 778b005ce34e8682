package com.ralrotia.eggplant.mineTab;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.ugc.publish.data.DetailPostSource;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.route.DMRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a personal page: 动态 (the user's posts) and 资料 (the profile). With the tabs
 * hidden, which happens for someone else's page without posts, only the profile is paged.
 */
public class PersonalPagerAdapter extends FragmentPagerAdapter {
    private final boolean hideTabs;

    public PersonalPagerAdapter(FragmentManager fm, boolean hideTabs) {
        super(fm);
        this.hideTabs = hideTabs;
    }

    @Override
    public Fragment getItem(int position) {
        return !hideTabs && position == 0 ? new PostsFragment() : new InfoFragment();
    }

    @Override
    public int getCount() {
        return hideTabs ? 1 : 2;
    }

    /**
     * The user's posts as a grid of thumbnails; the next page loads when the last row shows, and a
     * tap opens the post detail over all posts loaded.
     */
    public static class PostsFragment extends Fragment {
        private final List<UgcPostInfo> posts = new ArrayList<>();

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            PersonalPageViewModel viewModel = ViewModelProviders.of(getActivity()).get(PersonalPageViewModel.class);
            RecyclerView recyclerView = new RecyclerView(getContext());
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(layoutManager);
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    ImageView image = new ImageView(parent.getContext());
                    int size = parent.getResources().getDisplayMetrics().widthPixels / 3;
                    image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return new RecyclerView.ViewHolder(image) {
                    };
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    SafeImageLoader.loadImage(getContext(), posts.get(position).getFirstThumbnailUrl(), (ImageView) holder.itemView);
                    holder.itemView.setOnClickListener(v -> openPost(holder.getAdapterPosition()));
                }

                @Override
                public int getItemCount() {
                    return posts.size();
                }
            };
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                    if (dy > 0 && viewModel.canLoadMore()
                            && layoutManager.findLastVisibleItemPosition() >= posts.size() - 1) {
                        viewModel.loadMorePosts();
                    }
                }
            });
            viewModel.getPostListLiveData().observe(this, list -> {
                posts.clear();
                if (list != null) {
                    posts.addAll(list);
                }
                adapter.notifyDataSetChanged();
            });
            if (viewModel.getPostList().isEmpty()) {
                viewModel.loadMorePosts();
            }
            return recyclerView;
        }

        private void openPost(int position) {
            if (position < 0 || position >= posts.size()) {
                return;
            }
            DetailPostSource source = new DetailPostSource();
            source.setPosts(new ArrayList<>(posts));
            source.setPostIndex(position);
            DMRouter.getInstance().build("post_detail")
                    .withObject("intent_detail_post", source)
                    .withValue("intent_stat_from", 1)
                    .jump();
        }
    }

    /**
     * The profile and dating conditions of the page's user, as the old home page shows them.
     */
    public static class InfoFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            PersonalPageViewModel viewModel = ViewModelProviders.of(getActivity()).get(PersonalPageViewModel.class);
            MyHomePageContentView contentView = new MyHomePageContentView(getActivity());
            viewModel.getPageInfoLiveData().observe(this, rsp -> {
                if (rsp != null) {
                    contentView.setContentInfo(rsp);
                }
            });
            return contentView;
        }
    }
}
