/*
 * Builds a vertical layout holding a tracked button and a fixed-size banner, tags both with
 * tracking ids and registers a page parameter in onCreate. Tests drive it through the public
 * fields: they click the button, inspect its accessibility delegate and read clicks.
 */
package com.umeng.vt.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.vt.common.ParamUtils;
import com.umeng.vt.common.ViewTools;

/**
 * A page of the host app: a button with the app's own click listener and a banner to be exposed.
 */
public class ExampleActivity extends Activity {

    public LinearLayout layout;
    public Button button;
    public View banner;
    /**
     * Counts runs of the app's own click listener, so tests can check that binding neither
     * swallows nor repeats the host's handler.
     */
    public int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(this);
        button.setText("Buy");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks++;
            }
        });
        // "buy_button" matches the click config the tests publish, so this button is the one that
        // gets bound.
        ViewTools.setViewId(button, "buy_button");
        banner = new View(this);
        banner.setBackgroundColor(Color.BLUE);
        ViewTools.setViewId(banner, "banner");
        layout.addView(button);
        // An explicit 200 by 100 size gives the banner a visible area once laid out.
        layout.addView(banner, new LinearLayout.LayoutParams(200, 100));
        setContentView(layout);
        // EventBindingTest finds this "spring" as channel_name in the committed click event.
        ParamUtils.setParam("ExamplePage", "channel", "spring");
    }
}
