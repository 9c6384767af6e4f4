/*
 * Supplies an ArrayAdapter whose filter does nothing, so an AutoCompleteTextView shows every row
 * added to the adapter rather than narrowing them by the typed text.
 */
package app.location;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

public class NoOpFilterAdapter
    extends ArrayAdapter {
  /**
   * The filter has no state, so one shared instance serves every adapter.
   */
  private static final NoOpFilter noOpFilter = new NoOpFilter();

  public NoOpFilterAdapter(Context context,
      int resource) {
    super(context, resource);
  }

  @Override
  public Filter getFilter() {
    return noOpFilter;
  }

  private static class NoOpFilter
      extends Filter {
    private NoOpFilter() {
    }

    /**
     * Returns empty results, and publishResults ignores them, so the adapter's rows are never
     * changed by filtering.
     */
    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
      return new FilterResults();
    }

    @Override
    protected void publishResults(CharSequence constraint,
                                  FilterResults results) {
    }
  }
}
