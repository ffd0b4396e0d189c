/*
 * Hosts fragments in R.id.root. On first launch it shows a one-time usage dialog, tracked by a
 * preference. It then builds the fragment named by the "class" extra and passes it every intent
 * extra. A back press goes first to the top non-stopped BaseFragment. If that fragment declines
 * it, the default back handling runs unless exactly one non-null fragment exists, in which case
 * only the toast is shown.
 */
package com.selledor.commondisk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selledor.commondisk.util.CrashHandler;
import com.selledor.commondisk.util.DialogUtils;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.util.ToastUtils;
import com.selledor.commondiskpj.R;

import java.util.List;

public class AEntryActivity extends FragmentActivity {
    /**
     * 只剩一个fragment时展示吐司提示，并返回true
     */
    private boolean showExitTipIfLast() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Null slots in the manager's list are skipped, so only existing fragments are counted.
        int externalFragmentCount = 0;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                externalFragmentCount++;
            }
        }
        if (externalFragmentCount == 1) {
            ToastUtils.showToast(AEntryActivity.this, "亲," + "再来一次就退出啦!");
            return true;
        }
        return false;
    }

    /**
     * 按了退出键后，交给最上层未停止的fragment处理，若不处理，展示是否要退出提示
     */
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Scans from the end of the list and acts only on the first non-null fragment that is not
        // stopped. Every entry is cast to BaseFragment, so each hosted fragment must extend it.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            BaseFragment f = (BaseFragment) fragments.get(i);
            if (f != null && !f.isStopped()) {
                if (f.handlesBackPress()) {
                    return;
                } else {
                    break;
                }
            }
        }
        if (!showExitTipIfLast()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
        setContentView(R.layout.activity_aentry);
        // An empty "First" value shows the dialog, and storing "has" afterwards makes later
        // launches skip it.
        String msg = PrefsUtil.getPref("First");
        if (msg.length() <= 0) {
            /**
             * 第一次需要提示一下使用方式
             */
            DialogUtils.showMessageDialog(AEntryActivity.this, "功能简介", "1、首页下拉可以打开设置哦!\n2、页面侧滑可以返回哦!");
            PrefsUtil.putPref("First", "has");
        }
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // existing ones, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            String clazz = getIntent().getStringExtra("class");
            try {
                Fragment fragment = (Fragment) Class.forName(clazz).newInstance();
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 恢复状态时忽略异常，并保存hasCreate。
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        savedInstanceState.putBoolean("hasCreate", true);
    }
}
