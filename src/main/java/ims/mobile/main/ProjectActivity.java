/*
 * Hosts one survey project: it loads project.properties from assets, requests the permissions it
 * needs, works out how it was launched (from the launcher, as a preview, by CAPI or not allowed),
 * then swaps in one content view at a time: the address list, an interview, sync, info, quotas or
 * documents. setContentView records the current view, and back presses and the options menu are
 * routed to that view. It keeps the root of the questionnaire item tree, the quotas, the screen
 * order map and sequence numbers, and answers the lookup and next/previous navigation questions
 * that the interview needs. Settings resolve through getProp: the app preference first, then its
 * copy stored under the extras key, then getParamDefValue. It also owns the single running
 * recording, the blocking confirm/prompt dialogs and the shutdown receiver.
 */
package ims.mobile.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.files.FileContent;
import ims.mobile.info.InfoView;
import ims.mobile.lib.R;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDScreenHolder;
import ims.mobile.quota.QuotaFrame;
import ims.mobile.quota.QuotaXml;
import ims.mobile.script.RecordScript;
import ims.mobile.store.AnswersStorage;
import ims.mobile.synchro.SynchroView;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.IMSAddressField;
import ims.mobile.target.TargetView;
import ims.mobile.target.TargetXml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * Acts as the root MDScreenHolder. Top-level items live in itemList with a null parent id, and
 * nested items are reached by descending into folders or other holders.
 */
public class ProjectActivity extends CadasActivity implements MDScreenHolder {
    /**
     * Request code for the Preferences screen. onActivityResult matches only this code itself.
     * Every other result goes to the listener stored by startQuestIntent.
     */
    private final int REQUEST_PREFERENCES=100;

    /**
     * Request codes that question views pass to startQuestIntent. They are not matched here,
     * because the result goes back to the stored listener whatever the code.
     */
    public final static int REQUEST_CAMERA = 200;
    public final static int REQUEST_LOCATION=201;
    public final static int REQUEST_VIDEO = 202;
    public final static int REQUEST_BARCODE = 203;
    public final static int REQUEST_MOVIRATING = 204;
    public final static int REQUEST_DOCUMENTS = 205;

    /**
     * Minimum CAPI version in tenths. checkCadasCapiVersion divides it by 10, so 90 is shown to
     * the user as "9.0".
     */
    private static final int REQUIRED_VERSION = 90;

    private InterviewView intView;
    /**
     * One past the last sequence number that setSequence handed out across the item tree.
     */
    public int maxSequence;
    /**
     * Starts empty. addQuota replaces it with a copy that is one element longer.
     */
    private MDQuota[] quotas;
    /**
     * Listener for the single outstanding request started through startQuestIntent. It is cleared
     * once the result is delivered, even if delivery throws, or when starting fails, so a later
     * request overwrites any earlier one.
     */
    private ActivityResultListener intentSource;
    private View contentView;
    /**
     * Volatile because a dialog button on the helper thread writes it while the caller of confirm
     * polls it. Null means no answer yet.
     */
    private volatile Boolean confirmResult;
    /**
     * Same handshake for prompt. Null means still waiting, and the literal "null" marks Cancel so
     * the two cases can be told apart.
     */
    private volatile String promptResult;
    /**
     * Taken from the "extras_preview" extra by isPreview. A value of "true" becomes the empty
     * string, which still counts as preview mode because only null means no preview.
     */
    public String previewInnerId;
    private CloseBroadcastReceiver closeReceiver;

    public final static String EXTRAS_STANDALONE_TEST = "standalone_test";

    /**
     * Set in the constructor, so it always points at the most recently constructed instance.
     */
    public static ProjectActivity This;
    private ArrayList<MDItem> itemList;
    /**
     * Screen order entries. getOrder(parentId) picks out entries whose key ends with a parent id.
     */
    private Hashtable<String, String> order;
    private AnswersStorage storage;
    /**
     * Makes the address-list toast appear only on the first chooseAddress call of this instance.
     */
    private boolean firstTargetRun;
    private Locale locale;
    private boolean keyboardVisible;
    /**
     * The recording in progress. Null means nothing is recording, and every stop path resets it to
     * null.
     */
    private RecordScript rs;

    /**
     * Menu item id that onOptionsItemSelected treats like the back key, together with the home
     * arrow.
     */
    private static final int backMenu = 2;
    private boolean isCadasCapiMode;

    private String projectId;

    /**
     * Collections and flags are ready before onCreate, because super.onCreate and the item/quota
     * registration may call addItem, addQuota and getOrder.
     */
    public ProjectActivity() {
        firstTargetRun =true;
        itemList=new ArrayList<MDItem>();
        quotas=new MDQuota[0];
        keyboardVisible=false;
        previewInnerId=null;
        closeReceiver=null;
        confirmResult=null;
        promptResult=null;
        This = this;
        maxSequence=0;
        order = new Hashtable();
        storage = new AnswersStorage();
    }

