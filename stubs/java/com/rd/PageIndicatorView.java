/*
 * Stand-in for PageIndicatorView (com.rd.PageIndicatorView), written from NavigationActivity: it draws one dot
 * per page of the ViewPager it is bound to (setViewPager), the current one marked, and follows page changes;
 * setRadius sets the dots' radius in dp.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int selected;
    private int radiusDp = 6;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * This stub hands attrs only to View and reads no indicator attributes from XML, unlike the
     * library, which reads its own piv_ attributes such as radius and colors.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Une los puntos a las páginas del ViewPager y sigue sus cambios de página. */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        selected = pager != null ? pager.getCurrentItem() : 0;
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selected = position;
                    invalidate();
                }
            });
        }
        requestLayout();
        invalidate();
    }

    /** Radio de los puntos, en dp. */
    public void setRadius(int radiusDp) {
        this.radiusDp = radiusDp;
        requestLayout();
        invalidate();
    }

    private int count() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    private float radius() {
        return radiusDp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = Math.max(count(), 1);
        float r = radius();
        int width = (int) Math.ceil(count * 2 * r + (count - 1) * 2 * r) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * r) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) return;
        float r = radius();
        float total = count * 2 * r + (count - 1) * 2 * r;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + r;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int page = 0; page < count; page++) {
            // The colors are fixed in this stub, while the library lets the selected and
            // unselected colors be set.
            paint.setColor(page == selected ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + page * 4 * r, y, r, paint);
        }
    }
}
