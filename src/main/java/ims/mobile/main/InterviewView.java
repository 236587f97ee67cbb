/*
 * Runs one interview session inside an Android RelativeLayout: previous/next buttons, a progress
 * ring and a scroll view that holds the current ScreenForm. startInteview seeds the script globals
 * and the activity's storage, may restore an interrupted session from a saved dat file, picks the
 * first screen and calls goTo. goTo closes the current form, and that close can cancel the move by
 * throwing. It then builds the target form by reflection and either shows it or keeps moving in
 * the same direction when SkipAskImpl says the screen is not asked. NavHistory, the activity's
 * storage, GlobalsImpl and SkipAskImpl are the state shared across these steps. endInterview saves
 * order and skip-ask data, writes results to a directory chosen by mode and status, and updates
 * quota and target records. In kiosk mode a background watcher offers to end the interview after
 * inactivity.
 */
package ims.mobile.main;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.db.TargetStorage;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.quota.QuotaFrame;
import ims.mobile.quota.SetQuota;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.NoAnswerException;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Timestamp;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlStatusDef;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;
import ims.mobile.store.StoreUtil;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.IMSAddressField;
import ims.mobile.user.UserInfo;
import ims.mobile.user.UserXml;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Listens for its own previous/next buttons; the menu callbacks and keyboard detection are driven
 * by the owning ProjectActivity.
 */
public class InterviewView extends RelativeLayout implements View.OnClickListener {
  /**
   * Name of the single results file used in preview mode, both when saving (getDatFileName) and
   * when resuming (readInterruptedDat), always inside the test data directory.
   */
  private static final String PREVIEW_DAT = "preview.dat";

  /**
   * Menu ids are consecutive values from Menu.FIRST and are matched again in
   * onOptionsItemSelected, so they must stay distinct.
   */
  private static final int interruptMenu = Menu.FIRST;

  private static final int endMenu = Menu.FIRST + 1;

  private static final int quotaMenu = Menu.FIRST + 2;

  private static final int endKioskMenu = Menu.FIRST + 3;

  private static final int docMenu = Menu.FIRST + 4;

  private ProjectActivity pa;

  private RelativeLayout toolbar;

  private ScrollView scrollView;

  private ScreenForm mainForm;

  private Button btnPrev;

  private Button btnNext;

  /**
   * Tri-state navigation flag: true or false only while goTo runs the closing form's beforeClose,
   * and null otherwise, because goTo resets it in a finally block; isNaviNext exposes it.
   */
  private Boolean naviNext = null;

  private ProgressBar progressBar;

  private TextView progressText;

  private IMSAddress address;

  /**
   * Start of the current session in SystemClock time; getContactLength adds the time elapsed since
   * then to the length already stored under r6.
   */
  private long startTime;

  /**
   * Screens reached by forward navigation, including skipped ones; prev walks back through it, and
   * it is cleared when an interview starts and when it ends.
   */
  private NavHistory history = new NavHistory();

  /**
   * Time of the last navigation, or -1 to stop the kiosk watcher; volatile because the UI thread
   * writes it and the watcher thread reads it.
   */
  private volatile long lastActivity = -1;

  /**
   * The watcher loop exits as soon as this no longer points at its own thread, so starting a new
   * watcher retires any earlier one.
   */
  private volatile Thread activityThread = null;

  /**
   * Inactivity limit in milliseconds: 5 × 60 × 1000 = 300000, that is five minutes.
   */
  private long inactiveTime = 5 * 60 * 1000;

  /**
   * The inactivity prompt currently shown, if any; the watcher checks it so that a prompt already
   * on screen is not stacked with another.
   */
  private AlertDialog dialog = null;

