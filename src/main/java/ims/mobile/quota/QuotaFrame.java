/*
 * An Android view that lets the user pick one of the project's visible quotas from a spinner and
 * shows it as a table. The constructor fills the spinner adapter and quota2Show together, so a
 * spinner position indexes the matching quota. Each selection clears the table and rebuilds it
 * through addQuota: a bold title row, a shaded header row, one row per shown cell, then a shaded
 * totals row. All rows share a 10-column grid: the label spans 6, filter 1, target 1 and completed
 * 2, which matches the title's span of 10.
 */
package ims.mobile.quota;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;

import java.util.ArrayList;

public class QuotaFrame extends LinearLayout
{
    /**
     * Holds only the quotas that passed isShowQuota, in adapter order, so spinner positions index
     * straight into this list.
     */
    private ArrayList<MDQuota> quota2Show = new ArrayList<MDQuota>();
    private ProjectActivity pa = null; 
    /**
     * Shading for the title, header and totals rows and for the label column of cell rows.
     */
    private int backColor;
    private TableLayout table;

    public QuotaFrame(ProjectActivity pa, boolean isDialog)
    {
        super(pa);
        this.pa = pa;
        backColor = ContextCompat.getColor(pa, R.color.light_grey);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Outside a dialog, a toolbar is added and set as the activity's action bar.
        if(!isDialog)
        {
            Toolbar toolbar = (Toolbar) LayoutInflater.from(pa).inflate(R.layout.toolbar, this, false);
            toolbar.setSubtitle(R.string.menu_target_quota);
            pa.setSupportActionBar(toolbar);
            this.addView(toolbar);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getProjectActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.combo_item);
        
        for (MDQuota quota : pa.getQuotas()) 
        {
            if (quota.isShowQuota(pa)) 
            {
                quota2Show.add(quota);
                // The spinner shows a title shortened by Utils.cut with a limit of 60, while the
                // table's title row uses the full title.
                String title = Utils.cut(quota.getTitle(), 60);
                adapter.add(title);
            }
        }

        final Spinner quotaSpinner = new AppCompatSpinner(getProjectActivity());
        quotaSpinner.setAdapter(adapter);
        quotaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Clearing before addQuota keeps a new selection from being added below the
                // previous quota's rows.
                table.removeAllViews();
                addQuota(quotaSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        
        LayoutParams spinnerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        spinnerParams.setMargins(10, 0, 10, 0);
        quotaSpinner.setLayoutParams(spinnerParams);
        quotaSpinner.setPadding(0, 10, 0, 10);
        this.addView(quotaSpinner);

        ScrollView scroll = new ScrollView(pa);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(10, 0, 10, 0);
        scroll.setLayoutParams(params);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setVerticalScrollBarEnabled(true);
        // Fill-viewport lets the table stretch to the scroll view's height even when it has only a
        // few rows.
        scroll.setFillViewport(true);
        this.addView(scroll);

        table = new TableLayout(getProjectActivity());
        table.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Stretching and shrinking together fit every column within the width, so long labels wrap
        // instead of widening the table.
        table.setStretchAllColumns(true);
        table.setShrinkAllColumns(true);
        scroll.addView(table);
    }

    private void addQuota(int selectedItemPosition)
    {
        // The position comes from the spinner and indexes quota2Show directly.
        MDQuota quota = quota2Show.get(selectedItemPosition);

        addTitleRow(quota.getTitle());

        addRowB(getContext().getString(R.string.quota_answers), getContext().getString(R.string.quota_filter), getContext().getString(R.string.quota_target), getContext().getString(R.string.quota_completed));

        int targetCount = 0;
        int completedCount = 0;

        for (int k = 0; k < quota.getCellsCount(); k++)
        {
            MDQuotaCell qc = quota.getCells()[k];
            // For a filter quota, cells with target 0 get no row, yet the totals below still count
            // them, so their completed counts still raise the completed total.
            if (!quota.isFilterQuota(pa) || qc.getTarget() != 0)
            {
                // The filter column shows yes or no from isBlock, not the raw filter code.
                addRow(qc.getText(pa.getProjectLocale()),
                        qc.isBlock() ? getResources().getString(R.string.main_yes) : getResources().getString(R.string.main_no),          String.valueOf(qc.getTarget()),
                        String.valueOf(qc.getCompleted()) + percent(qc.getTarget(), qc.getCompleted()));
            }

            targetCount += qc.getTarget();
            completedCount += qc.getCompleted();
        }

        // Totals row: a total target of 50 with 20 completed shows "20 (40%)".
        addRowB(getContext().getString(R.string.quota_count), "-", String.valueOf(targetCount), String.valueOf(completedCount) + percent(targetCount, completedCount));
    }

    /**
     * Cell row in which only the label is shaded; spans of 6, 1, 1 and 2 keep it lined up with the
     * header and title rows.
     */
    public void addRow(String label, String filter, String target, String completed)
    {
        TableRow tr = new TableRow(getContext());
        tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView tv1 = new AppCompatTextView(getContext());
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv1.setText(label);
        tv1.setBackgroundColor(backColor);
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 0, 1, 2);
        params1.span = 6;
        tv1.setPadding(5, 5, 5, 5);
        tv1.setLayoutParams(params1);
        tr.addView(tv1);

        TextView tv1f = new AppCompatTextView(getContext());
        tv1f.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv1f.setText(String.valueOf(filter));
        tv1f.setGravity(Gravity.CENTER);
        // Small right and bottom margins leave gaps between cells and between rows.
        TableRow.LayoutParams params1f = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params1f.setMargins(0, 0, 1, 2);
        tv1f.setLayoutParams(params1f);
        tr.addView(tv1f);

        TextView tv2 = new AppCompatTextView(getContext());
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv2.setText(String.valueOf(target));
        tv2.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params2.setMargins(0, 0, 1, 2);
        tv2.setLayoutParams(params2);
        tr.addView(tv2);

        TextView tv3 = new AppCompatTextView(getContext());
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv3.setText(String.valueOf(completed));
        tv3.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params3 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params3.setMargins(0, 0, 1, 2);
        params3.span = 2;
        tv3.setLayoutParams(params3);
        tr.addView(tv3);

        table.addView(tr);
    }

