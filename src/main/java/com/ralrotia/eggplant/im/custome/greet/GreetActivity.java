/*
 * Lists the conversation items passed in the launching intent under "INTENT_DATA_KEY". Tapping an
 * item routes to the "chat" destination with that item's user and a fromType of 2. The back button
 * in the navigation bar just finishes the activity.
 */
package com.ralrotia.eggplant.im.custome.greet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.im.ConversationItem;
import com.ralrotia.route.DMRouter;
import com.ralrotia.ui.base.BaseActivity;

import java.util.List;

public class GreetActivity extends BaseActivity {

    private NavigationBar navBar;
    private RecyclerView recyclerView;
    private GreetAdapter adapter;
    private List<ConversationItem> talkItems;

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greet);
        // Clearing the fullscreen flag keeps the status bar visible on this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        navBar = findViewById(R.id.activity_greet_nav_bar);
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.activity_greet_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new GreetAdapter(this);
        adapter.setGreetClickListener(new GreetAdapter.GreetClickListener() {
            @Override
            public void onItemClick(ConversationItem item) {
                // The item's user goes across as a Parcelable under "userInfo", and fromType is
                // passed as the fixed value 2.
                DMRouter.getInstance().build("chat")
                        .withObject("userInfo", (Parcelable) item.userInfo)
                        .withValue("fromType", 2)
                        .jump();
            }
        });
        Intent intent = getIntent();
        // Unchecked cast of the serialized extra. If the extra is absent, this is null and goes to
        // the adapter as is.
        talkItems = (List<ConversationItem>) intent.getSerializableExtra("INTENT_DATA_KEY");
        // The data is set before the adapter is attached, so the first layout already has the
        // items.
        adapter.setData(talkItems);
        recyclerView.setAdapter(adapter);

    }
}
