/*
 * A web page fragment that, when created, adds the full-screen flag to its host activity's window,
 * so the status bar stays hidden for that window.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.WindowManager;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A web page that hides the status bar while it shows.
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
