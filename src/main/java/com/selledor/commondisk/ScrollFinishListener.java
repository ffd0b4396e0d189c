/*
 * Given to a fragment's ScrollRelativeLayout; when the layout signals it can finish, it pops that
 * fragment's manager back stack.
 */
package com.selledor.commondisk;

class ScrollFinishListener
        implements com.selledor.commondisk.ui.ScrollCanFinishCallback {
    final BaseFragment fragment;

    ScrollFinishListener(BaseFragment baseFragment) {
        fragment = baseFragment;
    }

    @Override
    public void onScrollCanFinish() {
        fragment.getFragmentManager().popBackStack();
    }
}
