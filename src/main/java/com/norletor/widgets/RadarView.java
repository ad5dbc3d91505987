/*
 * Draws pulsing concentric circles behind a small card that shows an avatar, a name and a model.
 * An ObjectAnimator drives the "currentProgress" property through a custom evaluator; each update
 * calls setCurrentProgress, which invalidates the view, and onDraw then redraws the rings with
 * radii and alphas derived from that progress. start() and stop() guard the animator with the
 * animating flag, and detaching from the window stops it. bindUser fills the card from a
 * DeviceInfo.
 */
package com.norletor.widgets;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.anyness.ServerUrls;
import com.norletor.apdatacable.DeviceInfo;

public class RadarView extends RelativeLayout
{
    private LayoutInflater inflater;

    private Paint paint;
    private boolean animating = false;
    private int currentProgress = 0;
    private ObjectAnimator animator;

    /**
     * Number of rings. onDraw spaces them 100 / ringCount progress units apart, which is 25 for 4
     * rings.
     */
    private int ringCount = 4;
    /**
     * Animator duration in ms. The evaluator also reads it, so ring speed depends only on elapsed
     * time and speed.
     */
    private int duration = 1000000;
    /**
     * A value of 1 makes the rings shrink toward the centre; any other value, including the
     * default 2, makes them grow.
     */
    private int mode = 2;
    /**
     * Milliseconds per progress unit: at 30, progress climbs 100 units every 3000 ms.
     */
    private int speed = 30;

    /**
     * Starting value only; initViews replaces centerX, centerY and maxRadius with density-scaled
     * sizes.
     */
    private int centerX = 100; //圆心x坐标
    private int centerY = 100; //圆心y坐标
    private int maxRadius = 100; //最大半径

    private TextView nameView; //用户名
    private TextView modelView; //用户型号
    private CircularImageView avatarView; //用户头像

    public RadarView(Context context)
    {
        super(context);
        // initAnimator reads duration and progressEvaluator, which are field initializers and so
        // are already set when the constructor body runs.
        initPaint();
        initAnimator();
        initViews(context);
    }

    private void initPaint()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.orange_4));
    }

    private void initAnimator()
    {
        // The animator finds the property by name through reflection, so renaming
        // getCurrentProgress or setCurrentProgress breaks it. progressEvaluator ignores the 0 and
        // 100 bounds given here.
        animator = ObjectAnimator.ofInt(this, "currentProgress", 0, 100);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.setEvaluator(progressEvaluator);
        animator.setDuration(duration);
    }

    public void start()
    {
        // The flag keeps repeated calls from restarting an animator that is already running.
        if(!animating)
        {
            animator.start();
            animating = true;
        }
    }

    public void initViews(Context context)
    {
        // RelativeLayout skips onDraw by default, so without this call no ring is drawn. At
        // density 2.0 the lines below put the centre at (116, 36) px with a largest radius of 36
        // px, so the biggest ring just touches the top edge.
        this.setWillNotDraw(false);
        //水纹圆圆心x坐标
        centerX = (int) (58 * getResources().getDisplayMetrics().density);
        //水纹圆圆心y坐标
        centerY = (int) (18 * getResources().getDisplayMetrics().density);
        //水纹圆最大半径
        maxRadius = (int) (18 * getResources().getDisplayMetrics().density);

        inflater = LayoutInflater.from(context);
        // Attaching the inflated layout to this view makes the card views children that are drawn
        // over the rings.
        View rootView = inflater.inflate(R.layout.direct_host_view, this, true);
        avatarView = (CircularImageView)rootView.findViewById(R.id.radaruser_img);
        nameView = (TextView)rootView.findViewById(R.id.radaruser_name);
        modelView = (TextView)rootView.findViewById(R.id.radaruser_model);
    }

    public void bindUser(DeviceInfo user){
        // Does nothing if any of the three views was not found or if user is null.
        if(avatarView != null && nameView != null && modelView != null && user != null){

            //绑定头像
            if(TextUtils.isEmpty(user.getAvatar())){
                // A null or empty avatar gets a local resource from SdcUtils.randomAvatarResource
                // instead of a network load.
                int avatarResource = SdcUtils.randomAvatarResource();
                avatarView.setImageResource(avatarResource);
            }else{
                // Shows a loading image while fetching, shows a default avatar for an empty URI or
                // a failed load, and caches the result in memory and on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.avatar_image_loading)
                        .showImageForEmptyUri(R.drawable.conn_user_avatar_1)
                        .showImageOnFail(R.drawable.conn_user_avatar_1)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(ServerUrls.buildAvatarUrl(user.getAvatar(), ""), avatarView, options);
            }

            //绑定名字和型号
            nameView.setText(user.getUsername());
            modelView.setText(user.getIntro());

            //绑定连接状态
            if(user.getState() == 1){
                // Only state 1 turns the name green; every other state makes it white.
                nameView.setTextColor(getResources().getColor(R.color.green));
            }else{
                nameView.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }
    }
    
    public void stop()
    {
        if(animating)
        {
            animator.end();
            // Clearing the flag lets a later start() run the animator again.
            animating = false;
        }
    }

    public boolean isAnimating()
    {
        return animating;
    }

    public int getCurrentProgress()
    {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress)
    {
        this.currentProgress = currentProgress;
        // Every animator update lands here, and invalidate schedules onDraw for the next frame.
        invalidate();
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops the endlessly repeating animator once the view leaves its window.
        if(isAnimating())
            this.stop();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        for(int index = 0; index < ringCount; index++)
        {
            // Integer maths throughout. For example, currentProgress 10 gives ring progress values
            // 10, 35, 60 and 85; ring 1 then has radius maxRadius*35/100 and alpha 255-89 = 166,
            // so each ring fades as it grows.
            int progress = (currentProgress + index * 100 / ringCount) % 100;
            if (mode == 1)
                progress = 100 - progress;
            paint.setAlpha(255 - 255 * progress / 100);
            canvas.drawCircle(centerX, centerY, maxRadius * progress / 100, paint);
        }

        // The ViewGroup draws its children later in dispatchDraw, so the card stays on top
        // whatever order is used here.
        super.onDraw(canvas);
    }
    
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }
    
    private TypeEvaluator progressEvaluator = new TypeEvaluator()
    {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue)
        {
            // Under the linear interpolator, duration*fraction is the elapsed time in ms, so the
            // result is elapsed/speed mod 100. For example, 1500 ms gives 50 and 3000 ms wraps
            // back to 0. The float result becomes an int before it reaches setCurrentProgress.
            return duration * fraction / speed %100;
        }
    };

}
