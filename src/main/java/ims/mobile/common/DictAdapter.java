/*
 * Supplies autocomplete suggestions for a question from a dictionary asset that holds one entry
 * per line. The constructor loads every line both into the adapter and into originalVals. Rows are
 * styled with the owning question's colour and font. getFilter returns ArrayAdapter's own filter
 * when searchBegin is set and otherwise SearchFilter, a case-insensitive substring match over
 * originalVals that returns at most 200 results.
 */
package ims.mobile.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.main.ProjectActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DictAdapter extends ArrayAdapter<String> {
  private AbstractQuest parent;
  private String dictFile;
  private boolean searchBegin;
  /**
   * The unfiltered dictionary; filtering clears and refills the adapter, so every match starts
   * from this list.
   */
  private ArrayList<String> originalVals = new ArrayList<String>();
  /**
   * The project locale used to lower-case both the query and the entries.
   */
  private Locale locale;
  private int maxlines = 200;

  public DictAdapter(AbstractQuest parent, String dictFile, boolean searchBegin) {
    super(parent.getProjectActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
    this.parent = parent;
    this.dictFile = dictFile;
    this.searchBegin = searchBegin;
    locale = parent.getProjectActivity().getProjectLocale();
    loadDict();
  }

  private void loadDict() {
    InputStream is = null;
    try {
      is = getProjectActivity().openAsset(dictFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;

      while ((line = br.readLine()) != null) {
        // Strip the byte order mark from the first line
        if (originalVals.size() == 0) line = line.replace("\uFEFF", "");
        add(line);
        originalVals.add(line);
      }

    } catch (Exception e) {
      DebugMessage.println(e);
      // A failed load keeps whatever lines were read before the error, and the user sees a short
      // toast.
      Toast.makeText(getProjectActivity(), "Error loading dictionary", Toast.LENGTH_SHORT).show();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup vg) {
    View view = super.getView(position, convertView, vg);
    // Only TextView rows are styled; colour and font are read from the question each time a row is
    // bound.
    if (view instanceof TextView) {
      ((TextView) view).setTextColor(parent.getForegroundColor().getRGB());
      ((TextView) view).setTypeface(parent.getFont().getTypeface());
      ((TextView) view).setTextSize(parent.getFont().getTextSize());
      ((TextView) view).getPaint().setUnderlineText(parent.getFont().isUnderline());
      ((TextView) view).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    return view;
  }

  private ProjectActivity getProjectActivity() {
    return parent.getProjectActivity();
  }

  @Override
  public Filter getFilter() {
    DebugMessage.println("searchBegin:" + searchBegin);
    return searchBegin ? super.getFilter() : new SearchFilter();
  }

  class SearchFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      DebugMessage.println("constraint:" + constraint);
      FilterResults results = null;
      if (constraint != null) {
        // A maxlines of -1 means the default, and larger values are clamped to 200.
        if (maxlines == -1) maxlines = 200;
        maxlines = Math.min(maxlines, 200);
        String s = constraint.toString().toLowerCase(locale);
        ArrayList<String> suggestions = new ArrayList<String>();
        for (String names : originalVals) {
          // Matches anywhere in the entry, so the query "an" matches both "Anna" and "Banana".
          if (names.toLowerCase(locale).contains(s)) {
            suggestions.add(names);
            if (suggestions.size() == maxlines) break;
          }
        }
        results = new FilterResults();
        results.values = suggestions;
        results.count = suggestions.size();
      } else {
        results = new FilterResults();
      }
      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      List<String> filterList = (ArrayList<String>) results.values;
      // An empty result leaves the previous suggestions in place instead of clearing the list.
      if (results != null && results.count > 0) {
        clear();
        for (String names : filterList) {
          add(names);
          notifyDataSetChanged();
        }
      }
    }
  }
}