    @SuppressWarnings({"FinalPrivateMethod", "unchecked"})
    @Override
     protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because later preference lookups (getParamDefValue in standalone mode,
        // titles, languages) read getProperties().
        readProjectProperties();

        // If this returns false, everything inside the later permOk block is skipped, so no view
        // is shown until the activity is created again.
        boolean permOk = permissionSetting();

        // set if it's launch by app or by CAPI cadas
        isCadasCapiMode = isIntentLaunch(savedInstanceState);

        // On Android 10 and later, launches not made by CAPI also depend on persisted document URI
        // grants.
        if (permOk && !isCadasCapiMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permOk = checkPersistedUriPermissions();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("extras_debug")) setDebug(extras.getBoolean("extras_debug"));

        super.onCreate(savedInstanceState); // !!!! Force debug to work before

        if (permOk) {


            try {
                // disable hardware menu button
                ViewConfiguration config = ViewConfiguration.get(this);
                // Reflection on a private framework field. Any failure is swallowed, and the
                // device then keeps its normal menu-key behaviour.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
            }

            // Kiosk mode implies fullscreen even when the fullscreen preference is off.
            if (isFullScreen() || isKioskMode()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The mode and the preview are stored before the quotas are read, since FileContent picks the storage by them.
            setStandalone(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) || (extras != null && extras.containsKey(ProjectActivity.EXTRAS_STANDALONE_TEST)));
            // isPreview also stores previewInnerId as a side effect, so it must run before the
            // preview branch below builds its address. Standalone launches never count as
            // previews.
            boolean preview = !isStandalone() && isPreview();
            // Loads the stored state into any quotas already registered with addQuota.
            if (getQuotaLen() > 0) reloadQuotas();
            // Items must be numbered before navigation or getSequence is used.
            setSequence();
            // Address field definitions, later used to map extras onto an address and by
            // getIMSAddressField.
            iaf = TargetXml.readAddressFields(this);
            // Makes sure the target table has an "available" column before the address list reads
            // it.
            if (isCadasCapiMode) createColumnAvailable();

            closeReceiver = new CloseBroadcastReceiver();
            // The action name includes the project id, so only a broadcast meant for this project
            // closes it. The receiver is unregistered in onDestroy.
            registerReceiver(closeReceiver, new IntentFilter("ims.mobile.action.SHUTDOWN_" + getProjectId()));
            DebugMessage.println("Intent:" + getIntent());
            DebugMessage.println("extras:" + (extras == null ? "null" : new ArrayList(extras.keySet())));
            // Cleared so the stored flag describes this launch only. The branch below sets it back
            // to true for launcher or standalone-test launches.
            setStandalone(false);

            // Four launch paths. A launcher or standalone-test launch is standalone: kiosk mode
            // starts a fresh interview, otherwise the address list opens. A preview builds a dummy
            // address from extras and starts it at once. A CAPI launch reads preferences from the
            // intent, checks the CAPI version and shows the address list. Anything else is
            // rejected with a toast and the activity finishes.
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) || (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ProjectActivity.EXTRAS_STANDALONE_TEST))) {
                setStandalone(true);
                if (isKioskMode()) startInterview(null);
                else chooseAddress();
            } else if (preview) {
                setPreviewLanguage();
                IMSAddress address = new IMSAddress();
                address.addressId = "preview_dummyId";
                // The interrupted marker carries the preview id into the interview, for example
                // "preview_" for a preview id that came in as "true".
                address.interrupted = "preview_" + previewInnerId;
                readIMSAddressFromExtras(extras, address);
                startInterview(address);
            } else if (isCadasCapiMode) {
                ProjectPreferences.readFromIntent(this);
                checkCadasCapiVersion();

                chooseAddress();
            } else {
                Toast.makeText(this, R.string.main_authError, Toast.LENGTH_LONG).show();
                finish();
            }

            // The red test-mode title is set here and kept in sync by onSharedPreferenceChanged.
            if (isTestMode()) setTestTitle(true);
        }
    }

    /**
     * Errors are only logged. The storage is closed in finally whether or not the column creation
     * succeeds.
     */
    private void createColumnAvailable() {
        TargetStorage ts = null;
        try {
            ts = new TargetStorage(this);
            ts.createIfColumnNotExists("available");
        } catch (Exception ex) {
            DebugMessage.println(ex);
        } finally {
            if (ts != null) ts.close();
        }
    }

    /**
     * Storage and location are requested whenever they are missing, but audio and camera only if
     * the manifest declares them. If the package info cannot be read, neither is declared, so they
     * are not requested. Returns true when nothing is missing, otherwise whatever checkPermission
     * returns for PERM_REQUEST_PROJECT.
     */
    private boolean permissionSetting() {
        boolean useAudio = false;
        boolean useCamera = false;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null && packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                for (String perm : packageInfo.requestedPermissions) {
                    if (perm.equals(Manifest.permission.RECORD_AUDIO)) useAudio = true;
                    else if (perm.equals(Manifest.permission.CAMERA)) useCamera = true;
                }
            } else {
                DebugMessage.println("Read requested permissions error", 2);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            DebugMessage.println(ex);
        }

        ArrayList<String> perms = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (useAudio && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.RECORD_AUDIO);
        if (useCamera && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.CAMERA);

        // For example, with storage granted and location denied, only ACCESS_FINE_LOCATION is
        // passed to checkPermission.
        return perms.size() > 0 ? checkPermission(perms.toArray(new String[0]), PERM_REQUEST_PROJECT) : true;
    }

    /**
     * Does nothing when CAPI reported no version. For a reported version of 85, which is below 90,
     * a dialog asks the user to update to "9.0".
     */
    private void checkCadasCapiVersion() {
        if (getCadasCapiVersion() != null && getCadasCapiVersion() < REQUIRED_VERSION) {
            final String versionTxt = String.valueOf((double) REQUIRED_VERSION / 10);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.main_update_outdatedVersion)
                    .setMessage(getString(R.string.main_update_wantToUpdate, versionTxt))
                    .setCancelable(false)
                    .setPositiveButton(R.string.main_update_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tries the store app first. If no activity handles that URI, the
                                // web store page opens instead.
                                ProjectActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ims.mobile")));
                            } catch (ActivityNotFoundException e) {
                                ProjectActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ims.mobile")));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(R.drawable.ic_info);
            // The dialog cannot be dismissed by tapping outside it. Cancel just closes it, and the
            // address list stays usable.
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Every extra whose key names an address field is copied into that field by index. Other keys,
     * such as "extras_preview", match no field and are ignored.
     */
    private void readIMSAddressFromExtras(Bundle extras, IMSAddress address) {
        for (String key : extras.keySet()) {
            IMSAddressField af = IMSAddressField.getAddressFieldForName(iaf,key);
            if (af != null) address.setFieldAsStr(af.index, extras.getString(key));
        }
        DebugMessage.println("address from preview:" + address.toString());
    }

    /**
     * The "extras_lang" value is used only if it appears inside project.language, which is a
     * substring test. For example, "de_AT" becomes Locale("de","AT") and "de" becomes
     * Locale("de").
     */
    private void setPreviewLanguage() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("extras_lang")) {
            String lang = getIntent().getExtras().getCharSequence("extras_lang").toString();
            if (lang != null && !lang.equals("") && getProjectLang().indexOf(lang) != -1) {
                String country = null;
                if (lang.indexOf('_') != -1) {
                    country = lang.substring(lang.indexOf('_') + 1);
                    lang = lang.substring(0, lang.indexOf('_'));
                }
                setProjectLocale(country == null ? new Locale(lang) : new Locale(lang, country));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the recording here saves its file path into storage before the activity goes
        // away.
        if (rs != null) {
            DebugMessage.println("Force record service stop");
            stopAllRec();
        }
        // Null when onCreate skipped setup because permissions were missing, so nothing was
        // registered.
        if (closeReceiver != null) unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks again on every start, so permissions revoked while the activity was in the
        // background are requested anew.
        permissionSetting();
    }

    public boolean isPreviewMode() {
        return previewInnerId != null;
    }

    public boolean isCadasCapiMode() {
        return isCadasCapiMode;
    }

    /**
     * Parses "extras_preview": "true" gives "", "'abc'" gives "abc", and a missing extra gives
     * null. The result is also stored in previewInnerId, so isPreviewMode stays valid afterwards.
     */
    private boolean isPreview() {
        String preview = null;
        try {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("extras_preview")) {
                preview = getIntent().getExtras().getCharSequence("extras_preview").toString();
                if (preview.equals("true")) preview = "";
                if (preview.startsWith("'") && preview.endsWith("'")) preview = preview.substring(1, preview.length() - 1);
                DebugMessage.println("preview:" + preview);
            }
        } catch (Exception ex) {
            DebugMessage.println(ex);
        }
        previewInnerId = preview;
        return preview != null;
    }

    /**
     * A restored instance always counts as launched by intent. Otherwise "extras_auth" must
     * decrypt to the current time formatted to the minute, so it only matches within the same
     * minute, while "extras_auto_run" alone is enough. Any exception leaves the result false.
     */
    private boolean isIntentLaunch(Bundle savedInstanceState) {
        boolean result = false;
        if (savedInstanceState != null) {
            result = true;
        } else {
            try {
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey("extras_auth")) {
                        String auth = getIntent().getExtras().getCharSequence("extras_auth").toString();
                        String date = new DesEncrypter("extras").decrypt(auth);
                        result = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis()).equals(date);
                    } else if (getIntent().getExtras().containsKey("extras_auto_run")) {
                        result = true;
                    }
                }
            } catch (Exception ex) {
                DebugMessage.println(ex);
            }
        }
        return result;
    }

    /**
     * Read project properties from assets/project.properties file
     */
    private void readProjectProperties() {
        // Read as UTF-8, and every key is logged at level 1. If the asset cannot be opened,
        // setProperties is never called, and any other failure is logged.
        InputStream stream = null;
        InputStreamReader reader = null;

        try {
            stream = getAssets().open("project.properties");
            reader = new InputStreamReader(stream, "utf-8");
            setProperties(new Properties());
            getProperties().load(reader);
            stream.close();
            Enumeration<Object> keys = getProperties().keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                DebugMessage.println(key + "=" + getProperties().get(key), 1);
            }
        } catch (Exception ex) {
            DebugMessage.println(ex);
        } finally {
            if (stream != null) try { stream.close(); } catch(IOException ex) { } ;
            if (reader != null) try { reader.close(); } catch(IOException ex) { } ;
        }
    }

    /**
     * Turns a styled resource string into HTML, substitutes the arguments, and parses the result
     * back, so the bold or colour markup in the resource survives the formatting.
     */
    public Spanned getHtml(int resId, Object... formatArgs) {
        return Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(resId))), formatArgs));
    }

    /**
     * Return title of project
     * @return title of project
     */
    public String getProjectTitle() {
        return getProperties().getProperty("project.title");
    }

    public String getSurveryNumber() {
        return getProperties().getProperty("project.survey_number");
    }

    /**
     * Return version string of project
     * @return version string of project
     */
    public String getProjectVersion() {
        return getProperties().getProperty("project.version");
    }

    /**
     * Combines version and release. Version "2.1" with release "r5" gives "2.1;r5", version alone
     * gives "2.1", release alone is returned as is, and both empty gives null.
     */
    public String getMobiVersion() {
        String release = getProperties().getProperty("mobi.release");
        String version = getProperties().getProperty("mobi.version");

        if (Utils.isEmpty(version) && Utils.isEmpty(release)) release = null;
        else if (!Utils.isEmpty(version)) {
            if (Utils.isEmpty(release)) release = version;
            else release = version + ";" + release;
        }
        return release;
    }

    /**
     * Return language of project
     * @return language of project
     */
    public String getProjectLang() {
        return getProperties().getProperty("project.language");
    }

    public String getProjectCompiled() {
        return getProperties().getProperty("project.compiled");
    }

    /**
     * Return implementation version of project
     * @return implementation version of project
     */
    public double getImplVersion() {
        // A missing or unparsable value yields 0.0.
        return Utils.StrToDouble(getProperties().getProperty("project.implVersion"), 0.0);
    }

    public boolean isKioskMode() {
        return (boolean) getPreference("kioskmode_preference");
    }

    public boolean isStandalone() {
        return (boolean) getPreference("standalone_preference");
    }

    /**
     * Uses commit rather than apply, so an isStandalone call straight after already sees the new
     * value.
     */
    public void setStandalone(boolean val) {
        SharedPreferences.Editor ed = getPref().edit();
        ed.putBoolean("standalone_preference", val);
        ed.commit();
    }

    /**
     * Check is test mode after read common preferences
     * @return test mode
     */
    public boolean isTestMode() {
        return (boolean) getPreference("testmode_preference");
    }

    public void setTestMode(boolean val) {
        SharedPreferences.Editor ed = getPref().edit();
        ed.putBoolean("testmode_preference", val);
        ed.commit();
    }

    @Override
    public boolean isAutoSync() {
        // Resolved through getProp: the app preference, then its extras copy, then the default.
        return (boolean) getProp("autosync_preference", "extras_autosync");
    }

    @Override
    public boolean isFullScreen() {
        return (boolean) getProp("fullscreen_preference", "extras_fullscreen");
    }

    @Override
    public int getOrientation() {
        // Stored as a String. A non-numeric value throws NumberFormatException.
        return Integer.parseInt((String) getProp("orientation_preference", "extras_orientation"));
    }

    @SuppressWarnings("unchecked")
    private Object getProp(String name, String extrasKey) {
        Object ret;
        SharedPreferences pref = getPref();
        if (pref != null) {
            ret = pref.getAll().get(name);
            Object extra = pref.getAll().get(extrasKey);
            DebugMessage.println(name + ":" + ret + ";" + extrasKey + ":" + extra + ";def:" + getParamDefValue(name));
            if (ret == null) {
                if (extra != null) ret = extra;
                else ret = getParamDefValue(name);
            }
        } else {
            DebugMessage.println("pref is null");
            ret = getParamDefValue(name);
        }
        return ret;
    }

    @Override
	public Object getParamDefValue(String name) {
	    Object ret;

        if (name.equals("standalone_preference")) ret = false;
        else {
            if (isStandalone()) { // if standalone always set server,username,password from project.properties
                if (name.equals("server_preference") && getProperties().containsKey("project.synchro")) return getProperties().getProperty("project.synchro");
                if (name.equals("username_preference") && getProperties().containsKey("project.synchroUser")) return getProperties().getProperty("project.synchroUser");
                if (name.equals("password_preference") && getProperties().containsKey("project.synchroPassword")) return getProperties().getProperty("project.synchroPassword");
            }
            if (name.equals("kioskmode_preference")) ret = false;
            else if (name.equals("lastUpdate")) ret = "-";
            else ret = super.getParamDefValue(name);
        }

        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            DebugMessage.println("key:" + key + "->" + sharedPreferences.getAll().get(key));

            if (key.equals("language_preference")) {

                String language = getLanguage();
                if (language != null && !language.equals("")) {
                    String country = null;
                    if (language.indexOf('_') != -1) {
                        country = language.substring(language.indexOf('_') + 1);
                        language = language.substring(0, language.indexOf('_'));
                    }
                    setProjectLocale(country == null ? new Locale(language) : new Locale(language, country));
                }
            }
            else if (key.equals("testmode_preference")) {
                setTestTitle(isTestMode());
            }
            else if (key.equals("kioskmode_preference") || key.equals("fullscreen_preference") || key.equals("extras_fullscreen")) {
                // Fullscreen stays on while either kiosk mode or fullscreen is on, and is cleared
                // only when both are off.
                if (isKioskMode() || isFullScreen()) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @SuppressWarnings("deprecation")
    private void setTestTitle(boolean m) {
        try {
            if (m) {
                SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.main_testModeWindowTitle));
                title.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.append(" - " + getProjectTitle());
                this.setTitle(title);
            } else {
                this.setTitle(getProjectTitle());
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * The next four paths are relative data folders used with checkDir and FileContent.listDir.
     * The record counters below count .dat and .dats files in them.
     */
    public static String getProjectData() {
        return "data";
    }

    public static String getProjectDataInt() {
        return "data/int";
    }

    public static String getProjectDataTest() {
        return "data/test";
    }

    public static String getProjectDataSend() {
        return "data/trash";
    }

    /**
     * The "files" folder under the app-specific external storage directory.
     */
    public File getLocalFilesDir() {
        return new File(getExternalFilesDir(null),"files");
    }

    public InterviewView getInterviewView() {
        return intView;
    }

    /**
     * Storage is for handling with records in data
     * @return storage
     */
    public AnswersStorage getStorage() {
        return storage;
    }

    @Override
    public void addItem(MDItem screen) {
        itemList.add(screen);
        if (screen instanceof MDFolder) ((MDFolder) screen).setLevel(1);
    }

    @Override
    public MDItem getScreen(String key) {
        // getItem throws IllegalArgumentException when the key is not found, so unknown screens
        // fail there.
        MDItem ret = getItem(key);
        if (ret instanceof MDItem) return ret;
        else throw new IllegalArgumentException("Screen not found for " + key);
    }

    @Override
    public MDItem getItem(String key) {
        MDItem ret;
        for(int i=0;i<itemList.size();i++) {
            ret = itemList.get(i);
            if (ret.getId().equals(key)) return ret;
            else if (ret instanceof MDScreenHolder) {
                ret = ((MDScreenHolder) ret).getItem(key);
                if (ret != null) return ret;
            }
        }
        throw new IllegalArgumentException("Item not found for " + key);
    }

    @Override
    public MDItem getItem(int index) {
        return itemList.get(index);
    }

    @Override
    public int getItemsLen() {
        return itemList.size();
    }

    /** Add screen to items of interview **/
    public void addScreen(MDItem screen) {
        addItem(screen);
    }

    /**
     * get all screens from the tree in right order
     */
    public MDItem[] getAllScreens() {
        ArrayList<MDItem> temp = new ArrayList<MDItem>();
        for (int i = 0; i < getItemsLen(); i++) {
            MDItem item = getItem(i);
            if (item instanceof MDFolder) {
                temp.add(item);
                temp.addAll(Arrays.asList(((MDFolder) item).getAllScreens()));
            } else {
                temp.add(item);
            }
        }
        return temp.toArray(new MDItem[0]);
    }

    /** Add project quota **/
    public void addQuota(MDQuota quota) {
        // Copies the array and appends, so registration order is kept.
        ArrayList<MDQuota> temp = new ArrayList<MDQuota>(Arrays.asList(quotas));
        temp.add(quota);
        quotas = temp.toArray(new MDQuota[0]);
    }

    /**
     * Writes the quota without the flag QuotaXml accepts. A failure is logged and shown as a
     * save-error toast, and the caller is not told.
     */
    public void updateQuota(MDQuota quota) {
        try {
            QuotaXml qx = new QuotaXml(this);
            qx.updateQuota(quota, false);
        } catch (Exception ex) {
            DebugMessage.println(ex);
            Toast.makeText(this, getString(R.string.main_quotaSaveError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A FileNotFoundException is taken to mean storage permission is not granted yet, so it is
     * logged without a toast. Any other error shows a toast, and if even the toast fails, that is
     * logged too.
     */
    public void reloadQuotas() {
        try {
            QuotaXml qx = new QuotaXml(this);
            for (MDQuota quota : quotas) qx.readQuota(quota);
        } catch (FileNotFoundException ex) {
            DebugMessage.println("Permissions not set yet: " + ex.getMessage(), 3);
        } catch (Throwable ex) {
            DebugMessage.println(ex);
            try {
                Toast.makeText(this, getString(R.string.main_quotaError), Toast.LENGTH_LONG).show();
            } catch (Throwable ex2) {
                DebugMessage.println(ex);
            }
        }
    }

    public int getQuotaLen() {
        return quotas.length;
    }

    /**
     * Exact, case-sensitive id match. Throws when no quota has that id.
     */
    public MDQuota getQuota(String key) {
        for (int i = 0; i < quotas.length; i++) {
            if (quotas[i].getQuotaId().equals(key)) return quotas[i];
        }

        throw new IllegalArgumentException("Quota not found for " + key);
    }

    public MDQuota[] getQuotas() {
        return quotas;
    }

    /**
     * Returns the first registered quota whose question ids include every given id, ignoring order
     * and extra ids. For example, {Q1} matches a quota on {Q1,Q2}. Throws when none does.
     */
    public MDQuota getQuota(String[] ids) {
        ArrayList<String> quotaQuests = new ArrayList<String>(Arrays.asList(ids));

        for (MDQuota quota : quotas) {
            ArrayList<String> qids = new ArrayList<String>(Arrays.asList(quota.getQuestIds()));
            if (qids.containsAll(quotaQuests)) return quota;
        }

        throw new IllegalArgumentException("Quota not found for questions " + quotaQuests);
    }

    /** Get number of screens in project **/
    public int getScreenLen() {
        int sl = 0;
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i) instanceof MDFolder) sl += ((MDFolder) itemList.get(i)).getScreenLen();
            else if (itemList.get(i) instanceof MDItem) sl++;
        }
        return sl;
    }

    /** Get number of questions in project **/
    public int getQuestLen() {
        // Sums getQuestionsLen over top-level items only. What a folder reports for its children
        // depends on MDFolder.
        int ret = 0;
        for (int i = 0; i < itemList.size(); i++) {
            MDItem item = itemList.get(i);
            ret += item.getQuestionsLen();
        }
        return ret;
    }


    /**
     * The screen lookup ignores case, but the question id inside that screen must match exactly. A
     * screen found by its own id and holding no question with that id still ends in the exception.
     */
    public MDQuestion getQuest(String questId) {
        MDItem item = getScreenForQuestId(questId);
        if (item == null) throw new IllegalArgumentException("Question not found for " + questId);
        MDQuestion[] quests = item.getQuestions();
        for (int j = 0; j < quests.length; j++) {
            if (quests[j].getQuestId().equals(questId)) return quests[j];
        }
        throw new IllegalArgumentException("Question not found for " + questId);
    }

    /** Get question for quest innerId **/
    public MDQuestion getQuestForInnerId(String innerId) {
        MDQuestion ret, quests[];
        MDItem item;
        for (int i=0; i<itemList.size(); i++) {
            item = itemList.get(i);
            quests = item.getQuestions();
            for (int j = 0; j < quests.length; j++) {
                if (quests[j].getInnerId().equalsIgnoreCase(innerId)) return quests[j];
            }
            if (item instanceof MDFolder) {
                ret = ((MDFolder) item).getQuestForInnerId(innerId);
                if (ret != null) return ret;
            }
        }
        throw new IllegalArgumentException("Question not found for " + innerId);
    }

    /** Get screen for quest innerId **/
    public MDItem getScreenForInnerId(String innerId) {
        MDItem item, ret;
        for (int s=0; s<itemList.size(); s++) {
            item = itemList.get(s);
            if (item.getInnerId().equalsIgnoreCase(innerId)) return item;
            if (item instanceof MDFolder) {
                ret = ((MDFolder) item).getScreenForInnerId(innerId);
                if (ret != null) return ret;
            } else if (item instanceof MDItem) {
                for (int q=0; q<item.getQuestionsLen(); q++) {
                    if (item.getQuestion(q).getInnerId().equalsIgnoreCase(innerId)) return item;
                }
            }
        }
        return null;
    }

    /** Get screen for quest and return null if not found **/
    public MDItem getScreenForQuestId(String questId) {
        MDItem item, ret;
        for (int s=0; s<itemList.size(); s++) {
            item = itemList.get(s);
            if (item.getId().equalsIgnoreCase(questId)) return item;
            if (item instanceof MDFolder) {
                ret = ((MDFolder) item).getScreenForQuestId(questId);
                if (ret != null) return ret;
            } else if (item instanceof MDItem) {
                for (int q=0; q<item.getQuestionsLen(); q++) {
                    if (item.getQuestion(q).getQuestId().equalsIgnoreCase(questId)) return item;
                }
            }
        }
        return null;
    }

    /** Get next/previous screen **/
    public MDItem getNextPrevScreen(MDItem item, boolean next) {
        return getNextPrevScreen(item, next, getOrder());
    }

    /**
     * A top-level item steps to its neighbour in itemList, returning null at either end. A
     * neighbouring folder is asked for its first screen in that direction (with a null current
     * item), and if it yields none, the step continues past the folder. A nested item asks its
     * top-level folder, and when that folder is exhausted, the step moves past the folder. For [A,
     * F(B,C), D], going next from C leaves F, so D is returned. An unknown top-level item throws
     * Resources.NotFoundException.
     */
    public MDItem getNextPrevScreen(MDItem item, boolean next, Hashtable<String, String> order) {
        MDItem ret;
        DebugMessage.println(item.getId() + ", " + next + ", " + order, 1);

        if (item.getParentId() == null) {
            int  index=itemList.indexOf(item);
            if (index == -1) throw new Resources.NotFoundException("Screen not found for id '" + item.getId() + "'");
            if (next) {
                if (index+1 == itemList.size()) return null;
                ret = itemList.get(index+1);
            } else {
                if (index-1 < 0) return null;
                ret = itemList.get(index-1);
            }
            if (ret instanceof MDFolder) {
                MDFolder folder = (MDFolder) ret;
                ret = folder.getNextPrevScreen(null, next, order);
                if (ret == null) ret = getNextPrevScreen(folder, next, order);
            }
        } else {
            // top-level folder containing the item
            MDFolder folder = (MDFolder) getItem(MDFolder.getParentIdPath(item, this)[0]);
            ret = folder.getNextPrevScreen(item, next, order);
            if (ret == null) ret = getNextPrevScreen(folder, next, order);
        }

        return ret;
    }

    protected MDItem getNext(MDItem screen) {
        DebugMessage.println(screen.getId() + " " + screen.getInnerId() + ", parent=" + screen.getParentId(), 1);

        return getNextPrevScreen(screen, true, getOrder());
    }

    protected MDItem getPrev(MDItem screen) {
        DebugMessage.println(screen.getId() + " " + screen.getInnerId() + ", parent=" + screen.getParentId(), 1);

        return getNextPrevScreen(screen, false, getOrder());
    }

    public Hashtable<String, String> getOrder() {
        return order;
    }

    public void clearOrder() {
        order.clear();
    }

    /**
     * Keeps only the entries whose key ends with the parent id. This is a suffix test, so for
     * example a parent "F1" also matches keys that end in "XF1".
     */
    public Hashtable<String, String> getOrder(String parentId) {
        Hashtable<String, String> order = getOrder();

        Hashtable<String, String> ret = new Hashtable<String, String>();
        for (Enumeration<String> en = order.keys(); en.hasMoreElements(); ) {
            String key = en.nextElement();
            if (key.endsWith(parentId)) ret.put(key, order.get(key));
        }

        return ret;
    }

    /**
     * Merges into the shared map. Keys already present are overwritten after a log line.
     */
    public void setOrder(Hashtable<String, String> screensInOrder) {
        Hashtable<String, String> order = getOrder();

        for (Enumeration<String> en = screensInOrder.keys(); en.hasMoreElements(); ) {
            String key = en.nextElement();
            if (order.containsKey(key)) DebugMessage.println("Already in " + key, 1);
            order.put(key, screensInOrder.get(key));
        }
    }

    /**
     * These delegate to intView, which exists only after runInterview has run.
     */
    public Boolean isNaviNext() { return intView.isNaviNext(); }
    public void next() { intView.next(); }
    public void prev() { intView.prev(); }

    public void alert(final String message) {
        alert(message, 10000L);
    }

    /**
     * The dialog is built on a new thread with its own Looper. The calling thread polls every 500
     * ms until a button sets confirmResult, and the dismiss listener quits the looper so the
     * helper thread ends. The caller is blocked for the whole time the dialog is open.
     */
    public boolean confirm(final String message) {
        // must run from another thread...
        confirmResult=null;
        new Thread(
                new Runnable(){
                    public void run() {
                        Looper.prepare();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectActivity.this)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        confirmResult=true;
                                    }
                                })
                                .setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        confirmResult=false;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setOnDismissListener(quitLooperOnDismiss());
                        alert.show();
                        Looper.loop();
                    }
                }
        ).start();

        while(confirmResult==null) {
            try {
                Thread.sleep(500);
            }catch (Exception e) {}
        }
        return confirmResult;
    }

    /**
     * Works like confirm. OK returns the trimmed text, which may be empty, and Cancel returns null
     * by way of the "null" marker.
     */
    public String prompt(final String title, final String def) {
        promptResult=null;
        new Thread(
                new Runnable(){
                    public void run() {
                        Looper.prepare();
                        final EditText text = new AppCompatEditText(ProjectActivity.this);
                        if (def != null) text.setText(def);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectActivity.this)
                                .setTitle(title)
                                .setView(text)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        promptResult=text.getText().toString().trim();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        promptResult="null";
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setOnDismissListener(quitLooperOnDismiss());
                        alert.show();
                        Looper.loop();
                    }
                }
        ).start();

        while(promptResult==null) {
            try {
                Thread.sleep(500);
            }catch (Exception e) {}
        }
        return !promptResult.equals("null") ? promptResult : null;
    }

    public void endInterview(final char status) {
        endInterview(status, false);
    }

    /**
     * Shows a progress dialog, then posts the work. The recording is stopped first so its file is
     * saved. If all recording files are present, the interview ends with the given status,
     * otherwise with 'I' and a toast. Ending and reopening each catch their own errors, so the
     * next screen is shown even if ending failed.
     */
    public void endInterview(final char status, final boolean exitIntKioskMode) {
        /* Show progress**/	{
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.target_wait));
            dialog.setIndeterminate(false);
            dialog.setCancelable(true);
            dialog.show();

            post(new Runnable(){
                public void run() {
                    try {
                        stopAllRec();
                        if (getStorage().checkRecordFiles()) intView.endInterview(status);
                        else {
                            Toast.makeText(ProjectActivity.this, R.string.int_recordFileMissing, Toast.LENGTH_LONG).show();
                            intView.endInterview('I');
                        }
                    } catch(Exception e) {
                        DebugMessage.println(e);
                        Toast.makeText(ProjectActivity.this, R.string.int_errorEnding, Toast.LENGTH_LONG).show();
                    }
                    try {
                        dialog.cancel();
                        // Next screen: a preview finishes the activity, kiosk mode starts a fresh
                        // interview unless told to exit, auto sync outside test mode opens sync,
                        // and otherwise the address list returns.
                        if (isPreviewMode()) finish();
                        else if (isKioskMode() && !exitIntKioskMode) startInterview(null);
                        else if (!isTestMode() && isAutoSync()) showSynchro(true);
                        else chooseAddress();

                    } catch (Throwable e) {
                        DebugMessage.println(e);
                        Toast.makeText(ProjectActivity.this, R.string.int_errorReopen, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * A null address gets a fresh address with a generated id. With the no-clone preference, the
     * address is used as is. A target that is neither a clone nor interrupted is cloned under a
     * new id so the interview record is separate from the target. Interrupted or already cloned
     * addresses resume under their own id.
     */
    public void startInterview(IMSAddress address) {
        if (address == null) {
            IMSAddress address2 = new IMSAddress();
            address2.addressId = Utils.genUID(this);
            DebugMessage.println("new address:" + address2.addressId);
            startInteviewFinal(address2);
        } else {
            DebugMessage.println("isTargetRecord:" + ProjectPreferences.isTargetRecord(this) + " isNoCloneRecord:" + ProjectPreferences.isNoCloneRecord(this) + " IMSAddress:"  + address.completed + "/" + address.target_count + " available:" + address.available + " interrupted:" + address.interrupted);
            if (ProjectPreferences.isNoCloneRecord(this)) startInteviewFinal(address);
            else if (address.cloneId == null && address.interrupted == null) {
                IMSAddress ia = address.clone();
                ia.addressId = Utils.genUID(this);
                startInteviewFinal(ia);
            } else {
                startInteviewFinal(address);
            }
        }
    }

    /**
     * The data folder must be writable, otherwise only a toast appears. In test mode the user
     * chooses: Yes runs the interview if the test folder is writable, No does nothing, and the
     * third button turns test mode off and runs it as a real interview.
     */
    private void startInteviewFinal(final IMSAddress address) {

            if (!checkDir(getProjectData())) Toast.makeText(this, getString(R.string.main_noWrite, getProjectData()), Toast.LENGTH_LONG).show();
            else {
                if (address == null) throw new IllegalArgumentException("IMSAddress can't be null");
                else {
                    if (isTestMode()) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                                .setTitle(R.string.main_testModeTitle)
                                .setMessage(R.string.main_testModeDesc)
                                .setPositiveButton(getString(R.string.main_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!checkDir(getProjectDataTest())) Toast.makeText(ProjectActivity.this, getString(R.string.main_noWrite, getProjectDataTest()), Toast.LENGTH_LONG).show();
                                        else runInterview(address);
                                    }
                                })
                                .setNeutralButton(getString(R.string.main_no), null)
                                .setNegativeButton(R.string.main_testModeSwitch, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Remove test mode and run record
                                        setTestMode(false);
                                        setTestTitle(false);
                                        runInterview(address);
                                        Toast.makeText(ProjectActivity.this, R.string.main_workModeRun, Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setIcon(R.drawable.ic_info);

                        AlertDialog dlg = adb.create();
                        dlg.show();
                    } else runInterview(address);
                }
            }
     }

     /**
      * A new InterviewView each time. It is set as the content view before it starts, so
      * setContentView records it and menus and back presses reach it.
      */
     private void runInterview(IMSAddress address) {
        intView = new InterviewView(this);
        setContentView(intView);
        intView.startInteview(address);
    }

    private void menuFix() {
        invalidateOptionsMenu();
    }

    /**
     * Missing login data only produces a warning toast. The address list is still shown.
     */
    public void chooseAddress() {
        checkLoginData(true);
        setContentView(new TargetView(this));
        if (firstTargetRun) {
            Toast.makeText(this, R.string.target_desc, Toast.LENGTH_LONG).show();
            firstTargetRun = false;
        }
    }

    /**
     * False if any of username, password or server is empty. The toast appears only when
     * isShowMessage is true.
     */
    public boolean checkLoginData(boolean isShowMessage) {
        boolean r = true;
        DebugMessage.println("auth:" + isAuth() + ", user:" + getUsername() + ", pass:" + getPassword(true) + ", server:" + getServer());
        if (Utils.isEmpty(getUsername()) || Utils.isEmpty(getPassword()) || Utils.isEmpty(getServer())) {
            if (isShowMessage) Toast.makeText(this, R.string.main_noLoginData, Toast.LENGTH_SHORT).show();
            r = false;
        }
        return r;
    }

    /**
     * Does nothing while isException is set. In standalone mode, the effective credentials and
     * secure flag are written into the preferences first so the settings screen shows them. The
     * result comes back through onActivityResult with REQUEST_PREFERENCES.
     */
    public void showOpt() {
        if (isException) DebugMessage.println("isException");
        else {
            loadPreferences();
            if (isStandalone()) { // show username, password, server in Preferences
                SharedPreferences.Editor ed = getPref().edit();
                ed.putString("username_preference", getUsername());
                ed.putString("password_preference", getPassword());
                ed.putString("server_preference", getServer());
                ed.putBoolean("secure_preference", isSecureConn());
                ed.apply();
            }
            Intent launchPreferencesIntent = new Intent(this, ims.mobile.main.Preferences.class);
            startActivityForResult(launchPreferencesIntent, REQUEST_PREFERENCES);
        }
    }

    /**
     * Read preferences for adding props from extras
     */
    @SuppressWarnings("unchecked")
    private void loadPreferences() {
        SharedPreferences appPref = getPref();
        SharedPreferences.Editor appEditor = appPref.edit();

        loadAppPreference(appPref, appEditor, "debug_preference", null);
        loadAppPreference(appPref, appEditor, "autosync_preference", "extras_autosync");
        loadAppPreference(appPref, appEditor, "orientation_preference", "extras_orientation");
        loadAppPreference(appPref, appEditor, "fullscreen_preference", "extras_fullscreen");
        loadAppPreference(appPref, appEditor, "language_preference", null);
        loadAppPreference(appPref, appEditor, "testmode_preference", null);

        boolean committed = appEditor.commit();
        DebugMessage.println("commited:" + committed);

        appPref.registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("unchecked")
    private Object loadAppPreference(SharedPreferences appPref, SharedPreferences.Editor editor, String name, String extrasName) {
        Object ret;
        if (appPref.contains(name)) {
            DebugMessage.println("key:" + name + " appPref:" + appPref.getAll().get(name));
            ret = appPref.getAll().get(name); // get older value
        } else {
            ret = null;
            if (extrasName != null) {
                ret = appPref.getAll().get(extrasName);
                DebugMessage.println("extras:" + extrasName + " val:" + ret);
            }
            if (ret == null) {
                ret = getParamDefValue(name);
                DebugMessage.println("key:" + name + " def:" + ret);
            }
            if (ret instanceof Boolean) editor.putBoolean(name, (Boolean) ret);
            else if (ret instanceof String) editor.putString(name, (String) ret);
            else throw new IllegalArgumentException("Class " + (ret == null ? null : ret.getClass()) + " not supported!");
        }
        return ret;
    }

    /**
     * If the activity cannot start, the stored listener is dropped. A missing handler shows a
     * dedicated toast, and any other error shows its message.
     */
    public void startQuestIntent(ActivityResultListener source, Intent intent, int reqCode) {
        try {
            this.intentSource = source;
            startActivityForResult(intent, reqCode);
        } catch (Throwable e) {
            String message = e.getMessage();
            if (e instanceof ActivityNotFoundException) message = getString(R.string.documents_noHandler);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            DebugMessage.println(e);
            this.intentSource = null;
        }
    }

    /**
     * A forced stop. Any exception is only logged, so callers can continue.
     */
    private void stopAllRec() {
        try {
            stopRec(null, true);
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    /**
     * A non-strict stop ends the recording only when it has no inner id or its inner id matches.
     * Stopping stores the file path against the question. If stopping fails, the recording is
     * dropped without a stored path.
     */
    public void stopRec(String innerId, boolean isStrict) {
        if (rs == null) {
            if (innerId != null && !isStrict) DebugMessage.println(new IllegalArgumentException("No started record found for " + innerId));
        } else {
            try {
                if (isStrict || rs.getInnerId() == null || rs.getInnerId().equals(innerId)) {
                    rs.stop();
                    getStorage().setRecordFile(rs.getQuestId(), rs.getRecFilePath());
                    rs = null; // mark as stopped
                    DebugMessage.println("recording finished, innerId:" + innerId + ", forced:" + isStrict);
                }
            } catch (Exception ex) {
                DebugMessage.println(ex);
                rs = null; // mark as stopped
            }
        }
    }

    /**
     * Starting again for the same inner id (null counts as equal to null) does nothing. A
     * different one forces a stop first, which saves its file. If the start fails, rs is cleared
     * and the exception is rethrown.
     */
    public void startRec(String innerId, String questId) throws Exception {
        if (rs != null) {
            if (Utils.equalsWithNull(rs.getInnerId(), innerId)) return;
            else stopRec(null, true); // stop currently running rec
        }
        try {
            rs = new RecordScript(this, innerId, questId);
            rs.start();
            DebugMessage.println("recording started, innerId:" + innerId);
        } catch (Exception ex) {
            rs = null;
            throw ex;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PREFERENCES) {
            savePreferences();
            Toast.makeText(this,getString(R.string.main_savedSettings),Toast.LENGTH_SHORT).show();
            chooseAddress();
        } else  if (intentSource != null) {
            try {
                intentSource.onActivityResult(requestCode, resultCode, data);
                this.intentSource = null;
            } catch(Exception e) {
                DebugMessage.println(e);
                this.intentSource = null;
            }
        }
    }

    /**
     * The listener is removed first so these writes do not trigger onSharedPreferenceChanged. Each
     * effective value is then compared with its extras copy.
     */
    private void savePreferences() {
        getPref().unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferences appPref = getPref();
        SharedPreferences.Editor appEditor = appPref.edit();

        savePreference(appPref, appEditor, "autosync_preference", "extras_autosync",  isAutoSync());
        savePreference(appPref, appEditor, "orientation_preference", "extras_orientation",  String.valueOf(getOrientation()));
        savePreference(appPref, appEditor, "fullscreen_preference", "extras_fullscreen",  isFullScreen());

        appEditor.commit();
    }

    /**
     * Stores the value as an app preference only if it is non-empty and differs from the extras
     * copy. Otherwise the app key is removed so getProp falls back to the extras value. For
     * example, with extras_fullscreen true, an effective true removes fullscreen_preference and an
     * effective false stores false.
     */
    private void savePreference(SharedPreferences appPrefs, SharedPreferences.Editor editor, String key, String extraKey, Object value) {
        Object extra = extraKey == null ? null : appPrefs.getAll().get(extraKey);
        if (value != null && !(value instanceof String && ((String) value).trim().equals("")) && (extra == null || !extra.equals(value))) {
            DebugMessage.println("Add '" + key + "=" + (key.equals("password_preference")? "*****" : value) + "' to app pref");
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else throw new IllegalArgumentException("Class " + (value == null ? null : value.getClass()) + " not supported!");
        } else {
            if (appPrefs.contains(key)) {
                DebugMessage.println("Turning '" + key + "=" +  (key.equals("password_preference")? "*****" : value) + "' back to common pref");
                editor.remove(key);
            } else DebugMessage.println("Value '" + key + "=" + (key.equals("password_preference")? "*****" : value) + "' the same as in common pref");
        }
    }

    /**
     * A manual sync passes true to the network check, and an automatic sync passes false. When the
     * network is unavailable, automatic sync shows a toast and returns to the address list, while
     * manual sync leaves the current view as it is.
     */
    public void showSynchro(boolean autosync) {
        if (isNetworkAvailableWithQuestion(!autosync)) setContentView(new SynchroView(this, autosync));
        else if (autosync) {
            Toast.makeText(this, R.string.synchro_noConnectionTitle, Toast.LENGTH_SHORT).show();
            chooseAddress();
        }
    }

    public void showInfo() {
        setContentView(new InfoView(this));
    }

    @Override
    public void setContentView(View v) {
        contentView = v;

        super.setContentView(contentView);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (contentView instanceof InterviewView) bar.setDisplayHomeAsUpEnabled(false);
            else if (!isStandalone() || !(contentView instanceof TargetView)) {
                bar.setDisplayHomeAsUpEnabled(true);
            } else {
                bar.setDisplayHomeAsUpEnabled(false);
                bar.setIcon(R.drawable.ic_phone);
            }
        }

        menuFix();
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void onBackPressed() {
        DebugMessage.println("backPressed " + getWindow().getDecorView().getClass().getName(), 1);

        if (getContentView() instanceof InterviewView) { }
        else if (getContentView() instanceof SynchroView) { if (((SynchroView) getContentView()).cancel()) chooseAddress(); }
        else if (getContentView() instanceof InfoView) chooseAddress();
        else if (getContentView() instanceof TargetView) {
            // in standalone mode we should stop app when pressing button back
            if (!isStandalone()) finish();
            else {
                if (isKioskMode() && checkLoginData(false)) {
                    PasswordDialog pd = new PasswordDialog(this, getUsername());
                    pd.setAction(Objects.requireNonNull(pd).new ActionListener() {
                        public void action() {
                            ProjectActivity.this.finish();
                        }
                    });
                    pd.show();
                } else
                    close2Presses();
            }
        } else if (getContentView() instanceof QuotaFrame) chooseAddress();
        else if (getContentView() instanceof DocumentsFrame) chooseAddress();
        else super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt from scratch each time by the current view. Other views get an empty menu.
        menu.clear();
        if (getContentView() instanceof TargetView) return ((TargetView) getContentView()).onCreateOptionsMenu(menu);
        else if (getContentView() instanceof InterviewView) return ((InterviewView) getContentView()).onCreateOptionsMenu(menu);
        else return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugMessage.println("onOptionsItemSelected " + item);

        boolean ret = false;
        // Interview and address list views handle their own items. Elsewhere only the back item
        // and the home arrow act, both like the back key.
        if (getContentView() instanceof TargetView) return ((TargetView) getContentView()).onOptionsItemSelected(item);
        else if (getContentView() instanceof InterviewView) return ((InterviewView) getContentView()).onOptionsItemSelected(item);
        else if (item.getItemId() == backMenu || item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        else return ret;
    }

    public int getSendDat() {
        return countIntFiles(getProjectDataSend());
    }

    public int getNoSendDat() {
        return countIntFiles(getProjectData());
    }

    public int getInterruptDat() {
        return countIntFiles(getProjectDataInt());
    }

    /**
     * Counts .dat and .dats files. A listing of null counts as 0.
     */
    private int countIntFiles(String dir) {
        DocumentFile[] al = new FileContent(this).listDir(dir, ".dat", ".dats");
        return al != null ? al.length : 0;
    }

    /**
     * Loaded once in onCreate from TargetXml and replaceable through setIMSAddressFields.
     */
    private IMSAddressField[] iaf;

    public IMSAddressField[] getIMSAddressFields() {
        return iaf;
    }

    public void setIMSAddressFields(IMSAddressField[] iaf) {
        this.iaf = iaf;
    }

    public IMSAddressField getIMSAddressField(String innerId) {
        return IMSAddressField.getAddressFieldForName(iaf, innerId);
    }

    /**
     * Posted rather than run directly. Any failure is logged.
     */
    public void showKeyboard(final EditText text) {
        post(new Runnable() {
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(text, 0);
                } catch (Exception e) {
                    DebugMessage.println(e);
                }
            }
        });
    }

    public void hideKeyboard(final EditText text) {
        post(new Runnable() {
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A null text falls back to the interview view's window token.
                    inputManager.hideSoftInputFromWindow((text != null) ? text.getWindowToken() : intView.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                } catch (Exception e) {
                    // the window token may no longer be valid
                    DebugMessage.println(e);
                }
            }
        });
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    /**
     * Only records the flag. Callers report visibility changes here.
     */
    public void notifyKeyboardChange(boolean visible) {
        this.keyboardVisible = visible;
    }

    /**
     * Cached after the first call. It uses the language preference, or else the first entry of
     * project.language, so "de_AT,en" gives Locale("de","AT"). If neither gives a language, the
     * device default is used. setProjectLocale replaces the cache.
     */
    public Locale getProjectLocale() {
        if (locale == null) {
            locale = Locale.getDefault();
            String lang = getLanguage();
            if (lang.equals("")) lang = getProjectLang();

            if (Utils.isNotEmpty(lang)) {
                if (lang.indexOf(",") != -1) lang = lang.substring(0, lang.indexOf(","));
                String country = null;
                if (lang.indexOf('_') != -1) {
                    country = lang.substring(lang.indexOf('_') + 1);
                    lang = lang.substring(0, lang.indexOf('_'));
                }
                locale = country == null ? new Locale(lang) : new Locale(lang, country);
            }
        }
        return locale;
    }

    public void setProjectLocale(Locale locale) {
        DebugMessage.println("locale=" + locale, 1);
        this.locale = locale;
    }

    /** Get project locales **/
    public Locale[] getProjectLocales() {
        ArrayList<Locale> ret = new ArrayList<Locale>();
        try {
            String pls = getProjectLang();
            if (pls != null) {
                ArrayList<String> langs = Utils.extractValues(pls, ",");
                for (int i = 0; i < langs.size(); i++) {
                    String lang = langs.get(i);
                    String country = null;
                    if (lang.indexOf('_') != -1) {
                        country = lang.substring(lang.indexOf('_') + 1);
                        lang = lang.substring(0, lang.indexOf('_'));
                    }
                    ret.add(country == null ? new Locale(lang) : new Locale(lang, country));
                }
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        }
        return ret.toArray(new Locale[0]);
    }

    public void showQuotas() {
        setContentView(new QuotaFrame(this, false));
    }

    public void showDocuments() {
        setContentView(new DocumentsFrame(this, false));
    }

    @SuppressWarnings("deprecation")
    private class CloseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugMessage.println("------------------- PREVIEW CLOSE ------------------------");
            if (getContentView() instanceof InterviewView) endInterview('M');
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Strips a leading "./" or ".\" because asset paths are relative to the assets root.
     */
    public InputStream openAsset(String fileNamePlain) throws IOException {
        String fileName = fileNamePlain;
        if (fileName.startsWith("./") || fileName.startsWith(".\\")) fileName = fileName.substring(2);
        return getAssets().open(fileName);
    }

    /**
     * When there is room, the item may show in the action bar. Otherwise it stays in the overflow
     * menu.
     */
    public void setAsAction(MenuItem item, boolean isEnough) {
        if (isEnough) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        else item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /**
     * Numbers the top-level items in order. After a folder numbers its contents, ret becomes the
     * folder's return value minus one, and the loop increment makes the next top-level item take
     * exactly that return value. maxSequence ends one past the last number used.
     */
    private void setSequence() {
        int ret=0;
        for (int i=0; i<itemList.size(); i++, ret++) {
            MDItem item = itemList.get(i);
            item.sequence = ret;
            if (item instanceof MDFolder) ret = ((MDFolder) item).setSequence(ret)-1;
        }
        maxSequence = ret;
    }

    /**
     * A top-level item, or an empty order map, uses the number stored by setSequence. Otherwise
     * numbering is redone in the order given: a folder returns a negative value (the negated
     * position) when it finds the item, or else the next free number. If nothing is found, the
     * stored number is used.
     */
    public int getSequence(MDItem item, Hashtable<String, String> order) {
        int ret=0;

        if (item.getParentId() == null) ret = item.sequence;
        else if (order.size()==0) ret = item.sequence;
        else {
            for(int i=0; i<itemList.size(); i++, ret++) {
                MDItem ret2 = itemList.get(i);
                if (ret2.getId().equals(item.getId())) return ret;
                else if (ret2 instanceof MDFolder) {
                    MDFolder folder = (MDFolder) ret2;
                    int r = folder.getSequence(item, ret, order);
                    if (r<0) {
                        DebugMessage.println("getSequence " + item.getId() + " " + item.sequence + " " + (-r), 1);
                        return -r;
                    } else ret = r-1;
                }
            }

            ret = item.sequence;
        }

        return ret;
    }
}
