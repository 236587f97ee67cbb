/*
 * Shows a question's answers as a grid of image buttons and keeps the chosen one in the selected
 * list. getAnswersSet builds the stored result from that list and readAns restores it. initGUI
 * fills answers from the ordered answers the skip logic allows, loads the check bitmap and builds
 * the grid, so the grid mode and check image properties must be set before it runs. ImgAdapter
 * draws each answer's image, with the check overlay when selected. onItemClick updates the
 * selection, runs the after-script and may advance, and onMeasure recomputes button sizes when the
 * width changes.
 */
package ims.mobile.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.layouts.ExpandableHeightGridView;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class ImgSingleQuest extends AbstractQuest  implements AdapterView.OnItemClickListener{
	//grid to display images
	protected ExpandableHeightGridView grid;
	
	//current answer list for display in grid
	protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
	
	//selected answers
	protected ArrayList<MDAnswer> selected = new ArrayList<MDAnswer>();
	
	//number of columns
	private int colCount = 0;
	
	//button dimensions 
	private int buttonWidth 	= Utils.getPixels(getProjectActivity(),100);
	/**
	 * Both sizes start at Utils.getPixels of 100. They are replaced by
	 * setButtonWidth/setButtonHeight and, in column or proportional mode, by onMeasure.
	 */
	private int buttonHeight 	= Utils.getPixels(getProjectActivity(),100);
	/**
	 * Null leaves buttons with their default background.
	 */
	private Color buttonColor 	= null;
	
	//checkbox images
	private Bitmap check;
	
	//resource for checkbox image
	private String checkImg = "";
	
	//image position in button
	private String textAlign 	= "bottom";
	
	//isColumnNumber is true if width is defined by percentage w.r.t. to screen width
	private boolean isColumnNumber=false;
	
	//proportional height (1.0 = 100%)
	private Double proportionalHeight = null;

	
    public ImgSingleQuest(ScreenForm form, MDQuestion question) {
		super(form,question);
	}
    
    
	@Override
	public void setProperty(String property, String value) {
		// Every property goes to the superclass first. The keys here match case-sensitively, so
		// alignment must be spelled "textalign".
		super.setProperty(property, value);
		if(property.equals("checkImg"))
			setCheckImg(value);
		else if(property.equals("buttonWidth"))
			setButtonWidth(value);
		else if(property.equals("buttonHeight"))
			setButtonHeight(value);
		else if(property.equals("textalign"))
			setTextAlign(value);
	}


	/** {@inheritDoc} */
	@Override
	public void initGUI() {
		DebugMessage.println("sq",1);
		super.initGUI();

		//add question's answers to the answers collection
		//it is necessary to exclude other and exclusive answer
		answers.clear();
		// Both lists are reset, so the grid starts with no selection.
		selected.clear();
		MDAnswer[] orderAnswers = getOrderAnswers();
		for (int i=0; i < orderAnswers.length; i++) {
			MDAnswer ans = orderAnswers[i];
            // Only answers the skip logic allows are added. addAnswer throws for other or
            // exclusive answers, so such answers cannot appear in this grid.
            if (SkipAskImpl.askAnswer(getScreen().getScreen(),getQuestion(),ans))
                addAnswer(ans);
		}
		
		//load  image used in multiselect question
		loadCheckBmp();
		
		//create and initiallize grid control
		grid = new ExpandableHeightGridView(getProjectActivity());
	    grid.setExpanded(true);
	    grid.setAdapter(new ImgAdapter());
	    grid.setOnItemClickListener(this);
	    
	    // A percentage width gives a fixed column count stretched to fill the row, with
	    // buttonWidth recomputed in onMeasure. Otherwise as many fixed-width columns fit as
	    // possible, with the spare room spread as spacing.
	    if(isColumnNumber){
		    grid.setNumColumns(colCount);
		    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	    }else{
		    grid.setColumnWidth(getButtonWidth());
		    grid.setNumColumns(GridView.AUTO_FIT);
		    grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
	    }
	    
	    // Rows and columns are separated by twice this margin.
	    int margin = Utils.getPixels(getProjectActivity(),4);
	    grid.setVerticalSpacing(margin*2);
	    grid.setHorizontalSpacing(margin*2);
	    addView(grid);
	}

	public void onItemClick(AdapterView<?> adapter, View v, int pos,long id) {
		//v = return from getView
		MDAnswer ans = answers.get(pos);
		DebugMessage.println("id "+v.getId()+" <-> "+id+" ans:"+ans,1);
		setSelected(ans);
		// fire the changed event
		setChanged();
		// call script after answer and go next subquest depending of result cont
		if (onAfter())
			if (isGoNext()) next();
	}

	public boolean checkCanGo() {
		// Fails only for a required question with nothing selected.
		if (isAnswerRequired() && (selected.size()==0))
			return false;
		return true;
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wp=getWidth();
		int w=View.MeasureSpec.getSize(widthMeasureSpec);
		int h=View.MeasureSpec.getSize(heightMeasureSpec);
		DebugMessage.println("old width:"+wp+" spec width:"+w+" spec height:"+h);
		// getWidth is the previous width (0 before the first layout), so sizes change only when
		// the offered width differs. Example: width 1000, padding 20 on each side and 4 columns
		// give buttonWidth 240, and proportionalHeight 0.75 then gives height 180.
		if (wp!=w){
			// set buttonWidth by number of columns
			if(isColumnNumber)
				buttonWidth = (w - getPaddingLeft() - getPaddingRight()) / colCount;
			//Changing button height by proportional height defined by percentage
			if(proportionalHeight!=null)
				buttonHeight = (int) Math.round(buttonWidth*proportionalHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	/** Add answer to answers collection. */
	public void addAnswer(MDAnswer ans) {
		// Each rejection throws an exception carrying this control.
		if (ans instanceof MDOtherAnswer)
			throw new OtherException(this);
		if (ans instanceof MDExclAnswer)
			throw new ExcludeException(this);
		answers.add(ans);
	}

	/** Vrati kolekciu odpovedi otazky section. */
	public MDAnswer[] getAnswers() {
		return answers.toArray(new MDAnswer[0]);
	}

	public void setSelected(MDAnswer ans) {
		// A new answer drops any earlier one and resets latency under the null key. Tapping the
		// already selected answer keeps it selected. The grid is redrawn either way so check marks
		// update.
		if (!isSelected(ans)){
			clear();
			selected.add(ans);
			setLatency(null,null);
		}
		grid.invalidateViews();
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		// Builds one record per selected answer: the code, the code as response text, the current
		// time, and the latency from getLatencyEx, which the subclass keys per answer. Returns
		// null, not an empty array, when nothing is selected.
		if ((selected.size() != 0) ){
			ArrayList<MDSetAnswer> ret=new ArrayList<MDSetAnswer>();
			for(int i=0;i<selected.size();i++){
				MDAnswer ans = selected.get(i);
				MDSetAnswer asw = new MDSetAnswer();
				asw.code = ans.getCode();
				asw.response = String.valueOf(ans.getCode());
				asw.time = SystemClock.currentTimeMillis();
				asw.latency = getLatencyEx(ans);
				ret.add(asw);
			}
			return ret.toArray(new MDSetAnswer[0]);
		}
		return null;
	}

	/** Vracia cas potrebny na odpoved. */
	protected int getLatencyEx(MDAnswer ans) {
		return super.getLatency(null,null);
	}

	@Override
	protected void readAns() {
		// Stored codes with no matching answer are skipped. Each match goes through setSelected,
		// so here the last stored answer wins, while the toggling subclass adds each one.
		MDSetAnswer[] msa = getStore(getStoreKey());
		if (msa != null){
			for (int i=0; i<msa.length; i++) {
				MDAnswer ans = getQuestion().getAnswerForCode(msa[i].code);
				if (ans != null) {
					if (ans instanceof MDOtherAnswer) throw new IllegalArgumentException();
					readLatency(ans,msa[i].latency);
					setSelected(ans);
				}
			}
		}
	}

	private void readLatency(MDAnswer ans,int latency) {
		// Single questions keep one latency under the null key and others keep one per answer,
		// matching the keys getLatencyEx reads here and in the multiple-choice subclass.
		if (getQuestion().isSingle())
			readLatency(null,null,latency);
		else
			readLatency(null,ans,latency);
	}	

	public boolean isSelected(MDAnswer ans) {
		return selected.contains(ans);
	}
	
	@Override
	public void clear() {
		selected.clear();
		grid.invalidateViews();
	}

	@Override
	protected void set(MDSubQuest sq, String ansCode) {
		super.set(sq,ansCode);
		// In init mode only the store changes, and an empty code erases it. Otherwise an empty
		// code clears the selection and marks a change, and every call persists and repaints.
		if (isInit()){
			if (ansCode.equals(""))
				setStore(getStoreKey(),null);
		}
		else{
			if (ansCode.equals("")){
				setChanged();
				clear();
			}
			storeAns();
			repaint();
		}
	}

	@Override
	protected void set(MDSubQuest sq, MDAnswer ans) {
		super.set(sq,ans);
		// In init mode the store becomes a one-element array, replacing any earlier answer.
		// Otherwise the answer is selected on screen and then stored.
		if (isInit()){
			MDSetAnswer asw = new MDSetAnswer();
			asw.code = ans.getCode();
			asw.response = String.valueOf(ans.getCode());
			asw.time = SystemClock.currentTimeMillis();
			asw.latency = getLatency(null,null);
			setStore(getStoreKey(),new MDSetAnswer[]{asw});
		}
		else{
			setChanged();
			setSelected(ans);
			storeAns();
			repaint();
		}
	}    
    
	
	
    ////////////////////////////////
	// getter & setter
    //////////////////////////////// 

	public int getButtonWidth() {
		return buttonWidth;
	}

	public void setButtonWidth(String btnWidth) {
		//setting number of columns
		if (btnWidth.contains("%") && Utils.StrToInt(btnWidth.replace("%", ""))<=100){
			colCount = 100/Utils.StrToInt(btnWidth.replace("%", ""));
			isColumnNumber = colCount>0;
		}
		else{
			//setting width by pixels
			isColumnNumber=false;
			int w = Utils.StrToInt(btnWidth.contains("px")?btnWidth.replace("px", ""):btnWidth);
			if (w!=-1) buttonWidth = Utils.getPixels(getProjectActivity(),w);
		}
	}

	public int getButtonHeight() {
		return buttonHeight;
	}

	public void setButtonHeight(String btnHeight) {
		// setting height by percent 
		if (btnHeight.contains("%")){
			int h = Utils.StrToInt(btnHeight.replace("%", ""));
			if (h!=-1) proportionalHeight=h*1.0d/100d;
		}
		else{
			//setting height by pixels
			int h = Utils.StrToInt(btnHeight.contains("px")?btnHeight.replace("px", ""):btnHeight);
			if (h!=-1) buttonHeight = Utils.getPixels(getProjectActivity(),h);
		}
	}
	
	/** Loads the bitmap drawn over selected answers. */
	public void loadCheckBmp(){
		// Reads checkImg as given by setCheckImg, so that property must be set before initGUI
		// calls this.
		check=Utils.getBitmapFromAssets(getProjectActivity(),checkImg,R.drawable.check,-1,-1);
	}

	public void setCheckImg(String checkImg) {
		this.checkImg = checkImg;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		// Null or empty input keeps the previous value, initially "bottom".
		if(textAlign!=null && !textAlign.equals(""))
			this.textAlign = textAlign;
	}

	public Color getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(Color buttonColor) {
		this.buttonColor = buttonColor;
	}

	/**
	 * Serves one button per entry of answers, in list order, so positions match the indexes
	 * onItemClick uses.
	 */
	public class ImgAdapter extends BaseAdapter{
		@Override
		public boolean isEnabled(int pos) {
			MDAnswer ans = answers.get(pos);
			// Separators are drawn but cannot be clicked.
			return !(ans instanceof MDSepAnswer) && super.isEnabled(pos);
		}
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
	    	MDAnswer ans = answers.get(pos);
			Button btn = (Button) v;
			// A recycled view is reused only when its id equals this position, because the text is
			// set only when a button is created.
			if (btn == null || btn.getId() != pos){
				btn = new AppCompatButton(getProjectActivity());
				btn.setPadding(8,8,8,8);
				btn.setId(pos);
				if (ans instanceof MDSepAnswer){
					btn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				}
				else
				{
					if(getButtonColor()!=null)
							btn.setBackgroundColor(getButtonColor().getRGB());					
					// The button takes no touch itself, so the tap reaches the grid's item click
					// listener.
					btn.setFocusable(false);
					btn.setClickable(false);
				}
				// With "none" the button shows only its image.
				if(!getTextAlign().equals("none")){
					///////////////////////////////////////
					//setting properties
					btn.setTextColor(getForegroundColor().getRGB());
					btn.setTypeface(getFont().getTypeface());
					btn.setTextSize(getFont().getTextSize());
					btn.getPaint().setUnderlineText(getFont().isUnderline());
					btn.setText(Html.fromHtml(getContext(),getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
				}
			}
			// Set on every call, so sizes changed by onMeasure also reach reused buttons.
			btn.setLayoutParams(new AbsListView.LayoutParams(getButtonWidth(), getButtonHeight()));
			// //////////////////////////
			// setting image
			// //////////////////////////
			if (!(ans instanceof MDSepAnswer)){
				Bitmap bm;
				boolean imgCenterHorizontal = getTextAlign().equals("none");
				boolean imgCenterVertical = false;
				try{
					DebugMessage.println("load assets img:" + ans.getImg());
					bm=Utils.getBitmapFromAssets(getProjectActivity(),ans.getImg(),R.drawable.image,getButtonWidth(), getButtonHeight());
					int imgH=bm.getHeight();
					int imgW=bm.getWidth();
					int margin = Utils.getPixels(getProjectActivity(),10);
					// An image larger than the button less the margin is shrunk by the larger of
					// its two ratios, which keeps its aspect ratio. Example: with a 200x200 button
					// and a margin of 10 the limit is 190x190. A 380x285 image gives ratios 1.5
					// and 2.0, so it becomes 190x142.
					if(imgH>getButtonHeight()-margin || imgW>getButtonWidth()-margin){
						float pr1 = (float) imgH/(float)(getButtonHeight()-margin);
						float pr2 = (float) imgW/(float)(getButtonWidth()-margin);
						float pr = (pr1>pr2)?pr1:pr2;
						imgH = (int) ((float) imgH/pr);
						imgW = (int) ((float) imgW/pr);
						bm = Bitmap.createScaledBitmap(bm, imgW, imgH, false);
						
						// With no text, a width-limited image goes to the left slot and a
						// height-limited one to the top. An unscaled image stays in the top slot.
						if(getTextAlign().equals("none")){
								imgCenterVertical = (pr!=pr1);
								imgCenterHorizontal = (pr==pr1);
						}
					}
				}catch (Exception e){
					// Any load or scaling failure falls back to R.drawable.image.
					DebugMessage.println(e);
					bm=BitmapFactory.decodeResource(getResources(),R.drawable.image);
				}
				//
				// image for selected answer
				//				
				try {
					//draw bitmap with img an selection check if it is selected
					if (isSelected(ans)) {
						// The check bitmap is drawn at the centre of a copy of the image using
						// integer offsets. A 190x142 image with a 64x64 check gives offsets 63 and
						// 39. A failure is only logged, and the plain image is used.
						Bitmap cs = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),Bitmap.Config.ARGB_8888);
						Canvas comboImage = new Canvas(cs);
						// paint the bitmap/image
						float left = 0.0f, top = 0.0f;
						comboImage.drawBitmap(bm, left, top, null);
						// calculate l & t for check bitmap
						float nleft = (cs.getWidth() - check.getWidth()) / 2;
						float ntop = (cs.getHeight() - check.getHeight()) / 2;
						comboImage.drawBitmap(check, nleft, ntop, null);
						bm = cs;// replace by image in combo
					}
				} catch (Exception e) {
					DebugMessage.println(e);
				}
				Drawable img = new BitmapDrawable(getResources(),bm);
				// The slots are left, top, right and bottom. "right" puts the image left of the
				// text, "bottom" puts it on top, "left" on the right and "top" at the bottom.
				btn.setCompoundDrawablesWithIntrinsicBounds(
					   (getTextAlign().equals("right") || imgCenterVertical)?img:null, 
					   (getTextAlign().equals("bottom") || imgCenterHorizontal)?img:null, 
					   (getTextAlign().equals("left"))?img:null, 
					   (getTextAlign().equals("top"))?img:null 
						);
			}	
			return btn;
		}
	
		@Override
		public final int getCount() {
			return answers.size();
		}
		@Override
		public final Object getItem(int pos) {
			return answers.get(pos);
		}
		@Override
		public final long getItemId(int pos) {
			// Ids are positions, matching the view ids set in getView.
			return pos;
		}
	}

	@Override
	public void close() {
		// Drops the grid, lists and strings, so methods that touch grid, answers or selected fail
		// after this.
		if (grid!=null){
			for(int i=0;i<grid.getChildCount();i++)
				grid.getChildAt(i).setOnClickListener(null);
			grid=null;
		}
		checkImg = null;
		textAlign 	= null;
		if (answers!=null){
			answers.clear();
			answers=null;
		}
		if (selected!=null){
			selected.clear();
			selected=null;
		}
		
	}
    
}
