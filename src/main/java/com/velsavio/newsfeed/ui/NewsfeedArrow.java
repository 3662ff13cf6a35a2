/*
 * Shows a button as a stroked chevron that points left or right, depending on the left_arrow XML
 * attribute. onMeasure gives it a fixed size from the dp constants in NewsfeedUtils. onSizeChanged
 * builds the chevron path and positions the view vertically around centerY. onDraw draws nothing
 * until one of the setStyle overloads has run, and adds a light grey overlay while the button is
 * pressed. The overload that takes a callback installs a touch listener that runs the callback as
 * soon as the finger touches down.
 */
package com.velsavio.newsfeed.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.velsavio.mccharon.R;
import com.velsavio.newsfeed.NewsfeedStyleAndroid;
import com.velsavio.newsfeed.NewsfeedUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class NewsfeedArrow extends AppCompatButton
{
    private Path arrowPath;
    private Paint arrowPaint;
    private Paint clickPaint;

    /**
     * When true, the stroke starts near the right edge and its tip points left; otherwise it
     * starts near the left edge and points right.
     */
    protected boolean isLeftArrow;
    
    /**
     * Stays false until a setStyle overload runs; onDraw checks it before drawing anything.
     */
    private boolean styleIsSet;
    /**
     * centerY is the requested vertical center in the parent's coordinates; viewHeight is zero
     * until the first measure pass.
     */
    int viewWidth, viewHeight, centerY;
    float margin, arrowWidth, arrowHalfHeight;
    private int arrowColor;

    public NewsfeedArrow(Context context, AttributeSet attrs)
    {        
        super(context, attrs);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.newsfeed_arrow);
        isLeftArrow = attributes.getBoolean(R.styleable.newsfeed_arrow_left_arrow, false);
        // A TypedArray must be recycled after use.
        attributes.recycle();
        
        styleIsSet = false;

        // 2.5 × 1.5 dp, so the arrow stroke is 3.75 dp thick.
        float strokeWidth = 2.5f * NewsfeedUtils.DEFAULT_BUTTON_ICON_STROKE_WIDTH;

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint.setStrokeCap(Paint.Cap.ROUND);
        arrowPaint.setStrokeWidth(strokeWidth);
     
        clickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clickPaint.setStyle(Paint.Style.STROKE);
        clickPaint.setStrokeJoin(Paint.Join.ROUND);
        clickPaint.setStrokeCap(Paint.Cap.ROUND);
        // Same geometry as arrowPaint, so the light grey copy covers the arrow exactly while the
        // button is pressed.
        clickPaint.setColor(Color.LTGRAY);
        clickPaint.setStrokeWidth(strokeWidth);

        arrowPath = new Path();
    }

    public void setStyle(NewsfeedStyleAndroid aStyle, Callable<Void> clickCallback)
    {
        setStyleFields(aStyle);

        setClickCallback(clickCallback);
        // Also makes the button clickable.
        setClickable(true);
    }

    private void setClickCallback(Callable<Void> clickCallback)
    {   // Simulate a click using a touch listener.
        this.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the down and up actions are handled; the callback runs on press, not on
                // release, and any exception it throws is printed and ignored.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if(clickCallback != null)
                        {
                            try {
                                clickCallback.call();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Redraws so onDraw can show the pressed overlay.
                        invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        // After release, redraws on the UI thread 100 ms later and ends the timer's
                        // thread; getContext() must be an Activity for this cast.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                timer.cancel();
                                ((Activity)getContext()).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        invalidate();
                                    }
                                });
                            }
                        }, 100L);
                        break;
                }
                
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs and updates the pressed state that onDraw reads.
                return false;
            }
        });
    }
    
    public void setCenterY(int y){
        centerY = y;
        // Before the first measure this uses a height of zero; onSizeChanged repeats this
        // placement once the real height is known.
        setY(centerY - viewHeight / 2);
    }

    public void setStyle(NewsfeedStyleAndroid aStyle)
    {
        setStyleFields(aStyle);
    }

    private void setStyleFields(NewsfeedStyleAndroid aStyle)
    {
        // The color changes only when both hex strings are non-empty; otherwise the paint keeps
        // its current color, which is black if it was never set. Color.parseColor throws on a
        // string it cannot parse.
        if(!aStyle.buttonBackgroundHexColor.isEmpty() && !aStyle.arrowHexColor.isEmpty())
        {
            arrowColor = Color.parseColor(aStyle.arrowHexColor);
            arrowPaint.setColor(arrowColor);
        }
        
        // Set even when no color was applied, so the arrow is drawn anyway.
        styleIsSet = true;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        margin = NewsfeedUtils.DEFAULT_ARROW_MARGIN;
        arrowWidth = NewsfeedUtils.DEFAULT_ARROW_WIDTH;

        // At density 1 the margin is 11 px and the arrow is 5 px wide, so the ideal width is 3.5 ×
        // 16 = 56 px and the height is 2.4 × 5 × 2 × 5.95 = 142 px after truncation;
        // heightMeasureSpec is ignored.
        float idealWidth = 7 * (margin + arrowWidth) / 2.0f;
        float idealHeight = 2.4f * arrowWidth * 2.0f * 5.9500003f;

        // The width is limited to the available width; the height is not limited.
        viewWidth = (int) (idealWidth > maxWidth ? maxWidth : idealWidth);
        // The chevron spans 4 × arrowWidth vertically, 20 px at density 1.
        arrowHalfHeight = 2 * arrowWidth;
        viewHeight = (int) idealHeight;

        setMeasuredDimension(viewWidth, viewHeight);
    }
    
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int old_width, int old_height)
    {
        super.onSizeChanged(newWidth, newHeight, old_width, old_height);

        setY(centerY - viewHeight / 2);

        // Set arrow shape
        float centerY = newHeight / 2;

        // This centerY is a local value in view coordinates, half the new height in whole pixels,
        // and it shadows the field.
        float startX = isLeftArrow ? newWidth - margin : margin;
        float endX = isLeftArrow ? newWidth - margin - arrowWidth: margin + arrowWidth;

        float startY = centerY - arrowHalfHeight;
        float endY = centerY + arrowHalfHeight;

        // The path is rebuilt for each new size, so the arrow follows the current width.
        arrowPath = new Path();
        arrowPath.moveTo(startX, startY);
        arrowPath.lineTo(endX, centerY);
        arrowPath.lineTo(startX, endY);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (styleIsSet)
        {
            canvas.drawPath(arrowPath, arrowPaint);
            // Drawn over the normal arrow, so it is visible only while the button is pressed.
            if (isPressed()) canvas.drawPath(arrowPath, clickPaint);
        }
    }
}
