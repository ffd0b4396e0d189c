/*
 * Base for the app's screens. A subclass calls inflateContent inside initViews to build a
 * ScrollRelativeLayout once, and that view is reused on later onCreateView calls. New screens go
 * over R.id.root on the back stack with the caller as their target fragment. onResume stops that
 * target and onDestroy resumes it, while the stopped flag tells the activity which fragment gets
 * the back press. Each resume also passes the fragment to DiskApiHolder.attach.
 */
package com.selledor.commondisk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selledor.commondisk.net.DiskCallback;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.ui.ScrollRelativeLayout;
import com.selledor.commondisk.util.Logger;
import com.selledor.commondiskpj.R;

import java.util.UUID;

public class BaseFragment extends Fragment implements DiskCallback {

    protected ProgressDialog progressDialog;
    private Context context;
    private ViewGroup container;
    public String uuid = UUID.randomUUID().toString();

    private Toast toast;
    private View contentView;
    /**
     * Set in onStop and cleared in onResume. It is also set when a screen opened on top calls this
     * fragment's onStop directly.
     */
    private boolean stopped = false;

    protected ScrollRelativeLayout getScrollLayout() {
        return ((ScrollRelativeLayout) this.contentView);
    }

    protected void finishHost() {
        getFragmentManager().popBackStack();
    }

    /**
     * Never returns null, so callers can read keys directly; a missing key gives the Bundle
     * default, such as null or 0.
     */
    protected Bundle getArgsOrEmpty() {
        Bundle args = super.getArguments();
        if (args == null) {
            return new Bundle();
        } else {
            return args;
        }
    }

    public boolean handlesBackPress() {
        return false;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logLifecycle("-->onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is built only once. The container's context is captured here, so getContext and
        // showToast work only after the first onCreateView. If initViews never calls
        // inflateContent, null is returned.
        if (this.contentView == null) {
            this.context = container.getContext();
            this.container = container;
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("稍等...");
            initViews(savedInstanceState);
        }
        if (this.contentView != null) {
            // A kept view can still be attached to its previous parent, and adding a child that
            // already has a parent throws, so it is detached first.
            ViewGroup p = (ViewGroup) this.contentView.getParent();
            if (p != null) {
                p.removeView(this.contentView);
            }
            return this.contentView;
        } else {
            return this.contentView;
        }
    }

    protected void inflateContent(int layoutResId) {
        // Must run inside initViews, after container is set. The layout root must be a
        // ScrollRelativeLayout, or the cast below throws.
        this.contentView = getLayoutInflater(null).inflate(layoutResId, this.container, false);
        this.contentView.setClickable(true);
        ((ScrollRelativeLayout) this.contentView).setOnScrollCanFinishListener(new ScrollFinishListener(this));
    }

    public void onTaskResult(int type, String rawResponse, String rawError) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        logLifecycle("-->onAttach");
    }

    protected void startFragment(Class f, Bundle args) {
        startFragmentFrom(f, this, args);
    }

    protected void startFragmentFrom(Class cls, Fragment from, Bundle args) {
        try {
            Fragment f = (Fragment) cls.newInstance();
            f.setArguments(args);
            // The new screen stops this target when it resumes and resumes it when it is
            // destroyed.
            f.setTargetFragment(from, 0);
            // addToBackStack lets finishHost or a finishing scroll pop the screen again, playing
            // the reverse animations.
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out).add(R.id.root, f).addToBackStack(null).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showToast(String msg) {
        // One Toast is reused, so a new message replaces the shown text instead of queueing.
        if (this.toast == null) {
            this.toast = Toast.makeText(this.context, msg, Toast.LENGTH_SHORT);
        }
        this.toast.setText(msg);
        this.toast.show();
    }

    protected View findView(int id) {
        return this.contentView.findViewById(id);
    }

    protected void switchFragment(Class fragment, Bundle args) {
        // old is captured before setTargetFragment(null, 0) and passed on as the from fragment.
        Fragment old = getTargetFragment();
        // Clearing this fragment's target keeps its onDestroy from resuming old after the pop. old
        // becomes the new screen's target instead and stays stopped beneath it.
        setTargetFragment(null, 0);
        getFragmentManager().popBackStack();
        startFragmentFrom(fragment, old, args);
    }

    public void logLifecycle(String msg) {
        Logger.log("baseFragment", getClass().getSimpleName() + msg);
    }

    public void onTaskStart(int type) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLifecycle("-->onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logLifecycle("-->onActivityCreted");
    }

    @Override
    public void onStart() {
        super.onStart();
        logLifecycle("-->onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifecycle("-->onResume");
        // The fragment last resumed is the last one passed to attach.
        DiskApiHolder.attach(this);
        // 进入前台时停止上一个fragment
        if (getTargetFragment() != null) {
            getTargetFragment().onStop();
        }
        this.stopped = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        logLifecycle("-->onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        logLifecycle("-->onStop");
        this.stopped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logLifecycle("-->onDestroy");
        // 销毁时恢复上一个fragment
        if (getTargetFragment() != null) {
            getTargetFragment().onResume();
        }
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected Context getContext() {
        return this.context;
    }
}