    /**
     * Returns an empty string for a zero target, which also avoids dividing by zero. Otherwise
     * integer division truncates, so 2 of 3 gives " (66%)" and an overfilled 12 of 10 gives "
     * (120%)".
     */
    private String percent(int target, int completed) 
    {
        String res;
        if(target==0)
            res="";
        else
            res=" ("+String.valueOf(completed*100/target)+"%)";
        return res;
    }

    /**
     * Same layout as addRow, but every cell is shaded; it is used for the header and totals rows.
     */
    public void addRowB(String label, String filter, String target, String completed)
    {
        TableRow tr = new TableRow(getContext());
        tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView tv1 = new AppCompatTextView(getContext());
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv1.setText(label);
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 0, 1, 2);
        params1.span = 6;
        tv1.setPadding(5, 5, 5, 5);
        tv1.setBackgroundColor(backColor);
        tv1.setLayoutParams(params1);
        tr.addView(tv1);

        TextView tv1f = new AppCompatTextView(getContext());
        tv1f.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv1f.setText(filter);
        tv1f.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params1f = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params1f.setMargins(0, 0, 1, 2);
        tv1f.setBackgroundColor(backColor);
        tv1f.setLayoutParams(params1f);
        tr.addView(tv1f);

        TextView tv2 = new AppCompatTextView(getContext());
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv2.setText(String.valueOf(target));
        tv2.setBackgroundColor(backColor);
        tv2.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params2.setMargins(0, 0, 1, 2);
        tv2.setLayoutParams(params2);
        tr.addView(tv2);

        TextView tv3 = new AppCompatTextView(getContext());
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv3.setBackgroundColor(backColor);
        tv3.setText(completed);
        tv3.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params3 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params3.setMargins(0, 0, 1, 2);
        params3.span = 2;
        tv3.setLayoutParams(params3);
        tr.addView(tv3);

        table.addView(tr);
    }

    private void addTitleRow(String title)
    {
        TableRow tr = new TableRow(getContext());
        tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView tv = new AppCompatTextView(getContext());
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(5, 5, 5, 5);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setText(title);
        // Makes the view's current typeface bold instead of switching to a different font family.
        tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));
        tv.setBackgroundColor(backColor);

        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, 2, 1, 4);
        // A span of 10 equals the sum of the other rows' spans, so the title covers the full
        // width.
        params.span = 10;
        tr.addView(tv, params);

        table.addView(tr);
    }

    /**
     * Returns the activity passed to the constructor, which serves as the context for the adapter,
     * spinner and table.
     */
    public ProjectActivity getProjectActivity()
    {
        return pa;
    }
}
