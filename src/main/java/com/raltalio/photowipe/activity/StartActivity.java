/*
 * Onboarding screen: a ViewPager of three pages, each looping a raw video above a caption, with a
 * dots indicator bound to the pager. getStarted stores a true flag in the "WIPE_OUT" preferences
 * and closes the activity. Captions in collection and videos in mResources are matched by page
 * index, so both must keep the same order and collection needs at least as many entries.
 */
package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltalio.photowipe.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity {
    /**
     * Preference file and boolean key that getStarted sets to true.
     */
    private static final String MY_PREFS_NAME = "WIPE_OUT";
    private static final String GET_STARTED = "GET_STARTED";

    DotsIndicator dotsIndicator;
    ViewPager viewPager;
    CustomPagerAdapter adapter;
    List<String> collection;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        dotsIndicator = (DotsIndicator) findViewById(R.id.dots_indicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume, so a fresh adapter replaces the old one and the pages restart
        // their videos.
        collection = new ArrayList<>();
        collection.add(getResources().getString(R.string.objectRemoval));
        collection.add(getResources().getString(R.string.objectQuick));
        collection.add(getResources().getString(R.string.objectClone));
        adapter = new CustomPagerAdapter(this);
        viewPager.setAdapter(adapter);
        dotsIndicator.setViewPager(viewPager);
        super.onResume();
    }

    /**
     * Its View parameter fits the click-handler signature. apply writes asynchronously, so the
     * flag may reach disk after finish.
     */
    public void getStarted(View view) {
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(GET_STARTED, true);
        editor.apply();
        finish();
    }

    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        /**
         * Raw video resources by page position; getCount uses this length, so collection.get fails
         * if there are fewer captions.
         */
        int[] mResources = {
                R.raw.remove,
                R.raw.quick,
                R.raw.clone
        };


        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            final VideoView videoView = (VideoView) itemView.findViewById(R.id.videoView);
            final TextView textView = (TextView) itemView.findViewById(R.id.textView);
            // Builds an android.resource URI from the package name and the integer resource ID.
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + mResources[position]));
            // Playback begins once the video is prepared, and looping is switched on in
            // onPrepared.
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
            textView.setText(collection.get(position));

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires pager_item's root view to be a LinearLayout, or a
            // ClassCastException is thrown.
            container.removeView((LinearLayout) object);
        }
    }
}
