/*
 * Wraps a view that contains the navigation bar and fills its parts, looking up the ids by name
 * each time a setter runs. Setters return the helper, so a bar can be filled in one chain.
 */
package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;

/**
 * Fills the navigation bar (layout m4399_ope_support_nav_bar) found in the given view: the title,
 * the back button and the tools on the right.
 */
public class NavBarHelper {
    private final View root;

    public NavBarHelper(View root) {
        this.root = root;
    }

    public NavBarHelper setTitle(CharSequence title) {
        ((TextView) root.findViewById(ResourceUtils.getIdResId("m4399_ope_id_nav_title"))).setText(title);
        return this;
    }

    public NavBarHelper setOnBackListener(View.OnClickListener listener) {
        // Replaces any back listener set earlier.
        root.findViewById(ResourceUtils.getIdResId("m4399_ope_id_nav_back")).setOnClickListener(listener);
        return this;
    }

    /** Puts the tools' layout at the bar's right; a click on it goes to the listener. */
    public NavBarHelper setTools(int layoutRes, View.OnClickListener listener) {
        ViewGroup tools = root.findViewById(ResourceUtils.getIdResId("m4399_ope_id_nav_tools"));
        // Inflating with the tools group as parent, but not attaching, applies the group's layout
        // parameters; addView then attaches the view exactly once.
        View view = LayoutInflater.from(root.getContext()).inflate(layoutRes, tools, false);
        view.setOnClickListener(listener);
        tools.addView(view);
        return this;
    }
}
