/*
 * Adds nothing to View; only its package matters, so tests can place a view from that package in a
 * tree.
 */
package com.alibaba.visual;

import android.content.Context;
import android.view.View;

/**
 * A view of the visual designer's own package, which PathUtils.isAlibabaVT tells apart.
 */
public class DesignerView extends View {

    public DesignerView(Context context) {
        super(context);
    }
}
