package com.pelronor.hybird.module.ybzhy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelronor.hybird.module.ybzhy.R;

/**
 * The introduction shown before a live capture. Its start button finishes it with RESULT_OK; back
 * leaves it with RESULT_CANCELED.
 */
public class IntroduceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        findViewById(R.id.introduce_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
