package com.bravezo;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A carousel post: its pages (carouselItems) in a ViewPager; a video page plays in place. Repost
 * shares the page on screen.
 */
public class CarouselDetailsProgram extends ImageDetailsProgram {

    ViewPager pager;

    @Override
    void showMedia() {
        pager = findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return item.carouselItems.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(CarouselDetailsProgram.this);
                Picasso.with(CarouselDetailsProgram.this).load(item.carouselItems.get(position).imageUrl).into(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                stopVideo();
            }
        });
        stopVideo();
    }

    @Override
    int currentPage() {
        return pager.getCurrentItem();
    }
}
