/*
 * Runs the search screen, which holds one fragment slot, search_fg. The slot starts with
 * IndexFragment. When the keyboard's search action fires, the activity hides the keyboard and
 * replaces the slot with a SearchFragment for the typed text. The cancel view closes the activity.
 */
package com.valdaria.yyzst.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.valdaria.yyzst.R;
import com.valdaria.yyzst.activity.search.fragment.IndexFragment;
import com.valdaria.yyzst.activity.search.fragment.SearchFragment;
import com.valdaria.yyzst.base.BaseActivity;

public class NewSearchActivity extends BaseActivity {

    @BindView(R.id.search_edit)
    EditText searchEdit;
    @BindView(R.id.search_voice)
    ImageView searchVoice;
    @BindView(R.id.search_cancel)
    TextView searchCancel;
    /**
     * Obtained in onCreate after binding, because it is read from searchEdit's context; it is
     * null-checked before use.
     */
    protected InputMethodManager imm;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller pass a context that is not an Activity, such as the
     * application context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, NewSearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_new_search);
        // Binding must follow setContentView, or the required lookups find no views and throw.
        ButterKnife.bind(this, this);
        changeFragment(IndexFragment.newInstance());

        imm = (InputMethodManager)searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    @OnEditorAction(R.id.search_edit)
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; returning false for other actions leaves them to the
        // editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (imm != null)
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Each search builds a new fragment, even for empty text, which passes "" as the
            // keyword.
            changeFragment(SearchFragment.newInstance(searchEdit.getText().toString()));
            return true;
        }
        return false;
    }

    @OnClick(R.id.search_cancel)
    public void onClick(View v) {
        // Only search_cancel is routed here, so the switch has a single case.
        switch (v.getId()) {
            case R.id.search_cancel:
                finish();
                break;
        }
    }

    private void changeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace removes the current fragment, and the transaction is not added to the back
        // stack, so Back leaves the activity instead of returning to the index page.
        transaction.replace(R.id.search_fg, fragment);
        transaction.commit();
    }

}
