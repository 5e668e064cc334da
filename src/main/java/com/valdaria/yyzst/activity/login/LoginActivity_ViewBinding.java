/*
 * Connects a LoginActivity to its layout. The constructor stores the username and password
 * EditTexts in the target's fields. It then gives the login, forget_password, regist and
 * webChatLoginBtn views debounced click listeners, and all four call the target's one
 * onClick(View), which must tell them apart by the view it receives. unbind() undoes every step
 * and works only once, because a second call finds target cleared and throws.
 */
package com.valdaria.yyzst.activity.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valdaria.yyzst.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
    /**
     * Holds the activity from construction until unbind; a null value marks the binding as already
     * cleared.
     */
    protected T target;

    /**
     * view2131230872 and the three fields below it keep the clickable views so that unbind can
     * detach their listeners; all four are null after unbind.
     */
    private View view2131230872;

    private View view2131230836;

    private View view2131230937;

    private View view2131231029;

    @UiThread
    public LoginActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // A required lookup throws, naming the field, if the layout lacks the id or the view is
        // not an EditText.
        target.uNameET = Utils.findRequiredViewAsType(source, R.id.username, "field 'uNameET'", EditText.class);
        target.pwdET = Utils.findRequiredViewAsType(source, R.id.password, "field 'pwdET'", EditText.class);
        // The local view is reused for each clickable view, so each result is copied into its own
        // field before the next lookup overwrites it.
        view = Utils.findRequiredView(source, R.id.login, "method 'onClick'");
        view2131230872 = view;
        // ButterKnife's debouncing listener ignores a second click that arrives before the first
        // has been handled, so a double tap calls onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.forget_password, "method 'onClick'");
        view2131230836 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.regist, "method 'onClick'");
        view2131230937 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.webChatLoginBtn, "method 'onClick'");
        view2131231029 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Guards against a repeated unbind, since every field below would already be null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.uNameET = null;
        target.pwdET = null;

        view2131230872.setOnClickListener(null);
        view2131230872 = null;
        view2131230836.setOnClickListener(null);
        view2131230836 = null;
        view2131230937.setOnClickListener(null);
        view2131230937 = null;
        view2131231029.setOnClickListener(null);
        view2131231029 = null;

        // Clearing target last makes any later unbind call hit the guard above.
        this.target = null;
    }
}
