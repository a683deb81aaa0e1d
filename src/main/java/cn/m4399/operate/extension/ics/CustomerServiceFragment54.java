package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The "54" customer service page, used from API 23.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment54 {
}
