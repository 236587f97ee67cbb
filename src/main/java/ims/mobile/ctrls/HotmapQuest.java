/*
 * Shows a question as a picture with tappable regions: each answer that the skip logic allows is
 * parsed into a rectangle, circle or polygon given in picture pixels, and a tap inside a region
 * drops a check-mark view there. Image paths come through setProperty, so they must be set before
 * initGUI loads the bitmaps and builds the region views on a background layout. onMeasure derives
 * the view-to-picture scale and makes every region and mark drop its cached scaled coordinates.
 * getAnswersSet turns marks into answer records plus "code#XxY" coordinate records, and readAns
 * replays those records as taps to restore marks.
 */
package ims.mobile.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OtherException;
import ims.mobile.common.Polygon;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HotmapQuest extends AbstractQuest implements View.OnTouchListener {
	private ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
	/**
	 * Hit regions kept parallel to answers: index i here belongs to answers index i, which
	 * ansForCmp and cmpForAns depend on.
	 */
	private ArrayList<Shape> cmp = new ArrayList<Shape>();
	/**
	 * Marks in tap order; getAnswersSet pairs mark i with otherAns entry i.
	 */
	private ArrayList<Mark> cmpPoint = new ArrayList<Mark>();
	/**
	 * View pixels per picture pixel, set in onMeasure; regions multiply their coordinates by it,
	 * and marks divide tap positions by it to store picture coordinates.
	 */
	private double proportion = 1;
	/**
	 * Replaced by the check bitmap's width in loadCheckImg; each Mark takes half of it as its draw
	 * offset and hit half-width.
	 */
	private int pointSize = 20;
	/**
	 * Other-answer entries get no region; their count caps how many marks setSelected allows, and
	 * their codes label the coordinate records.
	 */
	private ArrayList<MDAnswer> otherAns;
	/**
	 * Width of the asset read from its bounds only, so the scale stays relative to the coordinates
	 * written in the answers.
	 */
	private int picOrgWidth;
	private RelativeLayout background;
	private String src = null;
	private Drawable picture = null;
	private Bitmap check;
	private String checkImg;
	/**
	 * Touch-down position, compared on release to tell a tap from a drag.
	 */
	private float[] downPoint = new float[2];
	/**
	 * When true, tapping a region that already holds a mark moves that mark instead of adding a
	 * second one.
	 */
	private boolean oneClick = true;

	public HotmapQuest(ScreenForm target, MDQuestion question) {
		super(target, question);
	}

	@Override
	public void initGUI() throws OtherException, ExcludeException {
		super.initGUI();
		setPadding(0, 0, 0, 0);

		// The picture width read here must be known before the first measure computes the scale.
		loadImg();
		loadCheckImg();

		// Emptied so that a repeated build does not keep regions from an earlier one beside the
		// new ones.
		answers.clear();
		cmp.clear();
		cmpPoint.clear();
		if (otherAns != null)
			otherAns.clear();

		// Each child is drawn straight onto the parent canvas, skipping the offset and clipping
		// the framework normally applies, so regions and marks paint in the background's own
		// coordinates whatever their own bounds are.
		background = new RelativeLayout(getProjectActivity()) {
			@Override
			protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
				child.draw(canvas);
				return false;
			}
		};
		background.setOnTouchListener(this);
		background.setBackgroundDrawable(picture);
		background.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addView(background);

		MDAnswer[] oa = getOrderAnswers();

		// Only answers the skip logic lets through are built; other-answer entries are collected
		// separately instead of getting a region.
		for (MDAnswer ans : oa) {
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
				if (!(ans instanceof MDOtherAnswer)) {
					addAnswer(ans);
				} else {
					if (otherAns == null)
						otherAns = new ArrayList<MDAnswer>();
					otherAns.add(ans);
				}
			}
		}
	}

	private void loadImg() {
		InputStream is = null;
		try {
			is = getProjectActivity().openAsset(src);
			
			// The first decode reads only the bounds to get the stored width; the stream is then
			// rewound and decoded for real.
			TypedValue tv = new TypedValue();
			tv.density = TypedValue.DENSITY_DEFAULT;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResourceStream(getResources(), tv, is, null, opts);
			picOrgWidth = opts.outWidth;

			try {
				// If rewinding fails, the error is logged and the second decode is still
				// attempted.
				is.reset();
			} catch (IOException e) {
				DebugMessage.println(e);
			}
			
			opts.inJustDecodeBounds = false;
			DisplayMetrics dm = new DisplayMetrics(); 
			getProjectActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The longer screen side is passed as the target width.
			int width = Math.max(dm.widthPixels, dm.heightPixels);
			opts.inSampleSize = Utils.calculateInSampleSize(opts, width, -1);
			picture = Drawable.createFromResourceStream(getResources(), tv, is, null, opts);
		} catch (Exception e) {
			// On any failure the bundled photo drawable is used as the picture.
			DebugMessage.println(e.getMessage() + "", 3);
			try {
				picture = ContextCompat.getDrawable(getProjectActivity(), R.drawable.photo);
			} catch (Exception ee) {
				// do nothing
			}
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void loadCheckImg() {
		// Falls back to the bundled check resource when checkImg is not set or not found; the
		// bitmap's width becomes the mark size.
		check = Utils.getBitmapFromAssets(getProjectActivity(), checkImg, R.drawable.check, -1, -1);
		pointSize = check.getWidth();
	}

	public void setSrc(String val) {
		// A leading "./" or ".\" is stripped so the path is given relative to the asset root.
		if (val != null && val != "") {
			src = val;
			if (src.startsWith("./") || src.startsWith(".\\"))
				src = src.substring(2);
		}
	}

	public void setCheckImg(String val) {
		// Same path handling as setSrc, applied to the mark image.
		if (val != null && val != "") {
			checkImg = val;
			if (checkImg.startsWith("./") || checkImg.startsWith(".\\"))
				checkImg = checkImg.substring(2);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		int width = specSize;
		int height;

		// Width
		if (specMode == MeasureSpec.EXACTLY) {
			width = specSize;
		} else {
			width = picture.getIntrinsicWidth();
			if (specMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, specSize);
			}
		}
		
		// Example: a picture stored 1000 px wide in a 500 px view gives a scale of 0.5, so a rect
		// 100,100,300,200 is drawn at 50,50,150,100. Cached coordinates are reset only when the
		// value really changes.
		double oldproportion = proportion;
		proportion = width * 1D / picOrgWidth;
		if (oldproportion != proportion) {
			DebugMessage.println("oldProp:" + oldproportion + " proportion:" + proportion + " width:" + width + " pictureWidth:" + picture.getIntrinsicWidth() + " picOrgWidth:" + picOrgWidth);
			fireProportionChanged();
		}
		
		// Height keeps the drawable's aspect ratio, e.g. 800x600 at width 400 gives 300; both
		// sizes are then passed on as exact.
		height = picture.getIntrinsicHeight() * width / picture.getIntrinsicWidth();

		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	private void addAnswer(MDAnswer ans) {
		// A malformed answer text is logged and reported in a toast with its code; because the
		// region is added only after all numbers are parsed, the skipped answer leaves the two
		// parallel lists aligned.
		try {
			createCmpForAns(ans.getTxt(getProjectActivity().getProjectLocale()));
			answers.add(ans);
		} catch (Exception e) {
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_hotmap_ansError, String.valueOf(ans.getCode())), Toast.LENGTH_LONG).show();
		}
	}

	private void createCmpForAns(String ans) {
		// Text must start "label;shape;numbers", e.g. "Door;rect;10,20,110,80" gives corners
		// (10,20) and (110,80); "circle" takes x,y,r. The pattern is not anchored at the end, so
		// trailing text is ignored.
		RE re = new RE("^(.+?);(rect|circle|poly);([0-9,]+)");
		if (!re.match(ans))
			throw new IllegalArgumentException("HotMap: Bad format of answer: " + ans);

		String type = re.getParen(2);
		ArrayList<String> points = Utils.extractValues(re.getParen(3), ",");
		if (type.equals("rect")) {
			int x1 = Integer.valueOf(points.get(0));
			int y1 = Integer.valueOf(points.get(1));
			int x2 = Integer.valueOf(points.get(2));
			int y2 = Integer.valueOf(points.get(3));
			RectShape rectShape = new RectShape(getProjectActivity(), x1, y1, x2, y2);
			background.addView(rectShape);
			cmp.add(rectShape);
		} else if (type.equals("circle")) {
			int x = Integer.valueOf(points.get(0));
			int y = Integer.valueOf(points.get(1));
			int r = Integer.valueOf(points.get(2));
			CircleShape circleShape = new CircleShape(getProjectActivity(), x, y, r);
			background.addView(circleShape);
			cmp.add(circleShape);
		} else if (type.equals("poly")) {
			// Even positions are x and odd positions are y: "0,0,50,0,25,40" gives xs {0,50,25}
			// and ys {0,0,40}.
			int[] pointsx = new int[points.size() / 2];
			int[] pointsy = new int[points.size() / 2];
			int nx = 0;
			int ny = 0;
			for (int i = 0; i < points.size(); i++) {
				if (i % 2 == 0) {
					pointsx[nx] = Integer.valueOf(points.get(i));
					nx++;
				} else {
					pointsy[ny] = Integer.valueOf(points.get(i));
					ny++;
				}
			}
			PolygonShape polygonShape = new PolygonShape(getProjectActivity(), pointsx, pointsy);
			background.addView(polygonShape);
			cmp.add(polygonShape);
		} else
			throw new IllegalArgumentException("HotMap: Unknown shape type " + type);
	}

	protected MDAnswer ansForCmp(Shape view) {
		// Looks up the shared index in the parallel list; null when the region is not found.
		int index = cmp.indexOf(view);
		return index == -1 ? null : answers.get(index);
	}

	protected Shape cmpForAns(MDAnswer ans) {
		int index = answers.indexOf(ans);
		return index == -1 ? null : cmp.get(index);
	}

	@Override
	public boolean checkCanGo() {
		// Moving on is allowed when an answer is optional or at least one mark exists.
		return !isAnswerRequired() || cmpPoint.size() > 0;
	}

	@Override
	public void clear() {
		// Regions stay in place and are only deselected; every mark view is removed.
		for (Shape shape : cmp) {
			shape.selected = false;
			shape.invalidate();
		}
		for (Mark point : cmpPoint) {
			background.removeView(point);
		}
		cmpPoint.clear();
	}

	@Override
	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		// "oneclick" is true only for exactly "yes"; paths must be set here before initGUI runs.
		if (key.equals("img")) {
			setSrc(val);
		} else if (key.equals("checkImg")) {
			setCheckImg(val);
		} else if (key.equals("oneclick")) {
			oneClick = val.equals("yes");
		}
	}

	public void setPointLimit(int val) {
	}

	@Override
	public void close() {
		if (background != null) {
			background.setOnTouchListener(null);
			background = null;
		}
		if (answers != null) {
			answers.clear();
			answers = null;
		}
		if (cmp != null) {
			cmp.clear();
			cmp = null;
		}
		if (cmpPoint != null) {
			cmpPoint.clear();
			cmpPoint = null;
		}
		src = null;
		picture = null;
		check = null;
		if (otherAns != null) {
			otherAns.clear();
			otherAns = null;
		}
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		// Returns null with no marks. Each mark is matched to the first region containing its view
		// position; marks outside every region produce nothing. Marks in the same region share one
		// answer record whose latency is summed and whose time is refreshed.
		if (cmpPoint.size() != 0) {
			HashMap<Integer, MDSetAnswer> msas = new HashMap<Integer, MDSetAnswer>();
			MDAnswer ans;
			MDSetAnswer msa;
			MDSetAnswer mso;
			Point real;
			int otherCode = getMaxCode() + 1;
			for (int i = 0; i < cmpPoint.size(); i++) {
				ans = null;
				for (Shape view : cmp) {
					if (view.contains(cmpPoint.get(i).getPoint())) {
						ans = ansForCmp(view);
						break;
					}
				}
				
				if (ans != null) {
					if (!msas.containsKey(ans.getCode())) {
						msa = new MDSetAnswer();
						msa.code = ans.getCode();
						msa.response = ans.getTxt(getProjectActivity().getProjectLocale());
						msa.latency = getLatency(null, ans);
						msas.put(msa.code, msa);
					} else {
						msa = msas.get(ans.getCode());
						msa.latency = msa.latency + getLatency(null, ans);
					}
					msa.time = SystemClock.currentTimeMillis();
					
					// Each mark also gets a record "regionCode#XxY" in picture pixels, e.g.
					// "3#200x150". Its code is otherAns entry i's code or, without otherAns,
					// counts up from the highest answer code plus one: with a maximum code of 5,
					// two marks get 6 and 7.
					mso = new MDSetAnswer();
					ans = otherAns != null ? otherAns.get(i) : null;
					mso.code = (ans != null) ? ans.getCode() : otherCode++;
					real = cmpPoint.get(i).getRealCoord();
					mso.response = msa.code + "#" + real.x + "x" + real.y;
					mso.time = msa.time;
					mso.latency = msa.latency;
					msas.put(mso.code, mso);
				}
			}
			return msas.values().toArray(new MDSetAnswer[0]);
		}
		return null;
	}

	private int getMaxCode() {
		// Highest code among all the question's answers, or 0 when there are none or none is
		// positive.
		int code = 0;
		for (MDAnswer ans : getQuestion().getAnswers()) {
			if (ans.getCode() > code)
				code = ans.getCode();
		}
		return code;
	}

	@Override
	protected void readAns() {
		// Only coordinate records match the pattern; answer records are skipped. Points are scaled
		// to view pixels and replayed through setSelected like taps, e.g. at scale 0.5 "3#200x150"
		// becomes a tap at (100,75).
		MDSetAnswer[] msas = getStore(getStoreKey());
		if (msas != null) {
			for (MDSetAnswer msa : msas) {
				DebugMessage.println(msa.code + " -> " + msa.response);
				RE re = new RE("^(\\d+)#(\\d+)x(\\d+)$");
				if (re.match(msa.response)) {
					Point point = new Point(Utils.StrToInt(re.getParen(2)), Utils.StrToInt(re.getParen(3)));
					
					point.x = (int)Math.round(point.x * proportion);
					point.y = (int)Math.round(point.y * proportion);
					
					Shape shape = setSelected(point);
					if (shape != null) {
						readLatency(null, ansForCmp(shape), msa.latency);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;
		// Returning true on touch-down keeps the rest of the gesture coming to this listener.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			downPoint[0] = event.getX();
			downPoint[1] = event.getY();
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			DebugMessage.println("difference x:" + Math.abs(event.getX() - downPoint[0]) + " y:" + Math.abs(event.getY() - downPoint[1]));
			// A release more than 10 px from the press on either axis counts as a drag and changes
			// nothing.
			if ((Math.abs(event.getX() - downPoint[0]) > 10) || (Math.abs(event.getY() - downPoint[1]) > 10)) {
				return result;
			}
			
			if (!isActive())
				setActive();
			
			Point point = getPoint(event);
			Shape shape = setSelected(point);
			if (shape != null)
				setLatency(null, ansForCmp(shape));
			
			// Change and after-answer notifications run for every tap, even one that hit no
			// region.
			setChanged();
			onAfter();
			result = false;
		} else {
			result = false;
		}
		return result;

	}

	private Shape setSelected(Point point) {
		// A tap on an existing mark removes it, and its region stays selected only if another mark
		// lies in it. The method returns right after the removal, so iteration never continues
		// over the changed list.
		if (cmpPoint.size() > 0) {
			for (Mark mark : cmpPoint) {
				if (mark.contains(point)) {
					background.removeView(mark);
					cmpPoint.remove(mark);
					mark.shape.selected = hasMark(mark.shape);
					return null;
				}
			}
		}
		
		Shape selectedShape = null;
		// The first containing region in answer order wins where regions overlap.
		for (Shape shape : cmp) {
			if (shape.contains(point)) {
				selectedShape = shape;
				break;
			}
		}
		
		// The old mark is removed before the cap check, so moving a mark still works once the cap
		// is reached.
		if (oneClick) {
			for (Mark mark : cmpPoint) {
				if (mark.shape.equals(selectedShape)) {
					background.removeView(mark);
					cmpPoint.remove(mark);
					mark.shape.selected = false;
					break;
				}
			}
		}
		
		// With other answers present, marks are capped at their count; at the cap no mark is added
		// and null is returned.
		if (otherAns != null && cmpPoint.size() >= otherAns.size()) {
			selectedShape = null;
		} else if (selectedShape != null) {
			// The mark receives view coordinates and converts them to picture coordinates itself.
			Mark iv = new Mark(getProjectActivity(), point.x, point.y, selectedShape);
			cmpPoint.add(iv);
			background.addView(iv);
			selectedShape.selected = true;
		}
		return selectedShape;
	}

	private boolean hasMark(Shape shape) {
		for (Mark mark : cmpPoint) {
			if (mark.shape == shape)
				return true;
		}
		return false;
	}

	private Point getPoint(MotionEvent event) {
		// Padding is set to zero in initGUI, so this is normally the raw touch position.
		return new Point((int) (event.getX() - getPaddingLeft()), (int) (event.getY() - getPaddingTop()));
	}

	private void fireProportionChanged() {
		// Only clears cached scaled coordinates; each view recomputes them on its next hit test or
		// draw.
		for (Shape shape : cmp) {
			shape.proportionChanged();
		}
		
		for (Mark mark : cmpPoint) {
			mark.proportionChanged();
		}
	}
	
	/**
	 * Base for regions and marks: subclasses keep picture coordinates and fill scaled copies on
	 * demand in checkProp, which proportionChanged invalidates. The fill is light gray at alpha 80
	 * of 255 so the picture shows through.
	 */
	public abstract class Shape extends View {
		public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public boolean selected = false;

		public Shape(Context context) {
			super(context);
			strokePaint.setStyle(Paint.Style.STROKE); 
			strokePaint.setColor(Color.GRAY);

			int fillColor = Color.argb(80, Color.red(Color.LTGRAY), Color.green(Color.LTGRAY), Color.blue(Color.LTGRAY));
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);
		}

		public abstract boolean contains(Point point);

		public abstract void checkProp();

		public abstract void proportionChanged();
	}
	
	public class RectShape extends Shape {
		/**
		 * -1 means the scaled value has not been computed yet.
		 */
		private int ltxp = -1;
		private int ltyp = -1;
		private int rbxp = -1;
		private int rbyp = -1;
		private int ltx;
		private int lty;
		private int rbx;
		private int rby;

		public RectShape(Context context, int ltx, int lty, int rbx, int rby) {
			super(context);

			this.ltx = ltx;
			this.lty = lty;
			this.rbx = rbx;
			this.rby = rby;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (selected) {
				checkProp();
				DebugMessage.println("selected:" + selected + " " + toString());
				canvas.drawRect(ltxp, ltyp, rbxp, rbyp, strokePaint);
				canvas.drawRect(ltxp, ltyp, rbxp, rbyp, fillPaint);
			}
		}

		@Override
		public boolean contains(Point point) {
			checkProp();
			// Left, top and right edges count as inside; the bottom edge does not.
			return point.x >= ltxp && point.x <= rbxp && point.y >= ltyp && point.y < rbyp;
		}
		
		@Override
		public void proportionChanged() {
			ltxp = -1;
			ltyp = -1;
			rbxp = -1;
			rbyp = -1;
		}
		
		@Override
		public void checkProp() {
			if (ltxp == -1) {
				ltxp = (int)Math.round(ltx * proportion);
			}
			
			if (ltyp == -1) {
				ltyp = (int)Math.round(lty * proportion);
			}
			
			if (rbxp == -1) {
				rbxp = (int)Math.round(rbx * proportion);
			}
			
			if (rbyp == -1) {
				rbyp = (int)Math.round(rby * proportion);
			}
		}

		@Override
		public String toString() {
			return "RectShape [ltx=" + ltxp + ", lty=" + ltyp
					+ ", rbx=" + rbxp + ", rby=" + rbyp + "]";
		}
	}

	public class CircleShape extends Shape {
		private int xp = -1;
		private int yp = -1;
		private int rp = -1;
		private int x;
		private int y;
		private int r;

		public CircleShape(Context context, int x, int y, int r) {
			super(context);
			this.x = x;
			this.y = y;
			this.r = r;
		}

		@Override
		public boolean contains(Point point) {
			checkProp();
			// The boundary counts as outside: with centre (100,100) and radius 10, the point
			// (110,100) is at distance 10 and is not contained.
			return !(Math.sqrt((xp - point.x) * (xp - point.x) + (yp - point.y) * (yp - point.y)) >= rp);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (selected) {
				checkProp();
				DebugMessage.println("selected:" + selected + " " + toString());
				canvas.drawCircle(xp, yp, rp, strokePaint);
				canvas.drawCircle(xp, yp, rp, fillPaint);
			}
		}
		
		@Override
		public void proportionChanged() { 
			xp = -1;
			yp = -1;
			rp = -1;
		}
		
		@Override
		public void checkProp() {
			if (xp == -1) {
				xp = (int)Math.round(x * proportion);
			}
			
			if (yp == -1) {
				yp = (int)Math.round(y * proportion);
			}
			
			if (rp == -1) {
				rp = (int)Math.round(r * proportion);
			}
		}
		
		@Override
		public String toString() {
			return "CircleShape [x=" + xp + ", y=" + yp + ", r=" + rp + "" + "]";
		}
	}

	public class PolygonShape extends Shape {
		int[] xpoints;
		int[] ypoints;

		Polygon polygon;
		/**
		 * polygon holds the unscaled points; polygonp is the scaled copy used for hit tests and
		 * drawing, rebuilt when null.
		 */
		Polygon polygonp;
		
		public PolygonShape(Context context, int[] xpoints, int[] ypoints) {
			super(context);
			polygon = new Polygon(xpoints, ypoints, xpoints.length);
			this.xpoints = xpoints;
			this.ypoints = ypoints;
		}

		@Override
		public boolean contains(Point point) {
			checkProp();
			return polygonp.contains(point);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (selected) {
				checkProp();
				DebugMessage.println("selected:" + selected + " " + toString());
	            canvas.drawPath(polygonp, strokePaint);
	            canvas.drawPath(polygonp, fillPaint);
			}
		}
		
		@Override
		public void proportionChanged() {
			polygonp = null;
		}

		@Override
		public void checkProp() {
			if (polygonp == null) {
				int[] xppoints = new int[xpoints.length];
				int[] yppoints = new int[ypoints.length];
				
				for (int i = 0; i < xpoints.length; i++) {
					xppoints[i] = (int)Math.round(xpoints[i] * proportion);
					yppoints[i] = (int)Math.round(ypoints[i] * proportion);
				}
				
				polygonp = new Polygon(xppoints, yppoints, xppoints.length);
			}
		}
		
		@Override
		public String toString() {
			// Prints the unscaled points.
			String ret = "PolygonShape [real points=";
			for (int i = 0; i < xpoints.length; i++) {
				ret += xpoints[i] + "x" + ypoints[i] + ", ";
			}
			return ret + "]";
		}
	}
	
	/**
	 * Stores its position in picture pixels, e.g. a tap at (100,75) at scale 0.5 is kept as
	 * (200,150). It draws the check bitmap offset by half the mark size and hit-tests a square of
	 * that half-width, with the bottom edge excluded.
	 */
	public class Mark extends Shape {
		private int xp = -1;
		private int yp = -1;
		private int size = pointSize / 2;
		private int x;
		private int y;
		private Shape shape;

		public Mark(Context context, int x, int y, Shape shape) {
			super(context);
			strokePaint.setColor(Color.RED);
			this.x = (int)Math.round(x / proportion);
			this.y = (int)Math.round(y / proportion);
			this.shape = shape;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			checkProp();
			canvas.drawBitmap(check, xp - size, yp - size, null);
		}
		
		@Override
		public boolean contains(Point point) {
			checkProp();
			return point.x >= xp - size && point.x <= xp + size && point.y >= yp - size && point.y < yp + size;
		}
		
		public Point getRealCoord() {
			return new Point(x, y);
		}
		
		@Override
		public void checkProp() {
			if (xp == -1) {
				xp = (int)Math.round(x * proportion);
			}
			
			if (yp == -1) {
				yp = (int)Math.round(y * proportion);
			}
		}
		
		/**
		 * View coordinates, used by getAnswersSet to find the containing region; getRealCoord
		 * gives the picture coordinates that are saved.
		 */
		public Point getPoint() {
			checkProp();
			return new Point(xp, yp);
		}
		
		@Override
		public void proportionChanged() {
			xp = -1;
			yp = -1;
		}
	}
}
