/*
 * Base fragment that sends the hardware back key to an overridable onBackPressed, which by default
 * defers to the host activity. It also provides toast helpers and an empty updateDate hook for
 * subclasses.
 */
package com.valdaria.yyzst.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

public class BaseFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        // getView is null when onCreateView returned no view.
        if (getView() == null) {
            return;
        }
        // The view has to hold focus to receive key events, and being focusable in touch mode lets
        // it keep focus after touches.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(mOnKeyListener);
    }

    public View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN is acted on, so one press triggers back once rather than on both
            // down and up. Returning true consumes the event.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                BaseFragment.this.onBackPressed();
                return true;
            } else {
                return false;
            }
        }
    };

    public void onBackPressed() {
        // getActivity is null while the fragment is detached.
        getActivity().onBackPressed();
    }

    public void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void  showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public void updateDate(int position) {
    }
}
