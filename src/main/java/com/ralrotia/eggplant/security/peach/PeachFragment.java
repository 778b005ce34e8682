package com.ralrotia.eggplant.security.peach;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiPeach;
import bellenor.MvpImpeachEnum;

/**
 * The report form for the user in the "peach_info" argument: tick one or more reasons, then
 * submit them to fcgi/impeach/impeachentry.
 */
public class PeachFragment extends Fragment {
    static final String[] REASONS = {"色情低俗", "政治敏感", "违法犯罪", "辱骂诋毁", "广告诈骗", "其他"};

    private final List<PeachItem.PeachItemData> reasons = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PeachInfo info = getArguments().getParcelable("peach_info");
        View root = inflater.inflate(R.layout.fragment_peach, container, false);
        NavigationBar navBar = root.findViewById(R.id.peach_nav_bar);
        navBar.setTitle("举报").setOnBackClickListener(v -> getActivity().finish());
        ((TextView) root.findViewById(R.id.peach_target)).setText("举报用户：" + info.targetNick);

        LinearLayout list = root.findViewById(R.id.peach_items);
        for (int i = 0; i < REASONS.length; i++) {
            PeachItem.PeachItemData data = new PeachItem.PeachItemData(REASONS[i], i);
            reasons.add(data);
            PeachItem item = new PeachItem(getActivity());
            item.setData(data);
            item.setOnClickListener(v -> {
                data.checked = !data.checked;
                item.setData(data);
            });
            list.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        root.findViewById(R.id.peach_submit).setOnClickListener(v -> submit(info));
        return root;
    }

    private void submit(PeachInfo info) {
        List<String> evidence = new ArrayList<>();
        for (PeachItem.PeachItemData data : reasons) {
            if (data.checked) {
                evidence.add(data.title);
            }
        }
        if (evidence.isEmpty()) {
            ToastUtils.show(getActivity(), "请选择举报原因");
            return;
        }
        FcgiPeach.ImpeachReq req = FcgiPeach.ImpeachReq.newBuilder()
                .setBIZID(AccountManager.getInstance().getBiz())
                .setScene(MvpImpeachEnum.EnumScene.forNumber(info.sceneType))
                .setReportUID(UserManager.getInstance().userInfo.userId)
                .setReportToUID(info.targetUid)
                .addAllTextEvidence(evidence)
                .build();
        RpcRequest request = new RpcRequest("fcgi/impeach/impeachentry");
        request.setPbRequest(req);
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse resp) {
                ThreadUtils.runOnUiThread(() -> {
                    ToastUtils.show(getActivity(), "举报成功，我们会尽快处理");
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void onError(RpcRequest task, RpcError error) {
                ThreadUtils.runOnUiThread(() -> ToastUtils.show(getActivity(), "举报失败，请重试"));
            }
        });
        RpcManager.submitTask(request);
    }
}
