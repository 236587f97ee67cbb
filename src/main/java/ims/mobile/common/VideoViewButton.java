/*
 * A VideoView that reports playback changes to a MediaControllerEx.VideoCtrlInterface and sizes
 * itself to fill the offered space while keeping the video's aspect ratio. start and resume report
 * start, while pause, suspend and stopPlayback report pause. setVideoCtrlInterface must be called
 * before any of these, because vcf is used without a null check. onMeasure takes the video's
 * natural size from the superclass, picks a target box through getPrefSize, then shrinks one side
 * to match the video.
 */
package ims.mobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewButton extends VideoView
{
    private static final boolean FORCE_FULL_WIDTH = false;

	/**
	 * When true, each measuring step is written to the debug log.
	 */
	private boolean debugLayout = false;
	
	private MediaControllerEx.VideoCtrlInterface vcf;
	
	public VideoViewButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public VideoViewButton(Context context)
    {
        this(context, null);
    }

    public VideoViewButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public void setVideoCtrlInterface(MediaControllerEx.VideoCtrlInterface vcf) {
    	this.vcf = vcf;
    }

    @Override
    public void stopPlayback() {
    	super.stopPlayback();
    	vcf.pause();
    }
    
    @Override
    public void start() {
    	super.start();
    	vcf.start();
    }
    
    @Override
    public void pause() {
    	super.pause();
    	vcf.pause();
    }
    
	@Override
    public void suspend() {
    	super.suspend();
    	vcf.pause();
    }
    
	@Override
    public void resume() {
    	super.resume();
    	vcf.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
                        
        // Passing UNSPECIFIED makes super.onMeasure report the video's own dimensions instead of
        // clamping them to the parent.
        int widthMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
        int heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMeasure, heightMeasure);

        int videoWidth = getMeasuredWidth();
        int videoHeight = getMeasuredHeight();
        
        if(debugLayout) {
        	DebugMessage.println("widthSpec:" + MeasureSpec.toString(widthMeasureSpec) + " heightSpec:" + MeasureSpec.toString(heightMeasureSpec));
        	DebugMessage.println("video:" + videoWidth + "x" + videoHeight + " view:" + width + "x" + height);
        }
        
        width = getPrefSize(videoWidth, widthMeasureSpec, false);
        height = getPrefSize(videoHeight, heightMeasureSpec, true);
        if(debugLayout) DebugMessage.println("result:" + width + "x" + height);
        // keep the video's aspect ratio inside the chosen size
        if (videoWidth > 0 && videoHeight > 0) {
            
        	// Cross-multiplication compares the ratios without division. For a 1000x1000 box and a
        	// 1920x1080 video, 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562.
        	if (videoWidth * height < width * videoHeight) {
        		if(debugLayout) DebugMessage.println("image too wide, correcting");
        		width = height * videoWidth / videoHeight;
        	} else 
        	if (videoWidth * height > width * videoHeight) {
        		if(debugLayout) DebugMessage.println("image too tall, correcting");
        		height = width * videoHeight / videoWidth;
        	} else 
        	{
        		DebugMessage.println("aspect ratio is correct: " + 
        		width+"/"+height+"="+
        		videoWidth+"/"+videoHeight);
        	}
        }
        if(debugLayout) DebugMessage.println("setting size: " + width + "x" + height);
        setMeasuredDimension(width, height);
    }
    
	/**
	 * UNSPECIFIED and EXACTLY take the spec size. AT_MOST takes the full spec size for height but
	 * the smaller of video and spec for width, so a 640-wide video under a 1080 AT_MOST width
	 * stays 640.
	 */
	private int getPrefSize(int size, int measureSpec, boolean isHeight) {
		int result = size;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:// 0
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:// 0x80000000
			if(isHeight) result = specSize;
			else result = Math.min(size, specSize);
			break;
		case MeasureSpec.EXACTLY:// 0x40000000
			result = specSize;
			break;
		}

		return result;
	}

}
