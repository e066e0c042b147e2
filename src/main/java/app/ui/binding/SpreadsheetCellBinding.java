/*
 * Binds a cell layout whose whole tree is one TextView, so the root and cellLabel fields refer to
 * the same view object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cylaren.asatrader.R;

public final class SpreadsheetCellBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView cellLabel;

  public SpreadsheetCellBinding(@NonNull TextView rootView, @NonNull TextView cellLabel) {
    this.rootView = rootView;
    this.cellLabel = cellLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpreadsheetCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only sets layout parameters during inflation; the root is attached through addView
   * only when requested.
   */
  @NonNull
  public static SpreadsheetCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_spreadsheet_cell_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Does no id lookup, because the root itself is the label. A null root is rejected explicitly,
   * and a root that is not a TextView fails with ClassCastException at the cast.
   */
  @NonNull
  public static SpreadsheetCellBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView textView = (TextView) rootView;
    return new SpreadsheetCellBinding((TextView) rootView, textView);
  }
}
