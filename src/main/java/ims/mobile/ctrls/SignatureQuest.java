package ims.mobile.ctrls;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SignatureQuest extends AbstractQuest
{
    private Paint paint;
    private View view;
    private ImageView imageView;
    private LinearLayout layout;
    /**
     * Set by save or by a successful readAns. While null, getAnswersSet returns null.
     */
    File signatureFile;

    /**
     * Becomes true after a save or a successful readAns, and false after clear. checkCanGo depends
     * on it.
     */
    private boolean isAnswer = false;
    /**
     * Drawing area size in pixels; the width fills the parent.
     */
    int height = 400;
    int width = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * Keeps a reference to this control so the anonymous click listener can pass it to setActive.
     * Cleared in close.
     */
    SignatureQuest signatureQuest;

    public SignatureQuest(ScreenForm screen, MDQuestion question) {
        super(screen, question);
    }

    @Override
    public void initGUI() throws OtherException, ExcludeException
    {
        super.initGUI();
        signatureQuest = this;
        imageView = new AppCompatImageView(getProjectActivity());
        imageView.setImageResource(R.drawable.signature);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Activates this question on its screen before the drawing dialog opens.
                if (!isActive()) {
                    getScreen().setActive(signatureQuest);
                }

                // A new layout, drawing view and paint are built on every tap, so each dialog
                // starts blank. save reads the layout field, so it captures the most recently
                // opened dialog.
                layout = new LinearLayout(getProjectActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                view = new DrawingView(getProjectActivity());
                // The drawing area uses the height field (400 px) and the full parent width.
                layout.addView(view, new LinearLayout.LayoutParams(width, height));

                // DrawingView reads this field while it handles touches, giving black,
                // round-capped strokes 3 px wide.
                paint = new Paint();
                paint.setDither(true);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(3);

                AlertDialog.Builder alert = (new AlertDialog.Builder(getProjectActivity())).setView(layout);

                // Cancel only closes the dialog. Any earlier signature and the answer state are
                // left unchanged.
                alert.setNegativeButton(getProjectActivity().getString(android.R.string.cancel), null);
                alert.setPositiveButton(getProjectActivity().getString(R.string.quest_signature_save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                // The order matters. save assigns signatureFile before showPic
                                // decodes it. Then the answer flag, latency, change notification
                                // and onAfter are applied so the screen sees the new answer.
                                save();
                                showPic();
                                isAnswer = true;
                                setLatency(null, null);
                                setChanged();
                                onAfter();
                            }
                        });

                alert.show();

            }
        });
        addView(imageView);
    }

    public boolean checkCanGo() {
        // Passes when a signature exists or when no answer is required.
        return isAnswer || !isAnswerRequired();
    }

    public void clear()
    {
        imageView.setImageResource(R.drawable.signature);
        // Removes the stored image from disk before the reference is dropped.
        if (signatureFile != null && signatureFile.exists())
        {
            signatureFile.delete();
        }
        signatureFile = null;
        isAnswer = false;
    }

    public void save()
    {
        File folderFiles;
        FileOutputStream ostream = null;

        folderFiles = new File(getProjectActivity().getLocalFilesDir().
        getAbsolutePath());
        if (!folderFiles.exists())
            folderFiles.mkdirs();
        // The drawing cache renders the whole layout, including the white background and the
        // strokes, into a bitmap.
        layout.setDrawingCacheEnabled(true);
        Bitmap bitmap = layout.getDrawingCache();

        // A 14-digit year-to-second stamp, so every save writes a separately named file
        // SIGNATURE_<innerId>_<addressId>_<stamp>.jpg.
        String currentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(SystemClock.currentTimeMillis()));

        signatureFile = new File(getProjectActivity().getLocalFilesDir(), "/SIGNATURE_" + getQuestion().getInnerId() + "_" + getProjectActivity().getInterviewView().getAddress().addressId + "_" + currentDate + ".jpg");
        try
        {
            if (!signatureFile.exists())
                signatureFile.createNewFile();
            ostream = new FileOutputStream(signatureFile);
            // Writes the JPEG at quality 100. Errors are only logged and not rethrown, so the
            // caller goes on to showPic.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
        } catch (Exception e)
        {
            DebugMessage.println(e);
        } finally
        {
            try
            {
                // Errors from close are ignored.
                if (ostream != null)
                    ostream.close();
            } catch (Exception e)
            {
            }
        }
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq)
    {
        MDSetAnswer[] answers = null;
        if (signatureFile != null)
        {
            MDSetAnswer msa = new MDSetAnswer();
            msa.code = null;
            // Only the bare file name is stored, not a path. readAns later resolves it against the
            // local files directory.
            msa.response = "file://" + signatureFile.getName();
            msa.time = SystemClock.currentTimeMillis();
            // Uses the latency recorded by setLatency when the signature was saved.
            msa.latency = getLatency(null, null);

            answers = new MDSetAnswer[]{msa};
        }
        return answers;
    }

    @Override
    protected void readAns()
    {
        MDSetAnswer[] msa = getStore(getStoreKey());
        // Restoration is attempted only when exactly one stored answer exists.
        if (msa != null && msa.length == 1)
        {
            try
            {
                String fileName = msa[0].response;

                if (fileName.startsWith("file:/"))
                    fileName = fileName.substring("file:/".length());

                File file = new File(getProjectActivity().getLocalFilesDir(),
                        fileName);

                DebugMessage.println("read from file=" + file.getPath(), 1);
                if (file.exists() && !file.isDirectory())
                {
                    // A full decode checks that the file is a readable image. Only then is the
                    // question marked answered.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null)
                    {
                        readLatency(null, null, msa[0].latency);
                        signatureFile = file;
                        showPic();
                        isAnswer = true;
                    }
                }
            } catch (Exception e)
            {
                DebugMessage.println(e);
            }
        }
    }

    private void showPic()
    {
        try
        {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height. For example, a
            // 1080x400 capture becomes a 270x100 thumbnail.
            bmOptions.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(signatureFile.getAbsolutePath(), bmOptions);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e)
        {
            DebugMessage.println(e);
        }

    }

    public void close()
    {
        // Drops listeners and references so the dialog views and paint can be released.
        if (imageView != null)
        {
            imageView.setOnClickListener(null);
            imageView = null;
        }
        layout = null;
        view = null;
        paint = null;
        signatureFile = null;
        signatureQuest = null;
    }

    /**
     * Pairs one path with the paint it is drawn with.
     */
    class PathWithPaint
    {
        private Paint mPaint;
        private Path path;

        public Path getPath()
        {
            return path;
        }

        public void setPath(Path path)
        {
            this.path = path;
        }

        public Paint getmPaint()
        {
            return mPaint;
        }

        public void setmPaint(Paint mPaint)
        {
            this.mPaint = mPaint;
        }

    }

    class DrawingView extends View
    {
        private Path path;
        private Canvas mCanvas;
        /**
         * A new entry is added on every ACTION_MOVE, but each entry references the same path and
         * paint fields, so the last entry holds every stroke.
         */
        private ArrayList<PathWithPaint> graphics = new ArrayList<PathWithPaint>();

        public DrawingView(Context context)
        {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            path = new Path();

        Bitmap mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

            setBackgroundColor(Color.WHITE);
        }

    public boolean onTouchEvent(final MotionEvent event)
    {
        PathWithPaint pp = new PathWithPaint();
        mCanvas.drawPath(path, paint);
        // ACTION_DOWN starts a new subpath with a zero-length segment, so a tap shows a
        // round-capped dot. ACTION_MOVE extends the subpath. Other actions only trigger a redraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            path.moveTo(event.getX(), event.getY());
            path.lineTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            path.lineTo(event.getX(), event.getY());
            pp.setPath(path);
            pp.setmPaint(paint);
            graphics.add(pp);
        }
        invalidate();
        // Returning true consumes the gesture so that the following move events are delivered to
        // this view.
        return true;
    }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws only the last entry. Because that entry shares the single Path, every stroke
            // appears. Nothing is drawn before the first move.
            if (graphics.size() > 0) {
                canvas.drawPath(graphics.get(graphics.size() - 1).getPath(), graphics.get(graphics.size() - 1).getmPaint());
            }
        }
    }
}
