package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The customer service page ("53" service, and the "54" one below API 23).
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment {
}
