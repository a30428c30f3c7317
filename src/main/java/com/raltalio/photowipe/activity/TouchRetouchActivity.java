package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.raltalio.photowipe.R;

import java.io.File;

/**
 * The editor that FirstPageActivity hands the picked image to: the data uri of a gallery pick,
 * or the picpath extra of a photo. Back returns 0 (RESULT_CANCELED); Quit returns 1, which
 * closes the start screen too.
 */
public class TouchRetouchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String picPath = getIntent().getStringExtra("picpath");
        Uri picUri = picPath != null ? Uri.fromFile(new File(picPath)) : getIntent().getData();
        ImageView picView = new ImageView(this);
        picView.setImageURI(picUri);
        setContentView(picView);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.first_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_quit) {
            setResult(1);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