  public InterviewView(ProjectActivity projectActivity) {
    super(projectActivity);
    this.pa = projectActivity;
    setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        RelativeLayout.LayoutParams.FILL_PARENT));
    // Inflates with this view as the root, so the layout's children become direct children and the
    // findViewById calls below can find them.
    projectActivity.getLayoutInflater().inflate(R.layout.interview, this);

    toolbar = (RelativeLayout) findViewById(R.id.navs);
    btnPrev = (Button) findViewById(R.id.btnPrev);
    btnNext = (Button) findViewById(R.id.btnNext);
    progressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
    progressText = (TextView) findViewById(R.id.progressText);

    // A hidden button gets no click listener, so onClick only ever sees buttons that preferences
    // allow.
    if (!ProjectPreferences.isShowPrev(pa)) {
      btnPrev.setVisibility(View.GONE);
    }
    else {
      btnPrev.setOnClickListener(this);
    }

    if (!ProjectPreferences.isShowNext(pa)) {
      btnNext.setVisibility(View.GONE);
    }
    else {
      btnNext.setOnClickListener(this);
    }

    if (!ProjectPreferences.isShowProgress(pa)) {
      progressBar.setVisibility(View.GONE);
      progressText.setVisibility(View.GONE);
    }

    ViewTreeObserver vto = toolbar.getViewTreeObserver();
    // Runs once after the first layout pass and gives both buttons the same width: the widest
    // button plus a 10-pixel-unit margin, but no less than getPixels(100). With getPixels as
    // identity, a next button 80 wide and a prev button 120 wide give nWidth 90, pWidth 130 and
    // btnWidth 130. Next is widened to 130, while prev is left alone because 130 is not greater
    // than 130.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        DebugMessage.println("requestLayout!!! toolbar:" + toolbar.getMeasuredHeight());

        int nWidth = (btnNext == null ? 0 : btnNext.getWidth() + Utils.getPixels(pa, 10));
        int pWidth = (btnPrev == null ? 0 : btnPrev.getWidth() + Utils.getPixels(pa, 10));
        int btnWidth = Math.max(Utils.getPixels(pa, 100), Math.max(nWidth, pWidth));

        DebugMessage.println("btn:" + btnWidth + " nw:" + nWidth + " pw:" + pWidth);

        if (nWidth > 0 && btnWidth > nWidth) {
          btnNext.setWidth(btnWidth);
          btnNext.requestLayout();
        }
        if (pWidth > 0 && btnWidth > pWidth) {
          btnPrev.setWidth(btnWidth);
          btnPrev.requestLayout();
        }
        // Sizes the progress ring to the height of the next button, even when the next button is
        // hidden.
        progressBar.getLayoutParams().height = btnNext.getHeight();
        progressBar.requestLayout();

        // Removing the listener keeps the setWidth and requestLayout calls above from triggering
        // themselves again on every later layout pass.
        ViewTreeObserver obs = toolbar.getViewTreeObserver();
        obs.removeOnGlobalLayoutListener(this);
      }
    });
    scrollView = (ScrollView) findViewById(R.id.interview);
  }// konstruktor

  /**
   * Percentage source, in order: the current screen's script variable interview_progress as a
   * Number, then as a String that StrToInt parses to something other than -1, and otherwise the
   * screen's position divided by the activity's maxSequence. Example: position 7 of 20 gives
   * round(35.0) = 35. When maxSequence is 0 or less, 0% is shown. Does nothing when the ring is
   * hidden, and any failure is only logged.
   */
  private void setInterviewProgress() {
    if (progressBar.getVisibility() == View.GONE) {
      return;
    }
    try {
      int percent = 0;
      Object interview_progress = GlobalsImpl.getVar(mainForm.getScreen().getId(), "interview_progress");
      if (interview_progress != null && interview_progress instanceof Number) {
        percent = ((Number) interview_progress).intValue();
      }
      else if (interview_progress != null && interview_progress instanceof String
          && Utils.StrToInt((String) interview_progress) != -1) {
        percent = Utils.StrToInt((String) interview_progress);
      }
      else {
        int max_screens = getProjectActivity().maxSequence;
        int current = mainForm.getScreen().sequence;
        try {
          // Position follows the current element order when the activity can compute it; if that
          // throws, the screen's static sequence number is kept.
          Hashtable<String, String> order = getProjectActivity().getOrder();
          current = getProjectActivity().getSequence(mainForm.getScreen(), order);
        }
        catch (Exception ex) {
          DebugMessage.println(ex);
        }
        if (max_screens > 0) {
          percent = (int) Math.round(100.0 * current / max_screens);
        }
      }
      progressBar.setProgress(percent);
      progressText.setText(String.valueOf(percent) + "%");
    }
    catch (Exception ex) {
      DebugMessage.println(ex);
    }
  }// setInterviewProgress

  /**
   * Reused on every measure pass to receive the visible display frame.
   */
  private Rect rect = new Rect();

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
    getProjectActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    int statusBarHeight = rect.top;
    int screenHeight = getProjectActivity().getWindowManager().getDefaultDisplay().getHeight();
    int actualHeight = screenHeight - statusBarHeight - Utils.getPixels(getProjectActivity(), 128);
    getProjectActivity().notifyKeyboardChange(actualHeight > proposedheight);

    if (actualHeight > proposedheight) {
      showToolbar(false);
    }
    else {
      showToolbar(true);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }// onMeasure

  public void showToolbar(boolean bShow) {
    if (bShow) {
      toolbar.setVisibility(View.VISIBLE);
    }
    else {
      toolbar.setVisibility(View.GONE);
    }
  }// showToolbar

  /**
   * Adds only the items that project preferences enable; the kiosk end item is shown without an
   * icon and passes false to setAsAction. Returning true lets the menu be displayed.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    if (ProjectPreferences.isShowBreak(getProjectActivity())) {
      MenuItem item = menu.add(0, interruptMenu, 0, R.string.menu_int_interrupt);
      item.setIcon(R.drawable.save);
      pa.setAsAction(item, true);
    }
    if (ProjectPreferences.isShowEnd(getProjectActivity())) {
      MenuItem item = menu.add(0, endMenu, 0, R.string.menu_int_end);
      item.setIcon(R.drawable.close);
      pa.setAsAction(item, true);
    }
    if (ProjectPreferences.isShowQuota(getProjectActivity())) {
      MenuItem item = menu.add(0, quotaMenu, 0, R.string.menu_target_quota);
      item.setIcon(R.drawable.quota);
      pa.setAsAction(item, true);
    }
    if (ProjectPreferences.isShowDoc(getProjectActivity())) {
      MenuItem item = menu.add(0, docMenu, 0, R.string.menu_target_docs);
      item.setIcon(R.drawable.menu_docs);
      pa.setAsAction(item, true);
    }
    if (getProjectActivity().isKioskMode()) {
      MenuItem item = menu.add(0, endKioskMenu, 0, R.string.menu_int_endKiosk);
      pa.setAsAction(item, false);
    }
    return true;
  }// onCreateOptionsMenu

  /**
   * Handles the menu item ids. Quota and documents open an informational dialog. End finishes with
   * status 'I' and interrupt with 'M', asking first unless in test or preview mode. Those two
   * return true, while the dialogs and the kiosk item fall through and return false.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == quotaMenu) {
      AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
          .setTitle(R.string.menu_target_quota)
          .setView(new QuotaFrame(getProjectActivity(), true))
          .setPositiveButton(android.R.string.ok, null);
      adb.create();
      adb.show();
    }
    else if (item.getItemId() == docMenu) {
      AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
          .setTitle(R.string.menu_target_docs)
          .setView(new DocumentsFrame(getProjectActivity(), true))
          .setPositiveButton(android.R.string.ok, null);
      adb.create();
      adb.show();
    }
    else if (item.getItemId() == endMenu) {
      if (getProjectActivity().isTestMode() || getProjectActivity().isPreviewMode()) {
        getProjectActivity().endInterview('I');
      }
      else {
        AlertDialog.Builder adb = new AlertDialog.Builder(pa)
            .setTitle(R.string.menu_int_endTitle)
            .setMessage(pa.getString(R.string.menu_int_endDesc))
            .setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                getProjectActivity().endInterview('I');
              }
            })
            .setNegativeButton(R.string.main_no, null);
        adb.create();
        adb.show();
      }
      return true;
    }
    else if (item.getItemId() == interruptMenu) {
      if (getProjectActivity().isTestMode() || getProjectActivity().isPreviewMode()) {
        getProjectActivity().endInterview('M');
      }
      else {
        AlertDialog.Builder adb = new AlertDialog.Builder(pa)
            .setTitle(R.string.menu_int_interruptTitle)
            .setMessage(pa.getString(R.string.menu_int_interruptDesc))
            .setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                getProjectActivity().endInterview('M');
              }
            })
            .setNegativeButton(R.string.main_no, null);
        adb.create();
        adb.show();
      }
      return true;
    }
    else if (item.getItemId() == endKioskMenu) {
      // When checkLoginData(false) is true, the kiosk session is ended only after the password
      // dialog's action runs; otherwise it ends at once. Both paths call the two-argument
      // endInterview with true.
      if (pa.checkLoginData(false)) {
        PasswordDialog pd =  new PasswordDialog(pa, pa.getUsername());
        pd.setAction(Objects.requireNonNull(pd).new ActionListener() {
          @Override
          public void action() {
            getProjectActivity().endInterview('I', true);
          }
        });
        pd.show();
      }
      else {
        getProjectActivity().endInterview('I', true);
      }
    }
    return false;
  }// onOptionsItemSelected

  public IMSAddress getAddress() {
    return address;
  }// getAddress

  public ProjectActivity getProjectActivity() {
    return pa;
  }// getProjectActivity

  /**
   * Dispatches only on identity with the two navigation buttons; other views are ignored.
   */
  public void onClick(View view) {
    if (btnNext != null && view == btnNext) {
      next();
    }
    else if (btnPrev != null && view == btnPrev) {
      prev();
    }
  }// onClick

  /**
   * Asks the activity for the screen after the current one. A null result is still passed to goTo,
   * which then ends the interview with 'E'. Navigation passes check=true so required answers are
   * enforced, and any Throwable is only logged.
   */
  public void next() {
    try {
      MDItem m = getProjectActivity().getNext(mainForm.getScreen());
      DebugMessage.println(m == null ? "null" : m.getId(), 1);
      goTo(m, null, true, true);
    }
    catch (Throwable ex) {
      DebugMessage.println(ex);
    }
  }// next

  /**
   * Steps back through NavHistory with check=false, so leaving a screen that has unanswered
   * required questions is allowed; at the start of the history nothing happens.
   */
  public void prev() {
    try {
      MDItem m = this.history.prevScreen();
      if (m != null) {
        DebugMessage.println(m.getId(), 1);
        goTo(m, null, false, false);
      }
    }
    catch (Throwable ex) {
      DebugMessage.println(ex);
    }
  }// prev

  private void scrollToTop() {
    // Posted so that the scroll runs after the newly added form has been laid out.
    scrollView.post(new Runnable() {
      @Override
      public void run() {
        scrollView.smoothScrollTo(0, 0);
      }
    });
  }// scrollToTop

  // returns form or null if errors
  protected ScreenForm getForm(MDItem screen) {
    try {
      // Follows the MDVirtItem chain down to its non-virtual base so that every copy uses the same
      // generated class, named package + ".Screen_" + base id. The form is still initialised with
      // the original screen, so it keeps the copy's identity.
      MDItem xvi = screen;
      if (screen instanceof MDVirtItem) {
        while (xvi instanceof MDVirtItem) {
          xvi = ((MDVirtItem) xvi).getBase();
        }
        DebugMessage.println("one script for loop " + screen.getId() + " => " + xvi.getId(), 1);
      }
      Class<?> clazz = Class.forName(getProjectActivity().getPackageName() + ".Screen_" + xvi.getId());
      Constructor<?> cnstr = clazz.getConstructor(new Class[] { ProjectActivity.class });
      ScreenForm form = (ScreenForm) cnstr.newInstance(new Object[] { getProjectActivity() });
      form.init(getProjectActivity(), screen);
      return form;
    }
    catch (Exception ex) {
      DebugMessage.println(ex);
      return null;
    }
  }// getForm

  /**
   * Moves to screen, or ends the interview going forward when screen is null. The current form's
   * beforeClose can stop the move: script go and break exceptions return silently, and a missing
   * answer stops it only when check is true, focusing the first unanswered visible item. An
   * ineffective-interview exception opens a non-cancelable dialog offering to end with 'Q' or to
   * stay. If the move continues, the old form is closed and the new form is built and shown. When
   * the new screen is not asked, navigation continues recursively in the same direction.
   */
  public void goTo(MDItem screen, String questId, boolean check, boolean next) {
    DebugMessage.println("screen=" + (screen == null ? "null" : screen.getId()) + ", navi=" + next + ", check="
        + check, 1);
    // Any navigation counts as activity for the kiosk inactivity watcher.
    lastActivity = SystemClock.currentTimeMillis();
    naviNext = next;
    try {
      if (mainForm != null) {
        mainForm.beforeClose(check);
      }
    }
    catch (ScriptGoException ex) {// not nicely but simple way
      return;
    }
    catch (NoAnswerException ex) {
      // When check is false, a missing answer is ignored and navigation continues below.
      if (check) {
        getProjectActivity().alert(getProjectActivity().getString(R.string.int_ansRequired), 1000);
        AbstractItem item = mainForm.getItemForInnerId(ex.getInnerId());
        if (item != null && item.isVisible()) {
          mainForm.setActive(item);
        }
        return;
      }
    }
    catch (ScriptBreakException ex) {// not nicely but simple way
      return;
    }
    catch (IneffectiveInterviewException ex) {
      AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
          .setTitle(R.string.int_quotaInfo)
          .setPositiveButton(R.string.int_quotaBreak, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
              getProjectActivity().endInterview('Q');
            }
          })
          .setNegativeButton(R.string.int_quotaChange, null);
      adb.setCancelable(false);
      adb.setIcon(R.drawable.quota);
      adb.create();
      adb.show();
      return;
    }
    finally {
      naviNext = null;
    }
    if (mainForm != null) {
      try {
        mainForm.close();
      }
      catch (Exception ex) {
        DebugMessage.println(ex);
      }
    }
    // Going back discards the skip-ask content recorded for the screen being left.
    if (!next && mainForm != null) {
      SkipAskImpl.clearContent(mainForm.getScreen());
    }
    if (next && screen == null) {
      getProjectActivity().endInterview('E');
    }
    else {
      ScreenForm form = this.getForm(screen);
      this.mainForm = form;
      try {
        // show may itself throw script go or break exceptions; those leave the new form as
        // mainForm without adding it to the view or to the history.
        form.show(questId, next);
      }
      catch (ScriptGoException ex) {// not nicely but simple way
        return;
      }
      catch (ScriptBreakException ex) {// not nicely but simple way
        return;
      }
      if (next) {// next
        // A skipped screen is still added to the history before moving on, so prev later reaches
        // it and, since it is still not asked, steps past it again.
        if (SkipAskImpl.askItem(form.getScreen())) {
          this.history.addScreen(form.getScreen());
          showForm(form);
          scrollToTop();
        }
        else {
          this.history.addScreen(form.getScreen());
          next();
        }
      }
      else {// prev
        if (SkipAskImpl.askItem(form.getScreen())) {
          showForm(form);
        }
        else {
          prev();
        }
      }
    }
  }

  /**
   * Modal message that the user must dismiss with its Ok button.
   */
  public void alert(String str) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getProjectActivity()).setMessage(str).setCancelable(false).setPositiveButton(
        "Ok",
        null);
    AlertDialog alert = builder.create();
    alert.show();
  }// alert

  /**
   * Lets code running inside beforeClose see the direction of the move; null at any other time.
   */
  public Boolean isNaviNext() {
    return naviNext;
  }

  /**
   * Progress is updated before the form is swapped in. The scroll view is emptied first because a
   * ScrollView holds a single child.
   */
  private void showForm(ScreenForm form) {
    DebugMessage.println("form=" + form.getScreen().getId(), 1);
    this.mainForm = form;
    setInterviewProgress();
    scrollView.removeAllViews();
    scrollView.addView(mainForm);
  }// showForm

  /**
   * Rebuilds the script globals from scratch for a new session. user_name is first the login name
   * and is overwritten by the real name when user info loads, while user_id stays the login name.
   * Address fields follow; inactive or unnamed fields are skipped, and each is stored under its
   * lowercased name.
   */
  private void setGlobals() {
    GlobalsImpl.clear();
    GlobalsImpl.getInitGlobals().put("user_name", getProjectActivity().getUsername());
    GlobalsImpl.getInitGlobals().put("user_id", getProjectActivity().getUsername());
    GlobalsImpl.getInitGlobals().put("inter_number", "");
    GlobalsImpl.getInitGlobals().put(
        "address_id",
        getAddress().addressId == null ? "" : getAddress().addressId);
    GlobalsImpl.getInitGlobals().put("number_off_call", "");
    GlobalsImpl.getInitGlobals().put("contact_date", new Date());
    GlobalsImpl.getInitGlobals().put("contact_time", new Timestamp());
    GlobalsImpl.getInitGlobals().put("contact_length", getContactLength());
    // language is set only when a project language exists, but its value is the project locale's
    // string form.
    if (getProjectActivity().getProjectLang() != null) {
      GlobalsImpl.getInitGlobals().put("language", getProjectActivity().getProjectLocale().toString());
    }
    try {
      UserInfo ui = UserXml.getUser(getProjectActivity());
      if (ui != null) {
        GlobalsImpl.getInitGlobals().put("user_street", ui.street);
        GlobalsImpl.getInitGlobals().put("user_house", ui.houseNumber);
        GlobalsImpl.getInitGlobals().put("user_local", ui.localNumber);
        GlobalsImpl.getInitGlobals().put("user_post", ui.mailCode);
        GlobalsImpl.getInitGlobals().put("user_city", ui.city);
        GlobalsImpl.getInitGlobals().put("user_province", ui.workrange);
        GlobalsImpl.getInitGlobals().put("user_firstname", ui.firstName);
        GlobalsImpl.getInitGlobals().put("user_lastname", ui.lastName);
        GlobalsImpl.getInitGlobals().put("user_nip", ui.nip);
        GlobalsImpl.getInitGlobals().put("user_bank", ui.bankaccount);
        GlobalsImpl.getInitGlobals().put("user_email", ui.mail);
        GlobalsImpl.getInitGlobals().put("user_comment", ui.comments);
        GlobalsImpl.getInitGlobals().put("user_phone", ui.phone);
        GlobalsImpl.getInitGlobals().put("user_mobile", ui.mobile);
        GlobalsImpl.getInitGlobals().put("user_name", ui.realname);
      }
    }
    catch (Exception ex) {
      DebugMessage.println(ex);
    }
    GlobalsImpl.getInitGlobals().put("project_id", getProjectActivity().getProjectId());
    GlobalsImpl.getInitGlobals().put(
        "project_title",
        getProjectActivity().getProjectTitle());
    GlobalsImpl.getInitGlobals().put(
        "survey_number",
        Utils.killNull(getProjectActivity().getSurveryNumber()));

    IMSAddressField[] aff = getProjectActivity().getIMSAddressFields();
    for (int i = 0; i < aff.length; i++) {
      if (aff[i].noActive || aff[i].name.equals("")) {
        continue;
      }
      String fld = Utils.killNull(getAddress().getFieldAsStr(aff[i].index));
      // An empty address value does not replace a global that already exists under the same name.
      // For example, a blank field named user_city keeps the value taken from user info.
      if (fld.trim().equals("") && GlobalsImpl.getInitGlobals().get(aff[i].name.toLowerCase()) != null) {
        continue;
      }
      GlobalsImpl.getInitGlobals().put(aff[i].name.toLowerCase(), fld);
    }
  }// setGlobals

  /**
   * Writes the fixed interview keys: r2 address id, r2c clone id (only when present), r4 user
   * name, r7 current time in milliseconds, projectId, and each active named address field as "f" +
   * index, with null values stored as empty strings.
   */
  private void setStoreAtBegin() {
    getProjectActivity().getStorage().set(
        new MDStoreKey("r2", null),
        new MDSetAnswer[] { new MDSetAnswer(null, getAddress().addressId) });
    if (getAddress().cloneId != null) {
      getProjectActivity().getStorage().set(
          new MDStoreKey("r2c", null),
          new MDSetAnswer[] { new MDSetAnswer(null, getAddress().cloneId) });
    }
    getProjectActivity().getStorage().set(
        new MDStoreKey("r4", null),
        new MDSetAnswer[] { new MDSetAnswer(null, getProjectActivity().getUsername()) });
    // The r5 start time is written only for a new interview; a resumed one keeps the r5 value
    // already loaded by readInterruptedDat, which runs before this method.
    if (getAddress().interrupted == null) {
      getProjectActivity().getStorage().set(
          new MDStoreKey("r5", null),
          new MDSetAnswer[] { new MDSetAnswer(null, String.valueOf(SystemClock.currentTimeMillis()))}
          );
    }

    getProjectActivity().getStorage().set(
        new MDStoreKey("r7", null),
        new MDSetAnswer[] { new MDSetAnswer(null, String.valueOf(SystemClock.currentTimeMillis()))});
    getProjectActivity().getStorage().set(
        new MDStoreKey("projectId", null),
        new MDSetAnswer[] { new MDSetAnswer(null, getProjectActivity().getProjectId()) });

    IMSAddressField[] aff = getProjectActivity().getIMSAddressFields();
    for (int i = 0; i < aff.length; i++) {
      if (aff[i].noActive || aff[i].name.equals("")) {
        continue;
      }
      String fld = Utils.killNull(getAddress().getFieldAsStr(aff[i].index));
      getProjectActivity().getStorage().set(
          new MDStoreKey("f" + aff[i].index, null),
          new MDSetAnswer[] { new MDSetAnswer(null, fld) });
    }
  }

  /**
   * Writes the closing keys: r6 total contact length as text, r12 the storage's contact value, and
   * r14 the numeric status. r14 is written only for a non-null status, which excludes preview
   * saves.
   */
  private void setStoreAtEnd(IMSIntStatus status) {
    getProjectActivity().getStorage().set(
        new MDStoreKey("r6", null),
        new MDSetAnswer[] { new MDSetAnswer(null, Utils.timeToString(getContactLength())) });
    getProjectActivity().getStorage().set(
        new MDStoreKey("r12", null),
        new MDSetAnswer[] { new MDSetAnswer(null, String.valueOf(getProjectActivity().getStorage().getContact())) });

    if (status != null) {
      getProjectActivity().getStorage().set(
          new MDStoreKey("r14", null),
          new MDSetAnswer[] { new MDSetAnswer(null, String.valueOf(status.status)) });
    }
  }// setStoreAtEnd

  /**
   * Adds the length saved under r6 by earlier sessions to the time elapsed in this one. Example:
   * r6 parses to 120000 ms and the session started 60000 ms ago, giving 180000. An empty or
   * missing r6 counts as 0.
   */
  public long getContactLength() {
    MDSetAnswer[] a = getProjectActivity().getStorage().get("r6");
    long length = 0;
    if (a != null && a.length > 0) {
      length = Utils.stringToTime(a[0].response);
    }

    return length + SystemClock.currentTimeMillis() - startTime;
  }// getContactLength

  /**
   * Resumes saved data and returns the screen to open, or null to start from the first screen.
   * Outside preview, the file named by interrupted is read from the interrupted-data directory,
   * deleted, and the last history screen is returned. In preview, the text after "preview_"
   * selects the behaviour. "preview_" alone loads preview.dat and resumes its last screen.
   * "preview_clear_X" loads nothing and opens the screen with inner id X. "preview_X" loads
   * preview.dat and then opens X.
   */
  private MDItem readInterruptedDat() {
    String dataDir = null;
    FileContent fc = new FileContent(pa);
    try {
      if (getAddress().interrupted.startsWith("preview_")) {
        String iid = getAddress().interrupted.substring("preview_".length());
        dataDir = ProjectActivity.getProjectDataTest() + "/" + PREVIEW_DAT;
        if (!iid.startsWith("clear_")
            && fc.getDocumentFile(ProjectActivity.getProjectDataTest(), PREVIEW_DAT) != null) {
          getProjectActivity().getStorage().readAll(this, ProjectActivity.getProjectDataTest(), PREVIEW_DAT);
          fillSavedData();
          if (iid.equals("")) {
            return history.getCurrent();
          }
        }
        if (iid.startsWith("clear_")) {
          iid = iid.substring("clear_".length());
        }
        if (!iid.equals("")) {
          MDItem mi = getProjectActivity().getScreenForInnerId(iid);
          DebugMessage.println("Preview " + iid + " -> " + (mi == null ? "null" : mi.getInnerId()));
          return mi;
        }
      }
      else {
        dataDir = ProjectActivity.getProjectDataInt() + "/" + getAddress().interrupted;
        if (fc.getDocumentFile(ProjectActivity.getProjectDataInt(), getAddress().interrupted) != null) {
          getProjectActivity().getStorage().readAll(
              this,
              ProjectActivity.getProjectDataInt(),
              getAddress().interrupted);
          // The saved file is consumed here; if the interview is interrupted again, saveResults
          // writes a new file and stores its name in the address.
          fc.deleteFile(ProjectActivity.getProjectDataInt(), getAddress().interrupted);
          fillSavedData();
          return history.getCurrent();
        }
      }
    }
    catch (Exception ex) {
      // dataDir is set only so that this message can name the directory that failed.
      Toast
          .makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_noWrite, dataDir), Toast.LENGTH_LONG)
          .show();
      DebugMessage.println(ex);
    }
    return null;
  }// readInterruptedDat

  /**
   * Rebuilds state from the keys loaded into storage; keys whose sqId is null or lacks a leading
   * "#" belong to answers and are skipped. #screen keys are appended to the history in iterator
   * order, skipping screens that are unknown or already present. Order entries get the SCREEN_ and
   * ELEM_ prefixes that saveOrder strips. A failure on one key is logged and the loop continues.
   */
  private void fillSavedData() {
    try {
      // restores screen history, element order, skip-ask state and script variables from the stored "#" keys
      Hashtable<String, String> order = new Hashtable<String, String>();
      Iterator<MDStoreKey> iter = getProjectActivity().getStorage().getStoreKeys();
      while (iter.hasNext()) {
        MDStoreKey key = iter.next();
        MDSetAnswer[] atr = getProjectActivity().getStorage().get(key, false);
        if (key.sqId == null || key.sqId.startsWith("#") == false) {
          continue;// only for std key (interview)
        }
        try {
          // Matches "#pub_" or "#var_", then any number of four-character lowercase groups each
          // followed by "_", then 32 hex digits, then "_" and a name. Group 2 is the question id
          // and group 3 the variable name.
          RE globalRe = new RE("^#(pub|var)_((?:[0-9a-z]{4,4}_)*[0-9a-f]{32,32})_(\\w+)$");
          if (key.sqId.equals("#screen")) {
            MDItem item = getProjectActivity().getScreenForQuestId(key.iteractionId);
            if (item != null && !history.contains(item)) {
              this.history.addScreen(item);
            }
            else {
              DebugMessage.println("Error in screen history for " + key + ":"
                  + (item == null ? "null" : "contains"), 2);
            }
          }
          else if (key.sqId.equals("#order_screen")) {
            order.put("SCREEN_" + key.iteractionId, atr[0].response);
          }
          else if (key.sqId.equals("#order_elem")) {
            order.put("ELEM_" + key.iteractionId, atr[0].response);
          }
          else if (key.sqId.equals("#ask")) {
            SkipAskImpl.getMap().put(key.iteractionId, (Hashtable<String, Hashtable<String, String>>) StoreUtil.getObj(atr[0]));
          }
          else if (globalRe.match(key.sqId)) {
            DebugMessage.println(globalRe.getParen(1) + " questId:" + globalRe.getParen(2) + " name:"
                + globalRe.getParen(3));
            if (globalRe.getParen(1).equals("var")) {
              GlobalsImpl.putVar(globalRe.getParen(2), globalRe.getParen(3), StoreUtil.getObj(atr[0]));
            }
            else {
              GlobalsImpl.putGlobal(null, globalRe.getParen(2), globalRe.getParen(3), StoreUtil.getObj(atr[0]));
            }
          }
          else if (key.sqId.startsWith("#var_") || key.sqId.startsWith("#ca_") || key.sqId.startsWith("#oa_")
              || key.sqId.startsWith("#os_") || key.sqId.equals("#record")) {
            // skip
          }
          else {
            DebugMessage.println("Unknown key:" + key.sqId, 2);
          }
        }
        catch (Exception ex) {
          DebugMessage.println(ex);
        }
      }
      // An empty order map leaves the activity's current order untouched.
      if (order.size() > 0) {
        getProjectActivity().setOrder(order);
      }
      DebugMessage.println("globals " + GlobalsImpl.getAllGlobals());
    }
    catch (Exception ex) {
      DebugMessage.println(ex);
    }
  }// fillSavedData

  private void startActivityThread() {
    // The countdown starts from now, not from the last navigation of an earlier session.
    lastActivity = SystemClock.currentTimeMillis();
    activityThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // The watcher runs until lastActivity is -1, which endInterview and the OK button both
        // set, or until a newer watcher replaces it. It checks every 10 s, so the prompt can show
        // up to 10 s after the 5-minute limit.
        // While a prompt is showing, no second one is queued.
        while (lastActivity != -1 && activityThread == Thread.currentThread()) {
          if ((dialog == null || !dialog.isShowing())
              && lastActivity + inactiveTime < SystemClock.currentTimeMillis()) {
            // Dialogs have to be built on the UI thread, so the watcher only posts the work, and
            // the dialog field is assigned there.
            getProjectActivity().post(new Runnable() {
              @Override
              public void run() {
                dialog = new AlertDialog.Builder(getProjectActivity())
                    .setMessage(R.string.int_inactiveQuestion)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Cancel restarts the five-minute countdown, and the watcher keeps
                        // running.
                        lastActivity = SystemClock.currentTimeMillis();
                      }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        getProjectActivity().endInterview('I');
                        lastActivity = -1;
                      }
                    })
                    .show();
              }
            });
          }
          try {
            // Wakes every 10000 ms; an interrupt is only logged and the loop checks its exit
            // condition again.
            Thread.sleep(10000);
          }
          catch (InterruptedException ex) {
            DebugMessage.println(ex);
          }
        }// while
      }
    });
    activityThread.start();
  }// startActivityThread

  /**
   * Order matters here. The address must be set before setGlobals and setStoreAtBegin read it, and
   * the history must be cleared before readInterruptedDat refills it. The resumed data is loaded
   * before the begin keys are written, so the keys written now take precedence except r5.
   */
  public void startInteview(IMSAddress address) {
    SystemClock.reload();
    Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    pa.setSupportActionBar(actionBar);
    this.address = address;
    startTime = SystemClock.currentTimeMillis();
    history.clear();
    setGlobals();
    MDItem m = null;
    DebugMessage.println("address:" + address.addressId + " clone:" + address.cloneId + " interruted:" + address.interrupted);
    try {
      if (address.interrupted != null) {
        m = readInterruptedDat();
        // Outside preview, a resumed interview moves its quota entry to in-progress. The source is
        // the appointment count for status 'A', the interrupted count for 'M', and a plain add
        // otherwise. New interviews make no quota call here.
        if (!getProjectActivity().isPreviewMode()) {
          if (address.status != null && address.status.charValue() == 'A') {
            new SetQuota(getProjectActivity()).setQuotaCompleted(
                getProjectActivity().getInterviewView().getAddress().addressId,
                SetQuota.APPOINTMENT_TO_PROGRESS);
          }
          else if (address.status != null && address.status.charValue() == 'M') {
            new SetQuota(getProjectActivity()).setQuotaCompleted(
                getProjectActivity().getInterviewView().getAddress().addressId,
                SetQuota.INTERRUPTED_TO_PROGRESS);
          }
          else {
            new SetQuota(getProjectActivity()).setQuotaCompleted(
                getProjectActivity().getInterviewView().getAddress().addressId,
                SetQuota.PROGRESS_ADD);
          }
        }
      }
      setStoreAtBegin();
      if (getProjectActivity().isKioskMode()) {
        startActivityThread();
      }
    }
    catch (IneffectiveInterviewException ex) {
      getProjectActivity().endInterview('Q');
      return;
    }
    try {
      // Without a resume screen, item 0 decides the start. For a folder, its first screen in the
      // current order is used, or failing that the activity's next screen after it. A plain item
      // is used directly. Anything else, including null, goes through the activity's
      // getNextPrevScreen.
      if (m == null) {
        MDItem item = getProjectActivity().getItem(0);
        if (item instanceof MDFolder) {
          MDFolder mdf = (MDFolder) item;
          Hashtable<String, String> order = getProjectActivity().getOrder();
          m = mdf.getNextPrevScreen(null, true, order);
          if (m == null) {
            m = getProjectActivity().getNextPrevScreen(item, true);
          }
        }
        else if (item instanceof MDItem) {// first is screen
          m = item;
        }
        else {
          m = getProjectActivity().getNextPrevScreen(item, true);
        }
      }
      // check is false because there is no previous form to validate yet.
      goTo(m, null, false, true);
    }
    catch (Exception ex) {
      DebugMessage.println(ex);
    }
  }// startInteview

  /**
   * Maps statusChar to a status defined in the XML status list, falling back to 'I' with a warning
   * when it is not defined. lastActivity is set to -1 first so that the kiosk watcher stops.
   * Answers on the current screen are stored only for non-returning statuses. Order and skip-ask
   * data are written into storage before their in-memory copies are cleared, so saveOrder and
   * saveSkipAsk must stay ahead of clearOrder and SkipAskImpl.clear.
   */
  protected void endInterview(char statusChar) {
    lastActivity = -1;
    if (getProjectActivity().isKeyboardVisible()) {
      getProjectActivity().hideKeyboard(null);
    }
    IMSIntStatus[] status = IMSXmlStatusDef.getStatuses(pa);
    IMSIntStatus st = IMSIntStatus.findStatus(status, statusChar);
    DebugMessage.println("status:" + st + " mainForm:"
        + (mainForm == null ? "null" : mainForm.getScreen().getInnerId()));
    if (st == null) {
      pa.showToastInUiThread(pa.getString(R.string.int_statusUndefined, statusChar), Toast.LENGTH_LONG);
      st = IMSIntStatus.findStatus(status, 'I');
    }
    if (!st.isReturns() && this.mainForm != null) {
      pa.getStorage().set(mainForm.getSetScreen());
    }
    if (this.mainForm != null) {
      try {
        mainForm.close();
      }
      catch (Exception ex) {
        DebugMessage.println(ex);
      }
    }
    mainForm = null;
    scrollView.removeAllViews();
    history.clear();
    saveOrder();
    saveSkipAsk();
    getProjectActivity().clearOrder();
    SkipAskImpl.clear();
    // Test mode always saves a final status, replacing a returning one with 'I'. Preview saves
    // with a null status, which means preview.dat, no r14 and no quota update. Normal mode sends
    // returning statuses to the interrupted-data directory and all others to the project data
    // directory.
    if (getProjectActivity().isTestMode()) {
      if (st.isReturns()) {
        st = IMSIntStatus.findStatus(status, 'I');
      }
      saveResults(ProjectActivity.getProjectDataTest(), st, getProjectActivity().getString(R.string.int_end));
    }
    else if (getProjectActivity().isPreviewMode()) {
      saveResults(ProjectActivity.getProjectDataTest(), null, null);
    }
    else {
      String dir = ProjectActivity.getProjectData();
      if (st.isReturns()) {
        dir = ProjectActivity.getProjectDataInt();
      }
      saveResults(dir, st, st.getDesc(pa));
    }
    // Storage and address are cleared only after saveResults, which still reads both.
    getProjectActivity().getStorage().clear();
    address = null;
  }// endInterview

  /**
   * Returns false, with a toast, when the directory check fails or the save throws. saveAll gets
   * true as its last argument only for a non-null, non-returning status. Quota and target updates
   * run only in normal mode with a status. A failure writing the target shows a toast but still
   * returns true. TargetStorage is closed in finally whenever it was opened.
   */
  private boolean saveResults(String dir, IMSIntStatus st, CharSequence msg) {
    if (!getProjectActivity().checkDir(dir)) {
      Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_noWrite, dir), Toast.LENGTH_LONG).show();
      return false;
    }
    try {
      setStoreAtEnd(st);
      String fileName = getDatFileName(st);
      getProjectActivity().getStorage().saveAll(this, dir, fileName, st != null && !st.isReturns());
      if (st != null && !getProjectActivity().isPreviewMode() && !getProjectActivity().isTestMode()) {
        if (st.isEffective()) {
          new SetQuota(getProjectActivity()).setQuotaCompleted(getAddress().addressId, SetQuota.PROGRESS_SET_COMPLETED);
        }
        else if (st.isAppointment()) {
          new SetQuota(getProjectActivity()).setQuotaCompleted(getAddress().addressId, SetQuota.PROGRESS_SET_APPOINTMENT);
        }
        else {// others
          new SetQuota(getProjectActivity()).setQuotaCompleted(getAddress().addressId, SetQuota.PROGRESS_SET_NOT_COMPLETED);
        }
        TargetStorage ts = null;
        try {
          // A returning status records the saved file name in the address, which is what
          // readInterruptedDat opens next time. A final status counts one completion and marks the
          // address unavailable at its target. Example: target_count 1 and completed 0 give
          // completed 1, and 1 ≥ 1 makes the address unavailable.
          if (st.isReturns()) {
            getAddress().interrupted = fileName;
          }
          else {
            getAddress().completed++;
            getAddress().interrupted = null;
            if (getAddress().completed >= getAddress().target_count) {
              getAddress().available = false;
            }
          }
          ts = new TargetStorage(getProjectActivity());
          ts.putAddress(getAddress());
          if (getAddress().cloneId != null) {
            ts.endInterview(getAddress().cloneId, st.isEffective(), st.isReturns(), ProjectPreferences.isTargetRecord(getProjectActivity()));
          }
        }
        catch (Exception ex) {
          Toast.makeText(getProjectActivity(), R.string.main_noTargetWrite, Toast.LENGTH_LONG).show();
          DebugMessage.println(ex);
        }
        finally {
          if (ts != null) {
            ts.close();
          }
        }
      }
      if (msg != null) {
        Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    catch (Exception ex) {
      Toast.makeText(
          getProjectActivity(),
          getProjectActivity().getString(R.string.main_intEndError, ex.getMessage()),
          Toast.LENGTH_LONG).show();
      DebugMessage.println(ex);
    }
    return false;
  }// saveResults

  private String getDatFileName(IMSIntStatus st) {
    if (getProjectActivity().isPreviewMode()) {
      return PREVIEW_DAT;
    }
    // Final statuses and addresses without an id get a fresh name of 14 timestamp digits plus
    // .dats. A returning or null status keeps the address's own interrupted file name.
    if ((st != null && !st.isReturns() || getAddress() == null || getAddress().addressId == null)) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      return sdf.format(new java.util.Date(System.currentTimeMillis())) + ".dats";
    }
    return getAddress().getIntDatFileName();
  }// getDatFileName

  /**
   * Writes each order entry back as a storage key. "SCREEN_x" goes under #order_screen with id x,
   * and "ELEM_x" under #order_elem, mirroring the prefixes fillSavedData adds; keys with any other
   * prefix are not saved.
   */
  private void saveOrder() {
    Hashtable<String, String> order = getProjectActivity().getOrder();
    Iterator<String> iter = order.keySet().iterator();
    while (iter.hasNext()) {
      String key = iter.next();
      MDSetAnswer[] val = { new MDSetAnswer(null, order.get(key)) };
      if (key.startsWith("SCREEN_")) {
        String screenId = key.substring("SCREEN_".length());
        getProjectActivity().getStorage().set(new MDStoreKey(screenId, "#order_screen"), val);
      }
      else if (key.startsWith("ELEM_")) {
        String screenId = key.substring("ELEM_".length());
        getProjectActivity().getStorage().set(new MDStoreKey(screenId, "#order_elem"), val);
      }
    }
  }// saveOrder

  /**
   * Each screen's skip-ask table is serialized together with its StoreUtil class code under #ask,
   * so fillSavedData can rebuild the nested Hashtable with StoreUtil.getObj.
   */
  private void saveSkipAsk() {
    Iterator<Map.Entry<String, Hashtable<String, Hashtable<String, String>>>> iter = SkipAskImpl.getMap().entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Hashtable<String, Hashtable<String, String>>> entry = iter.next();
      MDSetAnswer sa = new MDSetAnswer(StoreUtil.getCode4Class(entry.getValue()), StoreUtil.objToStr(entry.getValue()));
      getProjectActivity().getStorage().set(new MDStoreKey(entry.getKey(), "#ask"), new MDSetAnswer[] { sa });
    }
  }// saveSkipAsk

}
