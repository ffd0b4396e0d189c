/*
 * Launcher activity that runs each module's init with itself as context. It then opens
 * AEntryActivity with HomeFragment's class name in the "class" extra and finishes so it leaves the
 * back stack.
 */
package com.selledor.commondisk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.selledor.commondisk.chunk.ChunkInitializer;
import com.selledor.commondisk.blocks.BlocksInitializer;
import com.selledor.commondisk.startup.StartupInitializer;
import com.selledor.commondisk.text.TextInitializer;
import com.selledor.commondisk.launch.LaunchInitializer;
import com.selledor.commondiskpj.R;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动前先初始化各个模块
        ChunkInitializer.init(this);
        StartupInitializer.init(this);
        BlocksInitializer.init(this);
        LaunchInitializer.init(this);
        TextInitializer.init(this);
        // The layout is set, but the activity finishes right away. AEntryActivity turns the
        // "class" extra into its first fragment by reflection.
        setContentView(R.layout.activity_main);
        Intent intent = new Intent(this, AEntryActivity.class);
        intent.putExtra("class", HomeFragment.class.getName());
        startActivity(intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
