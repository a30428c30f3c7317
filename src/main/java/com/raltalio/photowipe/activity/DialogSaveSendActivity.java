/*
 * Shows the strings passed in the "save_items" extra as a tappable list and reports the tapped row
 * to the caller. The result is RESULT_OK with no intent data. The zero-based index is left in the
 * static ClickedItem, so the caller reads it after this activity finishes.
 */
package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltalio.photowipe.R;

import java.util.ArrayList;

public class DialogSaveSendActivity extends Activity implements OnItemClickListener {

    public static final String EXTRA_CLICKED_ITEM = "clicked_item";

    /**
     * Starts at -1 and is only written by onItemClick, so a run that ends without a tap keeps
     * whatever index an earlier run stored.
     */
    public static int ClickedItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_save_send);

        ListView listView = (ListView)findViewById(R.id.save_list);
        listView.setOnItemClickListener(this);

        ArrayList<String> keys = getIntent().getStringArrayListExtra("save_items");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1,
                        keys);

        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                    // The result is set before finish() so the caller receives RESULT_OK for this
                    // row.
                    setResult(RESULT_OK);
                    ClickedItem = position;
                    finish();
            }

}
