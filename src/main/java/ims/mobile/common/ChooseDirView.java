/*
 * Shows an editable directory path with a folder button laid over its right end. Pressing the
 * button opens a ChooseFileDialog, and when that dialog is dismissed with a selection, the chosen
 * path is written into the text field. Measuring and layout are customised so the text field stops
 * where the button starts. getText and setText give the caller the current path string.
 */
package ims.mobile.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ims.mobile.lib.R;

public class ChooseDirView extends FrameLayout implements OnClickListener{

	private EditText text; 
	private ImageButton choose; 

	public ChooseDirView(Context context) {
		super(context);
		text = new EditText(context);
		text.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(text);
		choose = new ImageButton(context);
		Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
		choose.setImageBitmap(image);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		choose.setLayoutParams(params);
		choose.setOnClickListener(this);
		addView(choose);
		
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass measures both children and sets the height; only the width is
        // replaced afterwards.
        super.onMeasure(widthMeasureSpec,  heightMeasureSpec);
 
        // Calculate width of all elements
        int width = measureWidth(widthMeasureSpec);
 
        // Setting dimensions
        setMeasuredDimension(width, getMeasuredHeight());
    }
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keep the text field clear of the button
        text.layout(text.getLeft(), text.getTop(), getWidth()-choose.getWidth(), text.getBottom());
    }    

    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        // Determine the width depending on the mode
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
        	result = widthSize;
        } else {
        	// Without an exact width the view asks for room for the text field and the button side
        	// by side. For example, under AT_MOST 300 with widths 250 and 80, the sum 330 is
        	// capped to 300, while under UNSPECIFIED the 330 is kept.
        	result = Utils.measureWidth(text) + Utils.measureWidth(choose);
        	if (widthMode == MeasureSpec.AT_MOST) {
        		result = Math.min(result, widthSize);
        	}
        }
        return result;
    }


	public String getText() {
		return text.getText().toString();
	}

	public void setText(String dir) {
		text.setText(dir);
	}

	@Override
	public void onClick(View v) {
		if(v == choose){
			try {
                // The dialog is not given a start directory, so browsing begins at its default
                // root.
                ChooseFileDialog cfd = new ChooseFileDialog(getContext());
                cfd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DebugMessage.println("selected " + ((ChooseFileDialog)dialog).getSelected(), DebugMessage.MESSAGE);
						// getSelected stays null when the dialog was left with Cancel or closed,
						// so the text keeps its previous value.
						if(((ChooseFileDialog)dialog).getSelected() != null){
							setText(((ChooseFileDialog)dialog).getSelected().getPath());
						}
					}
				});
                cfd.show();
            } catch (Exception e) {
                DebugMessage.println(e);
            }
		}
		
	}

	
}
